/*
 * Track-info callback that removes dialog 3, ends the activity's info request and fills its track
 * fields. The title and description come from the item, and artist, album and year come from the
 * result. It then refreshes the fields, prepares the dialog and shows dialog 2.
 */
package com.mivorio.dev661033.app997082;

final class AudioInfoCallback implements TrackInfoCallback {
    final Audio554068 audio;
    final AudioItem item;
    
    AudioInfoCallback(Audio554068 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }
    
    @Override
    public final void onTrackInfo(TrackInfo info) {
        this.audio.removeDialog(3);
        this.audio.finishInfoRequest();

        this.audio.trackTitle = this.item.title;
        if (info != null) {
            this.audio.trackArtist = info.artist;
            this.audio.trackAlbum = info.album;
            this.audio.trackYear = info.year;
        } else {
            // A null result blanks these three fields, so values from an earlier track are not
            // shown.
            this.audio.trackArtist = "";
            this.audio.trackAlbum = "";
            this.audio.trackYear = "";
        }
        this.audio.trackComment = "";
        this.audio.trackDescription = this.item.description;
        this.audio.refreshTrackInfo();
        this.audio.showingTrackInfo = true;
        this.audio.prepareTrackInfoDialog();
        this.audio.showDialog(2);
    }
}
