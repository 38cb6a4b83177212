/*
 * Runnable that removes dialog 3 and fills the activity's track-info fields from the AudioItem's
 * title and description alone, leaving artist, album, year and Shoutcast text blank.
 */
package com.mivorio.dev661033.app997082;

final class ShowTrackInfoTask implements Runnable {
	final Audio554138 activity;
	final AudioItem item;

	ShowTrackInfoTask(Audio554138 activity, AudioItem audioItem) {
		this.activity = activity;
		this.item = audioItem;
	}

	@Override
	public final void run() {
		activity.removeDialog(3);
		activity.clearTrackInfo();
		// The panel is prepared before the fields are set, and then the views are refreshed and
		// dialog 2 is shown.
		activity.prepareTrackInfoPanel();
		activity.trackInfoTitle = item.title;
		activity.trackInfoArtist = "";
		activity.trackInfoAlbum = "";
		activity.trackInfoYear = "";
		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = item.description;
		activity.updateTrackInfoViews();
		activity.showingTrackInfo = true;
		activity.showDialog(2);
	}
}
