package com.mivorio.dev804224.app974047;

/**
 * Shows dialog 2 with only the item's title and description, all other track info fields empty.
 */
final class Audio564865$18 implements Runnable {
	final Audio564865 audio;
	final AudioItem item;
	
	Audio564865$18(final Audio564865 audio, final AudioItem item) {
		super();
		this.audio = audio;
		this.item = item;
	}
	
	@Override
	public final void run() {
		this.audio.removeDialog(3);
		this.audio.metadataTask = null;
		this.audio.pendingItem = null;
		this.audio.trackInfoTitle = this.item.title;
		this.audio.trackInfoArtist = "";
		this.audio.trackInfoAlbum = "";
		this.audio.trackInfoDetails = "";
		this.audio.trackInfoNotes = "";
		this.audio.trackInfoDescription = this.item.description;
		this.audio.trackInfoScrollY = 0;
		// Set before showDialog so the flag is already true once dialog 2 is created.
		this.audio.showingTrackInfo = true;
		this.audio.showDialog(2);
	}
}
