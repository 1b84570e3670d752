package com.alvera;

final class ShowTrackInfoRunnable implements Runnable {
	final Audio473785 owner;
	final AudioItem item;

	ShowTrackInfoRunnable(Audio473785 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void run() {
		this.owner.removeDialog(3);
		Audio473785.access$5300(this.owner);
		Audio473785.access$5500(this.owner);
		// Only title and description come from the item; the other fields are cleared so an
		// earlier track's values aren't shown.
		this.owner.trackInfoTitle = this.item.title;
		this.owner.trackInfoArtist = "";
		this.owner.trackInfoAlbum = "";
		this.owner.trackInfoYear = "";
		this.owner.trackInfoShoutcast = "";
		this.owner.trackInfoDescription = this.item.description;
		Audio473785.access$5100(this.owner);
		this.owner.showingTrackInfo = true;
		this.owner.showDialog(2);
	}
}
