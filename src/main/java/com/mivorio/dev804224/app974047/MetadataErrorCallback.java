/*
 * Runnable that closes dialog 3, clears metadataTask and pendingItem, and shows dialog 2 with the
 * item's own title and description while artist, album, year and trackInfoShoutcast stay blank.
 */
package com.mivorio.dev804224.app974047;

	final class MetadataErrorCallback implements Runnable {
		final Audio564883 audio;
		final AudioItem item;

		MetadataErrorCallback(Audio564883 audio, AudioItem audioItem) {
			this.audio = audio;
			this.item = audioItem;
		}

		@Override
		public final void run() {
			this.audio.removeDialog(3);
			this.audio.metadataTask = null;
			this.audio.pendingItem = null;
			this.audio.trackInfoTitle = this.item.title;
			this.audio.trackInfoArtist = "";
			this.audio.trackInfoAlbum = "";
			this.audio.trackInfoYear = "";
			this.audio.trackInfoShoutcast = "";
			this.audio.trackInfoDescription = this.item.description;
			this.audio.trackInfoScrollY = 0;
			this.audio.trackInfoShowing = true;
			this.audio.showDialog(2);
		}
	}
