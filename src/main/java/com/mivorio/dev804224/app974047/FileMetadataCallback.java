/*
 * Delivers a metadata result to an Audio564883: it closes dialog 3 and clears metadataTask and
 * pendingItem. It fills the track-info fields from the item's title and description and from the
 * TrackInfo's artist, album and year, blank when the result is null. It then resets the scroll and
 * shows dialog 2.
 */
package com.mivorio.dev804224.app974047;

	final class FileMetadataCallback implements TrackInfoCallback {
		final Audio564883 audio;
		final AudioItem item;

		FileMetadataCallback(Audio564883 audio, AudioItem audioItem) {
			this.audio = audio;
			this.item = audioItem;
		}

		@Override
		public final void onTrackInfo(TrackInfo trackInfo) {
			this.audio.removeDialog(3);
			this.audio.metadataTask = null;
			this.audio.trackInfoTitle = this.item.title;
			if (trackInfo != null) {
				this.audio.trackInfoArtist = trackInfo.artist;
				this.audio.trackInfoAlbum = trackInfo.album;
				this.audio.trackInfoYear = trackInfo.year;
			} else {
				this.audio.trackInfoArtist = "";
				this.audio.trackInfoAlbum = "";
				this.audio.trackInfoYear = "";
			}
			this.audio.trackInfoShoutcast = "";
			this.audio.trackInfoDescription = this.item.description;
			this.audio.trackInfoScrollY = 0;
			this.audio.trackInfoShowing = true;
			this.audio.pendingItem = null;
			this.audio.showDialog(2);
		}
	}
