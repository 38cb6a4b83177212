package com.mivorio.dev661033.app997082;

final class Audio554117$18 implements Runnable {
	final Audio554117 owner;
	final AudioItem item;
	
	Audio554117$18(Audio554117 audio, AudioItem audioitem)
	{
		owner = audio;
		item = audioitem;
	}

	@Override
	public final void run()
	{
		owner.removeDialog(3);
		Audio554117.access$4500(owner);
		Audio554117.access$4700(owner);
		owner.dialogTrackTitle = item.title;
		owner.dialogArtist = "";
		owner.dialogAlbum = "";
		owner.dialogGenre = "";
		owner.dialogComment = "";
		owner.dialogDescription = item.description;
		Audio554117.access$4300(owner);
		owner.showingTrackInfo = true;
		owner.showDialog(2);
	}
}
