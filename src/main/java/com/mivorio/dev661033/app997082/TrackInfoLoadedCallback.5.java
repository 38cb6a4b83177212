/*
 * Fills the Audio554105 track info fields from a lookup result, refreshes the views, hides the
 * track info dialog, and switches from dialog 3 to dialog 2.
 */
package com.mivorio.dev661033.app997082;

final class TrackInfoLoadedCallback implements TrackInfoCallback {

	final Audio554105 context;
	final AudioItem item;
	
	TrackInfoLoadedCallback(Audio554105 context, AudioItem item) {
		this.context = context;
		this.item = item;
	}	

	@Override
	public void onTrackInfo(TrackInfo trackInfo) {
		context.removeDialog(3);
		context.resetTrackInfoFields();
		context.trackInfoTitle = item.title;
		// A null result still shows the dialog, with empty strings in place of artist, album and
		// year.
		if (trackInfo != null) {
			context.trackInfoArtist = trackInfo.artist;
			context.trackInfoAlbum = trackInfo.album;
			context.trackInfoYear = trackInfo.year;
		} else {
			context.trackInfoArtist = "";
			context.trackInfoAlbum = "";
			context.trackInfoYear = "";
		}
		// Title and description always come from the AudioItem, and the shoutcast field is always
		// cleared, whatever the result.
		context.trackInfoShoutcast = "";
		context.trackInfoDescription = item.description;
		context.refreshTrackInfoViews();
		context.showingTrackInfo = true;
		context.hideTrackInfoDialog();
		context.showDialog(2);
	}	
}
