/*
 * Shows an Audio554057's track details with only the item's title and description. It removes
 * dialog 3, stops the lookup and forgets its item, empties artist, album, year and stream text,
 * resets the scroll and shows dialog 2.
 */
package com.mivorio.dev661033.app997082;

final class Audio554057ResetTrackInfoRunnable implements Runnable {
	final Audio554057 outer;
	final AudioItem item;
	Audio554057ResetTrackInfoRunnable(
		Audio554057 outer,
		AudioItem item
		) {
		this.outer = outer;
		this.item = item;
	}
	
    @Override
    public final void run() {
    	outer.removeDialog(3);
    	
    	// Stop the show refresh
    	outer.trackInfoTask = null; outer.trackInfoItem = null;
    	outer.trackInfoScrollY = 0;
    	
    	// Set what we have which is not much
		outer.trackInfoTitle = item.title;  
		outer.trackInfoArtist = "";
		outer.trackInfoAlbum = "";
		outer.trackInfoYear = "";
		outer.trackInfoShoutcast = "";
		outer.trackInfoDescription = item.description;


		outer.showingTrackInfo = true;
		outer.showDialog(2);
	}		
};
