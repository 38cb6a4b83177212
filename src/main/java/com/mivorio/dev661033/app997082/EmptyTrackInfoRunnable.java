/*
 * Shows the track info dialog with only the item's own data: it closes dialog 3, clears the
 * pending task and item, resets the scroll position, takes the title and description from the
 * item, blanks the artist, album, year and Shoutcast fields, then opens dialog 2.
 */
package com.mivorio.dev661033.app997082;

final class EmptyTrackInfoRunnable implements Runnable
{
	final Audio554084 activity;
	final AudioItem item;

	EmptyTrackInfoRunnable (Audio554084 activity, AudioItem item)
	{
		this.activity = activity;
		this.item = item;
	}

	@Override
	public final void run ()
	{
		activity.removeDialog(3);
		activity.trackInfoTask = null; activity.trackInfoItem = null;
		activity.trackInfoScrollY = 0;
		activity.trackInfoTitle = item.title;
		activity.trackInfoArtist = "";
		activity.trackInfoAlbum = "";
		activity.trackInfoYear = "";
		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = item.description;
		activity.showingTrackInfo = true;
		activity.showDialog(2);
	}
}
