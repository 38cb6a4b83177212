/*
 * Callback that ends a track-info fetch. It removes dialog 3, clears the owner's metadataTask and
 * pendingItem, copies the item's title and description and any fetched artist, album and year,
 * then shows dialog 2 scrolled to the top.
 */
package com.mivorio.dev661033.app997082;

final class TrackInfoReadyListener
implements TrackInfoCallback {
	/* Fields */
	final Audio554128 owner;
	final AudioItem item;
	
	/* Constructors */
	TrackInfoReadyListener(Audio554128 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	/* Methods from TrackInfoCallback */
	@Override
	public void onTrackInfo(TrackInfo result) {
		owner.removeDialog(3);
		owner.metadataTask = null; owner.pendingItem = null;
		owner.trackInfoTitle = item.title;
		// A null result still opens the dialog, with artist, album and year set to empty strings.
		if (result != null) {
			owner.trackInfoArtist = result.artist;
			owner.trackInfoAlbum = result.album;
			owner.trackInfoYear = result.year;
		}
		else {
			owner.trackInfoArtist = "";
			owner.trackInfoAlbum = "";
			owner.trackInfoYear = "";
		}
		owner.shoutcastInfo = "";
		owner.trackInfoDescription = item.description;
		owner.showingTrackInfo = true;
		owner.trackInfoScrollY = 0;
		owner.showDialog(2);
	}

}
