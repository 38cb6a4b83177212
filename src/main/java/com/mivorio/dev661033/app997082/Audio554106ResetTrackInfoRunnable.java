package com.mivorio.dev661033.app997082;

final class Audio554106ResetTrackInfoRunnable implements Runnable {
	final /* synthetic */ Audio554106 this$0;
	final /* synthetic */ AudioItem val$item;

	Audio554106ResetTrackInfoRunnable(Audio554106 audio554106, AudioItem audioitem) {
		super();
		this$0 = audio554106;
		val$item = audioitem;
	}

	@Override
	public final void run() {
		// Same as the null-info branch of Audio554106TrackInfoCallback. Here visibility is updated before
		// showingTrackInfo is set.
		this$0.removeDialog(3);
		this$0.pendingTask = null; this$0.pendingItem = null;
		this$0.trackInfoScrollY = 0;
		this$0.trackInfoTitle = val$item.title;
		this$0.trackInfoArtist = "";
		this$0.trackInfoAlbum = "";
		this$0.trackInfoYear = "";
		this$0.trackInfoShoutcast = "";
		this$0.trackInfoDescription = val$item.description;
		this$0.showingTrackInfo = true;
		this$0.showDialog(2);
	}
}
