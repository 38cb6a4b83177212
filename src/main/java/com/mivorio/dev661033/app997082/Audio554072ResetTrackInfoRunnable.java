package com.mivorio.dev661033.app997082;

	final class Audio554072ResetTrackInfoRunnable implements Runnable {

		final Audio554072 owner;
		final AudioItem item;

		Audio554072ResetTrackInfoRunnable(
			final Audio554072 owner,
			final AudioItem item
		) {
			this.owner = owner;
			this.item = item;
		}

		@Override
		public final void run() {
			// Fills the same fields as a null TrackInfo in Audio554072TrackInfoCallback, but trackInfoScrollY
			// is reset before the fields are set rather than after showingTrackInfo.
			owner.removeDialog(3);
			owner.infoTask = null; owner.pendingItem = null;
			owner.trackInfoScrollY = 0;
			owner.trackInfoTitle = item.title;
			owner.trackInfoArtist = "";
			owner.trackInfoAlbum = "";
			owner.trackInfoYear = "";
			owner.trackInfoShoutcast = "";
			owner.trackInfoDescription = item.description;

			owner.showingTrackInfo = true;
			owner.showDialog(2);
		}
	}
