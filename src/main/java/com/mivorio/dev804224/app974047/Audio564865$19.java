package com.mivorio.dev804224.app974047;

import android.widget.Toast;

/**
 * Removes dialog 3 and shows a long toast saying track info could not be fetched.
 */
final class Audio564865$19 implements Runnable {
	final Audio564865 audio;
	
	Audio564865$19(final Audio564865 audio) {
		super();
		this.audio = audio;
	}
	
	@Override
	public final void run() {
		this.audio.removeDialog(3);
		Toast.makeText(this.audio, R.string.unable_to_get_track_info, 1).show();
	}
}
