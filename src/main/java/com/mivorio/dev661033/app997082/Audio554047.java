/*
 * Shows an audio playlist in a RecyclerView above a strip of controls: play and pause, previous
 * and next, shuffle, repeat and a seek bar. Playback runs in a bound AudioService that the
 * activity drives mostly by sending it intents. The playlist is either built at once from resource
 * arrays or, when it is expandable, loaded, expanded and saved by Audio554047_PlaylistManager,
 * which answers through local broadcasts that PlaylistManagerReceiver turns into a new playlist
 * for the list and the service. AudioServiceReceiver turns service broadcasts into control
 * updates. onStart binds the service and registers the receivers and onStop undoes both, so screen
 * updates happen only while the activity is started; the context menu adds track info dialogs,
 * sharing and setting a track as a system sound.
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

public class Audio554047 extends MivorioActivity implements View.OnClickListener,
        PlaylistAdapter.ContextMenuListener, PlaylistAdapter.ItemClickListener {

    private static boolean firstRun = true;
    /**
     * One AdConfig instance shared by every instance of this activity, because it is static;
     * isAdEnabled is its only use in this class.
     */
    private static AdConfig appHelper = new AdConfig();

    @Override
    protected final boolean isAdEnabled() {
        // Asks the shared AdConfig with this activity and the fixed key "none"; the result decides
        // whether the base activity shows ads here.
        return appHelper.isEnabled(this, "none");
    }

    /**
     * Resource index of the app name; -1 means not yet resolved. onCreate fills it once, and the
     * share handlers pass it to AppInfo.getAppName to build the fallback share text when a track
     * gives no text of its own.
     */
    int themeIndex = -1;
    /**
     * Each of the three receivers is null while unregistered. onStart creates and registers a
     * receiver only when its field is null, and onStop unregisters it and sets the field back to
     * null, so one start and stop cycle never registers a receiver twice.
     */
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    /**
     * Set and cleared by cacheConnection; cacheService holds the service object itself.
     */
    private boolean cacheServiceBound;
    private LocalBroadcastManager broadcastManager;
    /**
     * Background reconciliation of cache records; onStop cancels it and drops the reference so it
     * cannot post results to a stopped screen.
     */
    private CacheSyncTask cacheSyncTask;
    /**
     * Root view of the track info layout, inflated when dialog 2 is created. onPrepareDialog fills
     * its fields and onSaveInstanceState reads its scroll offset.
     */
    private View trackInfoView;
    /**
     * Vertical scroll offset of the track info text. onSaveInstanceState saves it, onCreate
     * restores it with a default of 0, and onPrepareDialog scrolls back to it after layout.
     */
    int trackInfoScrollY;
    /**
     * The trackInfo strings are the text that dialog 2 displays. They are filled by the info
     * callbacks, saved in the bundle and restored in onCreate, so a recreated dialog shows the
     * same content without fetching again.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * True from the moment the info dialog is shown until its OK button or cancel clears it;
     * onCreate uses it to decide how old a saved playlist may be when loaded.
     */
    boolean showingTrackInfo;
    /**
     * Track whose info is being fetched. It is non-null from the context menu choice until a
     * callback or cancel clears it, and a non-null value restored from the bundle counts as a
     * pending info request in onCreate.
     */
    AudioItem pendingTrack;
    /**
     * Background task fetching track info; the progress dialog's cancel and onDestroy cancel it.
     */
    TrackInfoTask trackInfoTask;
    /**
     * URL of the last stream whose metadata fetch failed with error code -1 or -3. isNewStatus
     * compares against it so that stream gets an empty info dialog instead of another fetch; it is
     * also saved in the bundle.
     */
    volatile String lastBadHtml;
    /**
     * When true, the next refreshPlaylistAdapter or service connection that finds no
     * autoPlayTrackIndex plays track 0; onCreate starts it at false.
     */
    private boolean pendingAutoPlay;
    private boolean retainingConfig;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Refresh item of the options menu, or null while the menu is not created or the refresh item
     * was removed. startRefreshAnimation falls back to startProgressWhenReady when it is null.
     */
    private MenuItem refreshMenuItem;
    /**
     * Records that a refresh animation was asked for before the menu existed; onCreateOptionsMenu
     * starts it once refreshMenuItem is found. It is saved in the bundle.
     */
    private boolean startProgressWhenReady;
    /**
     * Keeps the refresh item in the options menu; onCreateOptionsMenu removes the item when this
     * is false. Set only for expandable playlists.
     */
    private boolean needRefreshAction;
    /**
     * True when the resource arrays describe a playlist that the manager service must expand; it
     * switches onCreate, onRestart and onStop onto the load, expand and save path.
     */
    private boolean playlistExpandable;
    /**
     * Playlist the list shows. It may be replaced by the service's own instance in
     * onServiceConnected, or by the manager's list when a load or expand finishes.
     */
    private Playlist playlist;
    private PlaylistLoadTask cacheTask;
    private AudioCacheService cacheService;
    /**
     * Ringtone type (RINGTONE, NOTIFICATION_SOUND or ALARM_SOUND) and track position carried
     * across permission dialogs and the system settings screen; -1 in either means nothing is
     * pending.
     */
    private int pendingPermissionType = -1;
    private int pendingPermissionTrack = -1;
    /**
     * Request code for the system write-settings screen; onActivityResult matches it to resume the
     * ringtone flow.
     */
    private static final int RC_WRITE_SETTINGS = 50;
    /**
     * These three values serve twice: as context menu group ids and as permission request codes,
     * so onRequestPermissionsResult can map a request code straight back to the sound type that
     * asked for it.
     */
    private static final int RINGTONE = 1;
    private static final int NOTIFICATION_SOUND = 2;
    private static final int ALARM_SOUND = 3;
    private PlayerType playerType = PlayerType.STREAM;

    @Override
    public final String[] getActivityClasses() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected final String getActivityTitle() {
        return getString(R.string.Audio554047_activity_title);
    }

    @Override
    protected final void setContentLayout() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Single Toast reused by showToast, created on first use.
     */
    private Toast toast = null;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    /**
     * Cached title view. Setting it to null forces setTrackTitle to look it up again, and
     * updatePlayerControls treats a null value as a reason to refresh the title from the service.
     */
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    // Initial value marking a color that has not been set.
    private int primaryColor = -536870913;
    /**
     * Colour for the shuffle and repeat indicators in their inactive state; applyThemeColors
     * derives it from primaryColor.
     */
    private int secondaryColor = -536870913;
    /**
     * Background colour of the controls strip, set from the toolbar colour in
     * onToolbarColorsChanged.
     */
    private int controlsBackgroundColor;
    private AudioService audioService;
    /**
     * serviceBound is true once onServiceConnected has run; bindingInProgress is true from
     * bindService until onStop. onStart binds only when both are false, and onStop unbinds when
     * either is true.
     */
    private boolean serviceBound = false;
    private boolean bindingInProgress = false;
    /**
     * The three sound flags start false and nothing in this class sets them, so
     * onCreateItemContextMenu adds none of the sound items unless they change.
     */
    private boolean ringtoneEnabled = false;
    private boolean notificationSoundEnabled = false;
    private boolean alarmSoundEnabled = false;
    private boolean shareEnabled = true;
    private boolean shareMenuEnabled = true;
    /**
     * Last text put in the title view, kept even when the view is missing; it is saved in the
     * bundle and compared with the no_track string to decide whether a title may be replaced.
     */
    private String statusText;
    /**
     * Flipped on each blinker tick to alternate the current time between visible and invisible.
     */
    private boolean timeVisibilityToggle = false;
    /**
     * Created with the activity, so it posts to the thread the activity was built on; info
     * callbacks use it to move dialog work there.
     */
    private final Handler handler = new Handler();
    private int rotation = -1;

    /**
     * Inflates the controls, wires the buttons and the list, restores saved state and then picks
     * one of three playlist paths: a manager-loaded expandable list, a list built directly from
     * resources, or waiting on a manager that is already busy. Binding to the service is left to
     * onStart.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        broadcastManager = LocalBroadcastManager.getInstance(this);
        setActivityTitle(R.string.Audio554047_activity_title);

        // The controls come from a ViewStub; setInflatedId(NO_ID) lets the inflated root keep the
        // id from its own layout. If inflation returns null the stub is hidden so it takes no
        // space.
        ViewStub controlsViewStub = (ViewStub) findViewById(R.id.music_controls);
        if (controlsViewStub != null) {
            controlsViewStub.setLayoutResource(R.layout.music_controls);
            controlsViewStub.setInflatedId(ViewStub.NO_ID);
            View inflatedView = controlsViewStub.inflate();
            if (inflatedView == null) {
                controlsViewStub.setVisibility(View.GONE);
            }
        }

        // Play and pause are cached in fields because setPlayButtonVisibility toggles them often;
        // the null checks let a view already found stay in use.
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) playButton.setOnClickListener(this);
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) pauseButton.setOnClickListener(this);
        ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }
        ImageButton nextButton = (ImageButton) findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }
        ImageButton shuffleModeButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleModeButton != null) {
            shuffleModeButton.setOnClickListener(this);
        }
        ImageButton repeatModeButton = (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeatModeButton != null) {
            repeatModeButton.setOnClickListener(this);
        }

        // The list has no null check, so the layout must contain R.id.recycler; later methods call
        // recyclerView.getAdapter() without checking it.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // Resolved only while still -1, so a value already set on this instance is kept.
        if (themeIndex == -1) {
            themeIndex = AppInfo.getAppNameResId(this);
        }
        boolean trackInfoRequested;
        // A restored bundle replays the saved track info and menu state. A saved pendingTrack
        // means an info fetch was running when the activity was destroyed, so info counts as
        // requested even if the dialog was not yet showing.
        if (savedInstanceState != null) {
            trackInfoRequested = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = trackInfoRequested;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingTrack = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingTrack != null) trackInfoRequested = true;
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            // setTrackTitle stores statusText again and puts it into the title view, if the view
            // exists.
            if (statusText != null) setTrackTitle(statusText);
            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        } else {
            trackInfoRequested = false;
        }

        Intent startIntent = getIntent();
        // The AutoPlayTrack index is read only on a fresh start; after recreation
        // savedInstanceState is non-null, so a track is not started a second time.
        if (startIntent != null && savedInstanceState == null) {
            autoPlayTrackIndex = startIntent.getIntExtra("AutoPlayTrack", -1);
            startIntent.getBooleanExtra("fromNotification", false);
        }
        pendingAutoPlay = false;

        // No manager instance is loading or expanding the playlist, so this activity starts the
        // work itself.
        if (!Audio554047_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio554047_track_types, R.array.Audio554047_track_files);
            if (playlistExpandable) {
                // Load the previously saved expanded playlist and offer
                // refresh functionality.
                needRefreshAction = true;
                // The maximum age is 86400000 ms, which is 24 × 60 × 60 × 1000, one day. When the
                // track info dialog is shown or requested, 0 is passed as the maximum age instead.
                loadPlaylistAfter(!showingTrackInfo && !trackInfoRequested ? 86400000L : 0L);
            } else {
                // This is not an expandable playlist, so load the manifest
                // playlist and display it with no refresh functionality.
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                // Same folder that expandPlaylist uses; it is used later to build asset paths for
                // track info and is passed to the ringtone service.
                builder.folder = "Audio554047/playlist_2";
                Playlist.PlaylistBuilder tracks = builder.addTracks(this, R.array.Audio554047_track_files,
                        R.array.Audio554047_track_titles,
                        R.array.Audio554047_track_descriptions,
                        R.array.Audio554047_track_types);
                tracks.source = Playlist.PlaylistSource.AUTOMATIC;
                tracks.shuffleMode = loadPlaylistMode();
                tracks.repeatMode = loadRepeatMode();
                // The class name is the playlist id, the same id expandPlaylist gives, so lists
                // built on either path carry one id.
                tracks.id = getClass().getName();
                playlist = tracks.build();
                refreshPlaylistAdapter();
            }
        } else {
            // Another instance is already working with the playlist.
            if (savedInstanceState == null) {
                // Only a fresh start computes the flags here; after recreation the restored values
                // stand.
                needRefreshAction = playlistExpandable = Playlist.isExpandable(this,
                        R.array.Audio554047_track_types, R.array.Audio554047_track_files);
            }
            // Show progress while the playlist manager expands the playlist.
            if (Audio554047_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }

        // Makes the hardware volume keys change the music stream while this activity is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdHelper.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            rotation = display.getRotation();
        }
        // -1 tells applyThemeColors to derive the colours from the toolbar theme.
        applyThemeColors(-1);
    }

    /**
     * Colours the controls. With color -1 the primary colour is derived from the toolbar style's
     * text colour via ThemeUtils; if there is no toolbar style it keeps its previous value. The
     * secondary colour starts equal to the primary and is replaced by ThemeUtils.getSecondaryColor
     * when a toolbar style exists. Buttons, title and times get the primary colour; shuffle and
     * repeat get the secondary one until their indicator methods recolour them for the active
     * mode.
     */
    private void applyThemeColors(int color) {
        if (color == -1) {
            // Derive the control color from the toolbar style, if any.
            int toolbarStyle = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
            if (toolbarStyle != 0) {
                int toolbarTextColor = ThemeUtils.getTextColor(this, toolbarStyle);
                primaryColor = ThemeUtils.getControlColor(toolbarTextColor);
            }
        } else {
            primaryColor = color;
        }
        secondaryColor = primaryColor;
        // The toolbar style is looked up a second time because the first lookup happens only on
        // the -1 branch.
        int toolbarStyle = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
        if (toolbarStyle != 0) {
            int toolbarTextColor = ThemeUtils.getTextColor(this, toolbarStyle);
            secondaryColor = ThemeUtils.getSecondaryColor(toolbarTextColor, primaryColor);
        }
        ImageView play = (ImageView) findViewById(R.id.play);
        if (play != null) {
            play.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pause = (ImageView) findViewById(R.id.pause);
        if (pause != null) {
            pause.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        TextView trackTitle = (TextView) findViewById(R.id.track_title);
        if (trackTitle != null) {
            trackTitle.setTextColor(primaryColor);
        }
        TextView currentTime = (TextView) findViewById(R.id.time_current);
        if (currentTime != null) {
            currentTime.setTextColor(primaryColor);
        }
        ImageView prev = (ImageView) findViewById(R.id.prev);
        if (prev != null) {
            prev.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView next = (ImageView) findViewById(R.id.next);
        if (next != null) {
            next.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView shuffle = (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffle != null) {
            shuffle.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView repeat = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeat != null) {
            repeat.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }
        TextView totalTime = (TextView) findViewById(R.id.time_total);
        if (totalTime != null) {
            totalTime.setTextColor(primaryColor);
        }
    }

    /**
     * Called when the toolbar colours change. A color of -1 leaves the controls background
     * unchanged; the text colour is then passed on, and if it is also -1 the colours are derived
     * from the theme.
     */
    @Override
    protected final void onToolbarColorsChanged(int color, int toolbarTextColor) {
        if (color != -1) {
            controlsBackgroundColor = color;

            LinearLayout ml = (LinearLayout) findViewById(R.id.music_controls);
            if (ml != null) {
                ml.setBackgroundColor(controlsBackgroundColor);
            }
        }
        applyThemeColors(toolbarTextColor);
    }

    /**
     * Lowercases the fixed word and appends the suffix, giving "audio_event".
     */
    private static String getEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Reads the player type, binds to AudioService unless already bound or binding, and registers
     * the three local receivers. updatePlayerControls runs at once, usually before the binding
     * completes, so it first shows the disabled no-track state; onServiceConnected calls it again
     * once the service is known.
     */
    @Override
    public void onStart() {
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);

        if (!serviceBound && !bindingInProgress) {
            bindingInProgress = true;
            // Explicit intent to AudioService with the START action and player type 0;
            // BIND_AUTO_CREATE creates the service if it is not running.
            Intent serviceIntent = new Intent("com.mivorio.dev661033.app997082.audio.action.START",
                    null, Audio554047.this,
                    AudioService.class);
            serviceIntent.putExtra("com.mivorio.dev661033.app997082.extra.PLAYER_TYPE", 0);
            bindService(serviceIntent, playerConnection, Context.BIND_AUTO_CREATE);
        }
        if (audioServiceReceiver == null) {
            // Service playback events: state, now-playing text, position, track change and error,
            // all delivered through LocalBroadcastManager, so only broadcasts sent inside this app
            // reach the receiver.
            IntentFilter filter = new IntentFilter("com.mivorio.dev661033.app997082.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev661033.app997082.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev661033.app997082.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev661033.app997082.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev661033.app997082.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                broadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }
        if (setRingtoneReceiver == null) {
            // Results reported by SetRingtoneService for the requests sent by
            // setRingtoneFromTrack.
            IntentFilter filter = new IntentFilter("com.mivorio.dev661033.app997082.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev661033.app997082.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                broadcastManager.registerReceiver(setRingtoneReceiver, filter);
            }
        }
        if (playlistManagerReceiver == null) {
            // Replies from the playlist manager to the load, save and expand requests this
            // activity sends.
            IntentFilter filter = new IntentFilter("com.mivorio.dev661033.app997082.Audio554047.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev661033.app997082.Audio554047.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev661033.app997082.Audio554047.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev661033.app997082.Audio554047.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev661033.app997082.Audio554047.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                broadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }
        updatePlayerControls();
    }

    /**
     * Runs when a stopped activity comes back, for expandable playlists only. If the manager
     * reports EXPANDED, the playlist is expanded again and the method returns; if it reports
     * SAVED, the saved list is reloaded when it is older than the maximum age. Any other status
     * changes nothing here.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        if (playlistExpandable) {
            AdHelper.refresh();

            PlaylistStatus playlistStatus = Audio554047_PlaylistManager.getStatus(this);
            if (playlistStatus == PlaylistStatus.EXPANDED) {
                expandPlaylist();
                return;
            }
            if (playlistStatus == PlaylistStatus.SAVED) {
                // Reload the saved playlist if it is older than a day.
                loadPlaylistAfter(86400000L);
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

    /**
     * Background pass that brings the cache service's records in line with the files on disk and
     * with the service's playback for every item of the activity's playlist. The activity field
     * must be set before execute; doInBackground reads the activity's fields from the worker
     * thread and returns whether any record changed, and onPostExecute refreshes the list on the
     * main thread.
     */
    final class CacheSyncTask extends AsyncTask {
        Audio554047 activity;

        @Override
        protected Object doInBackground(Object[] params) {
            Playlist currentPlaylist = activity.playlist;
            boolean changed = false;
            if (currentPlaylist != null && activity.cacheService != null) {
                // With caching turned off every "downloaded" check below is false, so entries
                // marked cached lose the flag and entries in DOWNLOADED go back to NONE.
                boolean autoCache = CacheSettings.isCacheEnabled();
                boolean streamCache = CacheSettings.isAutoDownloadEnabled();
                if (activity.audioService != null) {
                    // match says whether the activity's list is the service's list. When it is
                    // not, items are compared against an empty item in place of the service's
                    // current item.
                    boolean match = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    AudioItem currentItem = match ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int count = activity.playlist.size();
                    changed = false;
                    // The loop checks isCancelled on each item, so cancel(true) from onStop ends
                    // the pass early; changed then reflects only the items already visited.
                    for (int i = 0; i < count && !isCancelled(); ++i) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String source = item.uri;
                            boolean ci = item.matches(currentItem);
                            // Only items the cache service already knows are reconciled; other
                            // items are skipped by this part.
                            if (activity.cacheService.containsItem(source)) {
                                CacheItem cacheItem = activity.cacheService.getCacheItem(source);
                                // A cached entry whose file name is empty or whose file is gone
                                // loses its cached flag; an entry whose file exists is left as it
                                // is.
                                if (cacheItem.cached) {
                                    // Verify that the downloaded file still exists.
                                    boolean downloaded = autoCache
                                            && activity.cacheService != null
                                            && cacheItem.fileName != null
                                            && cacheItem.fileName.length() > 0
                                            && new File(activity.cacheService.getItemPath(cacheItem.fileName)).exists();
                                    if (!downloaded) {
                                        activity.cacheService.setItemFlag(source, false);
                                        changed = true;
                                    }

                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    // Verify that the downloaded file exists.
                                    boolean downloaded = autoCache
                                            && activity.cacheService != null
                                            && cacheItem.fileName != null
                                            && cacheItem.fileName.length() > 0
                                            && new File(activity.cacheService.getItemPath(cacheItem.fileName)).exists();
                                    if (downloaded) {
                                        activity.cacheService.setItemFlag(source, true);
                                    } else {
                                        activity.cacheService.setItemStatus(source, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                                // The state is taken from the cacheItem fetched above for this
                                // item, and drives the two checks that follow.
                                CacheItem.CacheState cacheState = cacheItem.state;
                                // QUEUED entries are downloaded again when auto download is on,
                                // but only for remote items that are not live streams.
                                if (streamCache && (cacheState == CacheItem.CacheState.QUEUED)) {
                                    // Re-queue items that can be downloaded.
                                    if (item.isRemote() && !item.type.isLiveStream()) {
                                        activity.cacheService.download(item.uri);
                                    }
                                } else if (cacheState == CacheItem.CacheState.PLAYING || cacheState == CacheItem.CacheState.STREAMING) {
                                    if (!match || !ci) {
                                        // This entry no longer matches the track
                                        // played by the service, so mark it as stopped.
                                        activity.cacheService.setItemStatus(source, CacheItem.CacheState.STOPPED);
                                        changed = true;
                                    }
                                }
                            }
                            // For the service's current track the cache state follows the player:
                            // STREAMING or PLAYING while playing, PAUSED while paused. In any
                            // other player state continue skips setting changed for this item.
                            if (match && ci) {
                                // This entry matches the current track played by the service.
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.cacheService.setItemStatus(source, CacheItem.CacheState.STREAMING);
                                    } else {
                                        activity.cacheService.setItemStatus(source, CacheItem.CacheState.PLAYING);
                                    }
                                } else if (activity.audioService.isPaused()) {
                                    activity.cacheService.setItemStatus(source, CacheItem.CacheState.PAUSED);
                                } else {
                                    // Neither playing nor paused, so don't change anything.
                                    continue;
                                }
                                changed = true;
                            }
                        }
                    }
                } else {
                    // Without a bound audio service only the file checks run. The continue
                    // statements skip items whose files are intact or that are not in DOWNLOADED,
                    // so changed is set only for records that were updated.
                    int count = activity.playlist.size();
                    changed = false;
                    for (int i = 0; i < count && !isCancelled(); ++i) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String source = item.uri;
                            if (activity.cacheService.containsItem(source)) {
                                CacheItem cacheItem = activity.cacheService.getCacheItem(source);
                                if (cacheItem.cached) {
                                    // Verify that the downloaded file still exists.
                                    boolean downloaded = autoCache
                                            && activity.cacheService != null
                                            && cacheItem.fileName != null
                                            && cacheItem.fileName.length() > 0
                                            && new File(activity.cacheService.getItemPath(cacheItem.fileName)).exists();
                                    if (downloaded) {
                                        continue;
                                    }
                                    activity.cacheService.setItemFlag(source, false);
                                } else {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    // Verify that the downloaded file exists.
                                    boolean downloaded = autoCache
                                            && activity.cacheService != null
                                            && cacheItem.fileName != null
                                            && cacheItem.fileName.length() > 0
                                            && new File(activity.cacheService.getItemPath(cacheItem.fileName)).exists();
                                    if (downloaded) {
                                        activity.cacheService.setItemFlag(source, true);
                                    } else {
                                        activity.cacheService.setItemStatus(source, CacheItem.CacheState.NONE);
                                    }
                                }
                                changed = true;
                            }
                        }
                    }
                }
            } else if (activity.playlist != null) {
                AudioCacheService cacheService = activity.cacheService;
            }
            // Autoboxed to Boolean and handed to onPostExecute.
            return changed;
        }

        @Override
        protected void onPostExecute(Object o) {
            Boolean changed = (Boolean) o;
            if (!isCancelled() && changed && activity.recyclerView != null) {
                // Refresh the list to show the updated cache states.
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
     * Saves the list scroll position and the playlist's player state and current index, so
     * restoreListPosition can scroll back to the same row later.
     */
    @Override
    public void onPause() {
        super.onPause();

        saveListState();

        retainingConfig = false;
    }

    @Override
    public final void reloadAds() {
        super.reloadAds();

        AdHelper.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * Releases everything onStart set up. For an expandable list it first saves the playlist
     * unless the manager is already saving or expanding it, then cancels the cache sync task,
     * unbinds the service, unregisters the receivers and resets the time display and refresh
     * animation. audioService keeps its reference until onDestroy.
     */
    @Override
    public void onStop() {
        super.onStop();

        if (playlistExpandable && !Audio554047_PlaylistManager.isSavingOrExpanding(this)) {
            // There's no PlaylistManager instance working with the playlist at
            // this time so save it.
            savePlaylist();
        }

        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        // bindingInProgress stays true after the connection arrives, so this runs whenever
        // bindService was called since the last stop.
        if (serviceBound || bindingInProgress) {
            unbindService(playerConnection);
            serviceBound = false;
            bindingInProgress = false;
        }
        if (audioServiceReceiver != null) {
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (setRingtoneReceiver != null) {
            broadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }
        if (playlistManagerReceiver != null) {
            broadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }
        // With seekBar null, progressUpdater stops posting itself, and the next setTrackTitle
        // looks the title view up again.
        trackTitleView = null;
        seekBar = null;
        showTimeDisplay();
        stopRefreshAnimation();
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Cancels a running info fetch so its callback does not show a dialog on a destroyed activity,
     * and drops the service reference.
     */
    @Override
    public void onDestroy() {
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingTrack = null;
        audioService = null;
        super.onDestroy();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingConfig = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Writes the keys that onCreate reads back. The scroll offset is written only while the info
     * dialog is showing and its view exists; otherwise onCreate falls back to 0.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        if (pendingTrack != null) {
            outState.putParcelable("GettingTrackInfo", pendingTrack);
        }
        outState.putString("LastBad7Html", lastBadHtml);

        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);

        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Track index from the AutoPlayTrack extra; -1 means none. Whichever of refreshPlaylistAdapter
     * or onServiceConnected finds both the playlist and the service first plays it and resets it
     * to -1.
     */
    private int autoPlayTrackIndex = -1;

    /**
     * Private preferences file that holds the shuffle and repeat modes.
     */
    private SharedPreferences getAudioPrefs() {
        return getSharedPreferences("com.mivorio.dev661033.app997082.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * Applies a repeat mode to the service, the local playlist, the indicator and the stored
     * preference, in that order, and then shows the toast if text is given. commit writes
     * synchronously, so the next loadRepeatMode already reads the new value.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String toastText) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        updateRepeatIndicator(mode);
        SharedPreferences prefs = getAudioPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }
        if (toastText != null && toastText.length() > 0) {
            showToast(toastText);
        }
    }

    /**
     * Applies a shuffle mode. Choosing SHUFFLE shuffles the local playlist; the service's list is
     * shuffled only when its order differs from the local one, so a service list that already
     * follows the local order is not shuffled a second time. The indicator, the stored preference
     * and the toast follow.
     */
    private void setPlaylistMode(Playlist.ShuffleMode mode, String toastText) {
        if (playlist != null) {
            playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist serviceList = audioService != null ? audioService.getPlaylist() : null;
        if (serviceList != null) {
            serviceList.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                boolean match = playlist != null ? serviceList.hasSameOrder(playlist) : false;
                if (!match) {
                    serviceList.shuffle();
                }
            }
        }
        updateShuffleIndicator(mode);
        SharedPreferences prefs = getAudioPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }
        if (toastText != null && toastText.length() > 0) {
            showToast(toastText);
        }
    }

    /**
     * The stored preference comes first. Because getSavedRepeatMode falls back to OFF whenever the
     * preferences exist, the playlist and service fallbacks run only when getAudioPrefs returns
     * null.
     */
    private Playlist.RepeatMode loadRepeatMode() {
        Playlist.RepeatMode mode = getSavedRepeatMode();
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.repeatMode;
            } else if (audioService != null) {
                mode = audioService.getRepeatMode();
            } else {
                mode = Playlist.RepeatMode.OFF;
            }
        }
        return mode;
    }

    /**
     * Same lookup order as loadRepeatMode, with SEQUENTIAL as the last fallback.
     */
    private Playlist.ShuffleMode loadPlaylistMode() {
        Playlist.ShuffleMode mode = getSavedPlaylistMode();
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.shuffleMode;
            } else if (audioService != null) {
                mode = audioService.getShuffleMode();
            } else {
                mode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return mode;
    }

    /**
     * Reads the stored enum name with OFF as the default. Enum.valueOf throws
     * IllegalArgumentException if the stored text names no RepeatMode constant.
     */
    private Playlist.RepeatMode getSavedRepeatMode() {
        Playlist.RepeatMode mode = null;
        SharedPreferences prefs = getAudioPrefs();
        if (prefs != null) {
            mode = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        }
        return mode;
    }

    /**
     * Reads the stored enum name with SEQUENTIAL as the default; an unknown name makes valueOf
     * throw IllegalArgumentException.
     */
    private Playlist.ShuffleMode getSavedPlaylistMode() {
        Playlist.ShuffleMode mode = null;
        SharedPreferences prefs = getAudioPrefs();
        if (prefs != null) {
            mode = Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
        }
        return mode;
    }

    /**
     * Starts the manager's EXPAND action. An empty playlist with this screen's folder, id and
     * modes is placed in the manager's static slot first, and the intent carries the resource
     * array ids and the file name to save to. The result comes back as PLAYLIST_EXPANDED or as
     * ERROR, which stop the animation started here.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.mivorio.dev661033.app997082.Audio554047.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Audio554047_PlaylistManager.class);
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.folder = "Audio554047/playlist_2";
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        builder.shuffleMode = loadPlaylistMode();
        builder.repeatMode = loadRepeatMode();
        builder.id = getClass().getName();
        Audio554047_PlaylistManager.setCurrentPlaylist(builder.build());
        intent.putExtra("com.mivorio.dev661033.app997082.PlaylistManager.extra.FILES_RES_ID", R.array.Audio554047_track_files);
        intent.putExtra("com.mivorio.dev661033.app997082.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio554047_track_titles);
        intent.putExtra("com.mivorio.dev661033.app997082.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio554047_track_descriptions);
        intent.putExtra("com.mivorio.dev661033.app997082.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio554047_track_types);
        intent.putExtra("com.mivorio.dev661033.app997082.PlaylistManager.extra.FILENAME", "Audio554047_playlist.json");
        intent.putExtra("com.mivorio.dev661033.app997082.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);

        startRefreshAnimation();
    }

    /**
     * Scrolls to the first row recorded by saveListState, or to row 0 when nothing was saved.
     */
    private void restoreListPosition() {
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            int listIndex = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }
    }

    /**
     * Records the first completely visible row. findFirstCompletelyVisibleItemPosition returns
     * NO_POSITION when no row fits entirely, for example with an empty list, and that case is
     * stored as 0.
     */
    private void saveListState() {
        if (layoutManager != null) {
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (index == RecyclerView.NO_POSITION) {
                index = 0;
            }
            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", index);
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * Receives the service once binding completes and reconciles the two playlists. If the service
     * holds the same playlist, the activity adopts the service's instance so both share one
     * object; if the service holds none or an empty one, it gets the activity's list. A different
     * non-empty service list is left alone. Any pending auto play runs next, then the indicators
     * are refreshed.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            ServiceBinder binder = (ServiceBinder) service;
            // The binder holds the service through serviceReference, and get() may give null,
            // which every use below checks.
            audioService = (AudioService) binder.serviceReference.get();
            serviceBound = true;
            updatePlayerControls();
            // Restarts the blinking time when the service is paused on this screen's playlist, so
            // a paused state survives the activity being recreated.
            if (audioService != null && isCurrentPlaylistPlaying() && (audioService.getState() == AudioService.PlaybackState.Paused)) {
                if (blinker != null) {
                    blinker.start();
                }
            }
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    if (playlist.isSamePlaylist(servicePlaylist)) {
                        // It's the same playlist, so use the service's playlist.
                        playlist = servicePlaylist;
                        audioService.resumePosition = 0;
                        audioService.setAutoResume(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    // The service didn't have a playlist loaded, so copy ours.
                    audioService.setPlaylist(playlist);
                    audioService.resumePosition = 0;
                    audioService.setAutoResume(false);
                }
                // An explicit AutoPlayTrack index wins over the generic auto play, which starts at
                // track 0.
                if (autoPlayTrackIndex >= 0) {
                    playTrackAt(autoPlayTrackIndex);
                    autoPlayTrackIndex = -1;
                    pendingAutoPlay = false;
                } else if (pendingAutoPlay) {
                    playTrackAt(0);
                    pendingAutoPlay = false;
                }
            }
            updateShuffleIndicator(loadPlaylistMode());
            updateRepeatIndicator(loadRepeatMode());
        }

        // Only the flag is cleared; audioService keeps the old reference, which playTrackAt relies
        // on to rebind.
        @Override
        public void onServiceDisconnected(ComponentName name) {
            serviceBound = false;
        }
    };
    /**
     * Handles the cache service. When connected it selects the shared cache file and merges this
     * screen's own cache file into it.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            ServiceBinder binder = (ServiceBinder) service;
            cacheService = (AudioCacheService) binder.serviceReference.get();
            cacheServiceBound = true;
            cacheService.setCurrentCache("audio_cache.dat");
            cacheService.mergeCache("Audio554047_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheServiceBound = false;
            cacheTask = null;
        }
    };

    /**
     * Installs the current playlist in the list, creating the adapter on first use with this
     * activity as context, context menu listener and click listener. It then restores the scroll
     * position and, once both the playlist and the service exist, consumes any pending auto play.
     */
    private void refreshPlaylistAdapter() {
        if (recyclerView == null) return;
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio554047));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        restoreListPosition();
        if (playlist != null && audioService != null) {
            if (autoPlayTrackIndex >= 0) {
                boolean match = playlist.isSamePlaylist(audioService.getPlaylist());
                // && binds tighter than ||, so the track plays when the service is stopped, or
                // when it is paused on a different playlist. If the service is paused on this
                // playlist the index is consumed without playing, which leaves the paused track
                // alone.
                if (audioService.isStopped() || audioService.isPaused() && !match) {
                    playTrackAt(autoPlayTrackIndex);
                }
                autoPlayTrackIndex = -1;
            } else {
                // Without a pending auto play there is nothing more to do; the early return leaves
                // pendingAutoPlay unchanged.
                if (!pendingAutoPlay) {
                    return;
                }
                boolean match = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || audioService.isPaused() && !match) {
                    playTrackAt(0);
                }
            }
            pendingAutoPlay = false;
        }
    }

    @Override
    public final void onItemClick(int position) {
        // Negative positions, such as RecyclerView.NO_POSITION (-1), are ignored.
        if (position < 0) return;
        playTrackAt(position);
        getEventName();
        getString(R.string.Audio554047_activity_title);
    }

    /**
     * Selects the track in the local playlist, installs the playlist in the service and asks the
     * service to play the given index. The title view is dropped so the next control update reads
     * the title from the service. If the service object is known but not bound, as after
     * onServiceDisconnected or onStop, the same intent is used to bind again and
     * onServiceConnected updates the controls later.
     */
    private void playTrackAt(int position) {
        if (playlist != null) {
            playlist.setCurrentIndex(position);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem selected = adapter != null ? adapter.getItem(position) : null;
        if (selected != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.resumePosition = 0;
            audioService.setAutoResume(false);
            Intent intent = new Intent(audioService.getPlayAction(), null, Audio554047.this, audioService.getClass());
            intent.putExtra("com.mivorio.dev661033.app997082.extra.TRACK_INDEX", position);
            startService(intent);
            trackTitleView = null;
            if (!serviceBound) {
                bindingInProgress = true;
                bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
                return;
            }
            updatePlayerControls();
        }
    }

    /**
     * Rebuilds the control strip from the service. It needs the seek bar in the layout and returns
     * early without it. When the service holds this playlist, the bar is enabled and set from the
     * service's position and duration, with -1 meaning unknown and shown as 0:00, and
     * progressUpdater is posted while playing. Otherwise everything resets to the no-track state
     * and the list is redrawn.
     */
    private void updatePlayerControls() {

        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar == null) return;

        if (audioService != null && isCurrentPlaylistPlaying()) {
            seekBar.setEnabled(true);
            if (audioService.hasCurrentTrack()) {
                seekBar.setMax(audioService.getDuration());
                // The title is replaced from the service only when no title view is cached, no
                // text was set or the text is the no_track string, so text set by broadcasts is
                // not overwritten.
                if (trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
                    setTrackTitle(audioService.getNowPlayingText());
                }
                int seekPos = audioService.getPosition();
                if (seekPos != -1) {
                    seekBar.setProgress(seekPos);
                    setCurrentTime(TimeFormatter.format(seekPos));
                } else {
                    seekBar.setProgress(0);
                    setCurrentTime("0:00");
                }
                int duration = audioService.getDuration();
                if (duration != -1) {
                    setTotalTime(TimeFormatter.format(duration));
                } else {
                    setTotalTime("0:00");
                }
                if (audioService.isPlaying()) {
                    seekBar.postDelayed(progressUpdater, 1000L);
                }
            } else {
                seekBar.setProgress(0);
            }

            // A new listener is set on every call. Only touch changes seek, and only while the
            // service holds this playlist; the time label follows the thumb either way.
            seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public void onStartTrackingTouch(SeekBar seekBar) {
                }

                @Override
                public void onStopTrackingTouch(SeekBar seekBar) {
                }

                @Override
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromTouch) {
                    if (fromTouch && audioService != null) {
                        if (isCurrentPlaylistPlaying()) {
                            audioService.seekTo(progress);
                        }
                        setCurrentTime(TimeFormatter.format(progress));
                    }
                }
            });
            setPlayButtonVisibility(audioService.isPlaying());
        } else {
            seekBar.setEnabled(false);
            seekBar.setProgress(0);
            setPlayButtonVisibility(false);

            setCurrentTime("0:00");
            setTotalTime("0:00");
            setTrackTitle(getString(R.string.no_track));

            showTimeDisplay();

            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Compares playlists only, without looking at whether the service is actually playing: true
     * when both exist and the local list reports itself the same as the service's.
     */
    private boolean isCurrentPlaylistPlaying() {
        return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * Shows exactly one of play and pause. A playing state counts only for this screen's playlist,
     * so playback of another list shows the play button.
     */
    private void setPlayButtonVisibility(boolean playing) {
        playing = playing && isCurrentPlaylistPlaying() ? true : false;

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (playing) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (playing) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * SHUFFLE only recolours the button with the primary colour and keeps its current image;
     * SEQUENTIAL and any other mode reset the shuffle image and use the secondary colour.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode mode) {
        ImageButton shuffleMode = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleMode != null) {
            switch (mode) {
                case SEQUENTIAL:
                    shuffleMode.setImageDrawable(getResources().
                            getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleMode.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE:
                    shuffleMode.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    shuffleMode.setImageDrawable(getResources().
                            getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleMode.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * ONE_TRACK shows the repeat-one image and ALL_TRACKS the plain repeat image, both in the
     * primary colour; OFF and other modes show the plain image in the secondary colour. In the
     * ALL_TRACKS case the later SRC_IN filter with primaryColor replaces the one set just before
     * it.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode mode) {
        ImageView repeatMode = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatMode != null) {
            switch (mode) {
                case OFF:
                    repeatMode.setImageDrawable(getResources().
                            getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatMode.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    repeatMode.setImageDrawable(getResources().
                            getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    repeatMode.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    repeatMode.setImageDrawable(getResources().
                            getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatMode.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
                    repeatMode.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    repeatMode.setImageDrawable(getResources().
                            getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatMode.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * The view is looked up on first use and cached; if the layout lacks it the text is dropped.
     */
    private void setTotalTime(String time) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(time);
        }
    }

    private void setCurrentTime(String time) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(time);
        }
    }

    /**
     * statusText is updated before the view check, so it stays current even when the title view is
     * missing.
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
     * Null or empty messages are ignored. A single Toast object is reused and only its text is
     * replaced before each show.
     */
    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * Stops the blinking and leaves the time visible. It acts only once currentTimeView has been
     * looked up, so before that the blinker is not stopped here.
     */
    private void showTimeDisplay() {
        if (blinker != null && currentTimeView != null) {
            blinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Tick action of the pause indicator: each run flips the current time between visible and
     * invisible. The blinker is started when the service is paused and stopped through
     * showTimeDisplay.
     */
    private BlinkTimer blinker = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                if (timeVisibilityToggle) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                timeVisibilityToggle = !timeVisibilityToggle;
            }
        }
    });

    /**
     * Refreshes the seek bar and current time from the service and posts itself again after 1000
     * ms while the service is playing. It stops once the service is null, the seek bar was cleared
     * in onStop or playback stops.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int seekPos = audioService.getPosition();
                    if (seekPos != -1) {
                        seekBar.setProgress(seekPos);
                        setCurrentTime(TimeFormatter.format(seekPos));
                    } else {
                        seekBar.setProgress(seekPos);
                        setCurrentTime("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                }
            }
        }
    };

    /**
     * Inflates the options menu. Share is forced into the action bar with its icon when enabled
     * and removed otherwise. The refresh item is kept only when needRefreshAction is true, and a
     * refresh animation requested before the menu existed is started here.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        if (shareMenuEnabled) {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (item != null) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                startRefreshAnimation();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.createOptionsMenu(inflater, menu);
    }

    /**
     * Checks the submenu entries that match the stored modes. For shuffle, SEQUENTIAL checks the
     * off entry and any other mode the on entry; for repeat, modes other than ONE_TRACK and
     * ALL_TRACKS check the off entry.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem item = menu.findItem(R.id.shuffle_mode);
        if (item != null) {
            SubMenu subMenu = item.getSubMenu();
            if (subMenu != null) {
                Playlist.ShuffleMode mode = loadPlaylistMode();
                int menuItemId = (mode == Playlist.ShuffleMode.SEQUENTIAL
                        ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                item = subMenu.findItem(menuItemId);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }
        item = menu.findItem(R.id.repeat_mode);
        if (item != null) {
            SubMenu subMenu = item.getSubMenu();
            if (subMenu != null) {
                Playlist.RepeatMode mode = loadRepeatMode();
                int menuItemId = R.id.repeat_mode_off;
                switch (mode) {
                    case ONE_TRACK:
                        menuItemId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        menuItemId = R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                }
                item = subMenu.findItem(menuItemId);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Handles the options menu. Returning true stops further handling; the shuffle entries leave
     * handled false, so their selection is also passed to the base class after the mode is set.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        switch (item.getItemId()) {
            case R.id.refresh:
                // The scroll position is saved before expanding, so the reloaded list can return
                // to the same row.
                saveListState();
                expandPlaylist();
                getEventName();
                getString(R.string.Audio554047_activity_title);
                handled = true;
                break;
            case R.id.goto_current_track:
                if (playlist != null && playlist.getCurrentIndex() != -1) {
                    layoutManager.scrollToPosition(playlist.getCurrentIndex());
                } else {
                    Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                }
                handled = true;
                break;
            case R.id.shuffle_mode_on:
                setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            case R.id.shuffle_mode_off:
                setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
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
            case R.id.stop:
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, Audio554047.this, audioService.getClass());
                    startService(intent);
                }
                handled = true;
                break;
            // Share text prefers the service's current track: the listening_to string filled with
            // the now-playing text, then a space and the item's URI when the item is remote. For
            // example, text T and a remote URI U give listening_to(T) + " " + U. Without a service
            // track the local current item goes through buildShareText, and if everything is empty
            // the app name fills listening_to.
            case R.id.share: {
                String shareText = "";
                if (audioService != null && audioService.hasCurrentTrack()) {
                    String metadata = audioService.getNowPlayingText();
                    if (metadata != null && metadata.length() > 0 && !metadata.equals(getString(R.string.no_track))) {
                        shareText = getString(R.string.listening_to, metadata);
                    }
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.isRemote()) {
                        if (shareText.length() > 0) {
                            shareText += " ";
                        }
                        shareText += currentItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    shareText = buildShareText(playlist.getCurrentItem());
                }
                if (shareText.length() == 0) {
                    shareText = getString(R.string.listening_to,
                            AppInfo.getAppName(this, themeIndex));
                }
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, shareText);
                startActivity(intent);
                handled = true;
                break;
            }
            default:
                break;
        }
        return handled || super.onOptionsItemSelected(item);
    }

    /**
     * Builds the per-track context menu. Every item carries the row position as its item id, which
     * onContextItemSelected reads back. The group id names the action: 6 for track info, the three
     * sound constants and 4 for sharing. An invalid position adds nothing.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int position) {

        if (playlist == null || !playlist.isValidIndex(position)) {
            return;
        }

        AudioItem item = playlist.getItem(position);
        if (item != null) {
            menu.setHeaderTitle(item.title);
            menu.add(6, position, 0, R.string.audio_context_menu_track_info);
        } else {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }
        // Ringtone also needs telephony as reported by hasTelephony; notification and alarm sounds
        // need only their flags.
        if (ringtoneEnabled && hasTelephony()) {
            menu.add(RINGTONE, position, 0, R.string.audio_context_menu_ringtone);
        }
        if (notificationSoundEnabled) {
            menu.add(NOTIFICATION_SOUND, position, 0, R.string.audio_context_menu_notification_sound);
        }
        if (alarmSoundEnabled) {
            menu.add(ALARM_SOUND, position, 0, R.string.audio_context_menu_alarm_sound);
        }
        if (shareEnabled) {
            menu.add(4, position, 0, R.string.audio_context_menu_share);
        }
    }

    /**
     * Dispatches context menu choices by group id, with the item id as the track position; an id
     * of -1 goes to the base class. Any handled group returns true even when its guard did
     * nothing.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {

        int position = item.getItemId();
        if (position == -1) {
            return super.onContextItemSelected(item);
        }

        switch (item.getGroupId()) {
            // Remembers the track and opens the progress dialog; onPrepareDialog for id 3 starts
            // the actual fetch.
            case 6: {
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null) {
                        pendingTrack = audioItem;
                        showDialog(3);
                    }
                }
                break;
            }
            // Setting a system sound needs two grants in order: permission to write system
            // settings, then storage. Without the first, the settings screen is opened and
            // onActivityResult resumes with the storage step.
            case RINGTONE:
                if (ringtoneEnabled) {
                    if (canWriteSettings()) {
                        requestStoragePermission(RINGTONE, position);
                    } else {
                        requestWriteSettingsPermission(RINGTONE, position);
                    }
                }
                break;
            case NOTIFICATION_SOUND:
                if (notificationSoundEnabled) {
                    if (canWriteSettings()) {
                        requestStoragePermission(NOTIFICATION_SOUND, position);
                    } else {
                        requestWriteSettingsPermission(NOTIFICATION_SOUND, position);
                    }
                }
                break;
            case ALARM_SOUND:
                if (alarmSoundEnabled) {
                    if (canWriteSettings()) {
                        requestStoragePermission(ALARM_SOUND, position);
                    } else {
                        requestWriteSettingsPermission(ALARM_SOUND, position);
                    }
                }
                break;
            case 4:
                if (shareEnabled) {
                    Intent intent = null;
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null) {
                            String shareText = buildShareText(audioItem);
                            if (shareText.length() == 0) {
                                shareText = getString(R.string.listening_to,
                                        AppInfo.getAppName(this, themeIndex));
                            }
                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, shareText);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item,
                                    Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist,
                                Toast.LENGTH_LONG).show();
                    }
                    if (intent != null) {
                        startActivity(intent);
                    }
                }
                break;
            // Downloads a remote, non-live track and then plays it. The play request is wrapped in
            // a PendingIntent that the cache service fires when the download is done; a second
            // PendingIntent lets the playlist be loaded from its saved file. Each gets its own
            // request code from IdGenerator, so the two PendingIntents stay separate.
            case 11:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null && audioItem.isRemote() && !audioItem.type.isLiveStream()) {
                        final int cacheAndPlayId = IdGenerator.next();
                        String title = audioItem.title;
                        Intent intent = new Intent("com.mivorio.dev661033.app997082.audio.action.PLAY",
                                null, Audio554047.this,
                                AudioService.class);
                        intent.putExtra("com.mivorio.dev661033.app997082.extra.TRACK_INDEX", position);
                        intent.putExtra("com.mivorio.dev661033.app997082.extra.PLAYER_TYPE", 0);
                        if (playlist != null) {
                            intent.putExtra("com.mivorio.dev661033.app997082.extra.PLAYLIST_ID", playlist.id);
                        }
                        intent.putExtra("com.mivorio.dev661033.app997082.extra.PLAYLIST_MANAGER_PREFIX",
                                Audio554047_PlaylistManager.getActionPrefix());
                        if (title != null && title.isEmpty() == false) {
                            intent.putExtra("com.mivorio.dev661033.app997082.extra.TITLE", title);
                        }
                        Intent loadIntent = Audio554047_PlaylistManager.createLoadIntent(this, "Audio554047_playlist.json");
                        intent.putExtra("com.mivorio.dev661033.app997082.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
                        PendingIntent pending = PendingIntent.getService(this, cacheAndPlayId,
                                intent, 0);
                        if (pending != null) {
                            // A bound cache service takes the request directly; otherwise a
                            // DOWNLOAD intent with AUTOPLAY true carries the same PendingIntent to
                            // a new cache service instance.
                            if (cacheService != null) {
                                cacheService.startDownload(audioItem.uri, false, true, pending);
                            } else {
                                Intent downloadIntent = new Intent("com.mivorio.dev661033.app997082.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(),
                                        AudioCacheService.class);
                                downloadIntent.putExtra("com.mivorio.dev661033.app997082.extra.FROM_URI", audioItem.uri);
                                downloadIntent.putExtra("com.mivorio.dev661033.app997082.extra.AUTOPLAY", true);
                                downloadIntent.putExtra("com.mivorio.dev661033.app997082.extra.AUTOPLAY_INTENT", pending);
                                startService(downloadIntent);
                            }
                            getEventName();
                            getString(R.string.Audio554047_activity_title);
                        } else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service,
                                    Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;
            // Download only: same remote, non-live check, but AUTOPLAY is false and nothing plays
            // afterwards.
            case 12:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null && audioItem.isRemote() && !audioItem.type.isLiveStream()) {
                        if (cacheService != null) {
                            cacheService.download(audioItem.uri);
                        } else {
                            Intent intent = new Intent("com.mivorio.dev661033.app997082.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(),
                                    AudioCacheService.class);
                            intent.putExtra("com.mivorio.dev661033.app997082.extra.FROM_URI", audioItem.uri);
                            intent.putExtra("com.mivorio.dev661033.app997082.extra.AUTOPLAY", false);
                            startService(intent);
                        }
                    }
                }
                break;
            // Cancelling needs the bound cache service; there is no intent fallback.
            case 13:
                if (playlist != null && cacheService != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null) {
                        cacheService.cancelDownload(audioItem.uri);
                    }
                }
                break;
            case 14:
                playTrackAt(position);
                getEventName();
                getString(R.string.Audio554047_activity_title);
                break;
            case 15:
                playTrackAt(position);
                getEventName();
                getString(R.string.Audio554047_activity_title);
                break;
            // Pause and stop act only when the row is the current track of the playlist the
            // service holds; for other rows they do nothing.
            case 16:
                if (audioService != null && playlist != null) {
                    boolean active = playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position);
                    if (active) {
                        audioService.resumePosition = 0;
                        audioService.setAutoResume(false);
                        Intent intent = new Intent(audioService.getPauseAction(), null, Audio554047.this, audioService.getClass());
                        startService(intent);
                    }
                }
                break;
            case 17:
                if (audioService != null && playlist != null) {
                    boolean active = playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position);
                    if (active) {
                        audioService.resumePosition = 0;
                        audioService.setAutoResume(false);
                        Intent intent = new Intent(audioService.getStopAction(), null, Audio554047.this, audioService.getClass());
                        startService(intent);
                    }
                }
                break;
            // Restarts a track from the start. For the service's current track it seeks to 0 and
            // clears the saved progress; for any other track only the stored progress is cleared,
            // which needs the cache service. The list is redrawn only when something changed.
            case 18:
                if (audioService != null && playlist != null) {
                    boolean changed = false;
                    if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                        audioService.resumePosition = 0;
                        audioService.setAutoResume(false);
                        audioService.seekTo(0);
                        if (cacheService != null) {
                            cacheService.setItemProgress(playlist.getUri(position), 0);
                        }
                        changed = true;
                    } else if (cacheService != null) {
                        cacheService.setItemProgress(playlist.getUri(position), 0);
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
            // Deletes the cached copy of the track, directly through a bound cache service or by
            // starting it with a DELETE intent.
            case 19:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null) {
                        if (cacheService != null) {
                            cacheService.deleteCacheFile(audioItem.uri);
                        } else {
                            // Ask AudioCacheService to delete the cached file.
                            Intent intent = new Intent("com.mivorio.dev661033.app997082.AudioCache.action.DELETE",
                                    null, getApplicationContext(),
                                    AudioCacheService.class);
                            intent.putExtra("com.mivorio.dev661033.app997082.extra.FROM_URI", audioItem.uri);
                            startService(intent);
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
     * Shows progress by expanding the refresh item's action view. Without the menu item the
     * request is stored in startProgressWhenReady for onCreateOptionsMenu.
     */
    private void startRefreshAnimation() {
        if (refreshMenuItem != null) {
            MenuItemCompat.expandActionView(refreshMenuItem);
            startProgressWhenReady = false;
        } else {
            startProgressWhenReady = true;
        }
    }

    /**
     * Collapses the action view if the menu exists; the deferred request is cleared in every case
     * so a later menu creation does not start it.
     */
    private void stopRefreshAnimation() {
        if (refreshMenuItem != null) {
            MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        startProgressWhenReady = false;
    }

    /**
     * Second step of setting a system sound. It stores the type and track, then asks for the
     * storage permission, first explaining why when Android says a rationale should be shown. When
     * the permission is already granted it sets the sound at once, mapping RINGTONE,
     * NOTIFICATION_SOUND and ALARM_SOUND to the RingtoneManager types, and clears the pending
     * values.
     */
    private void requestStoragePermission(int ringtoneType, int position) {
        pendingPermissionType = ringtoneType;
        pendingPermissionTrack = position;
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                String message = getString(R.string.file_save_permission_request);
                showPermissionDialog(message,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // The request code is the pending sound type, which
                                        // onRequestPermissionsResult maps back to a
                                        // RingtoneManager type.
                                        ActivityCompat.requestPermissions(Audio554047.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingPermissionType);
                                        break;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        pendingPermissionType = -1;
                                        pendingPermissionTrack = -1;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                pendingPermissionType = -1;
                                pendingPermissionTrack = -1;
                            }
                        });
            } else {
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, ringtoneType);
            }
        } else {
            switch (ringtoneType) {
                case RINGTONE:
                    setRingtoneFromTrack(position, RingtoneManager.TYPE_RINGTONE);
                    break;
                case NOTIFICATION_SOUND:
                    setRingtoneFromTrack(position, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case ALARM_SOUND:
                    setRingtoneFromTrack(position, RingtoneManager.TYPE_ALARM);
                    break;
            }
            pendingPermissionType = -1;
            pendingPermissionTrack = -1;
        }
    }

    /**
     * The same click listener serves both buttons and tells them apart by the which argument;
     * dismissing the dialog without a button goes to the cancel listener.
     */
    private void showPermissionDialog(String message, DialogInterface.OnClickListener onClickListener, DialogInterface.OnCancelListener onCancelListener) {
        new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, onClickListener)
                .setNegativeButton(android.R.string.cancel, onClickListener)
                .setOnCancelListener(onCancelListener)
                .create()
                .show();
    }

    /**
     * Maps the request code back to a sound type and sets it for the pending track when the first
     * result is granted. An empty grant array, which Android delivers when a request is
     * interrupted, sets nothing. The pending values are cleared for every request code, including
     * those passed to the base class.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case RINGTONE:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneFromTrack(pendingPermissionTrack, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case NOTIFICATION_SOUND:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneFromTrack(pendingPermissionTrack, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case ALARM_SOUND:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneFromTrack(pendingPermissionTrack, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingPermissionType = -1;
        pendingPermissionTrack = -1;
    }

    /**
     * First step of setting a system sound. It stores the type and track and explains the need; OK
     * opens the system screen where the user can let this package write settings, and its return
     * arrives in onActivityResult. Cancelling clears the pending request.
     */
    private void requestWriteSettingsPermission(int ringtoneType, int position) {
        pendingPermissionType = ringtoneType;
        pendingPermissionTrack = position;
        String message = getString(R.string.write_settings_permission_request);
        showPermissionDialog(message,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE: {
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:com.mivorio.dev661033.app997082"));
                                startActivityForResult(intent, RC_WRITE_SETTINGS);
                                break;
                            }
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingPermissionType = -1;
                                pendingPermissionTrack = -1;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingPermissionType = -1;
                        pendingPermissionTrack = -1;
                    }
                });
    }

    /**
     * Before Android 6.0 (API 23) writing settings needs no runtime grant, so true is returned.
     */
    private boolean canWriteSettings() {
        boolean canWriteSettings = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            canWriteSettings = Settings.System.canWrite(this);
        }
        return canWriteSettings;
    }

    /**
     * Installs a new playlist in the service while keeping its current track selected. If the
     * service holds a different playlist that is not the same one, the method returns without
     * touching the service. When it is the same playlist, the service's index is kept if it still
     * points at the playing item; otherwise the item is searched in the new list by item and then
     * by URI, and a valid result becomes the current index. The player state is copied over before
     * installing.
     */
    private void syncServicePlaylist(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                if (!servicePlaylist.isEqualTo(playlist)) {
                    if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    // Select the item that the service is playing.
                    int position = servicePlaylist.getCurrentIndex();
                    // For example, if the service's index is 4 but item 4 is no longer the playing
                    // item, and the playing item sits at 7 in the new list, index 7 is selected.
                    if (position == -1 || !AudioItem.same(servicePlaylist.getItem(position),
                            audioService.getCurrentItem())) {
                        AudioItem item = audioService.getCurrentItem();
                        if (item != null) {
                            position = newPlaylist.indexOf(item);
                            if (position == -1) {
                                position = newPlaylist.indexOf(item.uri);
                            }
                        } else {
                            position = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(position)) {
                        newPlaylist.setCurrentIndex(position);
                    }
                }
                // Synchronize the playing state with the new playlist.
                newPlaylist.playerState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.resumePosition = 0;
        }
    }

    /**
     * Applies service broadcasts to the controls. All broadcasts are ignored unless the service
     * holds this screen's playlist, so playback of another list does not change this screen.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!isCurrentPlaylistPlaying()) {
                return;
            }
            if ("com.mivorio.dev661033.app997082.broadcast.STATE_CHANGED".equals(action)) {
                String stateChange = intent.getStringExtra("com.mivorio.dev661033.app997082.extra.STATE");
                intent.getIntExtra("com.mivorio.dev661033.app997082.extra.PLAYER_TYPE", 0);
                // The state extra must name a PlaybackState constant; after any state the list is
                // redrawn so rows show the new playback state.
                switch (AudioService.PlaybackState.valueOf(stateChange)) {
                    case Preparing:
                        // Show the file/stream name while preparing.
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        // Preparing shows the pause button as if playing and resets the bar and
                        // time to zero.
                        setPlayButtonVisibility(true);
                        showTimeDisplay();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        break;
                    case Stopped:
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        setPlayButtonVisibility(false);
                        showTimeDisplay();
                        // A real title is cleared when playback stops; the no_track message is
                        // left as it is.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    case Playing:
                        updatePlayerControls();
                        setPlayButtonVisibility(true);
                        showTimeDisplay();
                        break;
                    // Paused shows the play button and starts the blinking time, which
                    // showTimeDisplay stops on the next state change.
                    case Paused:
                        setPlayButtonVisibility(false);
                        if (blinker != null) {
                            blinker.start();
                        }
                        break;
                    default:
                        break;
                }

                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.mivorio.dev661033.app997082.broadcast.POSITION_CHANGED".equals(action)) {
                // Position updates need the seek bar, which exists only between
                // updatePlayerControls and onStop.
                if (seekBar != null) {
                    int seekPosition = intent.getIntExtra("com.mivorio.dev661033.app997082.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPosition);
                    setCurrentTime(TimeFormatter.format(seekPosition));
                }
            } else if ("com.mivorio.dev661033.app997082.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String playingText = intent.getStringExtra("com.mivorio.dev661033.app997082.extra.NOW_PLAYING_TEXT");
                // Empty text becomes the no_track message. While stopped, new text does not
                // replace a real title; the title is cleared instead.
                if (playingText == null || playingText.length() == 0) {
                    playingText = getString(R.string.no_track);
                } else if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped) {
                    if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                        // There's a previous playing text that is not the
                        // no-track message, so don't just replace it.
                        playingText = "";
                    }
                }
                setTrackTitle(playingText);
            } else if (!"com.mivorio.dev661033.app997082.broadcast.TRACK_CHANGED".equals(action)
                    && "com.mivorio.dev661033.app997082.broadcast.ERROR".equals(action)) {
                // TRACK_CHANGED falls through every branch and changes nothing; ERROR shows its
                // message, if present, as the title.
                String message = intent.getStringExtra("com.mivorio.dev661033.app997082.extra.ERROR_MESSAGE");
                if (message != null) {
                    setTrackTitle(message);
                }
            }
        }
    }

    /**
     * Asks the manager to load the saved playlist file if it is no older than maxAgeMillis. The
     * answer arrives as PLAYLIST_LOADED, or as PLAYLIST_NOT_LOADED, which makes
     * PlaylistManagerReceiver start an expansion.
     */
    private void loadPlaylistAfter(long maxAgeMillis) {
        Intent intent = new Intent("com.mivorio.dev661033.app997082.Audio554047.PlaylistManager.action.LOAD", null,
                this, Audio554047_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev661033.app997082.PlaylistManager.extra.FILENAME", "Audio554047_playlist.json");
        intent.putExtra("com.mivorio.dev661033.app997082.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    /**
     * The playlist goes to the manager through its static slot rather than the intent, so it must
     * be set before startService.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.mivorio.dev661033.app997082.Audio554047.PlaylistManager.action.SAVE", null,
                this, Audio554047_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev661033.app997082.PlaylistManager.extra.FILENAME", "Audio554047_playlist.json");
        Audio554047_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * A missing TelephonyManager is treated as telephony being present; otherwise any phone type
     * other than NONE counts.
     */
    private boolean hasTelephony() {
        TelephonyManager telephonyManager = (TelephonyManager)
                getSystemService(Context.TELEPHONY_SERVICE);
        if (telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE) {
            return true;
        }
        return false;
    }

    /**
     * Checks run in order: external storage mounted, a playlist, a valid index with an item, not a
     * live stream, and telephony for the ringtone type only. Each failure shows its own toast. On
     * success SetRingtoneService gets the item, the playlist folder and the type; a position of -1
     * fails the index check and shows the item error.
     */
    private void setRingtoneFromTrack(int position, int type) {
        if (isExternalStorageMounted()) {
            AudioItem item = null;
            if (playlist != null) {
                if (playlist.isValidIndex(position)) {
                    item = playlist.getItem(position);
                }
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        // A live stream can't be used as a ringtone.
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream,
                                getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
                        return;
                    }
                    // Only ringtones require telephony.
                    if (!hasTelephony() && (type == RingtoneManager.TYPE_RINGTONE)) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
                                Toast.LENGTH_LONG).show();
                        return;
                    }
                    Intent intent = new Intent(Audio554047.this, SetRingtoneService.class);
                    intent.putExtra("com.mivorio.dev661033.app997082.SetRingtoneService.AUDIO_ITEM", item);
                    intent.putExtra("com.mivorio.dev661033.app997082.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    intent.putExtra("com.mivorio.dev661033.app997082.SetRingtoneService.RINGTONE_TYPE", type);
                    startService(intent);
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage,
                    getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Only the three RingtoneManager types used above are accepted; any other value throws
     * IllegalArgumentException.
     */
    private String getRingtoneTypeName(int type) {
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                return getString(R.string.ringtone);
            case RingtoneManager.TYPE_NOTIFICATION:
                return getString(R.string.notification_sound);
            case RingtoneManager.TYPE_ALARM:
                return getString(R.string.alarm_sound);
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
    }

    /**
     * Only MEDIA_MOUNTED counts; a read-only mount, MEDIA_MOUNTED_READ_ONLY, is treated as
     * unavailable.
     */
    private static boolean isExternalStorageMounted() {
        String state = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(state)) {
            return true;
        }
        return false;
    }

    /**
     * Creates the two managed dialogs. Id 2 is the track info dialog, whose inflated view is kept
     * in trackInfoView for onPrepareDialog; its OK button and cancel clear showingTrackInfo. Id 3
     * is an indeterminate progress dialog; cancelling it stops a running fetch and removes the
     * dialog so it is built fresh next time.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        if (id == 2) {
            trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
            return new AlertDialog.Builder(this)
                    .setTitle(R.string.track_info_dialog_title)
                    .setView(trackInfoView)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            showingTrackInfo = false;
                        }
                    })
                    .setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {
                            showingTrackInfo = false;
                        }
                    })
                    .create();
        } else if (id == 3) {
            ProgressDialog progress = new ProgressDialog(this);
            progress.setMessage(getString(R.string.getting_track_info));
            progress.setIndeterminate(true);
            progress.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    if (trackInfoTask != null) {
                        trackInfoTask.cancel(true);
                        trackInfoTask = null;
                        pendingTrack = null;
                        removeDialog(3);
                    }
                }
            });
            return progress;
        } else {
            return super.onCreateDialog(id);
        }
    }

    /**
     * Fills a managed dialog each time it is shown. For id 2 it copies the trackInfo strings into
     * the view; for id 3 it starts the info fetch for pendingTrack.
     */
    @Override
    protected void onPrepareDialog(int id, final Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        if (id == 2) {
            // Each optional field has a heading, a separator and a text. All three are shown when
            // the value is non-empty and hidden with GONE otherwise, so empty fields leave no gap.
            // A missing title shows the track_has_no_title string.
            if (showingTrackInfo && trackInfoView != null) {
                TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (titleText != null) {
                    if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                        titleText.setText(trackInfoTitle);
                    } else {
                        titleText.setText(getString(R.string.track_has_no_title));
                    }
                }
                View line = trackInfoView.findViewById(R.id.artist_heading);
                View separator = trackInfoView.findViewById(R.id.artist_line);
                TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
                boolean visible = trackInfoArtist != null && trackInfoArtist.length() > 0;
                if (visible) {
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (separator != null) {
                        separator.setVisibility(View.VISIBLE);
                    }
                    if (artistText != null) {
                        artistText.setText(trackInfoArtist);
                        artistText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (separator != null) {
                        separator.setVisibility(View.GONE);
                    }
                    if (artistText != null) {
                        artistText.setVisibility(View.GONE);
                    }
                }
                line = trackInfoView.findViewById(R.id.album_heading);
                separator = trackInfoView.findViewById(R.id.album_line);
                TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
                visible = trackInfoAlbum != null && trackInfoAlbum.length() > 0;
                if (visible) {
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (separator != null) {
                        separator.setVisibility(View.VISIBLE);
                    }
                    if (albumText != null) {
                        albumText.setText(trackInfoAlbum);
                        albumText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (separator != null) {
                        separator.setVisibility(View.GONE);
                    }
                    if (albumText != null) {
                        albumText.setVisibility(View.GONE);
                    }
                }
                line = trackInfoView.findViewById(R.id.year_heading);
                separator = trackInfoView.findViewById(R.id.year_line);
                TextView hoursText = (TextView) trackInfoView.findViewById(R.id.year_text);
                visible = trackInfoYear != null && trackInfoYear.length() > 0;
                if (visible) {
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (separator != null) {
                        separator.setVisibility(View.VISIBLE);
                    }
                    if (hoursText != null) {
                        hoursText.setText(trackInfoYear);
                        hoursText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (separator != null) {
                        separator.setVisibility(View.GONE);
                    }
                    if (hoursText != null) {
                        hoursText.setVisibility(View.GONE);
                    }
                }
                line = trackInfoView.findViewById(R.id.shoutcast_heading);
                separator = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView aboutText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                visible = trackInfoShoutcast != null && trackInfoShoutcast.length() > 0;
                if (visible) {
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (separator != null) {
                        separator.setVisibility(View.VISIBLE);
                    }
                    if (aboutText != null) {
                        aboutText.setText(trackInfoShoutcast);
                        aboutText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (separator != null) {
                        separator.setVisibility(View.GONE);
                    }
                    if (aboutText != null) {
                        aboutText.setVisibility(View.GONE);
                    }
                }
                line = trackInfoView.findViewById(R.id.description_heading);
                separator = trackInfoView.findViewById(R.id.description_line);
                TextView overviewText = (TextView) trackInfoView.findViewById(R.id.description_text);
                visible = trackInfoDescription != null && trackInfoDescription.length() > 0;
                if (visible) {
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (separator != null) {
                        separator.setVisibility(View.VISIBLE);
                    }
                    if (overviewText != null) {
                        overviewText.setText(trackInfoDescription);
                        overviewText.setVisibility(View.VISIBLE);
                        // Scrolling is posted so it runs after layout, when the text's height is
                        // known; the saved offset is restored only when there is a description.
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            scrollView.post(new Runnable() {
                                                @Override
                                                public void run() {
                                                    scrollView.scrollTo(0, trackInfoScrollY);
                                                }
                                            }
                            );
                        }
                    }
                } else {
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (separator != null) {
                        separator.setVisibility(View.GONE);
                    }
                    if (overviewText != null) {
                        overviewText.setVisibility(View.GONE);
                    }
                }
            }
            return;
        }

        // A live stream gets a metadata fetch unless its URL is the one that last failed, in which
        // case the dialog opens with empty info. Other tracks read their file tags: assets through
        // AssetInfoTask, anything else through FileInfoTask. With no pendingTrack the progress
        // dialog is simply removed.
        if (id == 3) {
            final AudioItem item = pendingTrack;
            if (item != null) {
                if (item.type.isLiveStream()) {
                    if (isNewStatus(item.uri)) {
                        pendingTrack = item;
                        MetadataTask.LoadCallback listener = new MetadataTask.LoadCallback() {
                            @Override
                            public void onLoaded(ShoutcastInfo shoutcastInfo) {
                                showTrackInfo(item, shoutcastInfo);
                            }

                            @Override
                            public void onError(String url, int code) {
                                // Only error codes -3 and -1 record the URL, so those streams skip
                                // the fetch next time; other codes leave lastBadHtml unchanged.
                                if (code == -3 || code == -1) {
                                    lastBadHtml = url;
                                }
                            }
                        };
                        MetadataTask task = new MetadataTask(listener);
                        trackInfoTask = task;
                        task.execute(new String[]{item.uri});
                        return;
                    }
                    showTrackInfo(item, ShoutcastInfo.empty());
                    return;
                }
                pendingTrack = item;
                // For files and assets the dialog shows the item's title and description and the
                // artist, album and year read from the file's tags.
                TrackInfoCallback listener = new TrackInfoCallback() {
                    @Override
                    public void onTrackInfo(final TrackInfo trackInfo) {
                        trackInfoTask = null;
                        pendingTrack = null;
                        if (handler != null) {
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    removeDialog(3);
                                    trackInfoTitle = item.title;
                                    trackInfoArtist = trackInfo != null ? trackInfo.artist : "";
                                    trackInfoAlbum = trackInfo != null ? trackInfo.album : "";
                                    trackInfoYear = trackInfo != null ? trackInfo.year : "";
                                    trackInfoShoutcast = "";
                                    trackInfoDescription = item.description;
                                    trackInfoScrollY = 0;
                                    showingTrackInfo = true;
                                    showDialog(2);
                                }
                            });
                        }
                    }
                };
                if (item.isAsset()) {
                    AssetInfoTask task = new AssetInfoTask(listener);
                    trackInfoTask = task;
                    try {
                        String fileName = item.uri;
                        // Asset path is folder plus "/" plus the item URI:
                        // "Audio554047/playlist_2" and "a.mp3" give
                        // "Audio554047/playlist_2/a.mp3"; an empty folder leaves the URI alone.
                        String subdir = playlist != null ? playlist.folder : "Audio554047/playlist_2";
                        String path = subdir != null && !"".equals(subdir) ? subdir + "/" + fileName : fileName;
                        task.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                        return;
                    } catch (IOException e) {
                        e.printStackTrace();
                        trackInfoTask = null;
                        pendingTrack = null;
                        if (handler != null) {
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    removeDialog(3);
                                }
                            });
                        }
                        return;
                    }
                }
                FileInfoTask task = new FileInfoTask(listener);
                trackInfoTask = task;
                task.execute(new String[]{item.uri});
                return;
            }
            if (handler != null) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        removeDialog(3);
                    }
                });
            }
        }
    }

    /**
     * False for a null URL or the URL of the last failed fetch; true otherwise.
     */
    private boolean isNewStatus(String from) {
        if (from == null || from.equals(lastBadHtml)) {
            return false;
        }
        return true;
    }

    /**
     * Turns stream metadata into dialog text on the handler's thread and replaces the progress
     * dialog with the info dialog. The identity test against ShoutcastInfo.empty() sends the empty
     * placeholder down the plain branch, which shows only the item title. Real metadata adds the
     * song title after two line breaks and builds five lines: online or offline (from status being
     * non-zero), current and unique listeners, peak, maximum and bitrate. Artist, album and year
     * are always cleared for streams.
     */
    void showTrackInfo(final AudioItem item, final ShoutcastInfo shoutcastInfo) {
        trackInfoTask = null;
        pendingTrack = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(3);
                    if (shoutcastInfo != null && (shoutcastInfo != ShoutcastInfo.empty())) {
                        String nl = System.getProperty("line.separator");
                        if (shoutcastInfo.getSongTitle().length() > 0) {
                            trackInfoTitle = item.title + nl + nl + shoutcastInfo.getSongTitle();
                        } else {
                            trackInfoTitle = item.title;
                        }
                        trackInfoShoutcast = new StringBuilder().append(getString(shoutcastInfo.status != 0
                                ? R.string.metadata_status_online : R.string.metadata_status_offline)).append(nl).
                                append(getString(R.string.metadata_current_listeners, shoutcastInfo.currentListeners, shoutcastInfo.uniqueListeners)).append(nl).
                                append(getString(R.string.metadata_peak_listeners, shoutcastInfo.peakListeners)).append(nl).
                                append(getString(R.string.metadata_max_listeners, shoutcastInfo.maxListeners)).append(nl).
                                append(getString(R.string.metadata_bitrate, shoutcastInfo.bitrate)).
                                toString();
                    } else {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    }
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    isNewStatus(item.uri);
                }
            });
        }
    }

    /**
     * Return from the write-settings screen. The permission is checked again directly instead of
     * through resultCode; if it is now granted and a request is pending, the storage step follows,
     * otherwise the pending request is dropped.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case RC_WRITE_SETTINGS:
                if (canWriteSettings()) {
                    if (pendingPermissionType != -1 && pendingPermissionTrack != -1) {
                        requestStoragePermission(pendingPermissionType, pendingPermissionTrack);
                    }
                } else {
                    pendingPermissionType = -1;
                    pendingPermissionTrack = -1;
                }
                break;
        }
        super.onActivityResult(requestCode, resultCode, data);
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
     * Applies the playlist manager's results. LOADED and EXPANDED both take the manager's static
     * playlist, apply the stored modes, sync it into the service and refresh the list and
     * indicators; LOADED also saves the list back and refreshes the controls. NOT_LOADED starts an
     * expansion, SAVED changes nothing and ERROR stops the animation only for a failed expansion.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev661033.app997082.Audio554047.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Install the loaded playlist in the service unless the
                // service holds a different playlist.
                int serviceMode = 1;
                if (audioService == null
                        || audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist)) {
                    serviceMode = 0;
                }
                Playlist.RepeatMode repeat = loadRepeatMode();
                Playlist.ShuffleMode shuffle = loadPlaylistMode();
                Playlist savedList = Audio554047_PlaylistManager.getCurrentPlaylist();
                if (savedList != null) {
                    playlist = savedList;
                    playlist.repeatMode = repeat;
                    playlist.shuffleMode = shuffle;
                    syncServicePlaylist(playlist);
                    refreshPlaylistAdapter();
                    updateShuffleIndicator(loadPlaylistMode());
                    updateRepeatIndicator(loadRepeatMode());
                    savePlaylist();
                    if (serviceMode == 1) {
                        audioService.setPlaylist(playlist);
                        audioService.resumePosition = 0;
                    }
                    // Update the player controls since the list selection
                    // may have changed.
                    updatePlayerControls();
                    if (audioService != null && isCurrentPlaylistPlaying()
                            && (audioService.getState() == AudioService.PlaybackState.Paused)) {
                        if (blinker != null) {
                            blinker.start();
                        }
                    }
                }
            } else if ("com.mivorio.dev661033.app997082.Audio554047.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No saved playlist could be loaded, so expand it.
                expandPlaylist();
            } else if ("com.mivorio.dev661033.app997082.Audio554047.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                int serviceMode = 1;
                if (audioService == null
                        || audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist)) {
                    serviceMode = 0;
                }
                Playlist.RepeatMode repeat = loadRepeatMode();
                Playlist.ShuffleMode shuffle = loadPlaylistMode();
                Playlist savedList = Audio554047_PlaylistManager.getCurrentPlaylist();
                if (savedList != null) {
                    playlist = savedList;
                    playlist.repeatMode = repeat;
                    playlist.shuffleMode = shuffle;
                    syncServicePlaylist(playlist);
                    refreshPlaylistAdapter();
                    updateShuffleIndicator(loadPlaylistMode());
                    updateRepeatIndicator(loadRepeatMode());
                    if (serviceMode == 1) {
                        audioService.setPlaylist(playlist);
                        audioService.resumePosition = 0;
                    }
                }
                stopRefreshAnimation();
            } else if (!"com.mivorio.dev661033.app997082.Audio554047.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.mivorio.dev661033.app997082.Audio554047.PlaylistManager.broadcast.ERROR".equals(action)) {
                String status = intent.getStringExtra("com.mivorio.dev661033.app997082.PlaylistManager.extra.STATUS");
                if (status != null) {
                    // The status extra must name a PlaylistStatus constant. Save and load errors
                    // return without any change; only an expansion error stops the refresh
                    // animation.
                    PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
                    switch (playlistStatus) {
                        case ERROR_SAVING:
                            return;
                        case ERROR_LOADING:
                            return;
                        case ERROR_EXPANDING:
                            stopRefreshAnimation();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    @Override
    protected final String getActivityType() {
        return "Audio";
    }

    /**
     * Builds share text for one item. A titled item gives the title, then artist, year and album
     * in parentheses, whichever are non-empty: title T, artist A, no year and album B give "T (A,
     * B)". A remote item adds a space and its URI. An untitled item gives its URI alone. A
     * non-empty result is wrapped in listening_to; an empty one stays empty.
     */
    private String buildShareText(AudioItem item) {
        String shareText = "";
        if (item != null) {
            String itemTitle = item.title;
            if (itemTitle != null && itemTitle.length() > 0) {
                String itemAuthor = item.artist;
                String itemYear = item.year;
                String itemAlbum = item.album;
                boolean itemAuthorIsValid = (itemAuthor != null && itemAuthor.length() > 0);
                boolean itemYearIsValid = (itemYear != null && itemYear.length() > 0);
                boolean itemAlbumIsValid = (itemAlbum != null && itemAlbum.length() > 0);
                if (itemAuthorIsValid || itemYearIsValid || itemAlbumIsValid) {
                    shareText = itemTitle + " (";
                    if (itemAuthorIsValid) {
                        shareText += itemAuthor;
                        if (itemYearIsValid) {
                            shareText += ", " + itemYear;
                        }
                        if (itemAlbumIsValid) {
                            shareText += ", " + itemAlbum;
                        }
                    } else if (itemYearIsValid) {
                        shareText += itemYear;
                        if (itemAlbumIsValid) {
                            shareText += ", " + itemAlbum;
                        }
                    } else if (itemAlbumIsValid) {
                        shareText += itemAlbum;
                    }
                    shareText += ")";
                } else {
                    shareText = itemTitle;
                }
                if (item.isRemote()) {
                    if (shareText.length() > 0) {
                        shareText += " ";
                    }
                    shareText += item.uri;
                }
            } else {
                String sourceUrl = item.uri;
                if (sourceUrl != null && sourceUrl.length() > 0) {
                    shareText = item.uri;
                }
            }
        }
        // An empty text stays empty, so the callers fall back to the app name.
        shareText = (shareText.length() == 0) ? "" : getString(R.string.listening_to, shareText);
        return shareText;
    }

    /**
     * Handles the control buttons. Play installs the local playlist in the service and plays its
     * current index, or 0 when there is no playlist. Previous and next go to the service when it
     * holds this playlist; otherwise they only move the selection in the local list and redraw it.
     * Shuffle toggles the stored mode, and repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to
     * OFF, each with a toast.
     */
    @Override
    public void onClick(View view) {
        if (view != null) {
            int id = view.getId();
            if (id == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.resumePosition = 0;
                    Intent serviceIntent = new Intent(audioService.getPlayAction(), null, Audio554047.this, audioService.getClass());
                    serviceIntent.putExtra("com.mivorio.dev661033.app997082.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                    serviceIntent.putExtra("com.mivorio.dev661033.app997082.extra.PLAYER_TYPE", 0);
                    startService(serviceIntent);
                    getEventName();
                    getString(R.string.Audio554047_activity_title);
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    Intent pauseIntent = new Intent(audioService.getPauseAction(), null, Audio554047.this, audioService.getClass());
                    startService(pauseIntent);
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    Intent stopIntent = new Intent(audioService.getStopAction(), null, Audio554047.this, audioService.getClass());
                    startService(stopIntent);
                }
            } else if (id == R.id.prev) {
                if (isCurrentPlaylistPlaying()) {
                    Intent previousIntent = new Intent(audioService.getPreviousAction(), null, Audio554047.this, audioService.getClass());
                    startService(previousIntent);
                } else {
                    if (playlist != null) {
                        playlist.previous();
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(Audio554047.this, R.string.error_no_playlist,
                                Toast.LENGTH_LONG).show();
                    }
                }
            } else if (id == R.id.next) {
                if (isCurrentPlaylistPlaying()) {
                    Intent nextIntent = new Intent(audioService.getNextAction(), null, Audio554047.this, audioService.getClass());
                    startService(nextIntent);
                } else {
                    if (playlist != null) {
                        playlist.next(Playlist.AdvanceReason.MANUAL);
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(Audio554047.this, R.string.error_no_playlist,
                                Toast.LENGTH_LONG).show();
                    }
                }
            } else if (id == R.id.indicator_shuffle) {
                Playlist.ShuffleMode shuffleMode = loadPlaylistMode();
                if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                    setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                Playlist.RepeatMode repeatMode = loadRepeatMode();
                switch (repeatMode) {
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;
                    default:
                        break;
                }
            }
        }
    }

}
