package com.mivorio.dev661033.app997082;

/**
 * Gives the same result as TrackInfoReadyCallback with a null trackInfo: item title and
 * description shown, every other field blank.
 */
final class ShowEmptyTrackInfoRunnable implements Runnable
{
  private final Audio554137 audio;
  private final AudioItem   item;
  ShowEmptyTrackInfoRunnable(final Audio554137 audio, final AudioItem item)
  {
    super();
    this.audio = audio;
    this.item = item;
  }
  @Override
  public final void run()
  {
  	audio.removeDialog(3);
		audio.trackInfoTask = null; audio.pendingTrackItem = null;
  	audio.trackInfoScrollY = 0;
		// Set information from the current item.  Don't have any info from the server.
		audio.trackInfoTitle = item.title;
		audio.trackInfoArtist = "";
		audio.trackInfoAlbum = "";
		audio.trackInfoYear = "";
		audio.trackInfoShoutcast = "";
		audio.trackInfoDescription = item.description;
		// Update the dialog's views and show it.
		audio.showingTrackInfo = true;
		audio.showDialog(2);
  }
}
