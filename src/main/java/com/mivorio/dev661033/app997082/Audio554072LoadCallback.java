package com.mivorio.dev661033.app997082;

	final class Audio554072LoadCallback implements MetadataTask.LoadCallback {

		final Audio554072 owner;
		final AudioItem item;

		Audio554072LoadCallback(
			final Audio554072 owner,
			final AudioItem item
		) {
			this.owner = owner;
			this.item = item;
		}

		@Override
		public final void onLoaded(final ShoutcastInfo info) {
			owner.loadTrackInfo(item, info);
		}

		@Override
		public final void onError(final String url, final int errorCode) {
			// Only codes -3 and -1 store the url in lastBadHtml. Any other error is ignored.
			if (errorCode == -3 || errorCode == -1)
				owner.lastBadHtml = url;
		}
	}
