/*
 * Shows a list of audio tracks with a control bar. Playback goes through a bound AudioService,
 * download state through AudioCacheService, and playlist loading, expansion and saving through the
 * Audio554064_PlaylistManager service. The playlist is either built at once from four parallel
 * resource arrays or, when expandable, requested from the manager, which replies by local
 * broadcast and leaves the result in its static current playlist. onStart binds the player and
 * registers three local receivers, onStop saves, unbinds and unregisters, and in between the
 * receivers and the service connection keep the seek bar, time labels, title, play/pause buttons
 * and rows in step with the player while its queue is this activity's playlist. Shuffle and repeat
 * modes persist in private preferences and are reapplied to every playlist that arrives, while
 * ringtone actions may need write-settings access and storage permission before SetRingtoneService
 * runs.
 */
package com.mivorio.dev661033.app997082;

import android.Manifest;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

/**
 * Acts as the click listener for its own control buttons and as the adapter's item-click and
 * context-menu listener, which is why refreshPlaylistView passes this activity three times to the
 * PlaylistAdapter constructor.
 */
public class Audio554064 extends MivorioActivity implements View.OnClickListener,
        PlaylistAdapter.ContextMenuListener,
        PlaylistAdapter.ItemClickListener {
    private static boolean enabledFlag = true;

    /**
     * Request code for the system write-settings screen; onActivityResult matches it to resume a
     * pending ringtone action. It stays apart from the codes 1 to 3, which are the ringtone action
     * types reused as permission request codes.
     */
    private static final int WRITE_SETTINGS_REQUEST_ID = 50;
    // Key for shared preferences
    private static final String PREF_NAME = "com.mivorio.dev661033.app997082.AudioActivity";
    /**
     * Both mode keys store enum constant names that getSavedShuffleMode and getSavedRepeatMode
     * parse back with valueOf, so renaming a ShuffleMode or RepeatMode constant makes a previously
     * saved value throw when read. PLAYLIST_MODE_PREF holds the shuffle mode.
     */
    private static final String PLAYLIST_MODE_PREF = "PLAYLIST_MODE";
    private static final String REPEAT_MODE_PREF = "REPEAT_MODE";
    // Maximum age of a saved playlist before it has to be expanded again
    private static final long MILLISECS_DAY = 86400000L;

    /**
     * Static, so every instance of this activity, including one recreated after a rotation,
     * consults the same ad configuration object.
     */
    private static MivorioActivity.AdConfig activityHelper = new MivorioActivity.AdConfig();
    /**
     * Background color of the control bar, recorded when onToolbarColorsChanged receives a value
     * other than -1.
     */
    private int controlsColor;

    @Override
    protected final boolean isAdEnabled() { return activityHelper.isEnabled(this, "none"); }

    /**
     * Returns the class names listed in the activity_000_classes array.
     *
     * @return activity class names
     */
    @Override
    public final String[] getActivityClasses() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    /**
     * Returns the activity's title.
     *
     * @return the activity's title
     */
    @Override
    protected final String getActivityTitle() {
        return getString(R.string.Audio554064_activity_title);
    }

    @Override
    protected final String getActivityType() {
        return "Audio";
    }

    /**
     * Sets the layout resource for the activity.
     */
    @Override
    protected final void setContentLayout() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Obtained in onCreate, before onStart can run; all three receivers register and unregister
     * through it, so they only receive broadcasts sent inside this app's process.
     */
    private LocalBroadcastManager broadcastManager;
    // List of tracks is implemented as RecyclerView
    protected RecyclerView recyclerView;
    // RecyclerView.LayoutManager implementation used with RecyclerView
    protected LinearLayoutManager layoutManager;
    /**
     * The three receivers are non-null only between onStart and onStop; onStart creates one only
     * when its field is null, so a second onStart without an onStop doesn't register a duplicate.
     */
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    /**
     * Refreshed from PodcastPreferences at every onStart; STREAM until then.
     */
    private PlayerType streamType = PlayerType.STREAM;
    /**
     * Cached view lookups. seekBar is looked up again by every updateControls call and cleared in
     * onStop, so a bar from before a restart isn't updated; the label fields are filled lazily by
     * their setters.
     */
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * Last text passed to setTrackTitle. It is saved with the instance state, and the receiver and
     * updateControls compare it with the no_track string to decide whether the title may be
     * blanked or replaced.
     */
    private String statusText;

    /**
     * Builds the screen and its playlist. The control bar is inflated from its ViewStub before any
     * button lookup, because the play, pause, prev, next and mode buttons live in that layout.
     * Saved state is restored next, since it decides the playlist load's maximum age and whether
     * the refresh item shows. Last, the playlist is requested from the manager, left to a request
     * already running, or built directly from resources.
     */
    @Override
    public void onCreate(Bundle outState) {
        super.onCreate(outState);

        // Must be set here, before onStart registers the receivers through it.
        broadcastManager = LocalBroadcastManager.getInstance(this);
        setActivityTitle(R.string.Audio554064_activity_title);
        ViewStub viewStub = (ViewStub) findViewById(R.id.music_controls);
        if (viewStub != null) {
            viewStub.setLayoutResource(R.layout.music_controls);
            // With NO_ID the inflated root keeps the id given in the music_controls layout instead
            // of taking over the stub's id.
            viewStub.setInflatedId(View.NO_ID);
            View inflatedView = viewStub.inflate();
            if (inflatedView == null) {
                viewStub.setVisibility(View.GONE);
            }
        }

        // Play and pause are kept in fields because setPlayButtonVisible swaps their visibility on
        // every state change; the other buttons only need this activity as their click listener.
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }

        ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }

        ImageButton nextButton = (ImageButton) findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }

        ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            shuffleButton.setOnClickListener(this);
        }

        ImageButton repeatButton = (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            repeatButton.setOnClickListener(this);
        }

        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // Fixed size tells RecyclerView that adapter changes don't alter the list view's own size,
        // which suits the frequent notifyDataSetChanged calls made on player broadcasts.
        recyclerView.setHasFixedSize(true);
        // use a linear layout manager
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // -1 means not yet set; the app name resource id taken here is what the share text falls
        // back to through AppInfo.getAppName.
        if (stationId == -1) {
            stationId = AppInfo.getAppNameResId(this);
        }

        // True only when a track-info lookup was running when the state was saved; it forces a
        // maximum age of 0 for the playlist load below.
        boolean gettingTrackInfo = false;
        // Restored before the playlist request so showingTrackInfo, needRefreshAction and
        // playlistIsExpandable are known when the load age is chosen. Missing keys fall back to
        // the Bundle defaults: false, null and 0.
        if (outState != null) {
            showingTrackInfo = outState.getBoolean(SHOWING_TRACK_INFO_KEY);
            lastBadHtml = outState.getString(LAST_BAD_HTML_KEY);
            pendingTrackInfoItem = outState.getParcelable(GETTING_TRACK_INFO_ITEM_KEY);
            if (pendingTrackInfoItem != null) gettingTrackInfo = true;
            trackInfoTitle = outState.getString(TRACK_INFO_TITLE_KEY);
            trackInfoAlbum = outState.getString(TRACK_INFO_ALBUM_KEY);
            trackInfoArtist = outState.getString(TRACK_INFO_ARTIST_KEY);
            trackInfoYear = outState.getString(TRACK_INFO_YEAR_KEY);
            trackInfoShoutcast = outState.getString(TRACK_INFO_SHOUTCAST_KEY);
            trackInfoDescription = outState.getString(TRACK_INFO_DESCRIPTION_KEY);
            trackInfoScrollY = outState.getInt(TRACK_INFO_SCROLLY_KEY, 0);
            statusText = outState.getString(STATUS_TEXT_KEY);
            // setTrackTitle finds the title view now because the control bar was inflated above;
            // it also writes statusText back with the same value.
            if (statusText != null) {
                setTrackTitle(statusText);
            }

            // If a refresh was running, onCreateOptionsMenu sees this flag and expands the refresh
            // item's action view again once the menu exists.
            startProgressWhenReady = outState.getBoolean(START_PROGRESS_WHEN_READY_KEY);
            needRefreshAction = outState.getBoolean(NEED_REFRESH_ACTION_KEY);
            playlistIsExpandable = outState.getBoolean(PLAYLIST_IS_EXPANDABLE_KEY);
        }

        Intent intent = getIntent();
        // Only a fresh launch reads the AutoPlayTrack extra; autoPlayIndex isn't saved in the
        // bundle, so after recreation it stays -1. A value of 0 or more is played once, by
        // onServiceConnected or refreshPlaylistView, whichever has both a playlist and a service
        // first, and then reset to -1.
        if (intent != null && outState == null) {
            autoPlayIndex = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        // Left false, so refreshPlaylistView and onServiceConnected start playback only for an
        // explicit autoPlayIndex and never pick the first track on their own.
        this.playFirstOnLoad = false;

        // When the manager is already loading or expanding, for example after a rotation during a
        // request, no second request is sent; its PLAYLIST_LOADED or PLAYLIST_EXPANDED broadcast
        // reaches the receiver registered in onStart and supplies the playlist.
        if (!Audio554064_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistIsExpandable = Playlist.isExpandable(this, R.array.Audio554064_track_types,
                    R.array.Audio554064_track_files);
            // An expandable playlist shows the refresh item and arrives asynchronously, so the
            // list has no adapter until the manager replies.
            if (playlistIsExpandable) {
                needRefreshAction = true;

                // A saved playlist up to a day old is reused, unless track info is being restored
                long maxAge = (showingTrackInfo || gettingTrackInfo) ? 0L : MILLISECS_DAY;
                loadPlaylist(maxAge);
            } else {
                // A non-expandable playlist is built at once from the four parallel resource
                // arrays, with the same folder, source and id that expandPlaylist uses, and with
                // the saved shuffle and repeat modes.
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.folder = "Audio554064/playlist_12";
                Playlist.PlaylistBuilder resourceBuilder = builder.addTracks(this,
                        R.array.Audio554064_track_files,
                        R.array.Audio554064_track_titles, R.array.Audio554064_track_descriptions,
                        R.array.Audio554064_track_types);
                // The fields are set on the builder returned by addTracks, which is the one whose
                // build() is called.
                resourceBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
                resourceBuilder.shuffleMode = getShuffleMode();
                resourceBuilder.repeatMode = getRepeatMode();
                resourceBuilder.id = this.getClass().getName();
                this.playlist = resourceBuilder.build();
                // Creates the adapter now; for expandable playlists that happens when the
                // manager's broadcast arrives.
                refreshPlaylistView();
            }
        } else {
            // On a recreation the restored needRefreshAction and playlistIsExpandable stand; only
            // a fresh launch recomputes them while a request is pending.
            if (outState == null) {
                needRefreshAction = Playlist.isExpandable(this,
                        R.array.Audio554064_track_types,
                        R.array.Audio554064_track_files);
                playlistIsExpandable = needRefreshAction;
            }
            // Only an expansion shows the spinner, not a load. Before the options menu exists,
            // startRefreshSpinner just sets startProgressWhenReady for onCreateOptionsMenu to act
            // on.
            if (Audio554064_PlaylistManager.isExpanding(this)) {
                startRefreshSpinner();
            }
        }

        // Makes the hardware volume keys adjust the music stream while this activity is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdHelper.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            rotation = display.getRotation();
        }
        // -1 asks applyColors to derive the colors from the toolbar theme.
        applyColors(-1);
    }

    /**
     * Tint for controls and for indicators whose mode is on (activeColor) and for indicators whose
     * mode is off (inactiveColor). Both start with the same value and are replaced by applyColors.
     */
    private int activeColor = 0xDFFFFFFF;
    private int inactiveColor = 0xDFFFFFFF;

    // A text color of -1 means the color is taken from the toolbar theme
    private void applyColors(int primaryTextColor) {
        if (primaryTextColor == -1) {
            int themeResId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
            // A theme id of 0 means the toolbar_theme attribute is missing, and activeColor keeps
            // its previous value.
            if (themeResId != 0) {
                activeColor = ThemeUtils.getControlColor(ThemeUtils.getTextColor(this, themeResId));
            }
        } else {
            activeColor = primaryTextColor;
        }

        // inactiveColor equals activeColor unless a toolbar theme exists, in which case it becomes
        // a secondary shade derived from the theme's text color and activeColor.
        inactiveColor = activeColor;
        int themeResId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
        if (themeResId != 0) {
            inactiveColor = ThemeUtils.getSecondaryColor(ThemeUtils.getTextColor(this, themeResId),
                    activeColor);
        }

        // The playback buttons, the title and both time labels take activeColor.
        ImageView play = (ImageView) findViewById(R.id.play);
        if (play != null) {
            play.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView pause = (ImageView) findViewById(R.id.pause);
        if (pause != null) {
            pause.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        TextView trackTitle = (TextView) findViewById(R.id.track_title);
        if (trackTitle != null) {
            trackTitle.setTextColor(activeColor);
        }

        TextView currentTime = (TextView) findViewById(R.id.time_current);
        if (currentTime != null) {
            currentTime.setTextColor(activeColor);
        }

        ImageView prev = (ImageView) findViewById(R.id.prev);
        if (prev != null) {
            prev.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView next = (ImageView) findViewById(R.id.next);
        if (next != null) {
            next.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        // The mode indicators start in inactiveColor here; updateShuffleIndicator and
        // updateRepeatIndicator tint them with activeColor when shuffle or a repeat mode is on.
        ImageView shuffle = (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffle != null) {
            shuffle.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView repeat = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeat != null) {
            repeat.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }

        TextView totalTime = (TextView) findViewById(R.id.time_total);
        if (totalTime != null) {
            totalTime.setTextColor(activeColor);
        }
    }

    /**
     * -1 for the background leaves the control bar's color alone; a text color of -1 makes
     * applyColors take its colors from the toolbar theme.
     */
    @Override
    protected final void onToolbarColorsChanged(int primaryBackgroundColor, int primaryTextColor) {
        if (primaryBackgroundColor != -1) {
            controlsColor = primaryBackgroundColor;
            LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);
            if (layout != null) {
                layout.setBackgroundColor(controlsColor);
            }
        }
        applyColors(primaryTextColor);
    }

    /**
     * Lower-casing "Audio" gives "audio", so the result is always "audio_event".
     */
    private static String audioEventName() {
        return "Audio".toLowerCase() + "_event";
    }
    /**
     * Set from the binder in playerConnection and cleared only in onDestroy, so after onStop
     * unbinds it still points at the last service; serviceBound, not this field, tells whether the
     * connection is live.
     */
    private AudioService audioService;
    private AudioCacheService audioCacheService;
    /**
     * serviceBinding becomes true when bindService is called and serviceBound when the connection
     * arrives. onStart binds only while both are false, and onStop unbinds when either is true,
     * which covers a bind still in progress.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;
    private boolean cacheBound;
    /**
     * Flipped on every blinker tick, so the current-time label alternates between visible and
     * invisible while playback is paused.
     */
    private boolean blinkVisible = false;
    /**
     * Created on the thread that constructs the activity, the main thread, and used to move dialog
     * changes there from task callbacks.
     */
    private final Handler handler = new Handler();
    /**
     * Started when playback is paused and stopped by stopBlinking, which also forces the label
     * visible so it doesn't stay in its hidden phase.
     */
    private BlinkTimer blinker = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                if (blinkVisible) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * -1 until onCreate fills in the app name resource id.
     */
    int stationId = -1;
    /**
     * The ringtone action (1 ringtone, 2 notification sound, 3 alarm sound) and track index
     * waiting on a permission dialog or the write-settings screen; -1 in both means nothing is
     * pending. Negative and cancel outcomes, a refused write-settings result and
     * onRequestPermissionsResult reset them.
     */
    private int pendingType = -1;
    private int pendingIndex = -1;

    /**
     * Cancelled and cleared in onStop, so a running reconciliation doesn't outlive the visible
     * screen.
     */
    private CacheRefreshTask refreshTask;
    /**
     * Reused by showToast, so a new caption replaces the one on screen instead of queuing another
     * toast.
     */
    private Toast toast = null;
    /**
     * Non-null only while the options menu contains the refresh item; the spinner methods fall
     * back to startProgressWhenReady while it is null.
     */
    private MenuItem refreshMenuItem;
    /**
     * Whether the options menu keeps its refresh item; true for expandable playlists and saved
     * with the instance state.
     */
    private boolean needRefreshAction;
    private boolean playFirstOnLoad;
    /**
     * Set when a spinner start was requested before the menu existed; onCreateOptionsMenu honours
     * it and stopRefreshSpinner clears it.
     */
    private boolean startProgressWhenReady;
    /**
     * Feature switches for the row context menu: onCreateItemContextMenu adds an entry only when
     * its switch is on, and onContextItemSelected checks the switch again before acting.
     */
    private boolean ringtoneEnabled = false;
    private boolean notificationEnabled = false;
    private boolean alarmEnabled = false;
    private boolean shareEnabled = true;
    private boolean shareMenuEnabled = true;

    /**
     * Reconciles the cache service's per-track records with the cache files on disk and, when the
     * player service is known, with the player's state, off the main thread. It returns whether
     * any record changed so onPostExecute can redraw the list. The activity field must be assigned
     * before execute, because doInBackground dereferences it.
     */
    final class CacheRefreshTask extends AsyncTask {
        Audio554064 activity;

        @Override
        protected Object doInBackground(Object... objs) {
            Playlist currentPlaylist = activity.playlist;
            boolean changed = false;
            // Without a playlist or a connected cache service nothing is checked and the result is
            // false.
            if (currentPlaylist != null && activity.audioCacheService != null) {
                // Both settings are read once per run, so a change during the loop takes effect on
                // the next run.
                boolean cacheEnabledFlag = CacheSettings.isCacheEnabled();
                boolean queueEnabledFlag = CacheSettings.isAutoDownloadEnabled();
                // With the player service the loop also syncs the current track's play state; the
                // branch below does only the file checks.
                if (activity.audioService != null) {
                    boolean playingThisPlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    // When the service plays another playlist, AudioItem.empty() is used in the
                    // matches test instead of the service's current item.
                    AudioItem currentTrack = (playingThisPlaylist) ?
                            activity.audioService.getCurrentItem() :
                            AudioItem.empty();
                    int size = activity.playlist.size();
                    // Cancellation stops the loop early; changes already made still count toward
                    // the result.
                    for (int i = 0; i < size && !isCancelled(); ++i) {
                        AudioItem audioItem = activity.playlist.getItem(i);
                        if (audioItem == null) continue;
                        String uri = audioItem.uri;
                        boolean isCurrent = audioItem.matches(currentTrack);
                        if (activity.audioCacheService.containsItem(uri)) {
                            CacheItem cacheItem = activity.audioCacheService.getCacheItem(uri);
                            // A record flagged as cached loses its flag when its file is gone or
                            // caching is off; for example, with caching disabled every cached
                            // record is unflagged on the next run.
                            if (cacheItem.cached) {
                                boolean hasCacheFile = cacheEnabledFlag && activity.hasCacheFile(cacheItem.fileName);
                                if (!hasCacheFile) {
                                    activity.audioCacheService.setItemFlag(uri, false);
                                    changed = true;
                                }
                            } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                boolean hasCacheFile = cacheEnabledFlag && activity.hasCacheFile(cacheItem.fileName);
                                if (hasCacheFile) {
                                    activity.audioCacheService.setItemFlag(uri, true);
                                } else {
                                    activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                                }
                                changed = true;
                            }
                            CacheItem.CacheState status = cacheItem.state;
                            // With auto-download on, queued remote tracks are sent to download;
                            // live streams are skipped.
                            if (queueEnabledFlag && status == CacheItem.CacheState.QUEUED) {
                                if (audioItem.isRemote()) {
                                    if (!audioItem.type.isLiveStream()) {
                                        activity.audioCacheService.download(audioItem.uri);
                                    }
                                }
                            } else if ((status == CacheItem.CacheState.PLAYING ||
                                    status == CacheItem.CacheState.STREAMING) &&
                                    !(playingThisPlaylist && isCurrent)) {
                                // A PLAYING or STREAMING record that isn't the service's current
                                // track of this playlist is set to STOPPED.
                                activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.STOPPED);
                                changed = true;
                            }
                        }
                        // The current track's record follows the service: STREAMING or PLAYING
                        // while playing, PAUSED while paused. In any other state continue skips
                        // setting the change flag.
                        if (playingThisPlaylist && isCurrent) {
                            if (activity.audioService.isPlaying()) {
                                if (activity.audioService.isStreaming()) {
                                    activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.STREAMING);
                                } else {
                                    activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.PLAYING);
                                }
                            } else if (activity.audioService.isPaused()) {
                                activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.PAUSED);
                            } else {
                                continue;
                            }
                            changed = true;
                        }
                    }
                } else {
                    // Without a player service only the file checks run, so play-state records are
                    // left as they are.
                    int size = activity.playlist.size();
                    for (int i = 0; i < size && !isCancelled(); ++i) {
                        AudioItem audioItem = activity.playlist.getItem(i);
                        if (audioItem == null) continue;
                        String uri = audioItem.uri;
                        if (activity.audioCacheService.containsItem(uri)) {
                            CacheItem cacheItem = activity.audioCacheService.getCacheItem(uri);
                            if (cacheItem.cached) {
                                boolean hasCacheFile = cacheEnabledFlag && activity.hasCacheFile(cacheItem.fileName);
                                if (!hasCacheFile) {
                                    activity.audioCacheService.setItemFlag(uri, false);
                                    changed = true;
                                }
                            } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                boolean hasCacheFile = cacheEnabledFlag && activity.hasCacheFile(cacheItem.fileName);
                                if (hasCacheFile) {
                                    activity.audioCacheService.setItemFlag(uri, true);
                                } else {
                                    activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                                }
                                changed = true;
                            }
                        }
                    }
                }
            }

            return changed;
        }

        @Override
        protected void onPostExecute(Object result) {
            // doInBackground returns a Boolean on every path, so the cast holds.
            boolean changed = (Boolean) result;
            // The redraw is skipped after cancellation or when nothing changed.
            if (!isCancelled() && changed && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }

        @Override
        protected void onCancelled() {
        }
    }

    /**
     * Receives SetRingtoneService's result broadcasts; both the success and the error action leave
     * the screen unchanged.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev661033.app997082.SetRingtoneService.RINGTONE_SET".equals(action)) {
                // Nothing to do
            } else if ("com.mivorio.dev661033.app997082.SetRingtoneService.ERROR".equals(action)) {
                // Nothing to do
            }
        }
    }

    /**
     * Applies the player service's broadcasts to the control bar and the list. Each broadcast is
     * dropped unless the service's queue is the same playlist as this activity's, so playback
     * started from another screen doesn't move these controls; before the service connects, every
     * broadcast is dropped.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // Ignore broadcasts while the service is playing another playlist
            if (!isPlayingThisPlaylist()) {
                return;
            }

            if ("com.mivorio.dev661033.app997082.broadcast.STATE_CHANGED".equals(action)) {
                // Get the state
                String s = intent.getStringExtra("com.mivorio.dev661033.app997082.extra.STATE");
                intent.getIntExtra("com.mivorio.dev661033.app997082.extra.PLAYER_TYPE", 0);
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(s);

                switch (state) {
                    // Preparing counts as playing for the buttons: setPlayButtonVisible(true)
                    // shows pause and hides play. The seek bar and the time label go back to the
                    // start.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        setPlayButtonVisible(true);
                        stopBlinking();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        break;
                    // The seek bar is looked up again because onStop clears it. The title is
                    // blanked unless it already shows no_track; for example a track's title
                    // becomes empty, while the no_track text stays.
                    case Stopped:
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        setPlayButtonVisible(false);
                        stopBlinking();
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    // updateControls sets the duration, position and title and starts the
                    // one-second progress polling.
                    case Playing:
                        updateControls();
                        setPlayButtonVisible(true);
                        stopBlinking();
                        break;
                    // Paused shows the play button and starts blinking the current-time label.
                    case Paused:
                        setPlayButtonVisible(false);
                        if (blinker != null) {
                            blinker.start();
                        }
                        break;
                    default:
                        break;
                }

                // Rows are redrawn after every state change so each row's state display follows
                // the player.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.mivorio.dev661033.app997082.broadcast.POSITION_CHANGED".equals(action)) {
                // The position is in the same units as the seek bar's maximum, which
                // updateControls takes from getDuration; TimeFormatter turns it into the label.
                if (seekBar != null) {
                    int position = intent.getIntExtra("com.mivorio.dev661033.app997082.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTime(TimeFormatter.format(position));
                }
            } else if ("com.mivorio.dev661033.app997082.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // An empty or missing text shows no_track. A non-empty text is blanked while the
                // service is stopped and the title shows something other than no_track, matching
                // what the Stopped branch does.
                String label =
                        intent.getStringExtra("com.mivorio.dev661033.app997082.extra.NOW_PLAYING_TEXT");
                if (label == null || label.length() == 0) {
                    label = getString(R.string.no_track);
                } else {
                    if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped) {
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            label = "";
                        }
                    }
                }
                setTrackTitle(label);
            } else if ("com.mivorio.dev661033.app997082.broadcast.TRACK_CHANGED".equals(action)) {
                // Nothing to do
            } else if ("com.mivorio.dev661033.app997082.broadcast.ERROR".equals(action)) {
                // The error text replaces the title and becomes statusText.
                String errorMsg =
                        intent.getStringExtra("com.mivorio.dev661033.app997082.extra.ERROR_MESSAGE");
                if (errorMsg != null) {
                    setTrackTitle(errorMsg);
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Receives the playlist manager's results. The playlist isn't carried in the intent: the
     * manager leaves it in its static current playlist, which this receiver reads.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev661033.app997082.Audio554064.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Hand the new playlist to the service only if it has none or holds this one
                boolean updateService = audioService != null &&
                        (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));

                // The loaded playlist doesn't carry the repeat and shuffle modes, so they are restored
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                // Without a current playlist the broadcast changes nothing.
                Playlist currentPlaylist = Audio554064_PlaylistManager.getCurrentPlaylist();
                if (currentPlaylist != null) {
                    playlist = currentPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    // Carries the service's current track index and player state into the new
                    // playlist before it is shown.
                    mergeWithServicePlaylist(playlist);

                    refreshPlaylistView();
                    // The indicators use getShuffleMode and getRepeatMode, which prefer the saved
                    // preferences.
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    // Writes the loaded playlist back with the restored modes; savePlaylist also
                    // places it in the manager's static slot.
                    savePlaylist();

                    // Only a service that had no queue or held this same playlist receives the new
                    // instance, so playback of another playlist isn't replaced.
                    if (updateService) {
                        audioService.setPlaylist(playlist);
                        audioService.resumePosition = 0;
                    }

                    // The blinker is restarted here because onStop stopped it; a paused player on
                    // this playlist blinks again.
                    updateControls();
                    if (audioService != null && isPlayingThisPlaylist() &&
                            audioService.getState() == AudioService.PlaybackState.Paused) {
                        if (blinker != null) {
                            blinker.start();
                        }
                    }
                }
            } else if ("com.mivorio.dev661033.app997082.Audio554064.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No usable saved copy, so the playlist is expanded from the resource arrays.
                expandPlaylist();
            } else if ("com.mivorio.dev661033.app997082.Audio554064.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same handling as PLAYLIST_LOADED except that no save is started, since
                // expandPlaylist already asked the manager to save after expanding. The spinner
                // stops whether or not a playlist arrived.
                boolean updateService = audioService != null &&
                        (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));

                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist currentPlaylist = Audio554064_PlaylistManager.getCurrentPlaylist();
                if (currentPlaylist != null) {
                    // The expanded playlist doesn't carry the repeat and shuffle modes, so they are restored
                    playlist = currentPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    mergeWithServicePlaylist(playlist);

                    refreshPlaylistView();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    if (updateService) {
                        audioService.setPlaylist(playlist);
                        audioService.resumePosition = 0;
                    }
                }

                stopRefreshSpinner();
            } else if ("com.mivorio.dev661033.app997082.Audio554064.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                // Nothing to do
            } else if ("com.mivorio.dev661033.app997082.Audio554064.PlaylistManager.broadcast.ERROR".equals(action)) {
                // valueOf throws on a status that isn't a PlaylistStatus name. Only
                // ERROR_EXPANDING has a visible effect, stopping the spinner; the other statuses
                // leave the screen as it is.
                String status = intent.getStringExtra("com.mivorio.dev661033.app997082.PlaylistManager.extra.STATUS");
                if (status != null) {
                    PlaylistStatus result = PlaylistStatus.valueOf(status);
                    switch (result) {
                        case ERROR_SAVING:
                            break;
                        case ERROR_LOADING:
                            break;
                        case ERROR_EXPANDING:
                            stopRefreshSpinner();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * The playlist shown in the list. When onServiceConnected finds the service holding the same
     * playlist, this field is set to the service's own queue object, so index and mode changes
     * made here are then made on that queue.
     */
    private Playlist playlist;
    private PlaylistLoadTask pendingLoader;

    /**
     * Runs each time the player binding completes. Controls are updated first, then the playlist
     * is handed over or adopted, then any pending autoplay runs, and last the indicators are
     * refreshed.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
            // Later steps check audioService for null before using it.
            ServiceBinder binder = (ServiceBinder) iBinder;
            audioService = (AudioService) binder.serviceReference.get();
            serviceBound = true;

            updateControls();

            if (audioService != null && isPlayingThisPlaylist() &&
                    audioService.getState() == AudioService.PlaybackState.Paused) {
                if (blinker != null) {
                    blinker.start();
                }
            }

            // Handoff rules: a service with no queue or an empty one receives this playlist; a
            // queue holding the same playlist replaces this activity's instance and the adapter's,
            // so both sides share one current index; a queue holding a different playlist is left
            // playing.
            if (playlist != null && audioService != null) {
                Playlist queue = audioService.getPlaylist();
                if (queue == null || queue.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.resumePosition = 0;
                    audioService.setAutoResume(false);
                } else {
                    // Use the service's instance if it holds the same playlist
                    if (playlist.isSamePlaylist(queue)) {
                        playlist = queue;
                        audioService.resumePosition = 0;
                        audioService.setAutoResume(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(queue);
                        }
                    }
                }

                // Autoplay runs after the handoff so playIndex gives the service the right
                // playlist. autoPlayIndex wins over playFirstOnLoad, and both are cleared so a
                // later reconnect doesn't start playback again.
                if (autoPlayIndex >= 0) {
                    playIndex(autoPlayIndex);
                    autoPlayIndex = -1;
                    playFirstOnLoad = false;
                } else if (playFirstOnLoad) {
                    playIndex(0);
                    playFirstOnLoad = false;
                }
            }
            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }

        // Only serviceBound is cleared; audioService keeps its last reference.
        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            serviceBound = false;
        }
    };

    /**
     * On each connection the cache service is pointed at the shared audio_cache.dat and this
     * activity's Audio554064_cache.dat is merged into it.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
            ServiceBinder binder = (ServiceBinder) iBinder;
            audioCacheService = (AudioCacheService) binder.serviceReference.get();
            cacheBound = true;
            audioCacheService.setCurrentCache("audio_cache.dat");
            audioCacheService.mergeCache("Audio554064_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            cacheBound = false;
            pendingLoader = null;
        }
    };

    /**
     * Polls the player once per second while it is playing and stops rescheduling when it isn't. A
     * position of -1 shows 0:00, and SeekBar.setProgress clamps the -1 to 0. After onStop clears
     * seekBar, the next run does nothing and doesn't reschedule.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService == null) return;
            if (seekBar != null) {
                int position = audioService.getPosition();
                if (position != -1) {
                    seekBar.setProgress(position);
                    setCurrentTime(TimeFormatter.format(position));
                } else {
                    seekBar.setProgress(position);
                    setCurrentTime("0:00");
                }
                if (audioService.isPlaying()) {
                    seekBar.postDelayed(progressUpdater, 1000);
                }
            }
        }
    };

    /**
     * Track index to play once a playlist and the service are both ready; -1 when none.
     */
    private int autoPlayIndex = -1;
    private int rotation = -1;

    private boolean retainingInstance;
    /**
     * Bundle keys for state that onSaveInstanceState writes and onCreate reads back.
     */
    private static final String STATUS_TEXT_KEY = "StatusText";
    private static final String START_PROGRESS_WHEN_READY_KEY = "StartProgressWhenActionReady";
    private static final String NEED_REFRESH_ACTION_KEY = "NeedRefreshAction";
    private static final String PLAYLIST_IS_EXPANDABLE_KEY = "PlaylistIsExpandable";

    /**
     * Binds the player service, registers the three local receivers and updates the controls.
     * Binding is asynchronous, so the closing updateControls still sees the audioService left from
     * an earlier binding, or null on the first start; onServiceConnected updates the controls
     * again.
     */
    @Override
    public void onStart() {
        super.onStart();
        streamType = PodcastPreferences.getPlayerType(this);
        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;
            Intent intent = new Intent("com.mivorio.dev661033.app997082.audio.action.START",
                    null,
                    this,
                    AudioService.class);
            intent.putExtra("com.mivorio.dev661033.app997082.extra.PLAYER_TYPE", 0);
            // BIND_AUTO_CREATE creates the service if it isn't running.
            bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
        }

        if (audioServiceReceiver == null) {
            // Every action the receiver handles is listed here; an action handled in onReceive but
            // missing from the filter would never arrive.
            IntentFilter filter = new IntentFilter("com.mivorio.dev661033.app997082.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev661033.app997082.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev661033.app997082.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev661033.app997082.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev661033.app997082.broadcast.ERROR");
            // With CATEGORY_DEFAULT in the filter, broadcasts carrying no category or only that
            // category match; one with any other category doesn't.
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                broadcastManager.registerReceiver(audioServiceReceiver,
                        filter);
            }
        }

        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev661033.app997082.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev661033.app997082.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver,
                        filter);
            }
        }

        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev661033.app997082.Audio554064.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev661033.app997082.Audio554064.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev661033.app997082.Audio554064.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev661033.app997082.Audio554064.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev661033.app997082.Audio554064.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver,
                        filter);
            }
        }

        updateControls();
    }

    /**
     * Runs only when returning from the stopped state, not after the first onCreate. For
     * expandable playlists it refreshes the ad and then the playlist: a manager status of EXPANDED
     * starts a new expansion, SAVED reloads the saved copy if it is at most a day old, and any
     * other status keeps the list as it is.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        if (playlistIsExpandable) {
            AdHelper.refresh();

            PlaylistStatus status = Audio554064_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
                return;
            }
            if (status == PlaylistStatus.SAVED) {
                loadPlaylist(MILLISECS_DAY);
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onPause() {
        super.onPause();

        // Save the list position persistently so it's there the next
        // time the user opens this activity
        saveListState();

        retainingInstance = false;
    }

    @Override
    public final void reloadAds() {
        super.reloadAds();
        AdHelper.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * Undoes onStart: the playlist is saved while the manager isn't busy, the cache task is
     * cancelled, the player is unbound, the receivers are unregistered, and cached views are
     * dropped so the next start looks them up again.
     */
    @Override
    public void onStop() {
        super.onStop();

        // Save the current playlist if it is expandable and not being saved or expanded
        if (playlistIsExpandable) {
            // When a save or an expansion is already running, no save is started here.
            if (!Audio554064_PlaylistManager.isSavingOrExpanding(this)) {
                savePlaylist();
            }
        }

        if (refreshTask != null) {
            refreshTask.cancel(true);
            refreshTask = null;
        }

        // Unbinding also covers a bind still in progress; both flags are reset so onStart binds
        // again.
        if (serviceBound || serviceBinding) {
            unbindService(playerConnection);
            serviceBound = false;
            serviceBinding = false;
        }

        if (audioServiceReceiver != null) {
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (ringtoneReceiver != null) {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        if (playlistReceiver != null) {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        // With trackTitleView null, updateControls replaces the title with the service's
        // now-playing text on the next start.
        trackTitleView = null;

        // Clearing seekBar also makes a pending progressUpdater run end without rescheduling.
        seekBar = null;

        // The blinker is restarted when the player service reconnects in a paused state.
        stopBlinking();

        // Also clears startProgressWhenReady, so after a restart the spinner returns only if a new
        // expansion starts it.
        stopRefreshSpinner();
    }

    @Override
    public void onDestroy() {
        // A running track-info lookup is cancelled and the service reference dropped before the
        // base class destroys the activity.
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingTrackInfoItem = null;
        audioService = null;
        super.onDestroy();
    }

    /**
     * Marks that a configuration change is retaining the instance; onPause clears the mark.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    private static final String GETTING_TRACK_INFO_ITEM_KEY = "GettingTrackInfo";

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Saves the track-info lookup and dialog state so onCreate can restore them. The pending item
     * is written only when a lookup is running, which is what onCreate tests to force a fresh
     * playlist load.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (pendingTrackInfoItem != null) {
            outState.putParcelable(GETTING_TRACK_INFO_ITEM_KEY, pendingTrackInfoItem);
        }
        outState.putString(LAST_BAD_HTML_KEY, lastBadHtml);
        outState.putBoolean(SHOWING_TRACK_INFO_KEY, showingTrackInfo);
        // The scroll position is read from the live dialog only while it is showing; otherwise no
        // value is written and onCreate restores 0.
        if (showingTrackInfo && trackInfoView != null) {
            View scrollview = trackInfoView.findViewById(R.id.scrollview);
            if (scrollview != null) {
                trackInfoScrollY = scrollview.getScrollY();
                outState.putInt(TRACK_INFO_SCROLLY_KEY, trackInfoScrollY);
            }
        }
        outState.putString(TRACK_INFO_TITLE_KEY, trackInfoTitle);
        outState.putString(TRACK_INFO_ALBUM_KEY, trackInfoAlbum);
        outState.putString(TRACK_INFO_ARTIST_KEY, trackInfoArtist);
        outState.putString(TRACK_INFO_YEAR_KEY, trackInfoYear);
        outState.putString(TRACK_INFO_SHOUTCAST_KEY, trackInfoShoutcast);
        outState.putString(TRACK_INFO_DESCRIPTION_KEY, trackInfoDescription);
        outState.putBoolean(START_PROGRESS_WHEN_READY_KEY, startProgressWhenReady);
        outState.putBoolean(NEED_REFRESH_ACTION_KEY, needRefreshAction);
        outState.putBoolean(PLAYLIST_IS_EXPANDABLE_KEY, playlistIsExpandable);
        outState.putString(STATUS_TEXT_KEY, statusText);
    }

    /**
     * All restoration happens in onCreate; this override adds nothing to the base behaviour.
     */
    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * True when the playlist comes from the playlist manager rather than straight from resources;
     * saved with the instance state.
     */
    private boolean playlistIsExpandable;

    // Track info dialog
    private static final int SHOWING_TRACK_INFO_DIALOG = 2;
    // Track info progress dialog
    private static final int GETTING_TRACK_INFO_DIALOG = 3;

    /**
     * Asks the playlist manager to rebuild the playlist from the four resource arrays and save it
     * to Audio554064_playlist.json afterwards. An empty playlist carrying the folder, id and
     * current modes is put in the manager's static slot before the request is sent. The receiver
     * stops the spinner started here on PLAYLIST_EXPANDED and on an ERROR broadcast with status
     * ERROR_EXPANDING.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.mivorio.dev661033.app997082.Audio554064.PlaylistManager.action.EXPAND",
                null,
                getApplicationContext(),
                Audio554064_PlaylistManager.class);
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.folder = "Audio554064/playlist_12";
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.id = this.getClass().getName();
        Audio554064_PlaylistManager.setCurrentPlaylist(builder.build());
        intent.putExtra("com.mivorio.dev661033.app997082.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio554064_track_files);
        intent.putExtra("com.mivorio.dev661033.app997082.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio554064_track_titles);
        intent.putExtra("com.mivorio.dev661033.app997082.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio554064_track_descriptions);
        intent.putExtra("com.mivorio.dev661033.app997082.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio554064_track_types);
        intent.putExtra("com.mivorio.dev661033.app997082.PlaylistManager.extra.FILENAME", "Audio554064_playlist.json");
        intent.putExtra("com.mivorio.dev661033.app997082.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        startRefreshSpinner();
    }

    /**
     * Shows the current playlist in the list, creating the adapter on the first call and swapping
     * its playlist afterwards, then scrolls to the saved position and runs any pending autoplay.
     * Returns early when the list view is missing.
     */
    private void refreshPlaylistView() {
        if (recyclerView == null) {
            return;
        }

        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this,
                    this,
                    this,
                    playlist,
                    R.layout.audio_list_row_audio554064));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        // Restore previous list position
        restoreListPosition();

        // Autoplay needs both a playlist and a service; otherwise autoPlayIndex and
        // playFirstOnLoad stay set for onServiceConnected.
        if (playlist != null && audioService != null) {
            if (autoPlayIndex >= 0) {
                boolean autoPlayFromFocusedPlaylist =
                        playlist.isSamePlaylist(audioService.getPlaylist());
                // Playback starts only if the service is stopped, or paused on a different
                // playlist. Cases: stopped, it plays; paused on another playlist, it plays; paused
                // on this playlist, it stays paused; playing, it is left alone. autoPlayIndex is
                // cleared in every case.
                if (audioService.isStopped() || (audioService.isPaused() && !autoPlayFromFocusedPlaylist)) {
                    playIndex(autoPlayIndex);
                }
                autoPlayIndex = -1;
            } else {
                // Without an autoplay index, only playFirstOnLoad leads to playing the first
                // track, under the same stopped or paused-elsewhere rule.
                if (!playFirstOnLoad) {
                    return;
                }
                boolean autoPlayFromFocusedPlaylist =
                        playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() ||
                        (audioService.isPaused() && !autoPlayFromFocusedPlaylist)) {
                    playIndex(0);
                }
            }
            playFirstOnLoad = false;
        }
    }

    @Override
    public final void onItemClick(int index) {
        if (index < 0) return;
        // Play the selected file
        playIndex(index);

        audioEventName();
        getString(R.string.Audio554064_activity_title);
    }

    /**
     * Makes index the playlist's current track and, when the adapter has an item there and a
     * service is known, gives the service this playlist and sends it a play intent with the track
     * index. Without a service only the playlist's index changes. If the player isn't bound, the
     * same intent is used to bind, so onServiceConnected updates the controls.
     */
    private void playIndex(int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }

        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem audioItem = null;
        if (adapter != null) {
            audioItem = adapter.getItem(index);
        }

        if (audioItem != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.resumePosition = 0;
            audioService.setAutoResume(false);

            Intent intent = new Intent(audioService.getPlayAction(),
                    null,
                    this,
                    audioService.getClass());

            intent.putExtra("com.mivorio.dev661033.app997082.extra.TRACK_INDEX", index);

            // Play the selected file
            startService(intent);

            // Dropping the cached title view makes the next updateControls replace the title with
            // the new track's now-playing text.
            trackTitleView = null;

            if (!serviceBound) {
                serviceBinding = true;
                bindService(intent,
                        playerConnection,
                        Context.BIND_AUTO_CREATE);
            } else {
                updateControls();
            }
        }
    }

    /**
     * Private, named preferences for the shuffle and repeat modes; the list position uses the
     * activity's own getPreferences file instead.
     */
    private SharedPreferences getPrefs() {
        SharedPreferences prefs = getSharedPreferences(PREF_NAME,
                Context.MODE_PRIVATE);
        return prefs;
    }

    /**
     * Applies a repeat mode to the service and the playlist, updates the indicator and stores the
     * mode, then shows caption if it isn't empty. The menu passes a null caption, the indicator
     * button a message.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String caption) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        updateRepeatIndicator(mode);

        // Update the persistent repeat mode
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(REPEAT_MODE_PREF, mode.name());
                // commit writes synchronously, so the mode is stored before the toast shows.
                editor.commit();
            }
        }

        if (caption != null && caption.length() > 0) {
            showToast(caption);
        }
    }

    /**
     * Applies a shuffle mode to this playlist and to the service's queue, updates the indicator,
     * stores the mode and shows caption if it isn't empty. Switching to SHUFFLE reorders this
     * playlist at once; switching back to SEQUENTIAL only sets the mode here.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String caption) {
        if (playlist != null) {
            playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist queue = (audioService != null) ? audioService.getPlaylist() : null;
        if (queue != null) {
            queue.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                // The queue is shuffled only when there is no playlist here or hasSameOrder
                // reports that the queue's order differs from this playlist's.
                if (playlist == null || !queue.hasSameOrder(playlist)) {
                    queue.shuffle();
                }
            }
        }
        updateShuffleIndicator(mode);

        // Update the persistent shuffle mode
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(PLAYLIST_MODE_PREF, mode.name());
                editor.commit();
            }
        }

        if (caption != null && caption.length() > 0) {
            showToast(caption);
        }
    }

    /**
     * The saved preference comes first. getSavedRepeatMode returns OFF when nothing is stored, so
     * the playlist and service fallbacks apply only when the preferences object is null.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode mode = getSavedRepeatMode();
        if (mode == null) {
            mode = (playlist != null) ? playlist.repeatMode :
                    ((audioService) != null) ? audioService.getRepeatMode() :
                    Playlist.RepeatMode.OFF;
        }
        return mode;
    }

    /**
     * As getRepeatMode: getSavedShuffleMode returns SEQUENTIAL when nothing is stored, so the
     * fallbacks apply only when the preferences object is null.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode mode = getSavedShuffleMode();
        if (mode == null) {
            mode = (playlist != null) ? playlist.shuffleMode :
                    ((audioService) != null) ? audioService.getShuffleMode() :
                    Playlist.ShuffleMode.SEQUENTIAL;
        }
        return mode;
    }

    /**
     * valueOf throws if the stored string isn't a RepeatMode name.
     */
    private Playlist.RepeatMode getSavedRepeatMode() {
        Playlist.RepeatMode mode = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            mode = Playlist.RepeatMode.valueOf(prefs.getString(REPEAT_MODE_PREF,
                    Playlist.RepeatMode.OFF.name()));
        }
        return mode;
    }

    /**
     * Reads the shuffle mode from PLAYLIST_MODE_PREF; an unknown stored name makes valueOf throw.
     */
    private Playlist.ShuffleMode getSavedShuffleMode() {
        Playlist.ShuffleMode mode = null;

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            String modeString =
                    prefs.getString(PLAYLIST_MODE_PREF, Playlist.ShuffleMode.SEQUENTIAL.name());
            mode = Playlist.ShuffleMode.valueOf(modeString);
        }
        return mode;
    }

    // Shared preferences keys for list position & state
    private static final String LIST_INDEX_PREF = "listIndex";
    /**
     * Player state name and current track index, written by saveListState next to the scroll
     * position.
     */
    private static final String PLAYER_STATE_PREF = "playerState";
    private static final String CURRENT_TRACK_PREF = "currentTrack";
    private static final String LAST_BAD_HTML_KEY = "LastBad7Html";

    /**
     * Scrolls the list to the top index saved by saveListState, or to 0 when none is saved. It
     * reads the activity's own getPreferences file, not the one from getPrefs.
     */
    private void restoreListPosition() {
        int position = 0;
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            position = prefs.getInt(LIST_INDEX_PREF, 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(position);
            }
        }
    }

    /**
     * Stores the top visible row and, when there is a playlist, its player state name and current
     * index in the activity's own preferences. Called from onPause and before a refresh, so
     * restoreListPosition can return to the same place.
     */
    private void saveListState() {
        if (layoutManager != null) {
            // Top index is the first completely visible item, or 0 if there is none
            int topIdx = layoutManager.findFirstCompletelyVisibleItemPosition();
            // findFirstCompletelyVisibleItemPosition gives -1 (RecyclerView.NO_POSITION) for an
            // empty list or when no row fits entirely on screen.
            if (topIdx == -1) {
                topIdx = 0;
            }

            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt(LIST_INDEX_PREF, topIdx);
                    if (playlist != null) {
                        editor.putString(PLAYER_STATE_PREF, playlist.playerState.name());
                        editor.putInt(CURRENT_TRACK_PREF, playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * Inflates the options menu, keeping share as an action when enabled and the refresh item only
     * when needRefreshAction is set. The result comes from the base class's createOptionsMenu with
     * the same inflater and menu.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        if (shareMenuEnabled) {
            MenuItem shareAction = (MenuItem) menu.findItem(R.id.share);
            if (shareAction != null) {
                shareAction.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);

                if (shareAction != null) {
                    shareAction.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
                    shareAction.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        if (needRefreshAction) {
            refreshMenuItem = (MenuItem) menu.findItem(R.id.refresh);
            // A spinner start requested before the menu existed is carried out now that the
            // refresh item is known.
            if (startProgressWhenReady) {
                startRefreshSpinner();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.createOptionsMenu(inflater, menu);
    }

    /**
     * Checks the radio entries that match the current modes before the menu opens. Any shuffle
     * mode other than SEQUENTIAL checks the on entry; any repeat mode other than ONE_TRACK and
     * ALL_TRACKS checks the off entry.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem menuItem = menu.findItem(R.id.shuffle_mode);
        if (menuItem != null) {
            SubMenu shuffleModeSubMenu = menuItem.getSubMenu();
            if (shuffleModeSubMenu != null) {
                Playlist.ShuffleMode mode = getShuffleMode();
                int checkedItem;
                switch (mode) {
                    case SEQUENTIAL:
                        checkedItem = R.id.shuffle_mode_off;
                        break;
                    default:
                        checkedItem = R.id.shuffle_mode_on;
                        break;
                }
                menuItem = shuffleModeSubMenu.findItem(checkedItem);
                if (menuItem != null) {
                    menuItem.setChecked(true);
                }
            }
        }

        menuItem = menu.findItem(R.id.repeat_mode);
        if (menuItem != null) {
            SubMenu repeatModeSubMenu = menuItem.getSubMenu();
            if (repeatModeSubMenu != null) {
                Playlist.RepeatMode mode = getRepeatMode();
                int checkedItem;
                switch (mode) {
                    case ONE_TRACK:
                        checkedItem = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        checkedItem = R.id.repeat_mode_all;
                        break;
                    default:
                        checkedItem = R.id.repeat_mode_off;
                        break;
                }
                menuItem = repeatModeSubMenu.findItem(checkedItem);
                if (menuItem != null) {
                    menuItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Handles the options menu. Items marked handled return true; the shuffle entries leave
     * handled false, so after the mode is set the item still goes to the base class, as do the
     * repeat entries when there is no playlist.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        Context context = this;
        boolean handled = false;
        switch (item.getItemId()) {
            // Scrolls to the current track; without one, answers with the no_current_track toast.
            case R.id.goto_current_track:
                if (playlist != null && playlist.getCurrentIndex() != -1) {
                    layoutManager.scrollToPosition(playlist.getCurrentIndex());
                } else {
                    Toast.makeText(context,
                            R.string.no_current_track,
                            Toast.LENGTH_LONG).show();
                }
                handled = true;
                break;
            // The position is saved first so restoreListPosition brings the list back to the same
            // row when the expanded playlist is shown.
            case R.id.refresh:
                // Save position before expanding playlist
                saveListState();
                expandPlaylist();

                audioEventName();
                getString(R.string.Audio554064_activity_title);
                handled = true;
                break;
            case R.id.stop:
                // Stop button
                if (audioService != null) {
                    Intent serviceIntent = new Intent(audioService.getStopAction(),
                            null,
                            this,
                            audioService.getClass());
                    startService(serviceIntent);
                }
                handled = true;
                break;
            // Builds the share text. When the service has a current track, from any playlist, its
            // now-playing text goes into the listening_to string and a remote track's uri is
            // appended after a space; otherwise this playlist's current item is described by
            // getNowPlayingText.
            case R.id.share: {
                String nowPlaying = "";
                if (audioService != null && audioService.hasCurrentTrack()) {
                    nowPlaying = audioService.getNowPlayingText();
                    if (nowPlaying == null || nowPlaying.length() == 0 ||
                            nowPlaying.equals(getString(R.string.no_track))) {
                        nowPlaying = "";
                    } else {
                        nowPlaying = getString(R.string.listening_to, nowPlaying);
                    }
                    AudioItem audioItem =
                            audioService.getCurrentItem();
                    if (audioItem != null && audioItem.isRemote()) {
                        if (nowPlaying.length() > 0) {
                            nowPlaying += " ";
                        }
                        nowPlaying += audioItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    nowPlaying = getNowPlayingText(playlist.getCurrentItem());
                }

                // With no text at all, the app name for stationId fills the listening_to string
                // instead.
                String content = (nowPlaying.length() == 0) ?
                        getString(R.string.listening_to,
                                AppInfo.getAppName(this, stationId)) :
                        nowPlaying;
                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT,
                        content);
                startActivity(shareIntent);

                handled = true;
                break;
            }
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
            default:
                break;
        }

        if (handled) {
            return true;
        } else {
            return super.onOptionsItemSelected(item);
        }
    }

    // Indicates whether the audio service is playing this playlist
    private boolean isPlayingThisPlaylist() {
        boolean result = false;
        if (audioService != null && playlist != null) {
            // Also false before the service connects or before a playlist exists, which makes the
            // receivers ignore broadcasts and setPlayButtonVisible show the play button.
            result = playlist.isSamePlaylist(audioService.getPlaylist());
        }
        return result;
    }

    /**
     * Builds the long-press menu for one row. Each entry's item id is the track index and its
     * group id the action that onContextItemSelected switches on: 6 track info, 1 ringtone, 2
     * notification sound, 3 alarm sound, 4 share. An invalid index gets no entries.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int index) {
        if (playlist != null && playlist.isValidIndex(index)) {
            AudioItem audioItem = playlist.getItem(index);
            if (audioItem != null) {
                menu.setHeaderTitle(audioItem.title);
                menu.add(6, index, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // The ringtone entry also needs a phone radio, as reported by hasPhoneService.
            if (ringtoneEnabled && hasPhoneService()) {
                menu.add(1, index, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationEnabled) {
                menu.add(2, index, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmEnabled) {
                menu.add(3, index, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareEnabled) {
                menu.add(4, index, 0, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * Dispatches context-menu actions by group id on the track index held in the item id. Groups 1
     * to 3 first need write-settings access: with it, the storage permission step follows at once;
     * without it, the settings screen opens and onActivityResult resumes. Every handled group
     * returns true, even when its feature switch is off.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The item id is the track index, the group id is the action
        int index = item.getItemId();
        if (index == -1) {
            return super.onContextItemSelected(item);
        }
        int groupId = item.getGroupId();
        switch (groupId) {
            case 1: // Ringtone
                if (ringtoneEnabled) {
                    if (canWriteSettings()) {
                        requestStoragePermission(1, index);
                    } else {
                        requestWriteSettingsPermission(1, index);
                    }
                }
                break;
            case 2: // Notification sound
                if (notificationEnabled) {
                    if (canWriteSettings()) {
                        requestStoragePermission(2, index);
                    } else {
                        requestWriteSettingsPermission(2, index);
                    }
                }
                break;
            case 3: // Alarm sound
                if (alarmEnabled) {
                    if (canWriteSettings()) {
                        requestStoragePermission(3, index);
                    } else {
                        requestWriteSettingsPermission(3, index);
                    }
                }
                break;
            case 4: // Share
                if (shareEnabled) {
                    Intent shareIntent = null;
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(index);
                        if (audioItem != null) {
                            String nowPlaying = getNowPlayingText(audioItem);
                            String content = (nowPlaying.length() == 0) ?
                                    getString(R.string.listening_to,
                                            AppInfo.getAppName(this, stationId)) :
                                    nowPlaying;
                            shareIntent = new Intent(Intent.ACTION_SEND);
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra(Intent.EXTRA_TEXT, content);
                        } else {
                            Toast.makeText(this,
                                    R.string.error_could_not_get_selected_item,
                                    Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this,
                                R.string.error_no_playlist,
                                Toast.LENGTH_LONG).show();
                    }
                    if (shareIntent != null) {
                        startActivity(shareIntent);
                    }
                }
                break;
            case 6: // Track info
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(index);
                    if (audioItem != null) {
                        pendingTrackInfoItem = audioItem;
                        showDialog(GETTING_TRACK_INFO_DIALOG);
                    }
                }
                break;
            // Download and play: the PendingIntent built here starts AudioService with PLAY, the
            // track index, playlist id, manager action prefix, optional title and a second
            // PendingIntent for the manager's load of Audio554064_playlist.json, and it is handed
            // over together with the download request.
            case 11: // Download and play
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(index);
                    if (audioItem != null && audioItem.isRemote() && !audioItem.type.isLiveStream()) {
                        // Each PendingIntent gets a fresh request code from IdGenerator.next();
                        // PendingIntents differing only in extras count as equal, and with flags 0
                        // an existing one would be reused with its old extras.
                        int requestCode = IdGenerator.next();
                        Playlist currentPlaylist = playlist;
                        String title = audioItem.title;
                        Intent playIntent = new Intent("com.mivorio.dev661033.app997082.audio.action.PLAY",
                                null,
                                this,
                                AudioService.class);
                        playIntent.putExtra("com.mivorio.dev661033.app997082.extra.TRACK_INDEX", index);
                        playIntent.putExtra("com.mivorio.dev661033.app997082.extra.PLAYER_TYPE", 0);
                        if (currentPlaylist != null) {
                            playIntent.putExtra("com.mivorio.dev661033.app997082.extra.PLAYLIST_ID", currentPlaylist.id);
                        }
                        playIntent.putExtra("com.mivorio.dev661033.app997082.extra.PLAYLIST_MANAGER_PREFIX",
                                Audio554064_PlaylistManager.getActionPrefix());
                        if (title != null && !title.isEmpty()) {
                            playIntent.putExtra("com.mivorio.dev661033.app997082.extra.TITLE", title);
                        }
                        Intent loadIntent = Audio554064_PlaylistManager.createLoadIntent(this,
                                "Audio554064_playlist.json");
                        playIntent.putExtra("com.mivorio.dev661033.app997082.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
                        PendingIntent autoplayIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
                        if (autoplayIntent != null) {
                            // A bound cache service takes the request directly; otherwise a
                            // DOWNLOAD intent carries the uri, the autoplay flag and the autoplay
                            // PendingIntent to AudioCacheService.
                            if (audioCacheService != null) {
                                audioCacheService.startDownload(audioItem.uri, false, true, autoplayIntent);
                            } else {
                                Intent downloadIntent = new Intent("com.mivorio.dev661033.app997082.AudioCache.action.DOWNLOAD",
                                        null,
                                        getApplicationContext(),
                                        AudioCacheService.class);
                                downloadIntent.putExtra("com.mivorio.dev661033.app997082.extra.FROM_URI", audioItem.uri);
                                downloadIntent.putExtra("com.mivorio.dev661033.app997082.extra.AUTOPLAY", true);
                                downloadIntent.putExtra("com.mivorio.dev661033.app997082.extra.AUTOPLAY_INTENT",
                                        autoplayIntent);
                                startService(downloadIntent);
                            }
                            audioEventName();
                            getString(R.string.Audio554064_activity_title);
                        } else {
                            Toast.makeText(this,
                                    R.string.error_unable_to_start_audio_service,
                                    Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;
            // Download only: the same two routes as above, with no autoplay PendingIntent and
            // AUTOPLAY false. Live streams and local tracks are skipped.
            case 12: // Download
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(index);
                    if (audioItem != null && audioItem.isRemote() && !audioItem.type.isLiveStream()) {
                        if (audioCacheService != null) {
                            audioCacheService.download(audioItem.uri);
                        } else {
                            Intent downloadIntent = new Intent("com.mivorio.dev661033.app997082.AudioCache.action.DOWNLOAD",
                                    null,
                                    getApplicationContext(),
                                    AudioCacheService.class);
                            downloadIntent.putExtra("com.mivorio.dev661033.app997082.extra.FROM_URI", audioItem.uri);
                            downloadIntent.putExtra("com.mivorio.dev661033.app997082.extra.AUTOPLAY", false);
                            startService(downloadIntent);
                        }
                    }
                }
                break;
            // Cancelling needs a bound cache service; without one nothing happens.
            case 13: // Cancel download
                if (playlist != null && audioCacheService != null) {
                    AudioItem audioItem = playlist.getItem(index);
                    if (audioItem != null) {
                        audioCacheService.cancelDownload(audioItem.uri);
                    }
                }
                break;
            case 14:
            case 15: // Play
                playIndex(index);
                audioEventName();
                getString(R.string.Audio554064_activity_title);
                break;
            // Pause and stop act only when the row is the service's current track of this
            // playlist; the resume position and auto-resume are reset first.
            case 16: // Pause
                if (audioService != null && playlist != null &&
                        playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                    audioService.resumePosition = 0;
                    audioService.setAutoResume(false);
                    startService(new Intent(audioService.getPauseAction(),
                            null,
                            this,
                            audioService.getClass()));
                }
                break;
            case 17: // Stop
                if (audioService != null && playlist != null &&
                        playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                    audioService.resumePosition = 0;
                    audioService.setAutoResume(false);
                    startService(new Intent(audioService.getStopAction(),
                            null,
                            this,
                            audioService.getClass()));
                }
                break;
            // For the service's current track of this playlist the player seeks to 0 and the
            // stored progress is reset; for any other track only the stored progress is reset,
            // which needs the cache service. Rows are redrawn when something changed.
            case 18: // Rewind to the start
                if (audioService != null && playlist != null) {
                    boolean changed = false;
                    if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                        audioService.resumePosition = 0;
                        audioService.setAutoResume(false);
                        audioService.seekTo(0);
                        if (audioCacheService != null) {
                            audioCacheService.setItemProgress(playlist.getUri(index), 0);
                        }
                        changed = true;
                    } else if (audioCacheService != null) {
                        audioCacheService.setItemProgress(playlist.getUri(index), 0);
                        changed = true;
                    }
                    if (changed) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            // Deletes the cached file through a bound cache service, or through a DELETE intent to
            // AudioCacheService when it isn't bound.
            case 19: // Delete downloaded file
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(index);
                    if (audioItem != null) {
                        if (audioCacheService != null) {
                            audioCacheService.deleteCacheFile(audioItem.uri);
                        } else {
                            Intent deleteIntent = new Intent("com.mivorio.dev661033.app997082.AudioCache.action.DELETE",
                                    null,
                                    getApplicationContext(),
                                    AudioCacheService.class);
                            deleteIntent.putExtra("com.mivorio.dev661033.app997082.extra.FROM_URI", audioItem.uri);
                            startService(deleteIntent);
                        }
                    }
                }
                break;
            default:
                return super.onContextItemSelected(item);
        }
        return true;
    }

    /**
     * Storage step of the ringtone actions. The type doubles as the permission request code, so
     * onRequestPermissionsResult can tell which action to finish. If storage write access is
     * already granted, the action runs at once and the pending values are cleared; otherwise a
     * rationale dialog comes first when the platform asks for one.
     */
    private void requestStoragePermission(int type, int index) {
        pendingType = type;
        pendingIndex = index;
        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE) !=
                PackageManager.PERMISSION_GRANTED) {
            // Should we show an explanation?
            if (ActivityCompat
                    .shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_NEGATIVE:
                                        pendingType = -1;
                                        pendingIndex = -1;
                                        break;
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // The request code is read from pendingType, which still
                                        // holds the action type stored above.
                                        ActivityCompat
                                                .requestPermissions(
                                                        Audio554064.this,
                                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                        pendingType);
                                        break;
                                    default:
                                        pendingType = -1;
                                        pendingIndex = -1;
                                        break;
                                }
                            }
                        },
                        // User cancelled the dialog
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialogInterface) {
                                pendingType = -1;
                                pendingIndex = -1;
                            }
                        });
            } else {
                // No explanation needed, we can request the permission.
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        type);
            }
        } else {
            // An unknown type does nothing but still clears the pending values.
            switch (type) {
                case 1:
                    setAsRingtone(index, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setAsRingtone(index, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setAsRingtone(index, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }
            pendingType = -1;
            pendingIndex = -1;
        }
    }

    /**
     * One click callback serves both buttons and tells them apart by the which argument; the
     * cancel callback covers back presses and taps outside the dialog.
     */
    private void showConfirmDialog(String text,
                                   DialogInterface.OnClickListener buttonCallback,
                                   DialogInterface.OnCancelListener cancelCallback) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(text)
                .setPositiveButton(android.R.string.ok, buttonCallback)
                .setNegativeButton(android.R.string.cancel, buttonCallback)
                .setOnCancelListener(cancelCallback)
                .create()
                .show();
    }

    /**
     * Finishes a ringtone action after the storage permission dialog, using the request code as
     * the action type and pendingIndex as the track. For example, code 2 with a grant sets the
     * notification sound for pendingIndex; a denial or an empty result does nothing. The pending
     * values are cleared after every result, including the base-class path.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case 2: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case 3: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            }
            default:
                super.onRequestPermissionsResult(requestCode,
                        permissions,
                        grantResults);
                break;
        }
        pendingType = -1;
        pendingIndex = -1;
    }

    /**
     * Write-settings step of the ringtone actions: a dialog explains the need, and OK opens the
     * system screen for this package with WRITE_SETTINGS_REQUEST_ID, so onActivityResult picks up
     * the pending action afterwards.
     */
    private void requestWriteSettingsPermission(int type, int index) {
        pendingType = type;
        pendingIndex = index;
        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_NEGATIVE:
                                pendingType = -1;
                                pendingIndex = -1;
                                break;
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent =
                                        new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:com.mivorio.dev661033.app997082"));
                                startActivityForResult(intent,
                                        WRITE_SETTINGS_REQUEST_ID);
                                break;
                            default:
                                pendingType = -1;
                                pendingIndex = -1;
                                break;
                        }
                    }
                },
                // User cancelled the dialog
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        pendingType = -1;
                        pendingIndex = -1;
                    }
                });
    }

    /**
     * Before API level 23 there is no per-app switch and the answer is true; from 23 on
     * Settings.System.canWrite decides.
     */
    private boolean canWriteSettings() {
        boolean enable = true;
        if (Build.VERSION.SDK_INT >= 23) {
            enable = Settings.System.canWrite(this);
        }
        return enable;
    }

    private static final String TRACK_INFO_TITLE_KEY =
            "TrackInfoTitle";
    private static final String TRACK_INFO_ALBUM_KEY =
            "TrackInfoAlbum";
    private static final String TRACK_INFO_ARTIST_KEY =
            "TrackInfoArtist";
    private static final String TRACK_INFO_YEAR_KEY =
            "TrackInfoYear";
    private static final String TRACK_INFO_SHOUTCAST_KEY =
            "TrackInfoShoutcast";
    private static final String TRACK_INFO_DESCRIPTION_KEY =
            "TrackInfoDescription";
    private static final String TRACK_INFO_SCROLLY_KEY =
            "TrackInfoScrollY";

    /**
     * Content view of the info dialog, set when onCreateDialog builds it; onPrepareDialog fills it
     * and onSaveInstanceState reads its scroll position.
     */
    private View trackInfoView;
    /**
     * Text for the info dialog and its scroll position; saved and restored so a recreated dialog
     * shows the same content.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose info is being fetched; set while the progress dialog is up and saved as a
     * Parcelable, so a recreated activity starts the lookup again.
     */
    AudioItem pendingTrackInfoItem;
    /**
     * Running lookup. Cancelling the progress dialog clears it, and the callbacks check it to drop
     * results that arrive afterwards.
     */
    TrackInfoTask trackInfoTask;
    /**
     * Uri of the last stream whose metadata lookup failed with a recorded error code; volatile, so
     * a write made on any thread is seen by the others.
     */
    volatile String lastBadHtml;
    private static final String SHOWING_TRACK_INFO_KEY = "ShowingTrackInfo";
    /**
     * True while the info dialog should be shown; OK or cancel clears it.
     */
    boolean showingTrackInfo;

    /**
     * Takes a stream metadata result and may be called from the task's callback: it clears the
     * running-lookup fields at once and posts the dialog swap to the handler. The title is the
     * item's title, followed by a blank line and the song title when the stream reports one; the
     * stream section lists online status, listeners, peak, maximum and bitrate.
     */
    void showTrackInfo(final AudioItem audioItem, final ShoutcastInfo metadata) {
        trackInfoTask = null;
        pendingTrackInfoItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(GETTING_TRACK_INFO_DIALOG);
                    // A null result or the ShoutcastInfo.empty() instance, compared by reference,
                    // gives the plain title and no stream section. For example, title "Station"
                    // with song "Tune" becomes "Station", two line separators, then "Tune".
                    if (metadata != null && metadata != ShoutcastInfo.empty()) {
                        String cdl = System.getProperty("line.separator");
                        if (metadata.getSongTitle().length() > 0) {
                            trackInfoTitle =
                                    audioItem.title + cdl + cdl + metadata.getSongTitle();
                        } else {
                            trackInfoTitle = audioItem.title;
                        }
                        // A status of 0 shows the offline text, any other value the online text.
                        trackInfoShoutcast = getString(metadata.status == 0 ?
                                R.string.metadata_status_offline :
                                R.string.metadata_status_online) + cdl +
                                getString(R.string.metadata_current_listeners,
                                        metadata.currentListeners, metadata.uniqueListeners) + cdl +
                                getString(R.string.metadata_peak_listeners, metadata.peakListeners) + cdl +
                                getString(R.string.metadata_max_listeners, metadata.maxListeners) + cdl +
                                getString(R.string.metadata_bitrate, metadata.bitrate);
                    } else {
                        trackInfoTitle = audioItem.title;
                        trackInfoShoutcast = "";
                    }

                    // Streams carry no tags here, so artist, album and year are cleared and their
                    // sections hide.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = audioItem.description;
                    trackInfoScrollY = 0;

                    showingTrackInfo = true;
                    showDialog(SHOWING_TRACK_INFO_DIALOG);

                    isNewStatus(audioItem.uri);
                }
            });
        }
    }

    /**
     * True for a non-null uri that differs from the last one recorded as bad. With lastBadHtml
     * null every non-null uri is new; once onError records a url equal to the item's uri, the next
     * request for that stream skips the lookup.
     */
    private boolean isNewStatus(String filename) {
        return (filename != null && !filename.equals(lastBadHtml));
    }

    /**
     * Builds the two managed dialogs. The info dialog uses a freshly inflated view, and OK or
     * cancel clear showingTrackInfo so it isn't reshown after recreation. The progress dialog's
     * cancel stops a running lookup and removes the dialog; with no lookup running it does nothing
     * further.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        if (id == SHOWING_TRACK_INFO_DIALOG) {

            trackInfoView = LayoutInflater.from(this)
                    .inflate(R.layout.audio_track_info, null);

            dialog = new AlertDialog.Builder(this)
                    .setTitle(R.string.track_info_dialog_title)
                    .setView(trackInfoView)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int id) {
                            showingTrackInfo = false;
                        }
                    })
                    .setOnCancelListener(new DialogInterface.OnCancelListener() {
                              @Override
                              public void onCancel(DialogInterface dialogInterface) {
                                  showingTrackInfo = false;
                              }
                          }
                    )
                    .create();
        } else if (id == GETTING_TRACK_INFO_DIALOG) {
            ProgressDialog progressDialog = new ProgressDialog(this);
            dialog = progressDialog;
            progressDialog.setMessage(this.getString(R.string.getting_track_info));
            progressDialog.setIndeterminate(true);
            progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    if (trackInfoTask != null) {
                        trackInfoTask.cancel(true);
                        trackInfoTask = null;
                        pendingTrackInfoItem = null;
                        removeDialog(GETTING_TRACK_INFO_DIALOG);
                    }
                }
            });
        } else {
            dialog = super.onCreateDialog(id);
        }
        return dialog;
    }

    /**
     * Fills the info dialog each time it is shown, and starts the lookup each time the progress
     * dialog is shown.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == SHOWING_TRACK_INFO_DIALOG) {
            // Each of the artist, album, year, stream and description sections shows its heading,
            // divider and text only when its text isn't empty, and hides all three otherwise. An
            // empty title shows track_has_no_title.
            if (showingTrackInfo && trackInfoView != null) {
                TextView titleView = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (titleView != null) {
                    if (trackInfoTitle == null || trackInfoTitle.length() == 0) {
                        titleView.setText(this.getString(R.string.track_has_no_title));
                    } else {
                        titleView.setText(trackInfoTitle);
                    }
                }

                View heading = (View) trackInfoView.findViewById(R.id.artist_heading);
                View line = (View) trackInfoView.findViewById(R.id.artist_line);
                TextView textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (heading != null) heading.setVisibility(View.VISIBLE);
                    if (line != null) line.setVisibility(View.VISIBLE);
                    if (textView != null) {
                        textView.setText(trackInfoArtist);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) heading.setVisibility(View.GONE);
                    if (line != null) line.setVisibility(View.GONE);
                    if (textView != null) textView.setVisibility(View.GONE);
                }

                heading = (View) trackInfoView.findViewById(R.id.album_heading);
                line = (View) trackInfoView.findViewById(R.id.album_line);
                textView = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (heading != null) heading.setVisibility(View.VISIBLE);
                    if (line != null) line.setVisibility(View.VISIBLE);
                    if (textView != null) {
                        textView.setText(trackInfoAlbum);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) heading.setVisibility(View.GONE);
                    if (line != null) line.setVisibility(View.GONE);
                    if (textView != null) textView.setVisibility(View.GONE);
                }

                heading = (View) trackInfoView.findViewById(R.id.year_heading);
                line = (View) trackInfoView.findViewById(R.id.year_line);
                textView = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (heading != null) heading.setVisibility(View.VISIBLE);
                    if (line != null) line.setVisibility(View.VISIBLE);
                    if (textView != null) {
                        textView.setText(trackInfoYear);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) heading.setVisibility(View.GONE);
                    if (line != null) line.setVisibility(View.GONE);
                    if (textView != null) textView.setVisibility(View.GONE);
                }

                heading = (View) trackInfoView.findViewById(R.id.shoutcast_heading);
                line = (View) trackInfoView.findViewById(R.id.shoutcast_line);
                textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (heading != null) heading.setVisibility(View.VISIBLE);
                    if (line != null) line.setVisibility(View.VISIBLE);
                    if (textView != null) {
                        textView.setText(trackInfoShoutcast);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) heading.setVisibility(View.GONE);
                    if (line != null) line.setVisibility(View.GONE);
                    if (textView != null) textView.setVisibility(View.GONE);
                }

                heading = (View) trackInfoView.findViewById(R.id.description_heading);
                line = (View) trackInfoView.findViewById(R.id.description_line);
                textView = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (heading != null) heading.setVisibility(View.VISIBLE);
                    if (line != null) line.setVisibility(View.VISIBLE);
                    if (textView != null) {
                        textView.setText(trackInfoDescription);
                        textView.setVisibility(View.VISIBLE);
                        final ScrollView scrollview = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollview != null) {
                            // Posted so the saved offset is applied after the scroll view has laid
                            // out its new text. Only the description section restores the scroll.
                            scrollview.post(new Runnable() {
                                @Override
                                public void run() {
                                    scrollview.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (heading != null) heading.setVisibility(View.GONE);
                    if (line != null) line.setVisibility(View.GONE);
                    if (textView != null) textView.setVisibility(View.GONE);
                }
            }
        } else if (id == GETTING_TRACK_INFO_DIALOG) {
            if (pendingTrackInfoItem != null) {
                final AudioItem audioItem = pendingTrackInfoItem;
                // Live streams get a metadata lookup unless their uri was recorded as bad; then
                // the info dialog shows at once without a stream section.
                if (audioItem.type.isLiveStream()) {
                    final String filename = audioItem.uri;
                    boolean newStatus = isNewStatus(filename);
                    if (newStatus) {
                        pendingTrackInfoItem = audioItem;
                        // Get stream metadata
                        MetadataTask.LoadCallback callback = new MetadataTask.LoadCallback() {
                            @Override
                            public void onLoaded(ShoutcastInfo result) {
                                // Dropped if the task was cancelled or the uri became the last bad
                                // one meanwhile; a failed lookup (null) still closes the dialog.
                                if (trackInfoTask != null && (result == null || isNewStatus(filename))) {
                                    showTrackInfo(audioItem, result);
                                }
                            }

                            @Override
                            public void onError(String url, int code) {
                                // Only codes -3 and -1 record the url; other codes leave it
                                // eligible for another lookup.
                                if (code == -3 || code == -1) {
                                    lastBadHtml = url;
                                }
                            }
                        };
                        MetadataTask metadataTask = new MetadataTask(callback);
                        trackInfoTask = metadataTask;
                        metadataTask.execute(audioItem.uri);
                    } else {
                        showTrackInfo(audioItem, ShoutcastInfo.empty());
                    }
                } else {
                    // Other tracks get their tags read: assets through a file descriptor,
                    // everything else by uri.
                    pendingTrackInfoItem = audioItem;
                    // Get file info
                    TrackInfoCallback callback = new TrackInfoCallback() {
                        @Override
                        public void onTrackInfo(TrackInfo result) {
                            // A cleared trackInfoTask means the dialog was cancelled, so a late
                            // result is dropped. A null result leaves artist, album and year
                            // empty.
                            if (trackInfoTask != null) {
                                trackInfoTask = null;
                                pendingTrackInfoItem = null;
                                trackInfoTitle = audioItem.title;
                                trackInfoArtist = result != null ? result.artist : "";
                                trackInfoAlbum = result != null ? result.album : "";
                                trackInfoYear = result != null ? result.year : "";
                                trackInfoShoutcast = "";
                                trackInfoDescription = audioItem.description;
                                trackInfoScrollY = 0;
                                // The fields are set on the calling thread and the dialog swap is
                                // posted to the handler's thread.
                                if (handler != null) {
                                    handler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            removeDialog(GETTING_TRACK_INFO_DIALOG);
                                            showingTrackInfo = true;
                                            showDialog(SHOWING_TRACK_INFO_DIALOG);
                                        }
                                    });
                                }
                            }
                        }
                    };

                    // Asset paths are relative to the playlist folder: folder
                    // "Audio554064/playlist_12" and uri "a.mp3" open
                    // "Audio554064/playlist_12/a.mp3". An empty folder leaves the uri as it is.
                    if (audioItem.isAsset()) {
                        AssetInfoTask assetTask = new AssetInfoTask(callback);
                        trackInfoTask = assetTask;
                        try {
                            String filename = audioItem.uri;
                            // A restored lookup may run before the playlist is loaded; its folder
                            // is the one the playlist is built with.
                            String audioFolder = playlist != null ? playlist.folder : "Audio554064/playlist_12";
                            if ((audioFolder != null) && !"".equals(audioFolder)) {
                                filename = audioFolder + "/" + filename;
                            }
                            // openFd throws IOException for a missing asset or one stored
                            // compressed; the lookup is then dropped and an error toast replaces
                            // the progress dialog.
                            AssetFileDescriptor assetFileFd = getAssets().openFd(filename);
                            assetTask.execute(assetFileFd);
                        } catch (IOException e) {
                            e.printStackTrace();
                            trackInfoTask = null;
                            pendingTrackInfoItem = null;
                            if (handler != null) {
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        removeDialog(GETTING_TRACK_INFO_DIALOG);
                                        Toast.makeText(Audio554064.this,
                                                R.string.error_could_not_get_selected_item,
                                                Toast.LENGTH_LONG).show();
                                    }
                                });
                            }
                        }
                    } else {
                        FileInfoTask fileTask = new FileInfoTask(callback);
                        trackInfoTask = fileTask;
                        fileTask.execute(audioItem.uri);
                    }
                }
            } else {
                if (handler != null) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            removeDialog(GETTING_TRACK_INFO_DIALOG);
                        }
                    });
                }
            }
        }
    }

    /**
     * Back from the write-settings screen: with access granted the pending action moves on to the
     * storage permission step; without it the pending action is dropped. The base class receives
     * every result.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case WRITE_SETTINGS_REQUEST_ID:
                if (canWriteSettings()) {
                    if (pendingType != -1 && pendingIndex != -1) {
                        requestStoragePermission(pendingType, pendingIndex);
                    }
                } else {
                    pendingType = -1;
                    pendingIndex = -1;
                }
                break;
            default:
                break;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * True when no TelephonyManager is available or the phone type isn't PHONE_TYPE_NONE. For
     * example, a device without a phone radio reports PHONE_TYPE_NONE and gets false, so the
     * ringtone entry is hidden and setAsRingtone refuses the ringtone type.
     */
    private boolean hasPhoneService() {
        TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        boolean hasService = (tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
        return hasService;
    }

    /**
     * Checks, in order, that external storage is mounted, a playlist exists, the index is valid,
     * the track isn't a live stream and, for the ringtone type, that the device has a phone radio;
     * each failure shows its own toast. The work runs in SetRingtoneService with the item, the
     * playlist folder and the type, and its result broadcast goes to SetRingtoneReceiver.
     */
    private void setAsRingtone(int playlistIdx, int type) {
        if (isExternalStorageMounted()) {
            if (playlist != null) {
                AudioItem audioItem = null;
                if (playlist.isValidIndex(playlistIdx)) {
                    audioItem =
                            playlist.getItem(playlistIdx);
                }
                if (audioItem != null) {
                    if (audioItem.type.isLiveStream()) {
                        String typeName = getTypeLabel(type);
                        Toast.makeText(this,
                                getString(R.string.unable_to_set_live_stream,
                                        typeName),
                                Toast.LENGTH_LONG).show();
                    } else {
                        if (hasPhoneService() || (type != RingtoneManager.TYPE_RINGTONE)) {
                            // Do background service so we don't block the UI thread
                            Intent serviceIntent = new Intent(this, SetRingtoneService.class);
                            serviceIntent.putExtra("com.mivorio.dev661033.app997082.SetRingtoneService.AUDIO_ITEM", audioItem);
                            serviceIntent.putExtra("com.mivorio.dev661033.app997082.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                            serviceIntent.putExtra("com.mivorio.dev661033.app997082.SetRingtoneService.RINGTONE_TYPE", type);
                            startService(serviceIntent);
                        } else {
                            Toast.makeText(this,
                                    R.string.unable_to_set_ringtone_on_wifi,
                                    Toast.LENGTH_LONG).show();
                        }
                    }
                } else {
                    Toast.makeText(this,
                            R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this,
                    R.string.error_no_playlist,
                    Toast.LENGTH_LONG).show();
            }
        } else {
            String typeName = getTypeLabel(type);
            Toast.makeText(this,
                    getString(R.string.unable_to_set_no_external_storage, typeName),
                    Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Only the three RingtoneManager types used here have a label; any other type throws.
     */
    private String getTypeLabel(int type) {
        String typeName = "";
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                typeName = getString(R.string.ringtone);
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                typeName = getString(R.string.notification_sound);
                break;
            case RingtoneManager.TYPE_ALARM:
                typeName = getString(R.string.alarm_sound);
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return typeName;
    }

    /**
     * Only MEDIA_MOUNTED counts; a read-only mount reports a different state and gives false.
     */
    private static boolean isExternalStorageMounted() {
        String state = Environment.getExternalStorageState();
        boolean mounted = Environment.MEDIA_MOUNTED.equals(state);
        return mounted;
    }

    // Builds the "listening to" text: the title with any details in parentheses, plus the link if it has one
    private String getNowPlayingText(AudioItem audioItem) {
        String text = "";
        if (audioItem != null) {
            String title = audioItem.title;
            if (title != null && title.length() > 0) {
                String artist = audioItem.artist;
                String album = audioItem.album;
                String year = audioItem.year;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                // Details go in parentheses in the order artist, album, year, joined by commas.
                // For example, title "Song" with artist "A" and year "Y" gives "Song (A, Y)";
                // album "B" alone gives "Song (B)".
                if (hasArtist || hasAlbum || hasYear) {
                    String details = title + " (";
                    if (hasArtist) {
                        details += artist;
                        if (hasAlbum) {
                            details += ", " + album;
                        }
                        if (hasYear) {
                            details += ", " + year;
                        }
                    } else if (hasAlbum) {
                        details += album;
                        if (hasYear) {
                            details += ", " + year;
                        }
                    } else if (hasYear) {
                        details += year;
                    }
                    title = details + ")";
                }
                // A remote track adds a space and its uri after the title.
                text = audioItem.isRemote() ?
                        (title.length() > 0 ? title + " " : title) + audioItem.uri :
                        title;
            } else {
                // Without a title the uri stands in; with neither, the returned text is empty.
                String uri = audioItem.uri;
                if (uri != null && uri.length() > 0) {
                    text = audioItem.uri;
                }
            }
        }
        // Non-empty text is wrapped in the listening_to string; empty text stays empty, which
        // callers test to use the app name instead.
        return (text.length() == 0) ? "" : getString(R.string.listening_to, text);
    }

    /**
     * Handles the control-bar buttons. Play hands this playlist to the service and plays its
     * current index; prev and next go through the service when it plays this playlist and
     * otherwise only move this playlist's current index and redraw the rows. The shuffle indicator
     * toggles, and the repeat indicator cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, each
     * with a toast.
     */
    @Override
    public void onClick(View view) {
        if (view == null) return;
        int id = view.getId();
        if (id == R.id.play) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.resumePosition = 0;

                // 0 only when there is no playlist; otherwise the playlist's current index is sent
                // as it is.
                int currentIdx = (playlist != null) ?
                        playlist.getCurrentIndex() : 0;

                Intent intent = new Intent(audioService.getPlayAction(),
                            null,
                            this,
                            audioService.getClass());
                intent.putExtra("com.mivorio.dev661033.app997082.extra.TRACK_INDEX", currentIdx);
                intent.putExtra("com.mivorio.dev661033.app997082.extra.PLAYER_TYPE", 0);
                startService(intent);

                audioEventName();
                getString(R.string.Audio554064_activity_title);
            }
        } else if (id == R.id.pause) {
            if (audioService != null) {
                startService(new Intent(audioService.getPauseAction(),
                        null,
                        this,
                        audioService.getClass()));
            }
        } else if (id == R.id.stop) {
            // Stop button
            if (audioService != null) {
                startService(new Intent(audioService.getStopAction(),
                        null,
                        this,
                        audioService.getClass()));
            }
        } else if (id == R.id.prev) {
            if (isPlayingThisPlaylist()) {
                startService(new Intent(audioService.getPreviousAction(),
                        null,
                        this,
                        audioService.getClass()));
            } else if (playlist != null) {
                playlist.previous();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(this,
                        R.string.error_no_playlist,
                        Toast.LENGTH_LONG).show();
            }
        } else if (id == R.id.next) {
            if (isPlayingThisPlaylist()) {
                startService(new Intent(audioService.getNextAction(),
                        null,
                        this,
                        audioService.getClass()));
            } else if (playlist != null) {
                playlist.next(Playlist.AdvanceReason.MANUAL);
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else  {
                Toast.makeText(this,
                        R.string.error_no_playlist,
                        Toast.LENGTH_LONG).show();
            }
        } else if (id == R.id.indicator_shuffle) {
            Playlist.ShuffleMode mode = getShuffleMode();
            if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE,
                        getString(R.string.audio_shuffle_is_on));
            } else {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
                        getString(R.string.audio_shuffle_is_off));
            }
        } else if (id == R.id.indicator_repeat) {
            Playlist.RepeatMode mode = getRepeatMode();
            switch (mode) {
                case OFF:
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
                            getString(R.string.repeating_current_song));
                    break;
                case ONE_TRACK:
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
                            getString(R.string.repeating_all_songs));
                    break;
                case ALL_TRACKS:
                    setRepeatMode(Playlist.RepeatMode.OFF,
                            getString(R.string.repeat_is_off));
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Expands the refresh item's action view when the menu exists; otherwise sets
     * startProgressWhenReady so onCreateOptionsMenu starts it later.
     */
    private void startRefreshSpinner() {
        if (refreshMenuItem != null) {
            MenuItemCompat.expandActionView(refreshMenuItem);
            startProgressWhenReady = false;
        } else {
            startProgressWhenReady = true;
        }
    }

    /**
     * Collapses the refresh action view if there is one and clears the deferred start either way.
     */
    private void stopRefreshSpinner() {
        if (refreshMenuItem != null) {
            MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        startProgressWhenReady = false;
    }

    /**
     * Brings the control bar in line with the service. When the service plays this playlist, the
     * seek bar is enabled with the track's duration as maximum, the position, times and buttons
     * follow the player, and polling starts while it plays. Otherwise everything resets: seek bar
     * disabled at 0, both times 0:00, the no_track title, the play button, no blinking, rows
     * redrawn.
     */
    private void updateControls() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {

            if (audioService != null && isPlayingThisPlaylist()) {
                seekBar.setEnabled(true);
                if (audioService.hasCurrentTrack()) {
                    seekBar.setMax(audioService.getDuration());
                    // The title is replaced only when the view isn't cached yet, no title was set,
                    // or it shows no_track, so a now-playing or error text already shown stays.
                    if (trackTitleView == null || statusText == null ||
                            statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    int progress = audioService.getPosition();
                    if (progress != -1) {
                        seekBar.setProgress(progress);
                        setCurrentTime(TimeFormatter.format(progress));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                    int totalTime = audioService.getDuration();
                    if (totalTime != -1) {
                        setTotalTime(TimeFormatter.format(totalTime));
                    } else {
                        setTotalTime("0:00");
                    }
                    if (audioService.isPlaying()) {
                        // Starts the one-second progressUpdater loop, which reschedules itself
                        // while the player plays.
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    seekBar.setProgress(0);
                }

                // Replaced on every call. Only user drags seek, and only while the service plays
                // this playlist, though the time label follows the drag either way.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        if (fromUser && audioService != null) {
                            // Only seek if the service is playing this playlist
                            if (isPlayingThisPlaylist()) {
                                audioService.seekTo(progress);
                            }
                            setCurrentTime(TimeFormatter.format(progress));
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {

                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                    }
                });

                // audioService is non-null in this branch, as checked above.
                setPlayButtonVisible(audioService.isPlaying());
            } else {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                setPlayButtonVisible(false);
                setCurrentTime("0:00");
                setTotalTime("0:00");
                setTrackTitle(getString(R.string.no_track));
                stopBlinking();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Asks the playlist manager to load Audio554064_playlist.json if the saved copy is no older
     * than maxAgeMillisecs. The receiver handles the reply: PLAYLIST_LOADED installs the playlist
     * and PLAYLIST_NOT_LOADED starts an expansion.
     */
    private void loadPlaylist(long maxAgeMillisecs) {
        Intent intent = new Intent("com.mivorio.dev661033.app997082.Audio554064.PlaylistManager.action.LOAD",
                null,
                this,
                Audio554064_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev661033.app997082.PlaylistManager.extra.FILENAME", "Audio554064_playlist.json");
        intent.putExtra("com.mivorio.dev661033.app997082.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillisecs);
        startService(intent);
    }

    /**
     * The playlist is put in the manager's static slot before the SAVE request is started.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.mivorio.dev661033.app997082.Audio554064.PlaylistManager.action.SAVE",
                null,
                this,
                Audio554064_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev661033.app997082.PlaylistManager.extra.FILENAME", "Audio554064_playlist.json");
        Audio554064_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * visible means the player is running: true hides play and shows pause, false does the
     * opposite. It is forced to false unless the service plays this playlist, so a service busy
     * with another playlist leaves the play button showing here.
     */
    private void setPlayButtonVisible(boolean visible) {
        visible = visible && isPlayingThisPlaylist();
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (visible) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (visible) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * SHUFFLE keeps the current icon and tints it with activeColor; SEQUENTIAL and any other mode
     * reset the shuffle icon and tint it with inactiveColor.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode mode) {
        ImageButton shuffleIndicator = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null) {
            switch (mode) {
                case SEQUENTIAL:
                    shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE:
                    shuffleIndicator.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * ONE_TRACK shows the repeat-one icon in activeColor, ALL_TRACKS the plain repeat icon in
     * activeColor, and OFF or any other mode the plain icon in inactiveColor.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode mode) {
        ImageView repeatIndicator = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) {
            switch (mode) {
                case OFF:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    repeatIndicator.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(ThemeUtils.getAttrColor(this,
                            R.attr.colorPrimary));
                    repeatIndicator.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Empty captions are ignored. One Toast is kept and its text replaced, so rapid taps on an
     * indicator show the latest mode instead of queuing messages.
     */
    private void showToast(String caption) {
        if (caption == null || caption.length() == 0) return;
        if (toast == null) {
            toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
        }
        if (toast != null) {
            toast.setText(caption);
            toast.show();
        }
    }

    /**
     * The label views are looked up once and cached; a missing view is looked up again on the next
     * call.
     */
    private void setTotalTime(String label) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(label);
        }
    }

    private void setCurrentTime(String label) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(label);
        }
    }

    /**
     * statusText is updated even when the view is missing, so the saved state still carries the
     * latest title.
     */
    private void setTrackTitle(String title) {
        statusText = title;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    /**
     * Acts only once setCurrentTime has cached the label view; the label is forced visible so it
     * doesn't stay in its hidden phase.
     */
    private void stopBlinking() {
        if (blinker != null && currentTimeView != null) {
            blinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * False without a bound cache service or with a null or empty name; otherwise tells whether
     * the cache service's path for the name exists on disk.
     */
    private boolean hasCacheFile(String fileName) {
        return audioCacheService != null && fileName != null && fileName.length() > 0
                && new File(audioCacheService.getItemPath(fileName)).exists();
    }

    // Keeps the service's current track and state when it switches to the given playlist
    private void mergeWithServicePlaylist(Playlist newPlaylist) {
        // Both callers pass the playlist field itself, so the isEqualTo(playlist) test below
        // compares the queue with newPlaylist too.
        if (audioService != null && newPlaylist != null) {
            Playlist queue = audioService.getPlaylist();
            if (queue != null) {
                // beginMerge is called whenever the service has a queue, including the early
                // return below.
                // If the service's queue is the very object in the playlist field, its current
                // index is already shared and no search is needed. Otherwise the queue must hold
                // the same playlist as newPlaylist, or the method returns without handing anything
                // to the service.
                if (!queue.isEqualTo(playlist)) {
                    if (!queue.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    // Check that the queue's current index still points at the service's current track
                    int localIdx = queue.getCurrentIndex();
                    // The queue's own index is kept when it still points at the service's current
                    // item. Otherwise the item is searched in newPlaylist, first as an item and
                    // then by its uri; for example, if the queue says 3 but the playing track sits
                    // at 5 in newPlaylist, index 5 is set. No match leaves newPlaylist's index
                    // alone.
                    if (localIdx == -1 ||
                            !AudioItem.same(queue.getItem(localIdx), audioService.getCurrentItem())) {
                        AudioItem audioItem = audioService.getCurrentItem();
                        if (audioItem != null) {
                            localIdx = newPlaylist.indexOf(audioItem);
                            if (localIdx == -1) {
                                // Find it by its uri
                                localIdx = newPlaylist.indexOf(audioItem.uri);
                            }
                        } else {
                            localIdx = -1;
                        }
                    }

                    if (newPlaylist.isValidIndex(localIdx)) {
                        newPlaylist.setCurrentIndex(localIdx);
                    }
                }
                // The list shows the service's state through the playlist's playerState.
                newPlaylist.playerState = audioService.getState();
            }
            // Reached when the service had no queue or its queue matched; the service then takes
            // newPlaylist with its resume position reset.
            audioService.setPlaylist(newPlaylist);
            audioService.resumePosition = 0;
        }
    }
}
