/*
 * Runnable that closes dialog 3, clears trackInfoTask and pendingItem, and shows dialog 2 with the
 * item's own title and description while artist, album, year and trackInfoShoutcast stay blank.
 */
package com.mivorio.dev804224.app974047;

	final class Audio564944_MetadataErrorCallback implements Runnable {
		final Audio564944 audio;
		final AudioItem item;

		Audio564944_MetadataErrorCallback(Audio564944 audio, AudioItem audioItem) {
			this.audio = audio;
			this.item = audioItem;
		}

		@Override
		public final void run() {
			this.audio.removeDialog(3);
			this.audio.trackInfoTask = null;
			this.audio.pendingItem = null;
			this.audio.trackInfoTitle = this.item.title;
			this.audio.trackInfoArtist = "";
			this.audio.trackInfoAlbum = "";
			this.audio.trackInfoYear = "";
			this.audio.trackInfoShoutcast = "";
			this.audio.trackInfoDescription = this.item.description;
			this.audio.trackInfoScrollY = 0;
			this.audio.showingTrackInfo = true;
			this.audio.showDialog(2);
		}
	}
