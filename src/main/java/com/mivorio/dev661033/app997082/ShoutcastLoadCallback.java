/*
 * Passes a metadata task's outcome to the activity: a loaded ShoutcastInfo goes to showTrackInfo
 * together with the item, and an error can at most record the failing URL in lastBadHtml.
 */
package com.mivorio.dev661033.app997082;

final class ShoutcastLoadCallback implements MetadataTask.LoadCallback
{
	final Audio554084 activity;
	final AudioItem item;

	ShoutcastLoadCallback (Audio554084 activity, AudioItem item)
	{
		this.activity = activity;
		this.item = item;
	}

	@Override
	public final void onLoaded (final ShoutcastInfo info)
	{
		activity.showTrackInfo(item, info);
	}

	@Override
	public final void onError (final String url, final int errorCode)
	{
		// Only codes -3 and -1 keep the URL; other codes leave lastBadHtml unchanged.
		if (errorCode == -3 || errorCode == -1)
		{
			activity.lastBadHtml = url;
		}
	}
}
