/*
 * Swaps the outer activity's track-info progress dialog (id 3) for the details dialog (id 2). The
 * details carry only the item's title and description, with artist, album, year and stream fields
 * blanked before the views are refreshed.
 */
package com.mivorio.dev661033.app997082;

// Inner class implementing Runnable interface
final class Audio554088ResetTrackInfoRunnable implements Runnable
{
	@Override
	public final void run() {
		outer.removeDialog(3);
		Audio554088.clearTrackInfoProgress(outer);

		Audio554088.resetTrackInfoFields(outer);
		outer.trackInfoTitle = item.title;
		outer.trackInfoArtist = "";
		outer.trackInfoAlbum = "";
		outer.trackInfoYear = "";
		outer.trackInfoShoutcast = "";
		outer.trackInfoDescription = item.description;

		Audio554088.updateTrackInfoViews(outer);
		outer.showingTrackInfo = true;

		// show updated dialog
		outer.showDialog(2);
	}

	final AudioItem item;
	final Audio554088 outer;

	Audio554088ResetTrackInfoRunnable(Audio554088 activity, AudioItem item) {
		this.outer = activity;
		this.item = item;
	}
	
}
