/*
 * Runnable that fills the owner's track-info fields from the item alone, refreshes its dialog
 * flags and description, then shows dialog 2 with showingTrackInfo set.
 */
package com.mivorio.dev661033.app997082;

final class ShowTrackInfoTask 
implements Runnable {
	/* Fields */
	final Audio554128 owner;
	final AudioItem item;
	
	/* Constructors */
	ShowTrackInfoTask(Audio554128 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	@Override
	public void run() {
		owner.removeDialog(3);
		owner.updateDialogShowsTrackInfoFlags();
		owner.updateProgressDialogFlags();
		owner.trackInfoTitle = item.title;
		// Only the title and description come from the item, so the other fields are blanked to
		// drop values left by an earlier track.
		owner.trackInfoArtist = "";
		owner.trackInfoAlbum = "";
		owner.trackInfoYear = "";
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		owner.updateTrackInfoDescription();
		owner.showingTrackInfo = true;
		owner.showDialog(2);
	}

}
