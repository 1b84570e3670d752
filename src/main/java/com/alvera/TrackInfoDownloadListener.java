package com.alvera;

final class TrackInfoDownloadListener implements FetchDescriptionTask.Listener {
	final Audio473785 owner;
	final AudioItem item;

	TrackInfoDownloadListener(Audio473785 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void onInfoLoaded(ShoutcastInfo shoutcastInfo) {
		Audio473785.access$3300(this.owner, this.item, shoutcastInfo);
	}

	@Override
	public final void onError(String html, int numBytes) {
		// Only error codes -3 and -1 keep the returned HTML; all other errors are ignored.
		if (numBytes == -3 || numBytes == -1) {
			this.owner.lastBadHtml = html;
		}

	}
}
