package com.mivorio.dev661033.app997082;

final class TrackInfoReadyCallback implements TrackInfoCallback
{
  private final Audio554137 audio;
  private final AudioItem   item;
  TrackInfoReadyCallback(final Audio554137 audio, final AudioItem item)
  {
    super();
    this.audio = audio;
    this.item = item;
  }

  @Override
  public final void onTrackInfo(final TrackInfo trackInfo)
  {
		// Remove the track info loading dialog and clear the track info views.
		audio.removeDialog(3);
		audio.clearTrackInfoViews();
		// Save the track info shown in the dialog.
		audio.trackInfoTitle = item.title;
		// A null trackInfo still opens the dialog with artist, album and year blanked.
		if (trackInfo != null)
		{
			audio.trackInfoArtist = trackInfo.artist;
			audio.trackInfoAlbum = trackInfo.album;
			audio.trackInfoYear = trackInfo.year;
		}
		else
		{
			audio.trackInfoArtist = "";
			audio.trackInfoAlbum = "";
			audio.trackInfoYear = "";
		}
		// Title and description always come from the item, and the Shoutcast field is always
		// cleared.
		audio.trackInfoShoutcast = "";
		audio.trackInfoDescription = item.description;
		// Set the track info and open the dialog box.
		audio.refreshTrackInfoViews();
		audio.showingTrackInfo = true;
  	audio.hideTrackInfoLoading();
		audio.showDialog(2);
  }
}
