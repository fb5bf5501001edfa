/*
 * Runnable that closes dialog 3 and shows a long unable_to_get_track_info toast, so it needs a
 * thread with a Looper.
 */
package com.mivorio.dev804224.app974047;

import android.widget.Toast;

	final class NoItemCallback implements Runnable {
		final Audio564883 audio;

		NoItemCallback(Audio564883 audio) {
			this.audio = audio;
		}

		@Override
		public final void run() {
			this.audio.removeDialog(3);
			Toast.makeText(this.audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
		}
	}
