/*
 * Passes loaded Shoutcast info for an item to the activity; on error code -3 or -1 it stores the
 * results string in lastBad7Stream, and it ignores other codes.
 */
package com.mivorio.dev661033.app997082;

final class ShoutcastLoadCallback implements MetadataTask.LoadCallback {
	
	ShoutcastLoadCallback(final Audio554102 activity, final AudioItem item) {
		this.activity = activity;
		this.item = item;
	}
	private final Audio554102 activity;
	private final AudioItem item;
	
	@Override
	public void onLoaded(final ShoutcastInfo result) {
		activity.handleShoutcastInfo(item, result);
	}

	@Override
	public void onError(final String results, final int code) {
		if(code == -3 || code == -1) {
			this.activity.lastBad7Stream = results;
		}
	}

}
