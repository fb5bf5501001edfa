package com.mivorio.dev804224.app974047;

	/**
	 * Binds one load to the AudioItem it was started for: the result goes to fetchTrackInfo with
	 * that item, and some errors go to lastBadHtml.
	 */
	final class ShoutcastInfoCallback implements MetadataTask.LoadListener {
		final Audio564883 audio;
		final AudioItem item;

		ShoutcastInfoCallback(Audio564883 audio, AudioItem audioItem) {
			this.audio = audio;
			this.item = audioItem;
		}

		@Override
		public final void onResult(ShoutcastInfo result) {
			// Delegates to the activity so the loaded result is handled with the item that started
			// the load.
			this.audio.fetchTrackInfo(this.item, result);
		}

		@Override
		public final void onError(String html, int errorCode) {
			// Only ERROR_BAD_FIELDS and ERROR_NOT_7HTML keep the returned html; every other failure
			// leaves lastBadHtml as it was.
			if (errorCode == MetadataTask.ERROR_BAD_FIELDS || errorCode == MetadataTask.ERROR_NOT_7HTML) {
				this.audio.lastBadHtml = html;
			}
		}
	}
