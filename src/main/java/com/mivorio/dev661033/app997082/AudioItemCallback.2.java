/*
 * Receives the results of a metadata lookup for one item and passes them to the Audio554092
 * instance it was built with.
 */
package com.mivorio.dev661033.app997082;

final class AudioItemCallback implements MetadataTask.LoadListener {
	Audio554092 audio;
	AudioItem item;

	AudioItemCallback(final Audio554092 audio, final AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void onInfoLoaded(final ShoutcastInfo shoutcastInfo) {
		Audio554092.onShoutcastInfoLoaded(audio, item, shoutcastInfo);
	}

	@Override
	public final void onUrlLoaded(final String ytUrl, final int resolution) {
		// Only these two resolution values replace streamUrl; any other result is ignored.
		if ((resolution == -3) || (resolution == -1)) {
			audio.streamUrl = ytUrl;
		}
	}
}
