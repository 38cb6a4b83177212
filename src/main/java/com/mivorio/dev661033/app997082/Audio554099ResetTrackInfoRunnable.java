package com.mivorio.dev661033.app997082;

final class Audio554099ResetTrackInfoRunnable implements Runnable {
	
    final com.mivorio.dev661033.app997082.Audio554099 audio;
    final AudioItem item; 

    Audio554099ResetTrackInfoRunnable(com.mivorio.dev661033.app997082.Audio554099 audio, AudioItem item) {
    	super();
    	this.audio = audio;
    	this.item = item;
    }

	@Override
	public void run() {
		// Shows the item's title and description with every other info field blank. Unlike the
		// listener variant, prepareTrackInfoDialog runs before the fields are filled.
		audio.removeDialog(3);
		Audio554099.resetTrackInfoState(audio);
		Audio554099.prepareTrackInfoDialog(audio);
		audio.infoTitle = item.title;
		audio.infoArtist = "";
		audio.infoAlbum = "";
		audio.infoYear = "";
		audio.infoComment = "";
		audio.infoDescription = item.description;
		Audio554099.refreshTrackInfoViews(audio);
		audio.trackInfoReady = true;
		audio.showDialog(2);
	}

}
