package com.mivorio.dev661033.app997082;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.IOException;
import java.lang.ref.WeakReference;

/**
 * Plays the items of the Playlist a player screen hands it, one MediaPlayer per track. Screens
 * bind with the START action and send PLAY (with TRACK_INDEX), PAUSE, STOP, PREVIOUS and NEXT as
 * started-service intents; the service reports through local broadcasts (category DEFAULT):
 * STATE_CHANGED (STATE = a PlaybackState name), NOW_PLAYING_TEXT_CHANGED, POSITION_CHANGED,
 * TRACK_CHANGED and ERROR.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener, MediaPlayer.OnSeekCompleteListener {

    public enum PlaybackState {
        Preparing, Playing, Paused, Stopped
    }

    public static final String ACTION_PLAY = "com.mivorio.dev661033.app997082.audio.action.PLAY";
    public static final String ACTION_PAUSE = "com.mivorio.dev661033.app997082.audio.action.PAUSE";
    public static final String ACTION_STOP = "com.mivorio.dev661033.app997082.audio.action.STOP";
    public static final String ACTION_PREVIOUS = "com.mivorio.dev661033.app997082.audio.action.PREVIOUS";
    public static final String ACTION_NEXT = "com.mivorio.dev661033.app997082.audio.action.NEXT";

    public static final String EXTRA_TRACK_INDEX = "com.mivorio.dev661033.app997082.extra.TRACK_INDEX";
    public static final String EXTRA_PLAYER_TYPE = "com.mivorio.dev661033.app997082.extra.PLAYER_TYPE";
    public static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev661033.app997082.extra.PLAYLIST_ID";
    public static final String EXTRA_PLAYLIST_MANAGER_PREFIX = "com.mivorio.dev661033.app997082.extra.PLAYLIST_MANAGER_PREFIX";
    public static final String EXTRA_TITLE = "com.mivorio.dev661033.app997082.extra.TITLE";
    public static final String EXTRA_PLAYLIST_LOAD_INTENT = "com.mivorio.dev661033.app997082.extra.PLAYLIST_LOAD_INTENT";

    public static final String BROADCAST_STATE_CHANGED = "com.mivorio.dev661033.app997082.broadcast.STATE_CHANGED";
    public static final String BROADCAST_NOW_PLAYING_TEXT_CHANGED = "com.mivorio.dev661033.app997082.broadcast.NOW_PLAYING_TEXT_CHANGED";
    public static final String BROADCAST_POSITION_CHANGED = "com.mivorio.dev661033.app997082.broadcast.POSITION_CHANGED";
    public static final String BROADCAST_TRACK_CHANGED = "com.mivorio.dev661033.app997082.broadcast.TRACK_CHANGED";
    public static final String BROADCAST_ERROR = "com.mivorio.dev661033.app997082.broadcast.ERROR";

    public static final String EXTRA_STATE = "com.mivorio.dev661033.app997082.extra.STATE";
    public static final String EXTRA_NOW_PLAYING_TEXT = "com.mivorio.dev661033.app997082.extra.NOW_PLAYING_TEXT";
    public static final String EXTRA_SEEK_POSITION = "com.mivorio.dev661033.app997082.extra.SEEK_POSITION";
    public static final String EXTRA_ERROR_MESSAGE = "com.mivorio.dev661033.app997082.extra.ERROR_MESSAGE";

    private static final String NOTIFICATION_CHANNEL = "audio_player";

    /**
     * The service of this process, set in onCreate and cleared in onDestroy, for the static hooks
     * the playlist managers call.
     */
    private static WeakReference<AudioService> instance = new WeakReference<AudioService>(null);
    private static final Handler mainHandler = new Handler(Looper.getMainLooper());

    /**
     * Offset in ms at which the next track started by PLAY begins; 0 starts at the beginning. It is
     * used once and then reset to 0.
     */
    public int resumePosition;
    /**
     * Whether a track started anew by PLAY may continue where STOP last left that same track.
     */
    private boolean autoResume;
    private String stoppedItemUri;
    private int stoppedPosition;

    private LocalBroadcastManager broadcaster;
    private NotificationManager notificationManager;
    private Playlist playlist;
    private AudioItem currentItem;
    private PlaybackState state = PlaybackState.Stopped;
    private MediaPlayer player;
    private boolean streaming;
    private int startPosition;
    private String nowPlayingText;

    /**
     * A "download and play" request whose playlist was not the service's: it waits until the
     * playlist manager has loaded the list with this id.
     */
    private String pendingPlaylistId;
    private int pendingIndex;
    private String pendingTitle;
    /**
     * Listens to the pending list's manager: a list it could not load ends the request.
     */
    private final BroadcastReceiver pendingLoadReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (pendingPlaylistId == null)
                return;
            String title = pendingTitle != null ? pendingTitle : "";
            clearPending();
            broadcastError(getString(R.string.unable_to_play, title));
        }
    };

    @Override
    public void onCreate() {
        super.onCreate();
        instance = new WeakReference<AudioService>(this);
        broadcaster = LocalBroadcastManager.getInstance(this);
        notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(NOTIFICATION_CHANNEL,
                    getString(R.string.audio_player_notification_channel), NotificationManager.IMPORTANCE_LOW);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);
            notificationManager.createNotificationChannel(channel);
        }
    }

    @Override
    public void onDestroy() {
        clearPending();
        releasePlayer();
        if (instance.get() == this)
            instance = new WeakReference<AudioService>(null);
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder<AudioService>(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent != null ? intent.getAction() : null;
        if (ACTION_PLAY.equals(action)) {
            handlePlay(intent);
        } else if (ACTION_PAUSE.equals(action)) {
            pause();
        } else if (ACTION_STOP.equals(action)) {
            stop();
        } else if (ACTION_PREVIOUS.equals(action)) {
            if (playlist != null) {
                playlist.previous();
                playTrack(playlist.getCurrentIndex());
            }
        } else if (ACTION_NEXT.equals(action)) {
            if (playlist != null) {
                playlist.next(Playlist.AdvanceReason.MANUAL);
                playTrack(playlist.getCurrentIndex());
            }
        }
        return START_NOT_STICKY;
    }

    /**
     * A PLAY that names a playlist (the "download and play" PendingIntent) plays at once only if
     * the service holds that list; otherwise it shows the title, asks the playlist manager to
     * load the list and plays when onPlaylistLoaded delivers it. Without a valid index the
     * service's list starts at the first track of its play order.
     */
    private void handlePlay(Intent intent) {
        int index = intent.getIntExtra(EXTRA_TRACK_INDEX, playlist != null ? playlist.getCurrentIndex() : 0);
        String playlistId = intent.getStringExtra(EXTRA_PLAYLIST_ID);
        clearPending();
        if (playlistId == null || playlist != null && playlistId.equals(playlist.id)) {
            if (playlist != null && !playlist.isValidIndex(index)) {
                playlist.setCurrentIndex(-1);
                playlist.next(Playlist.AdvanceReason.MANUAL);
                index = playlist.getCurrentIndex();
            }
            playTrack(index);
            return;
        }
        pendingPlaylistId = playlistId;
        pendingIndex = index;
        pendingTitle = intent.getStringExtra(EXTRA_TITLE);
        if (pendingTitle != null)
            setNowPlayingText(pendingTitle);
        String prefix = intent.getStringExtra(EXTRA_PLAYLIST_MANAGER_PREFIX);
        if (prefix != null) {
            IntentFilter filter = new IntentFilter(prefix + "broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction(prefix + "broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            broadcaster.registerReceiver(pendingLoadReceiver, filter);
        }
        PendingIntent loadIntent = intent.getParcelableExtra(EXTRA_PLAYLIST_LOAD_INTENT);
        if (loadIntent != null) {
            try {
                loadIntent.send();
            } catch (PendingIntent.CanceledException e) {
                pendingLoadReceiver.onReceive(this, null);
            }
        }
    }

    private void clearPending() {
        pendingPlaylistId = null;
        pendingTitle = null;
        broadcaster.unregisterReceiver(pendingLoadReceiver);
    }

    /**
     * Called by the playlist managers on their worker thread once a saved list is loaded fresh.
     */
    public static void onPlaylistLoaded(final Playlist loaded) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                AudioService service = instance.get();
                if (service != null && loaded != null && loaded.id != null
                        && loaded.id.equals(service.pendingPlaylistId)) {
                    service.clearPending();
                    service.setPlaylist(loaded);
                    service.playTrack(service.pendingIndex);
                }
            }
        });
    }

    /**
     * Called by the playlist managers on their worker thread after a list was expanded anew,
     * with the list as it was before. A waiting "download and play" request for that list is
     * dropped: its track index referred to the list that has been replaced.
     */
    public static void onPlaylistExpanded(final Playlist replaced) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                AudioService service = instance.get();
                if (service != null && replaced != null && replaced.id != null
                        && replaced.id.equals(service.pendingPlaylistId))
                    service.clearPending();
            }
        });
    }

    /**
     * Replaces the list without interrupting playback.
     */
    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
    }

    public Playlist getPlaylist() {
        return playlist;
    }

    public AudioItem getCurrentItem() {
        return currentItem;
    }

    public void setAutoResume(boolean autoResume) {
        this.autoResume = autoResume;
    }

    public PlaybackState getState() {
        return state;
    }

    /**
     * True while a track is playing or being prepared to play.
     */
    public boolean isPlaying() {
        return state == PlaybackState.Playing || state == PlaybackState.Preparing;
    }

    public boolean isPaused() {
        return state == PlaybackState.Paused;
    }

    public boolean isStopped() {
        return state == PlaybackState.Stopped;
    }

    /**
     * True while the current item plays from the network rather than from an asset or a file.
     */
    public boolean isStreaming() {
        return streaming && state != PlaybackState.Stopped;
    }

    public boolean hasCurrentTrack() {
        return currentItem != null && state != PlaybackState.Stopped;
    }

    private boolean isPrepared() {
        return player != null && (state == PlaybackState.Playing || state == PlaybackState.Paused);
    }

    /**
     * The track's length in ms; -1 while unknown (preparing, stopped, a live stream).
     */
    public int getDuration() {
        int duration = isPrepared() ? player.getDuration() : -1;
        return duration > 0 ? duration : -1;
    }

    /**
     * The playback position in ms; -1 when nothing is prepared.
     */
    public int getPosition() {
        return isPrepared() ? player.getCurrentPosition() : -1;
    }

    /**
     * Seeks the prepared track, clamped to its length; while preparing, the track starts there.
     */
    public void seekTo(int ms) {
        if (isPrepared()) {
            int duration = getDuration();
            player.seekTo(Math.max(0, duration > 0 ? Math.min(ms, duration) : ms));
        } else if (state == PlaybackState.Preparing) {
            startPosition = Math.max(0, ms);
        }
    }

    public String getNowPlayingText() {
        return nowPlayingText != null ? nowPlayingText : getString(R.string.no_track);
    }

    public String getPlayAction() {
        return ACTION_PLAY;
    }

    public String getPauseAction() {
        return ACTION_PAUSE;
    }

    public String getStopAction() {
        return ACTION_STOP;
    }

    public String getPreviousAction() {
        return ACTION_PREVIOUS;
    }

    public String getNextAction() {
        return ACTION_NEXT;
    }

    public void setRepeatMode(Playlist.RepeatMode mode) {
        if (playlist != null)
            playlist.repeatMode = mode;
    }

    public Playlist.RepeatMode getRepeatMode() {
        return playlist != null && playlist.repeatMode != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
    }

    public Playlist.ShuffleMode getShuffleMode() {
        return playlist != null && playlist.shuffleMode != null ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
    }

    /**
     * Plays the list's item at index. The paused current track resumes; the track already playing
     * or preparing goes on; any other item is prepared anew.
     */
    private void playTrack(int index) {
        AudioItem item = playlist != null && playlist.isValidIndex(index) ? playlist.getItem(index) : null;
        if (item == null)
            return;
        boolean current = player != null && index == playlist.getCurrentIndex() && AudioItem.same(item, currentItem);
        if (current && state == PlaybackState.Paused) {
            player.start();
            setState(PlaybackState.Playing);
            return;
        }
        if (current && isPlaying())
            return;
        releasePlayer();
        playlist.setCurrentIndex(index);
        currentItem = item;
        startPosition = resumePosition;
        resumePosition = 0;
        if (startPosition <= 0 && autoResume && item.uri != null && item.uri.equals(stoppedItemUri)) {
            startPosition = stoppedPosition;
            stoppedItemUri = null;
        }
        setNowPlayingText(item.title);
        player = new MediaPlayer();
        player.setAudioStreamType(AudioManager.STREAM_MUSIC);
        player.setOnPreparedListener(this);
        player.setOnCompletionListener(this);
        player.setOnErrorListener(this);
        player.setOnSeekCompleteListener(this);
        setState(PlaybackState.Preparing);
        broadcast(new Intent(BROADCAST_TRACK_CHANGED));
        try {
            setDataSource(item);
            player.prepareAsync();
        } catch (IOException | RuntimeException e) {
            fail();
        }
    }

    /**
     * An asset opens through its file descriptor in the playlist's asset folder; a remote item
     * plays from its cached file when there is one and streams otherwise; anything else is a
     * local path or URI.
     */
    private void setDataSource(AudioItem item) throws IOException {
        streaming = false;
        if (item.isAsset()) {
            String folder = playlist.folder;
            String path = folder == null || folder.isEmpty() ? item.uri : folder + "/" + item.uri;
            AssetFileDescriptor fd = getAssets().openFd(path);
            try {
                player.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
            } finally {
                fd.close();
            }
            return;
        }
        String path = item.isRemote() ? cachedPath(item.uri) : null;
        if (path != null) {
            player.setDataSource(path);
        } else {
            streaming = item.isRemote();
            player.setDataSource(this, android.net.Uri.parse(item.uri));
        }
    }

    /**
     * The downloaded file of a remote item in the shared audio cache, or null (not cached, or
     * still downloading).
     */
    static String cachedPath(String uri) {
        AudioCacheMap cache = AudioCacheService.findCache("audio_cache.dat");
        if (cache == null || cache.getItemStatus(uri) == CacheItem.CacheState.DOWNLOADING)
            return null;
        String path = cache.getItemPath(uri);
        return path != null && !path.isEmpty() && new File(path).isFile() ? path : null;
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        if (mp != player)
            return;
        player.start();
        if (startPosition > 0)
            player.seekTo(startPosition);
        startPosition = 0;
        setState(PlaybackState.Playing);
    }

    @Override
    public void onSeekComplete(MediaPlayer mp) {
        if (mp != player)
            return;
        Intent intent = new Intent(BROADCAST_POSITION_CHANGED);
        intent.putExtra(EXTRA_SEEK_POSITION, player.getCurrentPosition());
        broadcast(intent);
    }

    /**
     * The list advances by its own rules: ONE_TRACK keeps the track, ALL_TRACKS wraps, and past the
     * last track with repeat OFF the index becomes -1 and playback stops.
     */
    @Override
    public void onCompletion(MediaPlayer mp) {
        if (mp != player || playlist == null)
            return;
        playlist.next(Playlist.AdvanceReason.COMPLETED);
        int index = playlist.getCurrentIndex();
        releasePlayer();
        if (index < 0)
            stop();
        else
            playTrack(index);
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        if (mp == player)
            fail();
        return true;
    }

    /**
     * A track that cannot be played: Stopped first, then ERROR, so the message is not wiped by
     * the screens' Stopped handling.
     */
    private void fail() {
        String title = currentItem != null && currentItem.title != null ? currentItem.title : "";
        releasePlayer();
        setState(PlaybackState.Stopped);
        broadcastError(getString(R.string.unable_to_play, title));
    }

    private void pause() {
        if (state == PlaybackState.Playing && player != null) {
            player.pause();
            setState(PlaybackState.Paused);
        }
    }

    /**
     * Stops from any state; the list keeps its current index.
     */
    private void stop() {
        if (isPrepared() && currentItem != null) {
            stoppedItemUri = currentItem.uri;
            stoppedPosition = player.getCurrentPosition();
        }
        clearPending();
        releasePlayer();
        setState(PlaybackState.Stopped);
    }

    private void releasePlayer() {
        if (player != null) {
            player.release();
            player = null;
        }
    }

    private void setNowPlayingText(String text) {
        nowPlayingText = text;
        Intent intent = new Intent(BROADCAST_NOW_PLAYING_TEXT_CHANGED);
        intent.putExtra(EXTRA_NOW_PLAYING_TEXT, text);
        broadcast(intent);
    }

    /**
     * The list's copy of the state is set before STATE_CHANGED goes out, so it is current when the
     * screens receive the broadcast.
     */
    private void setState(PlaybackState newState) {
        state = newState;
        if (playlist != null)
            playlist.playerState = newState;
        updateNotification();
        Intent intent = new Intent(BROADCAST_STATE_CHANGED);
        intent.putExtra(EXTRA_STATE, newState.name());
        intent.putExtra(EXTRA_PLAYER_TYPE, 0);
        broadcast(intent);
        if (newState == PlaybackState.Stopped)
            stopSelf();
    }

    private void broadcastError(String message) {
        Intent intent = new Intent(BROADCAST_ERROR);
        intent.putExtra(EXTRA_ERROR_MESSAGE, message);
        broadcast(intent);
    }

    private void broadcast(Intent intent) {
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcaster.sendBroadcast(intent);
    }

    /**
     * Foreground with an ongoing notification while preparing or playing, a plain one while
     * paused, none when stopped. Tapping it reopens the screen that owns the list.
     */
    private void updateNotification() {
        if (state == PlaybackState.Stopped) {
            stopForeground(true);
            return;
        }
        Intent open = new Intent();
        if (playlist != null && playlist.id != null)
            open.setClassName(this, playlist.id);
        open.putExtra("fromNotification", true);
        open.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        Notification notification = new NotificationCompat.Builder(this, NOTIFICATION_CHANNEL)
                .setSmallIcon(state == PlaybackState.Paused ? android.R.drawable.ic_media_pause : android.R.drawable.ic_media_play)
                .setContentTitle(getNowPlayingText())
                .setContentIntent(PendingIntent.getActivity(this, 0, open, PendingIntent.FLAG_UPDATE_CURRENT))
                .setOngoing(state != PlaybackState.Paused)
                .setOnlyAlertOnce(true)
                .build();
        if (state == PlaybackState.Paused) {
            stopForeground(false);
            notificationManager.notify(R.id.audio_player_notification, notification);
        } else {
            startForeground(R.id.audio_player_notification, notification);
        }
    }
}
