package com.mivorio.dev661033.app997082;

// Inner class implementing TrackInfoCallback interface
final class Audio554088TrackInfoCallback implements TrackInfoCallback
{
	@Override
	public final void onTrackInfo(TrackInfo info) {
		outer.removeDialog(3);
		Audio554088.clearTrackInfoProgress(outer);

		// copy values for later display
		outer.trackInfoTitle = item.title;
		// A null info blanks these fields so values from an earlier track are not shown.
		if (info != null) {
			outer.trackInfoArtist = info.artist;
			outer.trackInfoAlbum = info.album;
			outer.trackInfoYear = info.year;
		} else {
			outer.trackInfoArtist = "";
			outer.trackInfoAlbum = "";
			outer.trackInfoYear = "";
		}
		outer.trackInfoShoutcast = "";
		outer.trackInfoDescription = item.description;

		// Every field is assigned before updateTrackInfoViews reads them.
		Audio554088.updateTrackInfoViews(outer);
		outer.showingTrackInfo = true;

		Audio554088.resetTrackInfoFields(outer);

		// show updated dialog
		outer.showDialog(2);
	}

	final AudioItem item;
	final Audio554088 outer;

	Audio554088TrackInfoCallback(Audio554088 activity, AudioItem item) {
		this.outer = activity;
		this.item = item;
	}
}
