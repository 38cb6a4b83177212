/*
 * Runnable that stops any track info search and opens dialog 2 in its fallback form for one audio
 * item.
 */
package com.mivorio.dev661033.app997082;

final class Audio554115ResetTrackInfoRunnable implements Runnable {
	
	final Audio554115 activity;
	final AudioItem item;				
	
	Audio554115ResetTrackInfoRunnable(Audio554115 audio, AudioItem item)
	{
		super();
		this.activity = audio;
		this.item = item;
	}
		
	/**
	 * This fallback shows only the item's own title and description, with every looked-up field
	 * blank.
	 */
	@Override public final void run()
	{
		activity.removeDialog(3);
		
		activity.stopTrackInfoSearch();
		
		// Opens the track info view scrolled back to the top.
		activity.trackInfoScrollY = 0;
		activity.trackInfoTitle = item.title;
		activity.trackInfoArtist = "";
		activity.trackInfoAlbum = "";
		activity.trackInfoYear = "";
		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = item.description;
		
		// updateTrackInfo runs only after every field is assigned, so it reads this item's values
		// instead of a previous track's.
		activity.updateTrackInfo();
		activity.showingTrackInfo = true;
		activity.showDialog(2);
	}
}
