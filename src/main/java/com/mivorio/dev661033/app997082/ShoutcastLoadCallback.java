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
	public final void onError (final String html, final int htmlRes)
	{
		// Only codes -3 and -1 keep the html; other codes leave lastBadHtml unchanged.
		if (htmlRes == -3 || htmlRes == -1)
		{
			activity.lastBadHtml = html;
		}
	}
}
