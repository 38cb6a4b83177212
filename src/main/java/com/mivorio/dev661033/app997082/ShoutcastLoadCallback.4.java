/*
 * Passes ShoutcastLoader results to the activity: a successful load goes to onTrackInfoLoaded
 * together with the item.
 */
package com.mivorio.dev661033.app997082;

import com.mivorio.dev661033.app997082.ShoutcastLoader.LoadCallback;

final class ShoutcastLoadCallback implements LoadCallback {
	final Audio554123 activity;
	final AudioItem item;
	
	ShoutcastLoadCallback(Audio554123 activity, AudioItem item)	{
		this.activity = activity;
		this.item = item;
	}
	
	@Override
	public final void onLoaded(ShoutcastInfo info) {
		activity.onTrackInfoLoaded(item, info);
	}
	
	@Override
	public final void onError(String msg, int error)
	{
		// Only error codes -3 and -1 keep their message, in lastHtml; other errors are ignored
		// here.
		if (error == -3 || error == -1)
			activity.lastHtml = msg;
	}
}
