package com.mivorio.dev661033.app997082;

final class Audio554117$17 implements com.mivorio.dev661033.app997082.TrackInfoCallback {
	final Audio554117 owner;
	final AudioItem item;
	
	Audio554117$17(Audio554117 audio, AudioItem audioitem)
	{
		owner = audio;
		item = audioitem;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackinfo)
	{
		owner.removeDialog(3);
		Audio554117.access$4500(owner);
		owner.dialogTrackTitle = item.title;
		if(trackinfo != null)
		{
			owner.dialogArtist = trackinfo.artist;
			owner.dialogAlbum = trackinfo.album;
			owner.dialogGenre = trackinfo.genre;
		} else
		{
			owner.dialogArtist = "";
			owner.dialogAlbum = "";
			owner.dialogGenre = "";
		}
		owner.dialogComment = "";
		owner.dialogDescription = item.description;
		Audio554117.access$4300(owner);
		owner.showingTrackInfo = true;
		Audio554117.access$4700(owner);
		owner.showDialog(2);
	}
}
