package com.mivorio.dev661033.app997082;

import android.widget.Toast;

final class Audio554106UnableToGetTrackInfoRunnable implements Runnable {

	final /* synthetic */ Audio554106 this$0;

	Audio554106UnableToGetTrackInfoRunnable(Audio554106 audio554106) {
		super();
		this$0 = audio554106;
	}

	@Override
	public final void run() {
		this$0.removeDialog(3);
		// Dialog 3 is removed first. The 1 is Toast.LENGTH_LONG.
		Toast.makeText(this$0, R.string.unable_to_get_track_info, 1).show();
	}
}
