package com.mivorio.dev804224.app974047;

/**
 * Fills the track info fields for one item and shows dialog 2 in place of dialog 3.
 */
final class Audio564865$17 implements TrackInfoCallback {
	final Audio564865 audio;
	final AudioItem item;
	
	Audio564865$17(final Audio564865 audio, final AudioItem item) {
		super();
		this.audio = audio;
		this.item = item;
	}
	
	@Override
	public final void onTrackInfo(final TrackInfo info) {
		this.audio.removeDialog(3);
		this.audio.metadataTask = null;
		this.audio.trackInfoTitle = this.item.title;
		// A null result still opens the dialog, with the artist, album and details fields empty.
		if (info != null) {
			this.audio.trackInfoArtist = info.artist;
			this.audio.trackInfoAlbum = info.album;
			this.audio.trackInfoDetails = info.year;
		}
		else {
			this.audio.trackInfoArtist = "";
			this.audio.trackInfoAlbum = "";
			this.audio.trackInfoDetails = "";
		}
		this.audio.trackInfoNotes = "";
		this.audio.trackInfoDescription = this.item.description;
		this.audio.trackInfoScrollY = 0;
		// Set before showDialog so the flag is already true once dialog 2 is created.
		this.audio.showingTrackInfo = true;
		this.audio.pendingItem = null;
		this.audio.showDialog(2);
	}
}
