/*
 * Delivers a TrackInfo lookup result for one item to its owner: dialog 3 is closed, infoTask and
 * pendingItem are cleared, the track info fields are filled, and dialog 2 is opened with the
 * scroll offset at 0.
 */
package com.mivorio.dev661033.app997082;

	final class Audio554072TrackInfoCallback implements TrackInfoCallback {

		final Audio554072 owner;
		final AudioItem item;

		Audio554072TrackInfoCallback(
			final Audio554072 owner,
			final AudioItem item
		) {
			this.owner = owner;
			this.item = item;
		}

		@Override
		public final void onTrackInfo(final TrackInfo info) {
			owner.removeDialog(3);
			owner.infoTask = null; owner.pendingItem = null;
			owner.trackInfoTitle = item.title;

			// A null result leaves artist, album and year as empty strings.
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
