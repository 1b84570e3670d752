package com.alvera;

final class TrackInfoDownloadListener implements FetchDescriptionTask.Listener {
	final Audio473785 owner;
	final AudioItem item;

	TrackInfoDownloadListener(Audio473785 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void onInfoReceived(ShoutcastInfo shoutcastInfo) {
		this.owner.showTrackInfo(this.item, shoutcastInfo);
	}

	@Override
	public final void onError(String url, int code) {
		// Only error codes -3 and -1 keep the stream URL, so its status page is not asked again;
		// all other errors are ignored.
		if (code == -3 || code == -1) {
			this.owner.lastBadHtml = url;
		}

	}
}
