package com.mivorio.dev661033.app997082;

final class Audio554106LoadCallback implements MetadataTask.LoadCallback {

    final /* synthetic */ Audio554106 this$0;
    final /* synthetic */ AudioItem val$item;

    Audio554106LoadCallback(Audio554106 audio554106, AudioItem audioitem) {
        this$0 = audio554106;
        val$item = audioitem;
    }

    @Override
	public final void onLoaded(ShoutcastInfo info) {
		this$0.showTrackInfo(val$item, info);
	}

    @Override
	public final void onError(String html, int type) {
		// Stores html only for types -3 and -1. Other types are ignored.
		if (type == -3 || type == -1) {
			this$0.lastHtml = html;
		}
	}
}
