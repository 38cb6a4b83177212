/*
 * Fills the activity's track info fields from a TrackInfo result and the item, then closes dialog
 * 3 and opens dialog 2. Title and description come from the item in both cases, and the Shoutcast
 * field is cleared. Views are updated and the dialog is prepared before showDialog, so it opens
 * showing the new values.
 */
package com.mivorio.dev661033.app997082;

final class TrackInfoLoadedCallback implements TrackInfoListener
{
	final Audio554084 activity;
	final AudioItem item;

	TrackInfoLoadedCallback (Audio554084 activity, AudioItem item)
	{
		this.activity = activity;
		this.item = item;
	}

	@Override
	public final void onTrackInfo (final TrackInfo trackInfo)
	{
		activity.removeDialog(3);
		activity.resetTrackInfoState();
		activity.trackInfoTitle = item.title;

		// A null result blanks the artist, album and year instead of leaving the previous values
		// in place.
		if (trackInfo != null)
		{
			activity.trackInfoArtist = trackInfo.artist;
			activity.trackInfoAlbum = trackInfo.album;
			activity.trackInfoYear = trackInfo.year;
		}
		else
		{
			activity.trackInfoArtist = "";
			activity.trackInfoAlbum = "";
			activity.trackInfoYear = "";
		}
		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = item.description;
		activity.updateTrackInfoViews();
		activity.showingTrackInfo = true;
		activity.prepareTrackInfoDialog();
		activity.showDialog(2);
	}
}
