package com.mivorio.dev804224.app974047;

import android.widget.Toast;

	final class NoItemCallback implements Runnable {
		final Audio564883 audio;

		NoItemCallback(Audio564883 this$0) {
			this.audio = this$0;
		}

		@Override
		public final void run() {
			// Closes dialog 3 and shows a long toast in place of the track info dialog.
			this.audio.removeDialog(3);
			Toast.makeText(this.audio, R.string.unable_to_get_track_info, 1).show();
		}
	}
