/*
 * Runnable that fills the owner's track-info fields from the item's title and description alone,
 * with artist, album, year and Shoutcast text set to empty strings, then refreshes the view and
 * shows dialog 2.
 */
package com.mivorio.dev661033.app997082;

final class EmptyTrackInfoTask implements Runnable {

  private final Audio554143 owner;
  private final AudioItem item;

  EmptyTrackInfoTask(final Audio554143 audio, final AudioItem audioItem) {
    owner = audio;
    item = audioItem;
  }

  @Override
  public final void run() {
    owner.removeDialog(3);
    Audio554143.resetTrackInfo(owner);
    Audio554143.prepareTrackInfoDialog(owner);
    owner.trackInfoTitle = item.title;
    owner.trackInfoArtist = "";
    owner.trackInfoAlbum = "";
    owner.trackInfoYear = "";
    owner.trackInfoShoutcast = "";
    owner.trackInfoDescription = item.description;
    Audio554143.updateTrackInfoView(owner);
    owner.showingTrackInfo = true;
    owner.showDialog(2);
  }
}
