package com.mivorio.dev804224.app974047;

/**
 * Receives stream metadata for one audio item.
 */
final class Audio564865$16 implements MetadataTask.LoadListener
{
	final Audio564865 audio;
	final AudioItem item;
	
	Audio564865$16(final Audio564865 audio, final AudioItem item) {
		super();
		this.audio = audio;
		this.item = item;
	}
	
	@Override
	public final void onResult(final ShoutcastInfo info) {
		this.audio.fetchTrackInfo(this.item, info);
	}
	
	@Override
	public final void onError(final String message, final int code) {
		// Only codes -3 and -1 store the message; other error codes are dropped.
		if (code == -3 || code == -1) {
			this.audio.metadataErrorMessage = message;
		}
	}
}
