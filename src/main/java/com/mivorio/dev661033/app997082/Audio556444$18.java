package com.mivorio.dev661033.app997082;

final class Audio556444$18 implements Runnable {
    final Audio556444                activity;
    final AudioItem                   audioItem;

    Audio556444$18(Audio556444 Audio556444, AudioItem audioitem)
    {
        activity = Audio556444;
        audioItem = audioitem;
    }

    @Override
    public final void run()
    {
        activity.removeDialog(3);
        Audio556444.access$4500(activity);
        Audio556444.access$4700(activity);
        activity.trackTitle = audioItem.title;
        activity.trackArtist = "";
        activity.trackAlbum = "";
        activity.trackYear = "";
        activity.trackComment = "";
        activity.trackUrl = audioItem.url;
        Audio556444.access$4300(activity);
        activity.trackInfoShown = true;
        activity.showDialog(2);
    }
}
