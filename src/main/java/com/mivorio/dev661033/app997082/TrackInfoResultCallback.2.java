/*
 * Callback that fills the owner's track-info fields from the item and a TrackInfo result,
 * refreshes the view, prepares the dialog and shows dialog 2.
 */
package com.mivorio.dev661033.app997082;

final class TrackInfoResultCallback implements TrackInfoCallback {

  private final Audio554143 owner;
  private final AudioItem item;
  
  TrackInfoResultCallback(final Audio554143 audio, final AudioItem audioItem) {
    owner = audio;
    item = audioItem;
  }
  
  @Override
  public final void onTrackInfo(TrackInfo trackInfo) {
    owner.removeDialog(3);
    Audio554143.resetTrackInfo(owner);
    owner.trackInfoTitle = item.title;
    // A null result still shows the dialog, with the item's title and description and with artist,
    // album and year set to empty strings.
    if (trackInfo != null) {
      owner.trackInfoArtist = trackInfo.artist;
      owner.trackInfoAlbum = trackInfo.album;
      owner.trackInfoYear = trackInfo.year;
    } else {
      owner.trackInfoArtist = "";
      owner.trackInfoAlbum = "";
      owner.trackInfoYear = "";
    }
    owner.trackInfoShoutcast = "";
    owner.trackInfoDescription = item.description;
    Audio554143.updateTrackInfoView(owner);
    owner.showingTrackInfo = true;
    Audio554143.prepareTrackInfoDialog(owner);
    owner.showDialog(2);
  }
}
