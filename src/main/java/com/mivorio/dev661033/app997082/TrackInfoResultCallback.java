/*
 * When a track info lookup finishes, clears the owner's pending task and item, fills the dialog
 * fields, and shows dialog 2 after removing dialog 3. A null info leaves artist, album and year
 * empty rather than null, and the dialog scroll position is reset to the top.
 */
package com.mivorio.dev661033.app997082;

final class TrackInfoResultCallback implements TrackInfoCallback {

	final Audio554129 owner;
	/**
	 * Needed for showing the dialog after the track info returned
	 */
	final AudioItem item;

	TrackInfoResultCallback(Audio554129 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo info) {
		owner.removeDialog(3);
		owner.trackInfoTask = null; owner.trackInfoItem = null;
		owner.trackInfoTitle = item.title;
		if (info != null) {
			owner.trackInfoArtist = info.artist;
			owner.trackInfoAlbum = info.album;
			owner.trackInfoYear = info.year;
		} else {
			owner.trackInfoArtist = "";
			owner.trackInfoAlbum = "";
			owner.trackInfoYear = "";
		}
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		owner.showingTrackInfo = true;
		owner.trackInfoScrollY = 0;
		owner.showDialog(2);
	}
}
