/*
 * Finishes a tag lookup on an Audio554057. It removes dialog 3, clears the lookup and its item,
 * takes title and description from the item and artist, album and year from the result, then shows
 * dialog 2 scrolled to the top.
 */
package com.mivorio.dev661033.app997082;

final class Audio554057TrackInfoCallback implements TrackInfoCallback {
	final Audio554057 outer;
	final AudioItem item;
	Audio554057TrackInfoCallback(
		Audio554057 outer,
		AudioItem item
		) {
		this.outer = outer;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo result) {
		outer.removeDialog(3);
		
    	// Stop the show refresh
		outer.trackInfoTask = null; outer.trackInfoItem = null;
    	
		outer.trackInfoTitle = item.title;
		// A null result leaves the three tag fields empty but still shows the dialog.
		if( result != null ) {
			outer.trackInfoArtist = result.artist;
			outer.trackInfoAlbum = result.album;
			outer.trackInfoYear = result.year;
		} else {
			outer.trackInfoArtist = "";
			outer.trackInfoAlbum = "";
			outer.trackInfoYear = "";
		}
		outer.trackInfoShoutcast = "";
		outer.trackInfoDescription = item.description;

		
		outer.showingTrackInfo = true;
		outer.trackInfoScrollY = 0;
		outer.showDialog(2);
	}		
};
