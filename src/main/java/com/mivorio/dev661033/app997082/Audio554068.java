/*
 * Shows an audio playlist in a RecyclerView and plays it through a bound AudioService, which it
 * commands with intents and follows through local broadcasts. The playlist is either built
 * straight from resource arrays or requested from Audio554068_PlaylistManager, whose load, expand
 * and save results come back as broadcasts that swap in the manager's current playlist. onStart
 * binds the service and registers three receivers, and onStop undoes both, so service-driven
 * updates only flow between those calls. Long-pressing a row opens a context menu that leads
 * either to a track-info dialog flow or to a permission chain for setting the track as a system
 * sound. Shuffle and repeat modes live in SharedPreferences and are mirrored onto both the
 * activity's and the service's playlists.
 */
package com.mivorio.dev661033.app997082;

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
import android.content.pm.PackageManager;
import android.content.SharedPreferences;
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.media.AudioManager;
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
 * Acts as the click listener for every transport button and as both PlaylistAdapter listeners, so
 * row taps, row context menus and button presses all come back to this one instance.
 */
public class Audio554068 extends MivorioActivity
        implements View.OnClickListener, PlaylistAdapter.ContextMenuListener,
        PlaylistAdapter.ItemClickListener {
    /**
     * Item whose details the progress dialog (id 3) is fetching. It is set before showDialog(3)
     * and cleared when a result, an error or a cancel is handled. It is saved under
     * "GettingTrackInfo" so that after recreation onPrepareDialog can start the fetch again.
     */
    AudioItem pendingItem;
    /**
     * The running info task, kept so that the progress dialog's cancel listener and onDestroy can
     * cancel it.
     */
    TrackInfoTask metadataTask;
    /**
     * Last stream url that AudioItemCallback.onError reported as failing. isNewHtml compares
     * against it, so a second request for that url skips the fetch. Being volatile, a write from
     * any thread is visible to later reads here.
     */
    volatile String lastBadHtml;
    /**
     * Playlist shown in the list. It is replaced by the manager's playlist on load or expand, and
     * by the service's own instance when onServiceConnected finds they are the same playlist,
     * after which both sides work on one object.
     */
    private Playlist playlist;
    /**
     * String resource id of the app name, -1 until onCreate resolves it. Share text falls back to
     * this name when nothing better is available.
     */
    int defaultTitleRes = -1;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private LocalBroadcastManager broadcastManager;
    private SeekBar seekBar;
    private TextView totalTimeView;
    private TextView currentTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private View trackInfoView;
    /**
     * Scroll offset of the info dialog's scroll view. It is captured in onSaveInstanceState and
     * reapplied after the description is set, so a recreated dialog reopens at the same place.
     */
    int trackInfoScrollY;
    /**
     * Texts shown by info dialog 2. The info callbacks fill them just before showDialog(2), and
     * they are saved in the instance state. A null or empty value hides that section of the
     * dialog.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * True when the playlist comes from the manager (expandable). onCreateOptionsMenu keeps the
     * refresh item only while this is set.
     */
    private boolean needRefresh;
    /**
     * Set when a refresh animation is asked for before the refresh menu item exists.
     * onCreateOptionsMenu starts the animation once the item is found.
     */
    private boolean progressStartPending;
    private MenuItem refreshMenuItem;
    private Audio554068.AudioServiceReceiver audioServiceReceiver;
    private Audio554068.SetRingtoneReceiver ringtoneReceiver;
    private Audio554068.PlaylistManagerReceiver playlistReceiver;
    /**
     * Context-menu group (1 ringtone, 2 notification, 3 alarm) that is waiting on a permission, or
     * -1 when nothing is pending. It survives the trip to the settings screen and the permission
     * dialog, so the result handlers know what to finish.
     */
    private int pendingPermRequest = -1;
    /**
     * List position of the pending item, taken from the context menu item id, or -1 when nothing
     * is pending.
     */
    private int pendingPermLevel = -1;
    /**
     * Refreshed from PodcastPreferences on every onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * Track index from the launching intent's "AutoPlayTrack" extra, or -1 for none. It is reset
     * to -1 once refreshList or the service connection acts on it with both a playlist and a
     * service present.
     */
    private int pendingAutoPlayIndex;
    /**
     * Request to play the first track once the playlist and service are both ready. onCreate
     * clears it, and each auto-play branch resets it after acting.
     */
    private boolean autoPlayPending;
    /**
     * Last text passed to setTrackTitle, kept even when no title view exists and saved as
     * "StatusText". Compared with the no_track string to tell whether a real title is showing.
     */
    private String statusText;
    /**
     * Whether the track resource arrays call for the manager to load or expand the playlist. It is
     * recomputed in onCreate and saved across recreation.
     */
    private boolean playlistExpandable;
    /**
     * True between onRetainCustomNonConfigurationInstance and the next onPause.
     */
    private boolean retainedForConfigChange;
    /**
     * One Toast reused by showToast, so a new message replaces the one on screen instead of
     * queuing behind it.
     */
    private Toast toast = null;
    private Audio554068.CacheSyncTask syncTask;
    /**
     * Tints for the controls. Both start at a fixed value that applyColors replaces. accentColor
     * is derived from primaryColor and marks the inactive shuffle and repeat states.
     */
    private int primaryColor;
    private int accentColor;
    private int toolbarColor;
    /**
     * Bound AudioService, null until onServiceConnected. Almost every playback command checks it
     * first and does nothing without it.
     */
    private AudioService audioService;
    /**
     * serviceBound is true after onServiceConnected. serviceBinding covers a bind still in flight,
     * so onStop also unbinds a connection that has not arrived yet.
     */
    private boolean serviceBound;
    private boolean serviceBinding;
    /**
     * Set by cacheServiceConnection. When it is null, the context menu actions start
     * AudioCacheService with an intent instead of calling it.
     */
    private AudioCacheService audioCacheService;
    private boolean cacheBound;
    private PlaylistLoadTask cacheHelper;
    /**
     * Which optional context-menu entries appear. The constructor enables only share; the ringtone
     * entry also needs phone service.
     */
    private boolean ringtoneEnabled;
    private boolean notificationEnabled;
    private boolean alarmEnabled;
    private boolean shareEnabled;
    private boolean optionsShareEnabled;
    /**
     * True while info dialog 2 should show filled-in content. The info callbacks set it, the
     * dialog's OK and cancel clear it, and it is saved so onPrepareDialog refills the dialog after
     * recreation.
     */
    boolean showingTrackInfo;
    /**
     * Toggled by the blinker runnable to alternate the current-time label between visible and
     * invisible.
     */
    private boolean blinkState;
    /**
     * Created in the constructor, so it posts to the looper of the thread that built the activity.
     * Info callbacks use it to change dialogs and fields there.
     */
    private final Handler mainHandler;
    /**
     * Display rotation read in onCreate, -1 when no display was returned.
     */
    private int rotation;

    /**
     * Sets starting values before onCreate. The colours get a placeholder that applyColors
     * replaces, only the share context entries are enabled, and rotation and the auto-play index
     * start at -1.
     */
    public Audio554068() {
        this.primaryColor = -536870913;
        this.accentColor = -536870913;
        this.serviceBound = false;
        this.serviceBinding = false;
        this.ringtoneEnabled = false;
        this.notificationEnabled = false;
        this.alarmEnabled = false;
        this.shareEnabled = true;
        this.optionsShareEnabled = true;
        this.mainHandler = new Handler();
        this.rotation = -1;
        this.pendingAutoPlayIndex = -1;
    }

    private static boolean debugFlag = true;

    /**
     * Static, so a single ad configuration object serves every instance of this activity.
     */
    private static MivorioActivity.AdConfig activityHelper = new MivorioActivity.AdConfig();

    @Override
    protected final boolean isAdEnabled() {
        // Asks the shared ad configuration with the placement name "none".
        return activityHelper.isEnabled(this, "none");
    }

    @Override
    protected final String getActivityTitle() {
        return this.getString(R.string.Audio554068_activity_title);
    }

    @Override
    protected final void setContentLayout() {
        this.setContentView(R.layout.audio_main);
    }

    @Override
    public final String[] getActivityClasses() {
        return this.getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected final String getActivityType() {
        return "Audio";
    }

    /**
     * A toolbarColor of -1 leaves the stored colour and the controls background as they are. The
     * text colour is always forwarded to applyColors, where -1 means it should come from the
     * theme.
     */
    @Override
    protected final void onToolbarColorsChanged(int toolbarColor, int textColor) {
        if (toolbarColor != -1) {
            this.toolbarColor = toolbarColor;
            LinearLayout musicControls = (LinearLayout) this.findViewById(R.id.music_controls);
            if (musicControls != null) {
                musicControls.setBackgroundColor(this.toolbarColor);
            }
        }

        this.applyColors(textColor);
    }

    /**
     * Sets primaryColor from the argument or the theme, derives accentColor from it, then tints
     * each control that exists in the current layout. Missing views are skipped, so it is safe to
     * call before the controls stub has been inflated.
     */
    private void applyColors(int color) {
        // -1 means no explicit colour: the primary colour comes from the toolbar theme's colour.
        // If the theme attribute is absent, primaryColor keeps its previous value.
        if (color == -1) {
            int themeId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
            if (themeId != 0) {
                int textColor = ThemeUtils.getTextColor(this, themeId);
                this.primaryColor = ThemeUtils.getControlColor(textColor);
            }
        } else {
            this.primaryColor = color;
        }

        // accentColor falls back to primaryColor when the toolbar theme attribute is absent.
        // Otherwise it is derived from the theme text colour and the primary colour.
        this.accentColor = this.primaryColor;
        int themeId1 = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
        if (themeId1 != 0) {
            int textColor = ThemeUtils.getTextColor(this, themeId1);
            this.accentColor = ThemeUtils.getSecondaryColor(textColor, this.primaryColor);
        }

        ImageView playButton = (ImageView) this.findViewById(R.id.play);
        if (playButton != null) {
            playButton.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView pauseButton = (ImageView) this.findViewById(R.id.pause);
        if (pauseButton != null) {
            pauseButton.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
        }

        TextView trackTitleView = (TextView) this.findViewById(R.id.track_title);
        if (trackTitleView != null) {
            trackTitleView.setTextColor(this.primaryColor);
        }

        TextView currentTimeView = (TextView) this.findViewById(R.id.time_current);
        if (currentTimeView != null) {
            currentTimeView.setTextColor(this.primaryColor);
        }

        ImageView prevButton = (ImageView) this.findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView nextButton = (ImageView) this.findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView shuffleIndicator = (ImageView) this.findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null) {
            shuffleIndicator.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView repeatIndicator = (ImageView) this.findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) {
            repeatIndicator.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
        }

        TextView totalTimeView = (TextView) this.findViewById(R.id.time_total);
        if (totalTimeView != null) {
            totalTimeView.setTextColor(this.primaryColor);
        }

    }

    /**
     * Builds the screen in a fixed order: inflate the controls stub, wire the buttons, set up the
     * list, restore saved fields, then pick the playlist source. Colours come last so that the
     * inflated controls receive the tint.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.broadcastManager = LocalBroadcastManager.getInstance(this);
        this.setActivityTitle(R.string.Audio554068_activity_title);
        ViewStub musicControlStub = (ViewStub) this.findViewById(R.id.music_controls);
        if (musicControlStub != null) {
            musicControlStub.setLayoutResource(R.layout.music_controls);
            // ViewStub.NO_ID makes the inflated layout keep the id it declares instead of
            // taking the stub's.
            musicControlStub.setInflatedId(ViewStub.NO_ID);
            View musicControlLayout = musicControlStub.inflate();
            if (musicControlLayout == null) {
                musicControlStub.setVisibility(View.GONE);
            }
        }

        // The buttons are looked up only when the cached field is still null;
        // updatePlayPauseButtons uses the same lazy lookup.
        if (this.playButton == null) {
            this.playButton = (ImageButton) this.findViewById(R.id.play);
        }

        if (this.playButton != null) {
            this.playButton.setOnClickListener(this);
        }

        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton) this.findViewById(R.id.pause);
        }

        if (this.pauseButton != null) {
            this.pauseButton.setOnClickListener(this);
        }

        ImageButton prevButton = (ImageButton) this.findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }

        ImageButton nextButton = (ImageButton) this.findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }

        ImageButton shuffleIndicator = (ImageButton) this.findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null) {
            shuffleIndicator.setOnClickListener(this);
        }

        ImageButton repeatIndicator = (ImageButton) this.findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) {
            repeatIndicator.setOnClickListener(this);
        }

        // setHasFixedSize tells RecyclerView that adapter changes never alter its own size, so
        // notifyDataSetChanged does not trigger a relayout of the parent.
        this.recyclerView = (RecyclerView) this.findViewById(R.id.recycler);
        this.recyclerView.setHasFixedSize(true);
        this.layoutManager = new LinearLayoutManager(this);
        this.recyclerView.setLayoutManager(this.layoutManager);
        // Resolved only once; later onCreate calls keep the value already set.
        if (this.defaultTitleRes == -1) {
            this.defaultTitleRes = AppInfo.getAppNameResId(this);
        }

        // Becomes true when the saved state shows the info dialog open or an info fetch under way.
        // The playlist is then requested with a maximum age of 0 instead of one day.
        boolean loadPlaylist = false;
        if (savedInstanceState != null) {
            this.showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            loadPlaylist = this.showingTrackInfo;
            this.lastBadHtml = savedInstanceState.getString("LastBad7Html");
            this.pendingItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (this.pendingItem != null) {
                loadPlaylist = true;
            }

            this.trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            this.trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            this.trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            this.trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            this.trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            this.trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            this.trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            this.statusText = savedInstanceState.getString("StatusText");
            if (this.statusText != null) {
                // Restoring the title through setTrackTitle writes it to the view and keeps
                // statusText the same.
                this.setTrackTitle(this.statusText);
            }

            this.progressStartPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            this.needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
            this.playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent intent = this.getIntent();
        if (intent != null) {
            // Read once per creation; refreshList or onServiceConnected plays this index when it
            // is zero or more.
            this.pendingAutoPlayIndex = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        this.autoPlayPending = false;
        // If the manager is idle, the playlist is either requested from it (expandable case) or
        // built directly from four parallel resource arrays. If the manager is already loading or
        // expanding, this instance only waits for its broadcast and shows the refresh animation
        // while it expands.
        if (!Audio554068_PlaylistManager.isLoadingOrExpanding(this)) {
            this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio554068_track_types, R.array.Audio554068_track_files);
            if (this.playlistExpandable) {
                this.needRefresh = true;
                // 86400000 ms is 24 hours. A fresh start accepts a saved playlist up to a day old,
                // while a restore with an info dialog pending asks with age 0.
                long maxAge = !this.showingTrackInfo && !loadPlaylist ? 86400000L : 0L;
                this.loadPlaylist(maxAge);
            } else {
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.folder = "Audio554068/playlist_14";
                Playlist.PlaylistBuilder tracksBuilder = builder.addTracks(this, R.array.Audio554068_track_files, R.array.Audio554068_track_titles, R.array.Audio554068_track_descriptions, R.array.Audio554068_track_types);

                tracksBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
                tracksBuilder.shuffleMode = this.getShuffleMode();
                tracksBuilder.repeatMode = this.getRepeatMode();
                // The id is the class name, the same value expandPlaylist gives its builder, so
                // playlists built either way carry one id.
                tracksBuilder.id = this.getClass().getName();
                this.playlist = tracksBuilder.build();
                this.refreshList();
            }
        } else {
            // With saved state, the restored expandable and refresh flags are kept. Without it,
            // they are recomputed here while the manager works.
            if (savedInstanceState == null) {
                this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio554068_track_types, R.array.Audio554068_track_files);
                this.needRefresh = this.playlistExpandable;
            }

            if (Audio554068_PlaylistManager.isExpanding(this)) {
                this.startRefreshAnimation();
            }
        }

        // Makes the hardware volume keys adjust the music stream while this activity is in front.
        this.setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdHelper.loadAd(this, (LinearLayout) this.findViewById(R.id.contentAdLayout));
        WindowManager wm = (WindowManager) this.getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        if (display != null) {
            this.rotation = display.getRotation();
        }

        this.applyColors(-1);
    }

    /**
     * Receives metadata for a file or asset item and hands the result to the activity on its main
     * handler. With info, it fills the dialog fields from the item and the info and swaps progress
     * dialog 3 for info dialog 2. Without info, it falls back to a dialog that shows only the
     * title.
     */
    class AudioInfoCallback implements TrackInfoCallback {

        Audio554068 parent;

        AudioItem item;

        AudioInfoCallback(Audio554068 parent, AudioItem item) {
            this.parent = parent;
            this.item = item;
        }

        public void onTrackInfo(final TrackInfo info) {
            if (info == null) {
                taskError(item);
                return;
            }
            // The task reference and pending item are cleared before posting, so a save or cancel
            // that happens in the meantime sees no fetch under way.
            if (this.parent != null) {
                final AudioItem fItem = item;
                this.parent.metadataTask = null;
                this.parent.pendingItem = null;
                if (this.parent.mainHandler != null) {
                    this.parent.mainHandler.post(new Runnable() {
                        public void run() {
                            Audio554068.AudioInfoCallback.this.parent.removeDialog(3);
                            Audio554068.AudioInfoCallback.this.parent.trackInfoTitle = fItem.title;
                            // A file or asset has no stream statistics, so the Shoutcast section
                            // is emptied, which hides it in onPrepareDialog.
                            Audio554068.AudioInfoCallback.this.parent.trackInfoShoutcast = "";
                            Audio554068.AudioInfoCallback.this.parent.trackInfoArtist = info.artist;
                            Audio554068.AudioInfoCallback.this.parent.trackInfoAlbum = info.album;
                            Audio554068.AudioInfoCallback.this.parent.trackInfoYear = info.year;
                            Audio554068.AudioInfoCallback.this.parent.trackInfoDescription = fItem.description;
                            Audio554068.AudioInfoCallback.this.parent.trackInfoScrollY = 0;
                            Audio554068.AudioInfoCallback.this.parent.showingTrackInfo = true;
                            Audio554068.AudioInfoCallback.this.parent.showDialog(2);
                        }
                    });
                }

            }
        }

        /**
         * Clears the fetch state and posts AudioItemRunnable, which shows the item's title with
         * every other section blank.
         */
        public void taskError(AudioItem item) {
            if (this.parent != null) {
                this.parent.metadataTask = null;
                this.parent.pendingItem = null;
                if (this.parent.mainHandler != null) {
                    this.parent.mainHandler.post(new Audio554068.AudioItemRunnable(this.parent, item));
                }

            }
        }
    }

    private static String eventName() {
        // Produces "audio_event".
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Turns a millisecond count into the clock text shown beside the seek bar; the -1 cases are
     * handled by the callers.
     */
    static String formatTime(int timeMsecs) {
        return TimeFormatter.format(timeMsecs);
    }

    /**
     * On return from the stopped state, an EXPANDED manager status triggers a fresh expand, and
     * SAVED reloads the file with the one-day age. Other statuses and non-expandable playlists do
     * nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (this.playlistExpandable) {
            AdHelper.refresh();
            PlaylistStatus plistStatus = Audio554068_PlaylistManager.getStatus(this);
            if (plistStatus == PlaylistStatus.EXPANDED) {
                this.expandPlaylist();
            } else if (plistStatus == PlaylistStatus.SAVED) {
                this.loadPlaylist(86400000L);
            }
        }
    }

    /**
     * Binds AudioService unless a binding exists or is pending, then registers the three broadcast
     * receivers. Each receiver is created only while its field is null, and onStop nulls the
     * fields, so every start/stop pair registers and unregisters each one once. Ends by syncing
     * the controls with the service state.
     */
    @Override
    public void onStart() {
        super.onStart();
        this.playerType = PodcastPreferences.getPlayerType(this);

        // serviceBinding covers the gap between bindService and onServiceConnected, so a second
        // onStart does not bind twice.
        if (!this.serviceBound && !this.serviceBinding) {
            this.serviceBinding = true;
            // The bind intent carries the START action and player type 0; the service's answer
            // arrives in audioServiceConnection.
            Intent i = new Intent("com.mivorio.dev661033.app997082.audio.action.START", null, this, AudioService.class);
            i.putExtra("com.mivorio.dev661033.app997082.extra.PLAYER_TYPE", 0);
            this.bindService(i, this.audioServiceConnection, Context.BIND_AUTO_CREATE);
        }

        IntentFilter filter;
        if (this.audioServiceReceiver == null) {
            // Playback events from AudioService. AudioServiceReceiver ignores all of them unless
            // the service is playing this activity's playlist.
            filter = new IntentFilter("com.mivorio.dev661033.app997082.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev661033.app997082.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev661033.app997082.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev661033.app997082.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev661033.app997082.broadcast.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            this.audioServiceReceiver = new Audio554068.AudioServiceReceiver();
            if (this.audioServiceReceiver != null) {
                this.broadcastManager.registerReceiver(this.audioServiceReceiver, filter);
            }
        }

        if (this.ringtoneReceiver == null) {
            filter = new IntentFilter("com.mivorio.dev661033.app997082.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev661033.app997082.SetRingtoneService.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            this.ringtoneReceiver = new Audio554068.SetRingtoneReceiver();
            if (this.ringtoneReceiver != null) {
                this.broadcastManager.registerReceiver(this.ringtoneReceiver, filter);
            }
        }

        if (this.playlistReceiver == null) {
            // Results of the manager's load, expand and save runs, answered by
            // PlaylistManagerReceiver.
            filter = new IntentFilter("com.mivorio.dev661033.app997082.Audio554068.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev661033.app997082.Audio554068.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev661033.app997082.Audio554068.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev661033.app997082.Audio554068.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev661033.app997082.Audio554068.PlaylistManager.broadcast.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            this.playlistReceiver = new Audio554068.PlaylistManagerReceiver();
            if (this.playlistReceiver != null) {
                this.broadcastManager.registerReceiver(this.playlistReceiver, filter);
            }
        }

        // Runs before the service connects, so at first it usually shows the idle state;
        // onServiceConnected calls it again.
        this.updatePlaybackUi();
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
        // Saving here means the scroll position is on disk before the activity can be stopped or
        // killed.
        this.saveListPosition();
        this.retainedForConfigChange = false;
    }

    @Override
    public final void reloadAds() {
        super.reloadAds();
        AdHelper.loadAd(this, (LinearLayout) this.findViewById(R.id.contentAdLayout));
    }

    /**
     * Saves an expandable playlist unless the manager is already saving or expanding, cancels the
     * cache sync, unbinds the service (including a bind still pending) and unregisters the
     * receivers. Clearing the cached views makes onStart and updatePlaybackUi look them up again.
     */
    @Override
    public void onStop() {
        super.onStop();
        if (this.playlistExpandable && !Audio554068_PlaylistManager.isSavingOrExpanding(this)) {
            this.savePlaylistToFile();
        }

        if (this.syncTask != null) {
            this.syncTask.cancel(true);
            this.syncTask = null;
        }

        if (this.serviceBound || this.serviceBinding) {
            this.unbindService(this.audioServiceConnection);
            this.serviceBound = false;
            this.serviceBinding = false;
        }

        if (this.audioServiceReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.audioServiceReceiver);
            this.audioServiceReceiver = null;
        }

        if (this.ringtoneReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.ringtoneReceiver);
            this.ringtoneReceiver = null;
        }

        if (this.playlistReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.playlistReceiver);
            this.playlistReceiver = null;
        }

        // With trackTitleView null, the next updatePlaybackUi rewrites the title from the
        // service's now-playing text.
        this.trackTitleView = null;
        this.seekBar = null;
        this.stopBlinking();
        this.stopRefreshAnimation();
    }

    @Override
    public void onDestroy() {
        // Cancelling with interruption stops the info fetch; its callbacks then find pendingItem
        // already cleared.
        if (this.metadataTask != null) {
            this.metadataTask.cancel(true);
            this.metadataTask = null;
        }

        this.pendingItem = null;
        this.audioService = null;
        super.onDestroy();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks that the activity is being recreated for a configuration change; onPause clears
        // the mark.
        this.retainedForConfigChange = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        // Keys written here mirror the ones onCreate reads back, so a key renamed in one place
        // must be renamed in the other.
        super.onSaveInstanceState(savedInstanceState);
        if (this.pendingItem != null) {
            savedInstanceState.putParcelable("GettingTrackInfo", this.pendingItem);
        }

        savedInstanceState.putString("LastBad7Html", this.lastBadHtml);
        savedInstanceState.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
        // The scroll offset is read from the live dialog only while it is shown; otherwise the
        // value last stored is written.
        if (this.showingTrackInfo && this.trackInfoView != null) {
            View v = this.trackInfoView.findViewById(R.id.scrollview);
            if (v != null) {
                this.trackInfoScrollY = v.getScrollY();
                savedInstanceState.putInt("TrackInfoScrollY", this.trackInfoScrollY);
            }
        }

        savedInstanceState.putString("TrackInfoTitle", this.trackInfoTitle);
        savedInstanceState.putString("TrackInfoAlbum", this.trackInfoAlbum);
        savedInstanceState.putString("TrackInfoArtist", this.trackInfoArtist);
        savedInstanceState.putString("TrackInfoYear", this.trackInfoYear);
        savedInstanceState.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
        savedInstanceState.putString("TrackInfoDescription", this.trackInfoDescription);
        savedInstanceState.putBoolean("StartProgressWhenActionReady", this.progressStartPending);
        savedInstanceState.putBoolean("NeedRefreshAction", this.needRefresh);
        savedInstanceState.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
        savedInstanceState.putString("StatusText", this.statusText);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Asks the playlist manager service to rebuild the playlist from the four resource arrays and
     * save it to the JSON file afterwards. An empty builder with the folder, source, current modes
     * and class-name id is installed as the manager's current playlist before the service starts.
     * The result arrives as PLAYLIST_EXPANDED, and the refresh animation runs until then.
     */
    private void expandPlaylist() {
        Intent upIntent = new Intent("com.mivorio.dev661033.app997082.Audio554068.PlaylistManager.action.EXPAND", null, this.getApplicationContext(), Audio554068_PlaylistManager.class);

        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.folder = "Audio554068/playlist_14";
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        builder.shuffleMode = this.getShuffleMode();
        builder.repeatMode = this.getRepeatMode();
        builder.id = this.getClass().getName();
        Audio554068_PlaylistManager.setCurrentPlaylist(builder.build());

        upIntent.putExtra("com.mivorio.dev661033.app997082.PlaylistManager.extra.FILES_RES_ID", R.array.Audio554068_track_files);
        upIntent.putExtra("com.mivorio.dev661033.app997082.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio554068_track_titles);
        upIntent.putExtra("com.mivorio.dev661033.app997082.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio554068_track_descriptions);
        upIntent.putExtra("com.mivorio.dev661033.app997082.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio554068_track_types);

        upIntent.putExtra("com.mivorio.dev661033.app997082.PlaylistManager.extra.FILENAME", "Audio554068_playlist.json");
        upIntent.putExtra("com.mivorio.dev661033.app997082.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        this.startService(upIntent);
        this.startRefreshAnimation();
    }

    /**
     * Creates the adapter on first use and afterwards only swaps its playlist, then restores the
     * saved scroll position. It may then start auto-play, which needs both a playlist and a bound
     * service; without either, the pending request stays for onServiceConnected.
     */
    private void refreshList() {
        if (this.recyclerView != null) {
            if (this.recyclerView.getAdapter() == null) {
                this.recyclerView.setAdapter(new PlaylistAdapter(this, this, this, this.playlist, R.layout.audio_list_row_audio554068));
            } else {
                PlaylistAdapter adapter = (PlaylistAdapter) this.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.setPlaylist(this.playlist);
                }
            }

            this.restoreListPosition();
            if (this.playlist != null && this.audioService != null) {
                if (this.pendingAutoPlayIndex >= 0) {
                    // Play the track requested by the launching intent
                    boolean isWrongPlaylist = !this.playlist.isSamePlaylist(this.audioService.getPlaylist());
                    // Because && binds tighter than ||, this plays when the service is stopped, or
                    // when it is paused on a different playlist. A paused track of this same
                    // playlist is left alone.
                    if (this.audioService.isStopped() || this.audioService.isPaused() && isWrongPlaylist) {
                        this.playTrack(this.pendingAutoPlayIndex);
                    }

                    this.pendingAutoPlayIndex = -1;
                } else {
                    // With no pending request there is nothing to play, and the flags stay as they
                    // are.
                    if (!this.autoPlayPending) {
                        return;
                    }

                    // Play first track
                    boolean isWrongPlaylist = !this.playlist.isSamePlaylist(this.audioService.getPlaylist());
                    if (this.audioService.isStopped() || this.audioService.isPaused() && isWrongPlaylist) {
                        this.playTrack(0);
                    }
                }

                this.autoPlayPending = false;
            }
        }
    }

    @Override
    public final void onItemClick(int position) {
        // Negative positions, such as RecyclerView.NO_POSITION, are ignored.
        if (position >= 0) {
            this.playTrack(position);
            eventName();
            this.getString(R.string.Audio554068_activity_title);
        }
    }

    /**
     * Marks the position as current, then, when the adapter has an item there and the service is
     * bound, hands the service this playlist with resume cleared and sends the play action
     * carrying the index. If the binding was lost, it binds again with the same intent; otherwise
     * the controls are refreshed at once.
     */
    private void playTrack(int position) {
        if (this.playlist != null) {
            this.playlist.setCurrentIndex(position);
        }

        PlaylistAdapter adapter = (PlaylistAdapter) this.recyclerView.getAdapter();
        AudioItem item = null;
        if (adapter != null) {
            item = adapter.getItem(position);
        }

        if (item != null && this.audioService != null) {
            this.audioService.setPlaylist(this.playlist);
            this.audioService.resumePosition = 0;
            this.audioService.setAutoResume(false);
            Intent i = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
            i.putExtra("com.mivorio.dev661033.app997082.extra.TRACK_INDEX", position);

            this.startService(i);
            // Forces the next updatePlaybackUi to take the new track's now-playing text as the
            // title.
            this.trackTitleView = null;
            if (!this.serviceBound) {
                this.serviceBinding = true;
                this.bindService(i, this.audioServiceConnection, Context.BIND_AUTO_CREATE);
            } else {
                this.updatePlaybackUi();
            }

        }
    }

    private SharedPreferences getPrefs() {
        // Named preferences shared by shuffle and repeat; the list scroll position uses the
        // activity's own preferences instead.
        return this.getSharedPreferences("com.mivorio.dev661033.app997082.AudioActivity", MODE_PRIVATE);
    }

    /**
     * Applies the mode to the service and to the activity playlist, redraws the indicator, and
     * persists the mode name under REPEAT_MODE with a synchronous commit. A non-empty message is
     * shown through the shared toast.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String message) {
        if (this.audioService != null) {
            this.audioService.setRepeatMode(mode);
        }

        if (this.playlist != null) {
            this.playlist.repeatMode = mode;
        }

        this.updateRepeatIndicator(mode);
        SharedPreferences prefs = this.getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0) {
            this.showToast(message);
        }
    }

    /**
     * Sets the mode on the activity playlist, shuffling it when the mode is SHUFFLE, then does the
     * same for the service's playlist. The indicator is redrawn and the mode is saved under
     * PLAYLIST_MODE.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String message) {
        if (this.playlist != null) {
            this.playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                this.playlist.shuffle();
            }
        }

        Playlist playlist = null;
        if (this.audioService != null) {
            playlist = this.audioService.getPlaylist();
        }

        if (playlist != null) {
            playlist.shuffleMode = mode;
            // The service copy is shuffled only when the activity has no playlist or hasSameOrder
            // says the orders differ. When both sides share one playlist object, it is therefore
            // not shuffled a second time.
            if (mode == Playlist.ShuffleMode.SHUFFLE && (this.playlist == null || !playlist.hasSameOrder(this.playlist))) {
                playlist.shuffle();
            }
        }

        this.updateShuffleIndicator(mode);
        SharedPreferences prefs = this.getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0) {
            this.showToast(message);
        }
    }

    /**
     * The saved preference wins. Since the read defaults to OFF, the fallbacks to the playlist,
     * then the service, then OFF apply only if getPrefs returns null.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode mode = this.readSavedRepeatMode();
        if (mode == null) {
            if (this.playlist != null) {
                mode = this.playlist.repeatMode;
            } else if (this.audioService != null) {
                mode = this.audioService.getRepeatMode();
            } else {
                mode = Playlist.RepeatMode.OFF;
            }
        }

        return mode;
    }

    /**
     * Same order as getRepeatMode, with SEQUENTIAL as the default stored value and the final
     * fallback.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode mode = this.readSavedShuffleMode();
        if (mode == null) {
            if (this.playlist != null) {
                mode = this.playlist.shuffleMode;
            } else if (this.audioService != null) {
                mode = this.audioService.getShuffleMode();
            } else {
                mode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }

        return mode;
    }

    private Playlist.RepeatMode readSavedRepeatMode() {
        SharedPreferences prefs = this.getPrefs();
        Playlist.RepeatMode mode = null;
        if (prefs != null) {
            // Enum.valueOf throws IllegalArgumentException if the stored text is not a RepeatMode
            // constant name.
            mode = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        }

        return mode;
    }

    private Playlist.ShuffleMode readSavedShuffleMode() {
        SharedPreferences prefs = this.getPrefs();
        Playlist.ShuffleMode mode = null;
        if (prefs != null) {
            mode = Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
        }

        return mode;
    }

    /**
     * Scrolls to the first fully visible row saved by saveListPosition, or to the top when nothing
     * was saved.
     */
    private void restoreListPosition() {
        SharedPreferences prefs = this.getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            int listIndex = prefs.getInt("listIndex", 0);
            if (this.layoutManager != null) {
                this.layoutManager.scrollToPosition(listIndex);
            }

        }
    }

    /**
     * Stores the first fully visible row, plus the playlist's player state name and current index
     * when a playlist exists, in the activity's own preferences.
     */
    private void saveListPosition() {
        if (this.layoutManager != null) {
            // RecyclerView.NO_POSITION (no row fully visible) is stored as 0, the top of the list.
            int position = this.layoutManager.findFirstCompletelyVisibleItemPosition();
            if (position == RecyclerView.NO_POSITION) {
                position = 0;
            }

            SharedPreferences preferences = this.getPreferences(MODE_PRIVATE);
            if (preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();
                if (editor != null) {
                    editor.putInt("listIndex", position);
                    if (this.playlist != null) {
                        editor.putString("playerState", this.playlist.playerState.name());
                        editor.putInt("currentTrack", this.playlist.getCurrentIndex());
                    }

                    editor.commit();
                }
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = this.getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        // Share becomes a permanent toolbar action with its icon; when sharing is disabled the
        // item is removed from the menu.
        if (this.optionsShareEnabled) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        // The refresh item exists only for expandable playlists. A pending animation request is
        // honoured as soon as the item is found.
        if (this.needRefresh) {
            this.refreshMenuItem = menu.findItem(R.id.refresh);
            if (this.progressStartPending) {
                this.startRefreshAnimation();
            }
        } else {
            this.refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        // The base class gets the same inflater and menu to add its own items.
        return super.createOptionsMenu(inflater, menu);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem shuffleMenuItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleMenuItem != null) {
            SubMenu shuffleSubMenu = shuffleMenuItem.getSubMenu();
            if (shuffleSubMenu != null) {
                Playlist.ShuffleMode mode = this.getShuffleMode();
                // The "on" entry is ticked for every mode except SEQUENTIAL.
                int shuffleMenuItemId = R.id.shuffle_mode_on;
                if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
                    shuffleMenuItemId = R.id.shuffle_mode_off;
                }

                MenuItem wantedShuffleMenuItem = shuffleSubMenu.findItem(shuffleMenuItemId);
                if (wantedShuffleMenuItem != null) {
                    wantedShuffleMenuItem.setChecked(true);
                }
            }
        }

        MenuItem repeatMenuItem = menu.findItem(R.id.repeat_mode);
        if (repeatMenuItem != null) {
            SubMenu repeatSubMenu = repeatMenuItem.getSubMenu();
            if (repeatSubMenu != null) {
                Playlist.RepeatMode mode1 = this.getRepeatMode();
                // OFF and any unlisted mode tick the "off" entry.
                int item = R.id.repeat_mode_off;
                switch (mode1) {
                    case ONE_TRACK:
                        item = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        item = R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                }

                MenuItem wantedRepeatMenuItem = repeatSubMenu.findItem(item);
                if (wantedRepeatMenuItem != null) {
                    wantedRepeatMenuItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Shuffle choices leave consumed false, so the base class also sees them. Repeat choices
        // count as handled only when a playlist exists to change.
        boolean consumed = false;
        Intent intent;
        String text;
        switch (item.getItemId()) {
            case R.id.shuffle_mode_off:
                this.setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            case R.id.shuffle_mode_on:
                this.setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            case R.id.repeat_mode_all:
                if (this.playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    consumed = true;
                }
                break;
            case R.id.repeat_mode_off:
                if (this.playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.OFF, null);
                    consumed = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (this.playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    consumed = true;
                }
                break;
            case R.id.share:
                // Builds the share text from the service's track when one is loaded. For example,
                // with now-playing text "Song" and a remote item, the text is listening_to("Song")
                // followed by a space and the item's uri. The "no_track" placeholder is never
                // shared.
                text = "";

                if (this.audioService != null && this.audioService.hasCurrentTrack()) {
                    String nowPlaying = this.audioService.getNowPlayingText();
                    if (nowPlaying != null && nowPlaying.length() > 0 && !nowPlaying.equals(this.getString(R.string.no_track))) {
                        text = this.getString(R.string.listening_to, nowPlaying);
                    }

                    AudioItem audioItem = this.audioService.getCurrentItem();
                    if (audioItem != null && audioItem.isRemote()) {
                        if (text.length() > 0) {
                            text = text + " ";
                        }

                        text = text + audioItem.uri;
                    }
                } else if (this.playlist != null && this.playlist.getCurrentIndex() != -1) {
                    text = this.buildShareText(this.playlist.getCurrentItem());
                }

                // When nothing else produced text, the share line names the app.
                if (text.length() == 0) {
                    text = this.getString(R.string.listening_to, AppInfo.getAppName(this, this.defaultTitleRes));
                }

                intent = new Intent("android.intent.action.SEND");
                intent.setType("text/plain");
                intent.putExtra("android.intent.extra.TEXT", text);
                this.startActivity(intent);
                consumed = true;
                break;
            case R.id.refresh:
                // The scroll position is saved before expanding, so refreshList can restore it
                // when the new playlist arrives.
                this.saveListPosition();
                this.expandPlaylist();
                eventName();
                this.getString(R.string.Audio554068_activity_title);
                consumed = true;
                break;
            case R.id.goto_current_track:
                // Jumps to the current track, or tells the user there is none.
                if (this.playlist != null && this.playlist.getCurrentIndex() != -1) {
                    this.layoutManager.scrollToPosition(this.playlist.getCurrentIndex());
                } else {
                    Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                }
                consumed = true;
                break;
            case R.id.stop:
                if (this.audioService != null) {
                    // Stop is sent as a service intent and its effect is reported back through
                    // STATE_CHANGED.
                    intent = new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass());
                    this.startService(intent);
                }
                consumed = true;
                break;
            default:
                break;
        }

        return consumed || super.onOptionsItemSelected(item);
    }

    /**
     * True only when the service is bound, a playlist exists and the service is playing what
     * isSamePlaylist treats as this playlist. Most UI updates depend on this test.
     */
    private boolean isPlayingCurrentPlaylist() {
        return this.audioService != null && this.playlist != null && this.playlist.isSamePlaylist(this.audioService.getPlaylist());
    }

    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, final int position) {
        // Invalid positions get no entries at all. Every entry uses the list position as its item
        // id and the action as its group id (6 info, 1 ringtone, 2 notification, 3 alarm, 4
        // share), which onContextItemSelected decodes.
        if (this.playlist != null && this.playlist.isValidIndex(position)) {
            final AudioItem item = this.playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // A ringtone entry appears only on devices with phone service.
            if (this.ringtoneEnabled && this.hasPhoneService()) {
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }

            if (this.notificationEnabled) {
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }

            if (this.alarmEnabled) {
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }

            if (this.shareEnabled) {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }

    }

    /**
     * Decodes the entry built in onCreateItemContextMenu: the item id is the list position and the
     * group id selects the action. Group 6 starts the info flow, groups 1 to 4 and 11 to 19 are
     * handled here, and anything else goes to the base class. Handled entries return true.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int position = item.getItemId();
        Intent intent;
        if (position != -1) {
            int groupId = item.getGroupId();
            if (groupId != 6) {
                AudioItem audioItem;
                switch (groupId) {
                    case 1:
                        if (this.ringtoneEnabled) {
                            // When system settings can be written, the flow goes straight to the
                            // storage permission. Otherwise the user is first sent to the
                            // write-settings screen, and onActivityResult resumes with the same
                            // group and position.
                            if (this.canWriteSettings()) {
                                this.requestStoragePermission(1, position);
                            } else {
                                this.requestWriteSettings(1, position);
                            }
                        }
                        break;
                    case 2:
                        if (this.notificationEnabled) {
                            if (this.canWriteSettings()) {
                                this.requestStoragePermission(2, position);
                            } else {
                                this.requestWriteSettings(2, position);
                            }
                        }
                        break;
                    case 3:
                        if (this.alarmEnabled) {
                            if (this.canWriteSettings()) {
                                this.requestStoragePermission(3, position);
                            } else {
                                this.requestWriteSettings(3, position);
                            }
                        }
                        break;
                    case 4:
                        if (this.shareEnabled) {
                            intent = null;
                            String text;
                            // Sharing a row describes that row's item, not the one playing. A
                            // missing playlist or item produces an error toast and no intent.
                            if (this.playlist != null) {
                                audioItem = this.playlist.getItem(position);
                                if (audioItem != null) {
                                    text = this.buildShareText(audioItem);
                                    if (text.length() == 0) {
                                        text = this.getString(R.string.listening_to, AppInfo.getAppName(this, this.defaultTitleRes));
                                    }

                                    intent = new Intent("android.intent.action.SEND");
                                    intent.setType("text/plain");
                                    intent.putExtra("android.intent.extra.TEXT", text);
                                } else {
                                    text = this.getString(R.string.error_could_not_get_selected_item);
                                    Toast.makeText(this, text, Toast.LENGTH_LONG).show();
                                }
                            } else {
                                text = this.getString(R.string.error_no_playlist);
                                Toast.makeText(this, text, Toast.LENGTH_LONG).show();
                            }

                            if (intent != null) {
                                this.startActivity(intent);
                            }
                        }
                        break;
                    default:
                        switch (groupId) {
                            // Downloads a remote, non-live track and has the cache service start
                            // it afterwards. The play intent carries the index, playlist id,
                            // manager prefix, title and a PendingIntent that reloads the saved
                            // playlist file. Fresh request codes from IdGenerator keep each
                            // PendingIntent distinct from earlier ones.
                            case 11:
                                if (this.playlist != null) {
                                    audioItem = this.playlist.getItem(position);
                                    if (audioItem != null && audioItem.isRemote() && !audioItem.type.isLiveStream()) {
                                        int requestId = IdGenerator.next();
                                        Playlist queue = this.playlist;
                                        String title = audioItem.title;

                                        Intent playIntent = new Intent("com.mivorio.dev661033.app997082.audio.action.PLAY", null, this, AudioService.class);
                                        playIntent.putExtra("com.mivorio.dev661033.app997082.extra.TRACK_INDEX", position);
                                        playIntent.putExtra("com.mivorio.dev661033.app997082.extra.PLAYER_TYPE", 0);
                                        if (queue != null) {
                                            playIntent.putExtra("com.mivorio.dev661033.app997082.extra.PLAYLIST_ID", queue.id);
                                        }

                                        playIntent.putExtra("com.mivorio.dev661033.app997082.extra.PLAYLIST_MANAGER_PREFIX", Audio554068_PlaylistManager.getActionPrefix());
                                        if (title != null && !title.isEmpty()) {
                                            playIntent.putExtra("com.mivorio.dev661033.app997082.extra.TITLE", title);
                                        }

                                        Intent loadIntent = Audio554068_PlaylistManager.createLoadIntent(this, "Audio554068_playlist.json");
                                        playIntent.putExtra("com.mivorio.dev661033.app997082.extra.PLAYLIST_LOAD_INTENT",
                                                PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
                                        PendingIntent pendingIntent = PendingIntent.getService(this, requestId, playIntent, 0);
                                        if (pendingIntent != null) {
                                            // A bound cache service is called directly; otherwise
                                            // the same request is sent as a DOWNLOAD intent with
                                            // the autoplay extras.
                                            if (this.audioCacheService != null) {
                                                this.audioCacheService.startDownload(audioItem.uri, false, true, pendingIntent);
                                            } else {
                                                intent = new Intent("com.mivorio.dev661033.app997082.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                                                intent.putExtra("com.mivorio.dev661033.app997082.extra.FROM_URI", audioItem.uri);
                                                intent.putExtra("com.mivorio.dev661033.app997082.extra.AUTOPLAY", true);
                                                intent.putExtra("com.mivorio.dev661033.app997082.extra.AUTOPLAY_INTENT", pendingIntent);
                                                this.startService(intent);
                                            }

                                            eventName();
                                            this.getString(R.string.Audio554068_activity_title);
                                        } else {
                                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                                        }
                                    }
                                }
                                break;
                            // Downloads a remote, non-live track without autoplay, either directly
                            // or through a DOWNLOAD intent.
                            case 12:
                                if (this.playlist != null) {
                                    audioItem = this.playlist.getItem(position);
                                    if (audioItem != null && audioItem.isRemote() && !audioItem.type.isLiveStream()) {
                                        if (this.audioCacheService != null) {
                                            this.audioCacheService.download(audioItem.uri);
                                        } else {
                                            intent = new Intent("com.mivorio.dev661033.app997082.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                                            intent.putExtra("com.mivorio.dev661033.app997082.extra.FROM_URI", audioItem.uri);
                                            intent.putExtra("com.mivorio.dev661033.app997082.extra.AUTOPLAY", false);
                                            this.startService(intent);
                                        }
                                    }
                                }
                                break;
                            case 13:
                                // Cancelling needs the bound cache service; without it the
                                // selection does nothing.
                                if (this.playlist != null && this.audioCacheService != null) {
                                    audioItem = this.playlist.getItem(position);
                                    if (audioItem != null) {
                                        this.audioCacheService.cancelDownload(audioItem.uri);
                                    }
                                }
                                break;
                            case 14:
                                this.playTrack(position);
                                eventName();
                                this.getString(R.string.Audio554068_activity_title);
                                break;
                            case 15:
                                this.playTrack(position);
                                eventName();
                                this.getString(R.string.Audio554068_activity_title);
                                break;
                            case 16:
                                // Pause applies only when the row is the current track of the
                                // playlist the service is playing; other rows are ignored.
                                if (this.audioService != null && this.playlist != null &&
                                        this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(position)) {
                                    this.audioService.resumePosition = 0;
                                    this.audioService.setAutoResume(false);
                                    intent = new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass());
                                    this.startService(intent);
                                }
                                break;
                            case 17:
                                if (this.audioService != null && this.playlist != null &&
                                        this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(position)) {
                                    this.audioService.resumePosition = 0;
                                    this.audioService.setAutoResume(false);
                                    intent = new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass());
                                    this.startService(intent);
                                }
                                break;
                            // Resets a track's progress. For the service's current track it also
                            // seeks to 0; for other tracks only the cache record is reset. The
                            // list is redrawn when anything changed.
                            case 18:
                                if (this.audioService != null && this.playlist != null) {
                                    boolean changedStatus = false;
                                    if (this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(position)) {
                                        this.audioService.resumePosition = 0;
                                        this.audioService.setAutoResume(false);
                                        this.audioService.seekTo(0);
                                        if (this.audioCacheService != null) {
                                            this.audioCacheService.setItemProgress(this.playlist.getUri(position), 0);
                                        }
                                        changedStatus = true;
                                    } else if (this.audioCacheService != null) {
                                        this.audioCacheService.setItemProgress(this.playlist.getUri(position), 0);
                                        changedStatus = true;
                                    }

                                    if (changedStatus) {
                                        RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                                        if (adapter != null) {
                                            adapter.notifyDataSetChanged();
                                        }
                                    }
                                }
                                break;
                            case 19:
                                // Deletes the item's cached file through the bound service, or
                                // with a DELETE intent when it is not bound.
                                if (this.playlist != null) {
                                    audioItem = this.playlist.getItem(position);
                                    if (audioItem != null) {
                                        if (this.audioCacheService != null) {
                                            this.audioCacheService.deleteCacheFile(audioItem.uri);
                                        } else {
                                            intent = new Intent("com.mivorio.dev661033.app997082.AudioCache.action.DELETE", null, this.getApplicationContext(), AudioCacheService.class);
                                            intent.putExtra("com.mivorio.dev661033.app997082.extra.FROM_URI", audioItem.uri);
                                            this.startService(intent);
                                        }
                                    }
                                }
                                break;
                            default:
                                return super.onContextItemSelected(item);
                        }
                        break;
                }
            } else if (this.playlist != null) {
                // Stores the item and opens progress dialog 3; onPrepareDialog starts the fetch
                // for pendingItem.
                AudioItem audioItem = this.playlist.getItem(position);
                if (audioItem != null) {
                    this.pendingItem = audioItem;
                    this.showDialog(3);
                }
            }

            return true;
        }

        return super.onContextItemSelected(item);
    }

    /**
     * Records the pending group and position. If WRITE_EXTERNAL_STORAGE is granted, it sets the
     * sound at once. Otherwise it either shows a rationale dialog whose OK asks the system, or
     * asks at once, and onRequestPermissionsResult finishes with the same group-to-type mapping.
     */
    private void requestStoragePermission(int requestCode, int level) {
        this.pendingPermRequest = requestCode;
        this.pendingPermLevel = level;
        int permissionState = ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE");
        if (permissionState != PackageManager.PERMISSION_GRANTED) {
            boolean shouldShowRationale = ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE");
            if (shouldShowRationale) {
                this.showPermissionDialog(this.getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        // Anything other than the positive button abandons the flow.
                        switch (i) {
                            case DialogInterface.BUTTON_NEGATIVE:
                                Audio554068.this.pendingPermRequest = -1;
                                Audio554068.this.pendingPermLevel = -1;
                                return;
                            case DialogInterface.BUTTON_POSITIVE:
                                // The request code is the context-menu group, so
                                // onRequestPermissionsResult can tell which sound to set.
                                ActivityCompat.requestPermissions(Audio554068.this,
                                        new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, Audio554068.this.pendingPermRequest);
                                return;
                            default:
                                Audio554068.this.pendingPermRequest = -1;
                                Audio554068.this.pendingPermLevel = -1;
                        }

                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        Audio554068.this.pendingPermRequest = -1;
                        Audio554068.this.pendingPermLevel = -1;
                    }
                });
            } else {
                ActivityCompat.requestPermissions(this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, requestCode);
            }
        } else {
            // Groups 1 and 2 keep their number as the sound type, while group 3 (alarm) maps to
            // type 4. The level argument is the list position.
            switch (requestCode) {
                case 1:
                    this.setAsSound(level, 1);
                    break;
                case 2:
                    this.setAsSound(level, 2);
                    break;
                case 3:
                    this.setAsSound(level, 4);
                    break;
                default:
                    break;
            }

            // Pending state is cleared after acting, so a later result cannot repeat the action.
            this.pendingPermRequest = -1;
            this.pendingPermLevel = -1;
        }

    }

    private void showPermissionDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        // OK and Cancel share one click listener, which tells them apart by button; dismissing the
        // dialog goes to the separate cancel listener.
        builder.setMessage(message).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener);
        AlertDialog dialog = builder.create();
        dialog.show();
    }

    /**
     * Request codes 1 to 3 are the context-menu groups set by requestStoragePermission. The
     * pending position is cleared after every result, including codes passed to the base class.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] perms, int[] results) {
        switch (requestCode) {
            case 1:
                // An empty result array, as when the request is
                // interrupted, counts as denied.
                if (results.length > 0 && results[0] == PackageManager.PERMISSION_GRANTED) {
                    this.setAsSound(this.pendingPermLevel, 1);
                }
                break;
            case 2:
                if (results.length > 0 && results[0] == PackageManager.PERMISSION_GRANTED) {
                    this.setAsSound(this.pendingPermLevel, 2);
                }
                break;
            case 3:
                if (results.length > 0 && results[0] == PackageManager.PERMISSION_GRANTED) {
                    this.setAsSound(this.pendingPermLevel, 4);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, perms, results);
        }

        this.pendingPermRequest = -1;
        this.pendingPermLevel = -1;
    }

    /**
     * Records the pending group and position, then explains why settings access is needed. OK
     * opens the system write-settings screen for this package with request code 50, and
     * onActivityResult checks access again on return.
     */
    private void requestWriteSettings(int requestCode, int level) {
        this.pendingPermRequest = requestCode;
        this.pendingPermLevel = level;
        this.showPermissionDialog(this.getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                switch (i) {
                    case DialogInterface.BUTTON_NEGATIVE:
                        Audio554068.this.pendingPermRequest = -1;
                        Audio554068.this.pendingPermLevel = -1;
                        break;
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                        intent.setData(Uri.parse("package:com.mivorio.dev661033.app997082"));
                        Audio554068.this.startActivityForResult(intent, 50);
                        break;
                    default:
                        Audio554068.this.pendingPermRequest = -1;
                        Audio554068.this.pendingPermLevel = -1;
                }

            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialogInterface) {
                Audio554068.this.pendingPermRequest = -1;
                Audio554068.this.pendingPermLevel = -1;
            }
        });
    }

    private boolean canWriteSettings() {
        boolean result;
        // Below API 23 there is no runtime check, so this reports true.
        if (Build.VERSION.SDK_INT >= 23) {
            result = Settings.System.canWrite(this);
        } else {
            result = true;
        }

        return result;
    }

    /**
     * True for any non-null url other than the last one that failed. For example, once onError
     * stored X, isNewHtml(X) is false and onPrepareDialog shows empty stream info without
     * fetching.
     */
    private boolean isNewHtml(String html) {
        return html != null && !html.equals(this.lastBadHtml);
    }

    /**
     * Clears the fetch state, then on the main handler replaces progress dialog 3 with info dialog
     * 2 filled from a stream item and its Shoutcast info. The empty info yields a dialog with only
     * the title and description.
     */
    void showTrackInfo(final AudioItem item, final ShoutcastInfo info) {
        this.metadataTask = null;
        this.pendingItem = null;
        if (this.mainHandler != null) {
            this.mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    Audio554068.this.removeDialog(3);
                    if (info != null && info != ShoutcastInfo.empty()) {
                        String lineEnding = System.getProperty("line.separator");
                        String currentHtml = info.getSongTitle();
                        // For example, title "Radio" and song "Tune" with separator "\n" give
                        // "Radio\n\nTune"; an empty song leaves just the title.
                        if (currentHtml.length() > 0) {
                            Audio554068.this.trackInfoTitle = item.title + lineEnding + lineEnding + currentHtml;
                        } else {
                            Audio554068.this.trackInfoTitle = item.title;
                        }

                        // A non-zero status reads as online. The listener counts and the bitrate
                        // follow on separate lines of the same text.
                        Audio554068.this.trackInfoShoutcast = Audio554068.this.getString(info.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline)
                                + lineEnding
                                + Audio554068.this.getString(R.string.metadata_current_listeners, new Object[] { info.currentListeners, info.uniqueListeners })
                                + lineEnding
                                + Audio554068.this.getString(R.string.metadata_peak_listeners, new Object[] { info.peakListeners })
                                + lineEnding
                                + Audio554068.this.getString(R.string.metadata_max_listeners, new Object[] { info.maxListeners })
                                + lineEnding
                                + Audio554068.this.getString(R.string.metadata_bitrate, new Object[] { info.bitrate });
                    } else {
                        Audio554068.this.trackInfoTitle = item.title;
                        Audio554068.this.trackInfoShoutcast = "";
                    }

                    // Streams have no artist, album or year, so those sections are hidden.
                    Audio554068.this.trackInfoArtist = "";
                    Audio554068.this.trackInfoAlbum = "";
                    Audio554068.this.trackInfoYear = "";
                    Audio554068.this.trackInfoDescription = item.description;
                    Audio554068.this.trackInfoScrollY = 0;
                    Audio554068.this.showingTrackInfo = true;
                    Audio554068.this.showDialog(2);
                    Audio554068.this.isNewHtml(item.uri);
                }
            });
        }
    }

    /**
     * Dialog 2 inflates the info layout once and keeps it in trackInfoView, which onPrepareDialog
     * fills and onSaveInstanceState reads. Dialog 3 is an indeterminate progress dialog whose
     * cancel stops a running fetch.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            case 2:
                this.trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = (new AlertDialog.Builder(this))
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(this.trackInfoView)
                        .setPositiveButton(android.R.string.ok, new android.content.DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface d, int which) {
                                Audio554068.this.showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                Audio554068.this.showingTrackInfo = false;
                            }
                        })
                        .create();
                break;
            case 3:
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(this.getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Cancelling only acts while a task exists; once a result has cleared
                        // metadataTask, it does nothing.
                        if (Audio554068.this.metadataTask != null) {
                            Audio554068.this.metadataTask.cancel(true);
                            Audio554068.this.metadataTask = null;
                            Audio554068.this.pendingItem = null;
                            Audio554068.this.removeDialog(3);
                        }

                    }
                });
                break;
            default:
                dialog = super.onCreateDialog(id);
        }

        return dialog;
    }

    /**
     * showDialog runs this before every display. For dialog 2 it copies the fields into the views;
     * for dialog 3 it starts a fetch for pendingItem each time the dialog appears.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        ScrollView scrollView;
        View description_line;
        View description_heading;
        TextView description_text;
        if (id == 2) {
            // Fields are filled only while showingTrackInfo is set. Each section is shown
            // (VISIBLE) when its text is non-empty and hidden (GONE) otherwise.
            if (this.showingTrackInfo && this.trackInfoView != null) {
                TextView titleTextView = (TextView) this.trackInfoView.findViewById(R.id.title_text);
                if (titleTextView != null) {
                    // A null or empty title shows the track_has_no_title string instead of a blank
                    // line.
                    if (this.trackInfoTitle != null && this.trackInfoTitle.length() > 0) {
                        titleTextView.setText(this.trackInfoTitle);
                    } else {
                        titleTextView.setText(this.getString(R.string.track_has_no_title));
                    }
                }

                // Artist, album, year, Shoutcast and description each have a heading, a divider
                // and a text view, and all three are shown or hidden together.
                description_heading = this.trackInfoView.findViewById(R.id.artist_heading);
                description_line = this.trackInfoView.findViewById(R.id.artist_line);
                description_text = (TextView) this.trackInfoView.findViewById(R.id.artist_text);
                if (this.trackInfoArtist != null && this.trackInfoArtist.length() > 0) {
                    if (description_heading != null) {
                        description_heading.setVisibility(View.VISIBLE);
                    }

                    if (description_line != null) {
                        description_line.setVisibility(View.VISIBLE);
                    }

                    if (description_text != null) {
                        description_text.setText(this.trackInfoArtist);
                        description_text.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (description_heading != null) {
                        description_heading.setVisibility(View.GONE);
                    }

                    if (description_line != null) {
                        description_line.setVisibility(View.GONE);
                    }

                    if (description_text != null) {
                        description_text.setVisibility(View.GONE);
                    }
                }

                description_heading = this.trackInfoView.findViewById(R.id.album_heading);
                description_line = this.trackInfoView.findViewById(R.id.album_line);
                description_text = (TextView) this.trackInfoView.findViewById(R.id.album_text);
                if (this.trackInfoAlbum != null && this.trackInfoAlbum.length() > 0) {
                    if (description_heading != null) {
                        description_heading.setVisibility(View.VISIBLE);
                    }

                    if (description_line != null) {
                        description_line.setVisibility(View.VISIBLE);
                    }

                    if (description_text != null) {
                        description_text.setText(this.trackInfoAlbum);
                        description_text.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (description_heading != null) {
                        description_heading.setVisibility(View.GONE);
                    }

                    if (description_line != null) {
                        description_line.setVisibility(View.GONE);
                    }

                    if (description_text != null) {
                        description_text.setVisibility(View.GONE);
                    }
                }

                description_heading = this.trackInfoView.findViewById(R.id.year_heading);
                description_line = this.trackInfoView.findViewById(R.id.year_line);
                description_text = (TextView) this.trackInfoView.findViewById(R.id.year_text);
                if (this.trackInfoYear != null && this.trackInfoYear.length() > 0) {
                    if (description_heading != null) {
                        description_heading.setVisibility(View.VISIBLE);
                    }

                    if (description_line != null) {
                        description_line.setVisibility(View.VISIBLE);
                    }

                    if (description_text != null) {
                        description_text.setText(this.trackInfoYear);
                        description_text.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (description_heading != null) {
                        description_heading.setVisibility(View.GONE);
                    }

                    if (description_line != null) {
                        description_line.setVisibility(View.GONE);
                    }

                    if (description_text != null) {
                        description_text.setVisibility(View.GONE);
                    }
                }

                description_heading = this.trackInfoView.findViewById(R.id.shoutcast_heading);
                description_line = this.trackInfoView.findViewById(R.id.shoutcast_line);
                description_text = (TextView) this.trackInfoView.findViewById(R.id.shoutcast_text);
                if (this.trackInfoShoutcast != null && this.trackInfoShoutcast.length() > 0) {
                    if (description_heading != null) {
                        description_heading.setVisibility(View.VISIBLE);
                    }

                    if (description_line != null) {
                        description_line.setVisibility(View.VISIBLE);
                    }

                    if (description_text != null) {
                        description_text.setText(this.trackInfoShoutcast);
                        description_text.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (description_heading != null) {
                        description_heading.setVisibility(View.GONE);
                    }

                    if (description_line != null) {
                        description_line.setVisibility(View.GONE);
                    }

                    if (description_text != null) {
                        description_text.setVisibility(View.GONE);
                    }
                }

                description_heading = this.trackInfoView.findViewById(R.id.description_heading);
                description_line = this.trackInfoView.findViewById(R.id.description_line);
                description_text = (TextView) this.trackInfoView.findViewById(R.id.description_text);
                if (this.trackInfoDescription == null || this.trackInfoDescription.length() <= 0) {
                    if (description_heading != null) {
                        description_heading.setVisibility(View.GONE);
                    }

                    if (description_line != null) {
                        description_line.setVisibility(View.GONE);
                    }

                    if (description_text != null) {
                        description_text.setVisibility(View.GONE);
                    }
                } else {
                    if (description_heading != null) {
                        description_heading.setVisibility(View.VISIBLE);
                    }

                    if (description_line != null) {
                        description_line.setVisibility(View.VISIBLE);
                    }

                    if (description_text != null) {
                        description_text.setText(this.trackInfoDescription);
                        description_text.setVisibility(View.VISIBLE);
                        // The scroll is posted so that it runs after the new description has been
                        // laid out; scrolling earlier could clamp to the old height.
                        scrollView = (ScrollView) this.trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            final ScrollView scrollViewFinal = scrollView;
                            scrollView.post(new Runnable() {
                                @Override
                                public void run() {
                                    scrollViewFinal.scrollTo(0, Audio554068.this.trackInfoScrollY);
                                }
                            });
                        }
                    }
                }
            }
        } else if (id == 3) {
            // Live streams fetch Shoutcast info unless their url last failed. Other items read
            // file or asset metadata through AudioInfoCallback.
            AudioItem item = this.pendingItem;
            if (item != null) {
                if (item.type.isLiveStream()) {
                    if (this.isNewHtml(item.uri)) {
                        this.pendingItem = item;
                        AudioItemCallback callback = new AudioItemCallback(this, item);
                        MetadataTask streamInfoTask = new MetadataTask(callback);
                        this.metadataTask = streamInfoTask;
                        streamInfoTask.execute(new String[]{item.uri});
                    } else {
                        this.showTrackInfo(item, ShoutcastInfo.empty());
                    }
                } else {
                    this.pendingItem = item;
                    AudioInfoCallback callback = new AudioInfoCallback(this, item);
                    if (item.isAsset()) {
                        AssetInfoTask assetInfoTask = new AssetInfoTask(callback);
                        this.metadataTask = assetInfoTask;
                        try {
                            String fileName = item.uri;
                            String folder = this.playlist != null ? this.playlist.folder : "Audio554068/playlist_14";
                            // For example, folder "Audio554068/playlist_14" and uri "a.mp3" give
                            // "Audio554068/playlist_14/a.mp3"; an empty or null folder leaves the
                            // bare uri.
                            String assetPath = folder != null && !"".equals(folder) ? folder + "/" + fileName : fileName;
                            assetInfoTask.execute(new AssetFileDescriptor[]{this.getAssets().openFd(assetPath)});
                        } catch (IOException e) {
                            e.printStackTrace();
                            this.metadataTask = null;
                            this.pendingItem = null;
                            if (this.mainHandler != null) {
                                this.mainHandler.post(new Audio554068.AudioItemRunnable(this, item));
                            }
                        }
                    } else {
                        FileInfoTask fileInfoTask = new FileInfoTask(callback);
                        this.metadataTask = fileInfoTask;
                        fileInfoTask.execute(new String[]{item.uri});
                    }
                }
            } else if (this.mainHandler != null) {
                this.mainHandler.post(new Audio554068.TrackInfoErrorRunnable(this));
            }
        }

    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Return from the write-settings screen. If access is now granted, the stored group and
        // position continue to the storage permission step; otherwise the pending action is
        // dropped.
        if (requestCode == 50) {
            if (this.canWriteSettings()) {
                if (this.pendingPermRequest != -1 && this.pendingPermLevel != -1) {
                    int request = this.pendingPermRequest;
                    int level = this.pendingPermLevel;
                    this.requestStoragePermission(request, level);
                }
            } else {
                this.pendingPermRequest = -1;
                this.pendingPermLevel = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    private boolean hasPhoneService() {
        // A missing TelephonyManager counts as having phone service; only PHONE_TYPE_NONE counts
        // as none.
        TelephonyManager manager = (TelephonyManager) this.getSystemService("phone");
        // A missing TelephonyManager counts as having phone service. Only
        // PHONE_TYPE_NONE counts as none.
        boolean hasPhoneService = manager == null || manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
        return hasPhoneService;
    }

    /**
     * Despite its name, position is the list index from the context menu, and type is the sound
     * type (1, 2 or 4). Checks run in order: storage mounted, playlist present, item present, not
     * a live stream, phone service for ringtones. Only then does SetRingtoneService receive the
     * item, folder and type.
     */
    private void setAsSound(int position, int type) {
        if (isExternalStorageMounted()) {
            if (this.playlist != null) {
                AudioItem item = null;
                if (this.playlist.isValidIndex(position)) {
                    item = this.playlist.getItem(position);
                }

                if (item != null) {
                    if (item.type.isLiveStream()) {
                        String soundName = this.ringtoneLabel(type);
                        String errorMessage = this.getString(R.string.unable_to_set_live_stream, new Object[]{soundName});
                        Toast.makeText(this, errorMessage, Toast.LENGTH_LONG).show();
                    } else {
                        // A ringtone needs phone service; notification and alarm sounds do not.
                        if (!this.hasPhoneService() && type == 1) {
                            String errorMessage = this.getString(R.string.unable_to_set_ringtone_on_wifi);
                            Toast.makeText(this, errorMessage, Toast.LENGTH_LONG).show();
                            return;
                        }

                        Intent upIntent = new Intent(this, SetRingtoneService.class);
                        upIntent.putExtra("com.mivorio.dev661033.app997082.SetRingtoneService.AUDIO_ITEM", item);
                        upIntent.putExtra("com.mivorio.dev661033.app997082.SetRingtoneService.AUDIO_FOLDER", this.playlist.folder);
                        upIntent.putExtra("com.mivorio.dev661033.app997082.SetRingtoneService.RINGTONE_TYPE", type);
                        this.startService(upIntent);
                    }
                } else {
                    String errorMessage = this.getString(R.string.error_could_not_get_selected_item);
                    Toast.makeText(this, errorMessage, Toast.LENGTH_LONG).show();
                }
            } else {
                String errorMessage = this.getString(R.string.error_no_playlist);
                Toast.makeText(this, errorMessage, Toast.LENGTH_LONG).show();
            }
        } else {
            String soundName = this.ringtoneLabel(type);
            String errorMessage = this.getString(R.string.unable_to_set_no_external_storage, new Object[]{soundName});
            Toast.makeText(this, errorMessage, Toast.LENGTH_LONG).show();
        }

    }

    /**
     * Maps sound types to display names: 1 ringtone, 2 notification, 4 alarm. Type 3 or any other
     * value throws IllegalArgumentException.
     */
    private String ringtoneLabel(int ringtoneType) {
        String soundName;
        switch (ringtoneType) {
            case 1:
                soundName = this.getString(R.string.ringtone);
                break;
            case 2:
                soundName = this.getString(R.string.notification_sound);
                break;
            case 3:
            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
            case 4:
                soundName = this.getString(R.string.alarm_sound);
        }

        return soundName;
    }

    private static boolean isExternalStorageMounted() {
        // "mounted" is the value of Environment.MEDIA_MOUNTED.
        return "mounted".equals(Environment.getExternalStorageState());
    }

    /**
     * Returns an empty string for a null item or one with neither title nor uri; both callers then
     * substitute a line naming the app.
     */
    private String buildShareText(AudioItem item) {
        // For example, title "Song", artist "X", no album and year "1999" give "Song (X, 1999)". A
        // web uri is appended after a space. Without a title only the uri is used. A non-empty
        // result is wrapped in listening_to.
        String text = "";
        if (item != null) {
            String smsText = item.title;
            if (smsText != null && smsText.length() > 0) {
                String lparen = item.artist;
                String albumArtist = item.album;
                String trackYear = item.year;
                boolean haveArtist = lparen != null && lparen.length() > 0;
                boolean haveAlbum = albumArtist != null && albumArtist.length() > 0;
                boolean haveYear = trackYear != null && trackYear.length() > 0;
                if (haveArtist || haveAlbum || haveYear) {
                    smsText = smsText + " (";
                    if (haveArtist) {
                        smsText = smsText + lparen;
                        if (haveAlbum) {
                            smsText = smsText + ", " + albumArtist;
                        }

                        if (haveYear) {
                            smsText = smsText + ", " + trackYear;
                        }
                    } else if (haveAlbum) {
                        smsText = smsText + albumArtist;
                        if (haveYear) {
                            smsText = smsText + ", " + trackYear;
                        }
                    } else if (haveYear) {
                        smsText = smsText + trackYear;
                    }

                    smsText = smsText + ")";
                }

                String podcastUrl;
                text = smsText;
                // Only remote items add their uri, since a local path means nothing to the
                // recipient.
                if (item.isRemote()) {
                    podcastUrl = item.uri;
                    if (smsText.length() > 0) {
                        smsText = smsText + " ";
                    }

                    text = smsText + podcastUrl;
                }
            } else {
                String podcastUrl = item.uri;
                if (podcastUrl != null && podcastUrl.length() > 0) {
                    text = item.uri;
                }
            }
        }

        return (text.length() == 0) ? "" : this.getString(R.string.listening_to, text);
    }

    /**
     * Play hands the service this playlist and plays its current index, or 0 without a playlist.
     * Pause and stop send the matching service actions. Previous and next go to the service only
     * while it plays this playlist. Shuffle toggles and repeat cycles OFF, ONE_TRACK, ALL_TRACKS.
     */
    @Override
    public void onClick(View v) {
        if (v != null) {
            int id = v.getId();
            if (id == R.id.play) {
                if (this.audioService != null) {
                    this.audioService.setPlaylist(this.playlist);
                    this.audioService.resumePosition = 0;
                    Intent i = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
                    i.putExtra("com.mivorio.dev661033.app997082.extra.TRACK_INDEX", this.playlist != null ? this.playlist.getCurrentIndex() : 0);
                    i.putExtra("com.mivorio.dev661033.app997082.extra.PLAYER_TYPE", 0);
                    this.startService(i);
                    eventName();
                    this.getString(R.string.Audio554068_activity_title);
                }
            } else if (id == R.id.pause) {
                if (this.audioService != null) {
                    Intent i = new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass());
                    this.startService(i);
                }
            } else if (id == R.id.stop) {
                if (this.audioService != null) {
                    Intent i = new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass());
                    this.startService(i);
                }
            } else if (id == R.id.prev) {
                // When the service is on another playlist, the step only moves this playlist's
                // current index and redraws the rows; nothing starts playing.
                if (this.isPlayingCurrentPlaylist()) {
                    Intent i = new Intent(this.audioService.getPreviousAction(), null, this, this.audioService.getClass());
                    startService(i);
                } else if (this.playlist != null) {
                    this.playlist.previous();
                    RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.next) {
                if (this.isPlayingCurrentPlaylist()) {
                    Intent i = new Intent(this.audioService.getNextAction(), null, this, this.audioService.getClass());
                    startService(i);
                } else if (this.playlist != null) {
                    this.playlist.next(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.indicator_shuffle) {
                // Any mode other than SEQUENTIAL counts as on, so the toggle switches it back to
                // SEQUENTIAL.
                Playlist.ShuffleMode mode = this.getShuffleMode();
                if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
                    this.setShuffleMode(Playlist.ShuffleMode.SHUFFLE, this.getString(R.string.audio_shuffle_is_on));
                } else {
                    this.setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, this.getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                Playlist.RepeatMode repeatMode = this.getRepeatMode();
                switch (repeatMode) {
                    case OFF:
                        this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, this.getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, this.getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        this.setRepeatMode(Playlist.RepeatMode.OFF, this.getString(R.string.repeat_is_off));
                        break;
                    default:
                        break;
                }
            }
        }

    }

    /**
     * Expands the refresh item's action view when the menu exists. Otherwise it records the
     * request so onCreateOptionsMenu starts it later.
     */
    private void startRefreshAnimation() {
        if (this.refreshMenuItem != null) {
            MenuItemCompat.expandActionView(this.refreshMenuItem);
            this.progressStartPending = false;
        } else {
            this.progressStartPending = true;
        }

    }

    /**
     * Clears any pending start as well, so a menu built afterwards shows no animation.
     */
    private void stopRefreshAnimation() {
        if (this.refreshMenuItem != null) {
            MenuItemCompat.collapseActionView(this.refreshMenuItem);
        }

        this.progressStartPending = false;
    }

    /**
     * Syncs the controls with the service. While the service plays this playlist, the seek bar is
     * enabled with the track's duration, position and title, and a progress tick is scheduled when
     * playing. In every other case the controls show 0:00, no_track and the play button, and
     * blinking stops.
     */
    private void updatePlaybackUi() {
        this.seekBar = (SeekBar) this.findViewById(R.id.seekbar);
        if (this.seekBar != null) {
            if (this.audioService != null && this.isPlayingCurrentPlaylist()) {
                this.seekBar.setEnabled(true);

                if (audioService.hasCurrentTrack()) {
                    this.seekBar.setMax(this.audioService.getDuration());
                    // The service title is taken when the view was reset, no title is known, or
                    // the no_track placeholder is showing, so an error or status text set by a
                    // broadcast is not overwritten.
                    if (this.trackTitleView == null || this.statusText == null || this.statusText.equals(this.getString(R.string.no_track))) {
                        this.setTrackTitle(this.audioService.getNowPlayingText());
                    }

                    int position = this.audioService.getPosition();
                    // A position of -1 means the service has none, so the seek bar and label show
                    // the start.
                    if (position != -1) {
                        this.seekBar.setProgress(position);
                        this.setCurrentTime(formatTime(position));
                    } else {
                        this.seekBar.setProgress(0);
                        this.setCurrentTime("0:00");
                    }

                    int total = this.audioService.getDuration();
                    if (total != -1) {
                        this.setTotalTime(formatTime(total));
                    } else {
                        this.setTotalTime("0:00");
                    }

                    boolean playing = this.audioService.isPlaying();
                    if (playing) {
                        // The first progress tick runs one second later; progressUpdater keeps
                        // rescheduling itself while playing.
                        this.seekBar.postDelayed(this.progressUpdater, 1000L);
                    }
                } else {
                    this.seekBar.setProgress(0);
                }

                this.seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        // Only user drags seek. The check is repeated because the service may have
                        // switched playlists since this listener was installed; the label follows
                        // the drag either way.
                        if (fromUser && Audio554068.this.audioService != null) {
                            if (Audio554068.this.isPlayingCurrentPlaylist()) {
                                Audio554068.this.audioService.seekTo(progress);
                            }

                            Audio554068.this.setCurrentTime(formatTime(progress));
                        }

                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                    }
                });
                this.updatePlayPauseButtons(this.audioService.isPlaying());
            } else {
                this.seekBar.setEnabled(false);
                this.seekBar.setProgress(0);
                this.updatePlayPauseButtons(false);
                this.setCurrentTime("0:00");
                this.setTotalTime("0:00");
                this.setTrackTitle(this.getString(R.string.no_track));
                this.stopBlinking();
                RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }

        }
    }

    private void loadPlaylist(long maxAge) {
        // Asks the manager to load the saved JSON playlist if it is no older than maxAge
        // milliseconds. The answer is PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
        Intent upIntent = new Intent("com.mivorio.dev661033.app997082.Audio554068.PlaylistManager.action.LOAD", null, this, Audio554068_PlaylistManager.class);
        upIntent.putExtra("com.mivorio.dev661033.app997082.PlaylistManager.extra.FILENAME", "Audio554068_playlist.json");
        upIntent.putExtra("com.mivorio.dev661033.app997082.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        this.startService(upIntent);
    }

    private void savePlaylistToFile() {
        // The activity's playlist is installed as the manager's current playlist before the
        // service starts, so the SAVE run writes this playlist; the result arrives as
        // PLAYLIST_SAVED.
        Intent upIntent = new Intent("com.mivorio.dev661033.app997082.Audio554068.PlaylistManager.action.SAVE", null, this, Audio554068_PlaylistManager.class);
        upIntent.putExtra("com.mivorio.dev661033.app997082.PlaylistManager.extra.FILENAME", "Audio554068_playlist.json");
        Audio554068_PlaylistManager.setCurrentPlaylist(this.playlist);
        this.startService(upIntent);
    }

    /**
     * Pause is shown only while playing this playlist; otherwise play is shown. Exactly one of the
     * two is visible whenever both views exist.
     */
    private void updatePlayPauseButtons(boolean isPlaying) {
        boolean isPlayingCurrent;
        if (isPlaying && this.isPlayingCurrentPlaylist()) {
            isPlayingCurrent = true;
        } else {
            isPlayingCurrent = false;
        }

        if (this.playButton == null) {
            this.playButton = (ImageButton) this.findViewById(R.id.play);
        }

        if (this.playButton != null) {
            if (isPlayingCurrent) {
                this.playButton.setVisibility(View.GONE);
            } else {
                this.playButton.setVisibility(View.VISIBLE);
            }
        }

        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton) this.findViewById(R.id.pause);
        }

        if (this.pauseButton != null) {
            if (isPlayingCurrent) {
                this.pauseButton.setVisibility(View.VISIBLE);
            } else {
                this.pauseButton.setVisibility(View.GONE);
            }
        }

    }

    /**
     * SHUFFLE keeps the current icon and tints it primaryColor. Other modes reset the plain
     * shuffle icon with the accent tint, which marks them as inactive.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode mode) {
        ImageButton shuffleIndicator = (ImageButton) this.findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null) {
            switch (mode) {
                case SEQUENTIAL:
                    Drawable shuffleDrawable = this.getResources().getDrawable(R.drawable.ic_shuffle_black_24dp);
                    shuffleIndicator.setImageDrawable(shuffleDrawable);
                    shuffleIndicator.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE:
                    shuffleIndicator.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    Drawable drawable = this.getResources().getDrawable(R.drawable.ic_shuffle_black_24dp);
                    shuffleIndicator.setImageDrawable(drawable);
                    shuffleIndicator.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
            }
        }

    }

    /**
     * ONE_TRACK swaps in the repeat-one icon. ALL_TRACKS uses the plain icon, and because the last
     * setColorFilter call replaces the earlier one, it ends up tinted with primaryColor. OFF and
     * other modes get the accent tint.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode mode) {
        ImageView repeatIndicator = (ImageView) this.findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) {
            Drawable repeatDrawable;
            switch (mode) {
                case OFF:
                    repeatDrawable = this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp);
                    repeatIndicator.setImageDrawable(repeatDrawable);
                    repeatIndicator.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    repeatDrawable = this.getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp);
                    repeatIndicator.setImageDrawable(repeatDrawable);
                    repeatIndicator.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    repeatDrawable = this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp);
                    repeatIndicator.setImageDrawable(repeatDrawable);
                    int accentColor = ThemeUtils.getAttrColor(this, R.attr.colorPrimary);
                    repeatIndicator.setColorFilter(accentColor);
                    repeatIndicator.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    repeatDrawable = this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp);
                    repeatIndicator.setImageDrawable(repeatDrawable);
                    repeatIndicator.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
            }
        }

    }

    private void showToast(String message) {
        // Null or empty messages are ignored; otherwise the shared toast's text is replaced and
        // shown again.
        if (message != null && message.length() > 0) {
            if (this.toast == null) {
                this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }

            if (this.toast != null) {
                this.toast.setText(message);
                this.toast.show();
            }
        }

    }

    private void setTotalTime(String time) {
        // The view is looked up only while the cached reference is null; setCurrentTime works the
        // same way.
        if (this.totalTimeView == null) {
            this.totalTimeView = (TextView) this.findViewById(R.id.time_total);
        }

        if (this.totalTimeView != null) {
            this.totalTimeView.setText(time);
        }

    }

    private void setCurrentTime(String time) {
        if (this.currentTimeView == null) {
            this.currentTimeView = (TextView) this.findViewById(R.id.time_current);
        }

        if (this.currentTimeView != null) {
            this.currentTimeView.setText(time);
        }

    }

    private void setTrackTitle(String title) {
        // statusText is stored before the view lookup, so the text survives even when the controls
        // are not inflated and is saved in the instance state.
        this.statusText = title;
        if (this.trackTitleView == null) {
            this.trackTitleView = (TextView) this.findViewById(R.id.track_title);
        }

        if (this.trackTitleView != null) {
            this.trackTitleView.setText(title);
        }

    }

    private void stopBlinking() {
        // The label is made visible again, since blinking may have stopped with it hidden.
        if (this.blinker != null && this.currentTimeView != null) {
            this.blinker.stop();
            this.currentTimeView.setVisibility(View.VISIBLE);
        }

    }

    private boolean isCachedFile(String path) {
        // True only when the cache service is bound and the file that getItemPath returns for this
        // path exists on disk.
        return this.audioCacheService != null && path != null && path.length() > 0
                && new File(this.audioCacheService.getItemPath(path)).exists();
    }

    // Hands the freshly loaded playlist to the service, keeping the service's current track selected.
    private void syncServicePlaylist(Playlist newPlaylist) {
        // Callers have already stored newPlaylist in playlist, so the first test compares the
        // service playlist with the new one. When they differ but isSamePlaylist matches, the
        // current index carries over: it is kept if its item is the service's current item,
        // otherwise the current item is found in newPlaylist by item, then by uri. A service on a
        // different playlist returns early and keeps its playlist.
        if (this.audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = this.audioService.getPlaylist();
            if (servicePlaylist != null) {
                if (!servicePlaylist.isEqualTo(this.playlist)) {
                    if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }

                    int playlistIndex = servicePlaylist.getCurrentIndex();
                    if (playlistIndex == -1 || !AudioItem.same(servicePlaylist.getItem(playlistIndex), this.audioService.getCurrentItem())) {
                        AudioItem currentItem = this.audioService.getCurrentItem();
                        if (currentItem != null) {
                            playlistIndex = newPlaylist.indexOf(currentItem);
                            if (playlistIndex == -1) {
                                playlistIndex = newPlaylist.indexOf(currentItem.uri);
                            }
                        } else {
                            playlistIndex = -1;
                        }
                    }

                    if (newPlaylist.isValidIndex(playlistIndex)) {
                        newPlaylist.setCurrentIndex(playlistIndex);
                    }
                }

                // Copies the service's playback state, so rows and saved state reflect what the
                // service is really doing.
                newPlaylist.playerState = this.audioService.getState();
            }

            this.audioService.setPlaylist(newPlaylist);
            this.audioService.resumePosition = 0;
        }
    }

    /**
     * On connection, stores the service, refreshes the controls and resumes blinking for a paused
     * track of this playlist. It then reconciles playlists: an empty service playlist gets ours,
     * and a matching one replaces ours in the activity and adapter. Pending auto-play requests run
     * last.
     */
    private android.content.ServiceConnection audioServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            // The binder holds a reference to the service; the null checks below allow it to be
            // empty.
            ServiceBinder binder = (ServiceBinder) service;
            audioService = ((AudioService) binder.serviceReference.get());
            serviceBound = true;
            updatePlaybackUi();
            if (audioService != null && isPlayingCurrentPlaylist() &&
                    audioService.getState() == AudioService.PlaybackState.Paused) {
                if (blinker != null) {
                    blinker.start();
                }
            }
            if (Audio554068.this.playlist != null && audioService != null) {

                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist == null || servicePlaylist.size() == 0) {
                    audioService.setPlaylist(Audio554068.this.playlist);
                    audioService.resumePosition = 0;
                    audioService.setAutoResume(false);
                } else if (Audio554068.this.playlist.isSamePlaylist(servicePlaylist)) {
                    // From here on, the activity and the service share one playlist object, so
                    // index and mode changes on either side are seen by both.
                    Audio554068.this.playlist = servicePlaylist;

                    audioService.resumePosition = 0;
                    audioService.setAutoResume(false);
                    PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(servicePlaylist);
                    }
                }

                // The intent's track index takes precedence over the play-first request, and both
                // are cleared once played.
                if (Audio554068.this.pendingAutoPlayIndex >= 0) {
                    // Play the track requested by the launching intent
                    Audio554068.this.playTrack(Audio554068.this.pendingAutoPlayIndex);
                    Audio554068.this.pendingAutoPlayIndex = -1;
                    Audio554068.this.autoPlayPending = false;
                } else if (Audio554068.this.autoPlayPending) {
                    // Play first track
                    Audio554068.this.playTrack(0);
                    Audio554068.this.autoPlayPending = false;
                }
            }

            // Indicators are redrawn now because getShuffleMode and getRepeatMode can fall back to
            // the service's modes.
            Audio554068.this.updateShuffleIndicator(Audio554068.this.getShuffleMode());
            Audio554068.this.updateRepeatIndicator(Audio554068.this.getRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Only the bound flag is cleared; audioService keeps its last reference until
            // onDestroy.
            serviceBound = false;
        }
    };

    /**
     * On connection, the cache service is pointed at the shared "audio_cache.dat" file, and the
     * records in "Audio554068_cache.dat" are merged into it.
     */
    private android.content.ServiceConnection cacheServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className,
                                       IBinder service) {
            ServiceBinder binder = (ServiceBinder) service;
            audioCacheService = ((AudioCacheService) binder.serviceReference.get());
            cacheBound = true;

            String cacheFileName = "audio_cache.dat";
            audioCacheService.setCurrentCache(cacheFileName);

            String cacheDataFile = "Audio554068_cache.dat";
            audioCacheService.mergeCache(cacheDataFile);
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            cacheHelper = null;
        }
    };

    /**
     * Each tick flips the current-time label between visible and invisible, which is how a paused
     * track is shown; stopBlinking stops it and leaves the label visible.
     */
    private BlinkTimer blinker = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                if (blinkState) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }

                blinkState = !blinkState;
            }
        }
    });


    /**
     * Copies the service position to the seek bar and label every second while playing. For a
     * position of -1 the label shows 0:00. The chain ends once the service is no longer playing,
     * and updatePlaybackUi starts it again.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int seekPosition = audioService.getPosition();
                    if (seekPosition != -1) {
                        seekBar.setProgress(seekPosition);
                        setCurrentTime(formatTime(seekPosition));
                    } else {
                        seekBar.setProgress(seekPosition);
                        setCurrentTime("0:00");
                    }

                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(this, 1000L);
                    }
                }
            }
        }
    };

    /**
     * Closes progress dialog 3 and shows an error toast, used when dialog 3 opens without a
     * pending item.
     */
    public class TrackInfoErrorRunnable implements Runnable {

        Audio554068 mParent;

        TrackInfoErrorRunnable(Audio554068 parent) {
            this.mParent = parent;
        }

        @Override
        public void run() {
            if (this.mParent != null) {
                this.mParent.removeDialog(3);
                Toast.makeText(this.mParent, R.string.error_could_not_get_track_info, Toast.LENGTH_LONG).show();
            }

        }
    }

    /**
     * Closes progress dialog 3 and opens info dialog 2 with only the item's title, used whenever a
     * metadata fetch fails.
     */
    public class AudioItemRunnable implements Runnable {

        Audio554068 mParent;

        AudioItem item;

        AudioItemRunnable(Audio554068 actvity, AudioItem item) {
            this.mParent = actvity;
            this.item = item;
        }

        @Override
        public void run() {
            if (this.mParent != null) {
                this.mParent.removeDialog(3);
                this.mParent.trackInfoTitle = this.item.title;
                this.mParent.trackInfoArtist = "";
                this.mParent.trackInfoAlbum = "";
                this.mParent.trackInfoYear = "";
                this.mParent.trackInfoShoutcast = "";
                this.mParent.trackInfoDescription = "";
                this.mParent.showingTrackInfo = true;
                this.mParent.showDialog(2);
            }

        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Handles the manager's results. LOADED and EXPANDED adopt the manager's current playlist with
     * the user's modes, sync it to the service and redraw. LOADED also saves it again, and
     * NOT_LOADED falls back to an expand. An ERROR with status ERROR_EXPANDING stops the refresh
     * animation.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev661033.app997082.Audio554068.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                boolean updateServicePlaylist = true;
                // Decided against the old playlist before it is replaced. The service receives the
                // new playlist when it has none or was playing the old one.
                if (Audio554068.this.audioService == null || Audio554068.this.audioService.getPlaylist() != null && !Audio554068.this.audioService.getPlaylist().isSamePlaylist(Audio554068.this.playlist)) {
                    updateServicePlaylist = false;
                }

                // Modes are read before the replacement, so the user's choices carry over to the
                // new playlist.
                Playlist.RepeatMode repeatMode = Audio554068.this.getRepeatMode();
                Playlist.ShuffleMode shuffleMode = Audio554068.this.getShuffleMode();
                Playlist newPlaylist = Audio554068_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    Audio554068.this.playlist = newPlaylist;
                    Audio554068.this.playlist.repeatMode = repeatMode;
                    Audio554068.this.playlist.shuffleMode = shuffleMode;
                    Audio554068.this.syncServicePlaylist(Audio554068.this.playlist);

                    Audio554068.this.refreshList();
                    Audio554068.this.updateShuffleIndicator(Audio554068.this.getShuffleMode());
                    Audio554068.this.updateRepeatIndicator(Audio554068.this.getRepeatMode());
                    // Writes the loaded playlist back through the manager, with any service-synced
                    // index and state.
                    Audio554068.this.savePlaylistToFile();
                    if (updateServicePlaylist) {
                        Audio554068.this.audioService.setPlaylist(Audio554068.this.playlist);
                        Audio554068.this.audioService.resumePosition = 0;
                    }

                    Audio554068.this.updatePlaybackUi();
                    if (Audio554068.this.audioService != null && Audio554068.this.isPlayingCurrentPlaylist() && Audio554068.this.audioService.getState() == AudioService.PlaybackState.Paused) {
                        if (Audio554068.this.blinker != null) {
                            Audio554068.this.blinker.start();
                        }
                    }
                }

            } else if ("com.mivorio.dev661033.app997082.Audio554068.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No usable saved playlist, so it is rebuilt from the resources; PLAYLIST_EXPANDED
                // follows.
                Audio554068.this.expandPlaylist();
            } else if ("com.mivorio.dev661033.app997082.Audio554068.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean updateServicePlaylist = true;
                if (Audio554068.this.audioService == null || Audio554068.this.audioService.getPlaylist() != null && !Audio554068.this.audioService.getPlaylist().isSamePlaylist(Audio554068.this.playlist)) {
                    updateServicePlaylist = false;
                }

                // Got updated playlist.
                Playlist.RepeatMode repeatMode = Audio554068.this.getRepeatMode();
                Playlist.ShuffleMode shuffleMode = Audio554068.this.getShuffleMode();
                Playlist newPlaylist = Audio554068_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    Audio554068.this.playlist = newPlaylist;
                    Audio554068.this.playlist.repeatMode = repeatMode;
                    Audio554068.this.playlist.shuffleMode = shuffleMode;
                    Audio554068.this.syncServicePlaylist(Audio554068.this.playlist);

                    Audio554068.this.refreshList();
                    Audio554068.this.updateShuffleIndicator(Audio554068.this.getShuffleMode());
                    Audio554068.this.updateRepeatIndicator(Audio554068.this.getRepeatMode());
                    if (updateServicePlaylist) {
                        Audio554068.this.audioService.setPlaylist(Audio554068.this.playlist);
                        Audio554068.this.audioService.resumePosition = 0;
                    }
                }

                // Runs even when the manager has no playlist, so the animation always ends.
                Audio554068.this.stopRefreshAnimation();
            } else if ("com.mivorio.dev661033.app997082.Audio554068.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.mivorio.dev661033.app997082.Audio554068.PlaylistManager.broadcast.ERROR".equals(action)) {
                String status = intent.getStringExtra("com.mivorio.dev661033.app997082.PlaylistManager.extra.STATUS");
                if (status != null) {
                    // Enum.valueOf throws IllegalArgumentException for a status text that is not a
                    // PlaylistStatus constant name.
                    PlaylistStatus plistStatus = PlaylistStatus.valueOf(status);
                    switch (plistStatus) {
                        case ERROR_LOADING:
                            break;
                        case ERROR_EXPANDING:
                            Audio554068.this.stopRefreshAnimation();
                        case ERROR_SAVING:
                        default:
                            break;
                    }
                }
            }

        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev661033.app997082.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.mivorio.dev661033.app997082.SetRingtoneService.ERROR".equals(action)) {
            }

        }
    }

    /**
     * Updates the controls from service broadcasts, but only while the service plays this
     * activity's playlist; events about other playlists are ignored. STATE_CHANGED switches on the
     * state and redraws the rows; the other actions update the position, title or error text.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if(Audio554068.this.isPlayingCurrentPlaylist()) {
                if ("com.mivorio.dev661033.app997082.broadcast.STATE_CHANGED".equals(action)) {
                    String state = intent.getStringExtra("com.mivorio.dev661033.app997082.extra.STATE");
                    intent.getIntExtra("com.mivorio.dev661033.app997082.extra.PLAYER_TYPE", 0);
                    // The STATE extra must be a PlaybackState constant name, since valueOf throws
                    // for any other text.
                    AudioService.PlaybackState playbackState = AudioService.PlaybackState.valueOf(state);
                    switch(playbackState) {
                        // A track is starting: take its title, show pause, stop blinking and reset
                        // the position to 0:00.
                        case Preparing:
                            if(Audio554068.this.audioService != null) {
                                Audio554068.this.setTrackTitle(Audio554068.this.audioService.getNowPlayingText());
                            }

                            Audio554068.this.updatePlayPauseButtons(true);
                            Audio554068.this.stopBlinking();
                            if(Audio554068.this.seekBar != null) {
                                Audio554068.this.seekBar.setProgress(0);
                            }

                            Audio554068.this.setCurrentTime("0:00");
                            break;
                        // Resets position and buttons. The title is blanked unless it already
                        // shows the no_track placeholder.
                        case Stopped:
                            if(Audio554068.this.seekBar == null) {
                                Audio554068.this.seekBar = (SeekBar)Audio554068.this.findViewById(R.id.seekbar);
                            }

                            if(Audio554068.this.seekBar != null) {
                                Audio554068.this.seekBar.setProgress(0);
                            }

                            Audio554068.this.setCurrentTime("0:00");
                            Audio554068.this.updatePlayPauseButtons(false);
                            Audio554068.this.stopBlinking();

                            if(Audio554068.this.statusText != null && !Audio554068.this.statusText.equals(Audio554068.this.getString(R.string.no_track))) {
                                Audio554068.this.setTrackTitle("");
                            }
                            break;
                        case Playing:
                            // updatePlaybackUi restarts the progress tick and refreshes the title
                            // and duration for the track that is now playing.
                            Audio554068.this.updatePlaybackUi();
                            Audio554068.this.updatePlayPauseButtons(true);
                            Audio554068.this.stopBlinking();
                            break;
                        case Paused:
                            // Paused shows play and starts blinking the position label; Playing or
                            // Stopped stops the blinking.
                            Audio554068.this.updatePlayPauseButtons(false);
                            if(Audio554068.this.blinker != null) {
                                Audio554068.this.blinker.start();
                            }
                            break;
                        default:
                            break;
                    }

                    RecyclerView.Adapter adapter = Audio554068.this.recyclerView.getAdapter();
                    if(adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    // Moves the seek bar and label to the broadcast position, 0 when the extra is
                    // missing.
                    if("com.mivorio.dev661033.app997082.broadcast.POSITION_CHANGED".equals(action)) {
                        if(Audio554068.this.seekBar != null) {
                            int seekPosition = intent.getIntExtra("com.mivorio.dev661033.app997082.extra.SEEK_POSITION", 0);
                            Audio554068.this.seekBar.setProgress(seekPosition);
                            Audio554068.this.setCurrentTime(Audio554068.formatTime(seekPosition));
                        }

                        return;
                    }

                    if("com.mivorio.dev661033.app997082.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                        // Empty text becomes the no_track placeholder. Non-empty text is blanked
                        // while the service is stopped and a real title is already showing.
                        String nowPlayingText = intent.getStringExtra("com.mivorio.dev661033.app997082.extra.NOW_PLAYING_TEXT");
                        if(nowPlayingText != null && nowPlayingText.length() != 0) {
                            if(Audio554068.this.audioService != null && Audio554068.this.audioService.getState() == AudioService.PlaybackState.Stopped && Audio554068.this.statusText != null && !Audio554068.this.statusText.equals(Audio554068.this.getString(R.string.no_track))) {
                                nowPlayingText = "";
                            }
                        } else {
                            nowPlayingText = Audio554068.this.getString(R.string.no_track);
                        }

                        Audio554068.this.setTrackTitle(nowPlayingText);
                        return;
                    }

                    if("com.mivorio.dev661033.app997082.broadcast.TRACK_CHANGED".equals(action)) {
                        return;
                    }

                    if("com.mivorio.dev661033.app997082.broadcast.ERROR".equals(action)) {
                        // A non-null error message replaces the track title.
                        String errorMessage = intent.getStringExtra("com.mivorio.dev661033.app997082.extra.ERROR_MESSAGE");
                        if(errorMessage != null) {
                            Audio554068.this.setTrackTitle(errorMessage);
                        }

                        return;
                    }
                }
            }

        }
    }

    /**
     * Walks the playlist in the background and brings cache service records in line with files on
     * disk and with playback, stopping early once cancelled, as onStop does. It returns whether
     * any record changed, so onPostExecute redraws the list only when needed.
     */
    final class CacheSyncTask extends AsyncTask {
        Audio554068 activity;

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final Object doInBackground(Object[] unused) {
            Playlist playlist = this.activity.playlist;
            boolean updated = false;
            if(playlist != null && this.activity.audioCacheService != null) {
                boolean usingCache = CacheSettings.isCacheEnabled();
                boolean autoDownload = CacheSettings.isAutoDownloadEnabled();
                if(this.activity.audioService != null) {
                    boolean matchesQueue = this.activity.playlist.isSamePlaylist(this.activity.audioService.getPlaylist());
                    // When the service plays another playlist, no track here counts as current; an
                    // empty item stands in for comparison.
                    AudioItem currentTrack = matchesQueue ? this.activity.audioService.getCurrentItem() : AudioItem.empty();
                    int count = this.activity.playlist.size();

                    for(int i = 0; i < count && !this.isCancelled(); ++i) {
                        AudioItem track = this.activity.playlist.getItem(i);
                        if(track != null) {
                            String uri = track.uri;
                            boolean isCurrentTrack = track.matches(currentTrack);
                            if(this.activity.audioCacheService.containsItem(uri)) {
                                CacheItem cacheItem = this.activity.audioCacheService.getCacheItem(uri);
                                // A record marked cached loses the flag if caching is off or its
                                // file is gone. A DOWNLOADED record gains the flag when its file
                                // is present, or drops to NONE otherwise.
                                if(cacheItem.cached) {
                                    if(!(usingCache && this.activity.isCachedFile(cacheItem.fileName))) {
                                        this.activity.audioCacheService.setItemFlag(uri, false);
                                        updated = true;
                                    }
                                } else if(cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if(usingCache && this.activity.isCachedFile(cacheItem.fileName)) {
                                        this.activity.audioCacheService.setItemFlag(uri, true);
                                    } else {
                                        this.activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                                    }

                                    updated = true;
                                }

                                // Auto-download starts QUEUED remote, non-live tracks. A PLAYING
                                // or STREAMING record for anything but the service's current track
                                // is set to STOPPED.
                                CacheItem.CacheState status = cacheItem.state;
                                if(autoDownload && status == CacheItem.CacheState.QUEUED) {
                                    if(track.isRemote() && !track.type.isLiveStream()) {
                                        this.activity.audioCacheService.download(track.uri);
                                    }
                                } else if((status == CacheItem.CacheState.PLAYING || status == CacheItem.CacheState.STREAMING) && (!matchesQueue || !isCurrentTrack)) {
                                    this.activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.STOPPED);
                                    updated = true;
                                }
                            }

                            // The current track's record mirrors the service: STREAMING or PLAYING
                            // while playing, PAUSED while paused. In any other state, it is left
                            // unchanged and not counted as an update.
                            if(matchesQueue && isCurrentTrack) {
                                if(this.activity.audioService.isPlaying()) {
                                    if(this.activity.audioService.isStreaming()) {
                                        this.activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.STREAMING);
                                    } else {
                                        this.activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.PLAYING);
                                    }
                                } else {
                                    if(!this.activity.audioService.isPaused()) {
                                        continue;
                                    }

                                    this.activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.PAUSED);
                                }

                                updated = true;
                            }
                        }
                    }
                } else {
                    // Without a service, only the cached flag and DOWNLOADED records are
                    // reconciled with the files on disk.
                    int count = this.activity.playlist.size();

                    for(int i = 0; i < count && !this.isCancelled(); ++i) {
                        AudioItem track = this.activity.playlist.getItem(i);
                        if(track != null) {
                            String uri = track.uri;
                            if(this.activity.audioCacheService.containsItem(uri)) {
                                CacheItem cacheItem = this.activity.audioCacheService.getCacheItem(uri);
                                if(cacheItem.cached) {
                                    if(usingCache && this.activity.isCachedFile(cacheItem.fileName)) {
                                        continue;
                                    }

                                    this.activity.audioCacheService.setItemFlag(uri, false);
                                } else {
                                    if(cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }

                                    if(usingCache && this.activity.isCachedFile(cacheItem.fileName)) {
                                        this.activity.audioCacheService.setItemFlag(uri, true);
                                    } else {
                                        this.activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                }

                                updated = true;
                            }
                        }
                    }
                }
            } else if(this.activity.playlist != null) {
                AudioCacheService service = this.activity.audioCacheService;
            }

            return updated;
        }

        @Override
        protected final void onPostExecute(Object result) {
            // The list is redrawn only for a finished, uncancelled run that changed a record.
            Boolean updated = (Boolean) result;
            if(!this.isCancelled() && updated && this.activity.recyclerView != null) {
                RecyclerView.Adapter adapter = this.activity.recyclerView.getAdapter();
                if(adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Receives Shoutcast info for a live stream. Info goes to showTrackInfo; null falls back to
     * the title-only dialog.
     */
    private class AudioItemCallback implements MetadataTask.LoadCallback {
        Audio554068 parent;

        AudioItem item;

        AudioItemCallback(Audio554068 parent, AudioItem item) {
            this.parent = parent;
            this.item = item;
        }

        public void onLoaded(ShoutcastInfo info) {
            if (info == null) {
                taskError(item);
            } else if(this.parent != null) {
                this.parent.showTrackInfo(item, info);
            }

        }

        public void onError(String url, int code) {
            // For error codes -3 and -1, the url is remembered as lastBadHtml, so isNewHtml
            // rejects it and the next info request for that stream skips the fetch.
            if (code == -3 || code == -1) {
                this.parent.lastBadHtml = url;
            }
        }

        /**
         * Same recovery as AudioInfoCallback.taskError: clear the fetch state and post the
         * title-only dialog.
         */
        public void taskError(AudioItem item) {
            if(this.parent != null) {
                this.parent.metadataTask = null;
                this.parent.pendingItem = null;
                if(this.parent.mainHandler != null) {
                    this.parent.mainHandler.post(new Audio554068.AudioItemRunnable(this.parent, item));
                }

            }
        }
    }
}
