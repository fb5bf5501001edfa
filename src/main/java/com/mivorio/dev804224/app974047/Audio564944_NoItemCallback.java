/*
 * Runnable that closes dialog 3 and shows a long toast with unable_to_get_track_info; as a Toast
 * maker it must run on a thread with a Looper.
 */
package com.mivorio.dev804224.app974047;

import android.widget.Toast;

	final class Audio564944_NoItemCallback implements Runnable {
		final Audio564944 audio;

		Audio564944_NoItemCallback(Audio564944 audio) {
			this.audio = audio;
		}

		@Override
		public final void run() {
			this.audio.removeDialog(3);
			Toast.makeText(this.audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
		}
	}
