package com.mivorio.dev661033.app997082;

final class Audio554057$16 implements ShoutcastInfoLoader.LoadCallback {
	final Audio554057 outer;
	final AudioItem item;
	Audio554057$16(
		Audio554057 outer,
		AudioItem item
		) {
		this.outer = outer;
		this.item = item;
	}
	
	@Override
	public final void onLoaded(ShoutcastInfo result) {
    	outer.OnLoaded(item, result);
	}		
	/**
	 * For result codes -3 and -1 the raw html is kept on the outer object. Other codes leave it
	 * unchanged.
	 */
	@Override
	public final void onResult(String html, int result) {
		if( result == -3 ||
				result == -1 ) {
			outer.lastLoadedHtml = html;
		}
	}		
};
