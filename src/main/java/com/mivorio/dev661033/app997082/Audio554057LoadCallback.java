package com.mivorio.dev661033.app997082;

final class Audio554057LoadCallback implements MetadataTask.LoadCallback {
	final Audio554057 outer;
	final AudioItem item;
	Audio554057LoadCallback(
		Audio554057 outer,
		AudioItem item
		) {
		this.outer = outer;
		this.item = item;
	}
	
	@Override
	public final void onLoaded(ShoutcastInfo result) {
    	outer.showTrackInfo(item, result);
	}		
	/**
	 * For error codes -3 and -1 the URL is kept on the outer object. Other codes leave it
	 * unchanged.
	 */
	@Override
	public final void onError(String url, int errorCode) {
		if( errorCode == -3 ||
				errorCode == -1 ) {
			outer.lastLoadedHtml = url;
		}
	}		
};
