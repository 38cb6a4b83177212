/*
 * Shows the track-info dialog for an item without fetched metadata. Title and description come
 * from the item, artist, album, year and Shoutcast are blanked, and dialog 3 gives way to dialog
 * 2.
 */
package com.mivorio.dev661033.app997082;

final class TrackInfoResetRunnable implements Runnable {
  final Audio554076 owner;
  final AudioItem item;

  TrackInfoResetRunnable(Audio554076 owner, AudioItem item) {
    this.owner = owner;
    this.item = item;
  }

  @Override
  public final void run() {
    owner.removeDialog(3);
    Audio554076.clearLoadingState(owner);
    Audio554076.prepareTrackInfoDialog(owner);
    owner.trackTitle = item.title;
    owner.trackArtist = "";
    owner.trackAlbum = "";
    owner.trackYear = "";
    owner.trackShoutcast = "";
    owner.trackDescription = item.description;
    Audio554076.refreshTrackInfoText(owner);
    owner.showingTrackInfo = true;
    owner.showDialog(2);
  }
}
