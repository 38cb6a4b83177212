/*
 * Shows track info for an item from its title and description only: it removes dialog 3 and calls
 * access$4500 and access$4700. It then blanks the artist, album, year and Shoutcast fields, calls
 * access$4300 and shows dialog 2.
 */
package com.mivorio.dev661033.app997082;

final class ShowTrackInfoRunnable implements Runnable
{
    final Audio554142 audio;
    final AudioItem item;

    ShowTrackInfoRunnable(Audio554142 audio, AudioItem item)
    {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void run()
    {
        audio.removeDialog(3);
		Audio554142.access$4500(this.audio);
        Audio554142.access$4700(this.audio);
		
		audio.trackInfoTitle = item.title;
		// Blanked so values from a previously shown track do not carry over.
		audio.trackInfoArtist = "";
		audio.trackInfoAlbum = "";
		audio.trackInfoYear = "";
		audio.trackInfoShoutcast = "";
		audio.trackInfoDescription = item.description;

		Audio554142.access$4300(this.audio);
		audio.showingTrackInfo = true;
		audio.showDialog(2);
    }
}
