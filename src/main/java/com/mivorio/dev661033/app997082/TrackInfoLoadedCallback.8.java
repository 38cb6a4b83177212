/*
 * On a finished track-info lookup, closes dialog 3 and clears loading state. It copies the item's
 * title and description, plus any fetched artist, album and year, into Audio554076, then refreshes
 * the text and opens dialog 2.
 */
package com.mivorio.dev661033.app997082;

final class TrackInfoLoadedCallback implements TrackInfoCallback {
  final Audio554076 owner;
  final AudioItem item;

  TrackInfoLoadedCallback(Audio554076 owner, AudioItem item) {
    this.owner = owner;
    this.item = item;
  }

  @Override
  public final void onTrackInfo(TrackInfo info) {
    owner.removeDialog(3);
    Audio554076.clearLoadingState(owner);
    owner.trackTitle = item.title;
    if (info != null) {
      owner.trackArtist = info.artist;
      owner.trackAlbum = info.album;
      owner.trackYear = info.year;
    } else {
      owner.trackArtist = "";
      owner.trackAlbum = "";
      owner.trackYear = "";
    }
    owner.trackShoutcast = "";
    owner.trackDescription = item.description;
    Audio554076.refreshTrackInfoText(owner);
    owner.showingTrackInfo = true;
    Audio554076.prepareTrackInfoDialog(owner);
    owner.showDialog(2);
  }
}
