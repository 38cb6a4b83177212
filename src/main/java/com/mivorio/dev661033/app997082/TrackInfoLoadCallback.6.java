/*
 * Fills the track info fields on Audio554142 from a lookup result and shows dialog 2. The title
 * and description always come from the item. A null result leaves the artist, album and year
 * empty, and the Shoutcast field is always cleared.
 */
package com.mivorio.dev661033.app997082;

final class TrackInfoLoadCallback implements TrackInfoCallback
{
    final Audio554142 audio;
    final AudioItem item;

    TrackInfoLoadCallback(Audio554142 audio, AudioItem item)
    {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo)
    {
        audio.removeDialog(3);
		Audio554142.access$4500(this.audio);
 
		// set track info
		audio.trackInfoTitle = item.title;
		if( trackInfo != null ) {
			audio.trackInfoArtist = trackInfo.artist;
			audio.trackInfoAlbum = trackInfo.album;
			audio.trackInfoYear = trackInfo.year;
		}
		else {
			audio.trackInfoArtist = "";
			audio.trackInfoAlbum = "";
			audio.trackInfoYear = "";
		}
		audio.trackInfoShoutcast = "";
		audio.trackInfoDescription = item.description;

		Audio554142.access$4300(this.audio);
		
		// display the dialog
		audio.showingTrackInfo = true;
		// Unlike ShowTrackInfoRunnable, which calls access$4700 before setting the fields, this
		// calls it after the fields and access$4300, just before the dialog is shown.
		Audio554142.access$4700(this.audio);
		audio.showDialog(2);
    }
}
