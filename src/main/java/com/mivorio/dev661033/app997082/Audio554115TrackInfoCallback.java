/*
 * Delivers one AudioItem's tag lookup result to the Audio554115 activity: it removes dialog 3,
 * stops the lookup, copies the item's title and description and any artist, album and year into
 * the activity's fields, and shows dialog 2 from the top.
 */
package com.mivorio.dev661033.app997082;

final class Audio554115TrackInfoCallback implements TrackInfoCallback {
	
	final Audio554115 activity;
	final AudioItem item;
	
	Audio554115TrackInfoCallback(Audio554115 audio, AudioItem item)
	{
		super();
		this.activity = audio;
		this.item = item;
	}
	
	@Override public final void onTrackInfo(TrackInfo trackInfo)
	{
		activity.removeDialog(3);
		
		activity.stopTrackInfoSearch();

		activity.trackInfoTitle = item.title;
		// A null result leaves empty strings here, not null.
		activity.trackInfoArtist = (trackInfo != null) ? trackInfo.artist : "";
		activity.trackInfoAlbum = (trackInfo != null) ? trackInfo.album : "";
		activity.trackInfoYear = (trackInfo != null) ? trackInfo.year : "";
		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = item.description;
		
		activity.updateTrackInfo();
		activity.showingTrackInfo = true;
		activity.trackInfoScrollY = 0;
		activity.showDialog(2);
	}
}
