package com.mivorio.dev804224.app974047;

	final class ShoutcastInfoCallback implements MetadataTask.LoadListener {
		final Audio564883 audio;
		final AudioItem item;

		ShoutcastInfoCallback(Audio564883 this$0, AudioItem audioItem) {
			this.audio = this$0;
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
			// Only error codes -3 and -1 keep the returned html; every other failure leaves
			// lastBadHtml as it was.
			if (errorCode == -3 || errorCode == -1) {
				this.audio.lastBadHtml = html;
			}
		}
	}
