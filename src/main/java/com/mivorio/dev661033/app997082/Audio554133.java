/*
 * Shows one playlist of audio tracks in a list with play, pause, seek, previous, next, shuffle and
 * repeat controls. It drives playback by binding to AudioService and sending it action intents,
 * while local broadcasts from that service update the seek bar, buttons and title. The playlist is
 * either built at once from resource arrays or, when Playlist.isExpandable says so, loaded,
 * expanded and saved by the Audio554133_PlaylistManager service, which hands results back through
 * its static current-playlist slot plus a broadcast caught by PlaylistManagerReceiver. mPlaylist
 * and mService are the shared state most methods read, and onServiceConnected and the playlist
 * receivers reconcile them so both sides work on a playlist from the same source. Binding and
 * receiver registration happen in onStart and are undone in onStop, so broadcasts reach this
 * screen only between those two calls.
 */
package com.mivorio.dev661033.app997082;

import android.Manifest;
import android.annotation.SuppressLint;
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
 * Acts as the adapter's row-click and row-context-menu listener and as the click listener of the
 * player control buttons; onClick tells the buttons apart by view id, and context actions are told
 * apart by menu group id.
 */
public class Audio554133 extends MivorioActivity implements PlaylistAdapter.ItemClickListener,
        PlaylistAdapter.ContextMenuListener, View.OnClickListener {

    private static boolean mPrecache = true;
    /**
     * Static, so one ad configuration is shared by all instances of this activity; isAdEnabled
     * asks it with the key "none".
     */
    private static MivorioActivity.AdConfig sAdConfig = new MivorioActivity.AdConfig();

    // Tools
    private Toast mToast = null;

    // Services
    private AudioService mService;
    /**
     * Set when onServiceConnected has run and cleared on disconnect or unbind; playTrack uses it
     * to decide whether it must bind again, while mBound records that a bind was requested.
     * onStart binds only when both are false, which keeps a second bind from stacking on the
     * first.
     */
    private boolean mServiceConnected = false;
    private boolean mBound = false;
    /**
     * Filled only by mCacheServiceConnection; the context-menu cache actions fall back to explicit
     * intents to AudioCacheService when it is null, and the cancel-download action then does
     * nothing.
     */
    private AudioCacheService mCacheService;
    private boolean mCacheBound;
    private PlaylistLoadTask mCacheObserver;

    // Playlist
    private Playlist mPlaylist;
    /**
     * Read from PodcastPreferences on each onStart.
     */
    private PlayerType mPlayerType = PlayerType.STREAM;

    // Auto-play helpers
    private boolean mAutoPlay;
    /**
     * Track index from the launching intent's "AutoPlayTrack" extra, -1 meaning none. Whichever of
     * onServiceConnected or refreshPlaylistList first sees both a playlist and a service consumes
     * it and resets it to -1, so it plays at most once.
     */
    private int mAutoPlayTrack = -1;

    // Icon tinting helpers
    private static final boolean TINT_ACTION_ICONS = true;
    private static final boolean TINT_REPEAT_SHUFFLE = true;
    /**
     * -1 means not yet set; onCreate fills it from AppInfo.getAppNameResId, and the share paths
     * pass it to AppInfo.getAppName to name the app in the fallback text.
     */
    int mAccentColor = -1;
    private int mToolbarColor;
    /**
     * Tint for play, pause, previous, next, the title and both time labels, and for an active
     * shuffle or repeat indicator; applyThemeColors replaces this default.
     */
    private int mPrimaryColor = 0xdfffffff;
    /**
     * Tint for the shuffle and repeat indicators while inactive, derived from mPrimaryColor in
     * applyThemeColors.
     */
    private int mSecondaryColor = 0xdfffffff;

    // Track info dialogs
    private static final int DIALOG_TRACK_INFO = 2;
    /**
     * Ids of the activity's managed dialogs. showTrackInfo removes DIALOG_TRACK_INFO + 1, which is
     * 2 + 1 = 3, this id, so the two constants must stay one apart.
     */
    private static final int DIALOG_GETTING_TRACK_INFO = 3;

    // Playlist maximum age when loading: one day
    private static final long PLAYLIST_AGE_MILLISECS = 24 * 60 * 60 * 1000L;

    // Track info display
    int mTrackInfoScrollY;
    /**
     * Text for the track-info dialog, filled by fillTrackInfo and kept in the instance bundle so
     * an open dialog survives recreation; onPrepareDialog hides each section whose string is null
     * or empty.
     */
    String mTrackInfoTitle;
    String mTrackInfoAlbum;
    String mTrackInfoArtist;
    String mTrackInfoYear;
    String mTrackInfoShoutcast;
    String mTrackInfoDescription;
    AudioItem mPendingItem; // Only non-null while showing 'Getting Track Info'
    /**
     * Background lookup behind the "getting track info" dialog; canceled in onDestroy and when
     * that dialog is canceled, and cleared by showTrackInfo once a result arrives.
     */
    TrackInfoTask mTrackInfoTask;
    /**
     * Uri of the last live stream whose metadata lookup reported error code -3 or -1; isNewBadHtml
     * compares against it so that stream skips the lookup next time. It is kept in the instance
     * bundle.
     */
    volatile String mLastBad7Html;

    // Requests
    private static final int REQUEST_PERMISSION_RINGTONE = 1;
    /**
     * The request codes double as the kind of pending action: requestPermissions gets them as its
     * code, onRequestPermissionsResult switches on them, and requestStoragePermission maps them to
     * RingtoneManager types.
     */
    private static final int REQUEST_PERMISSION_NOTIFICATION = 2;
    private static final int REQUEST_PERMISSION_ALARM = 3;
    /**
     * Activity-result code for the system write-settings screen, checked in onActivityResult.
     */
    private static final int REQUEST_WRITE_SETTINGS = 50;
    /**
     * Action and playlist position held across the write-settings and storage permission round
     * trips; -1 in either means nothing is pending, and the dialog and result handlers reset both
     * when a round trip ends.
     */
    private int mPendingRequestCode = -1;
    private int mPendingRequestArg = -1;

    /**
     * Last text given to setTrackTitle, kept even when the title view is missing; saved in the
     * bundle, and updatePlayerUi and the stop handling compare it with the no_track string.
     */
    private String mStatusText;

    // Context menu options
    private boolean mRingtoneEnabled = false;
    /**
     * Flags for optional context-menu entries; while ringtone, notification and alarm are false
     * those entries are not added, so their cases in onContextItemSelected have no menu item to
     * come from.
     */
    private boolean mNotificationEnabled = false;
    private boolean mAlarmEnabled = false;
    private boolean mShareTrackEnabled = true;
    private boolean mShareEnabled = true;

    // Local broadcast management
    private LocalBroadcastManager mBroadcastManager;
    /**
     * Created and registered in onStart only when null, then unregistered and nulled in onStop, so
     * each start registers each receiver once.
     */
    private AudioServiceReceiver mAudioServiceReceiver;
    private SetRingtoneReceiver mSetRingtoneReceiver;
    private PlaylistManagerReceiver mPlaylistManagerReceiver;
    /**
     * Canceled and cleared in onStop.
     */
    private AudioCacheSyncTask mCacheSyncTask;

    // Playlist ("main") list
    protected RecyclerView mListView;
    protected LinearLayoutManager mLayoutManager;
    /**
     * Set in onCreateOptionsMenu only when mRefreshActionAvailable is true; its expanded action
     * view serves as the busy indicator for playlist loading and expansion.
     */
    private MenuItem mRefreshMenuItem;
    /**
     * Remembers a request to show the refresh progress that came before the options menu existed;
     * onCreateOptionsMenu applies it, and it is kept in the bundle.
     */
    private boolean mEnableRefreshWhenReady;
    /**
     * Decides whether the options menu keeps its refresh item; it is set true only for expandable
     * playlists.
     */
    private boolean mRefreshActionAvailable;
    /**
     * True when the playlist comes from Audio554133_PlaylistManager instead of being built
     * straight from resources; it gates saving in onStop and reloading in onRestart.
     */
    private boolean mPlaylistIsExpandable;
    /**
     * Inflated by onCreateDialog for the info dialog; onPrepareDialog fills it and
     * onSaveInstanceState reads its scroll position.
     */
    private View mTrackInfoView;

    // Player UI
    private SeekBar mSeekBar;
    private TextView mCurrentTimeView;
    private TextView mTotalTimeView;
    private TextView mTrackTitleView;
    private ImageButton mPlayButton;
    private ImageButton mPauseButton;
    /**
     * Flipped on each blinkTimer tick so the current-time label alternates between visible and
     * invisible.
     */
    private boolean mBlinkVisible = false;

    /**
     * True from showTrackInfo until the info dialog's OK or cancel; it decides whether the bundle
     * gets the scroll position and whether onPrepareDialog fills the view.
     */
    boolean mShowingTrackInfo;
    private boolean mRetainedConfig;
    private int mRotation = -1;

    /**
     * Created with the activity, so posted runnables run on the thread that created it;
     * showTrackInfo and onPrepareDialog post their dialog work through it.
     */
    private final Handler mHandler = new Handler();

    /**
     * Receives the playback service once bound: it refreshes the player UI, starts the paused
     * blink, reconciles the service's playlist with mPlaylist, runs any pending auto-play, and
     * redraws the indicators.
     */
    private ServiceConnection mServiceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName componentName, IBinder iBinder) {
            // The binder carries a reference to the service; the checks below treat a null result
            // as no service.
            mService = (AudioService) ((ServiceBinder) iBinder).serviceReference.get();
            mServiceConnected = true;

            updatePlayerUi();
            isProgressLogEnabled();

            // A service paused on this playlist is shown by blinking the current-time label.
            if (mService != null && isPlayingThisPlaylist()
                    && mService.getState() == AudioService.PlaybackState.Paused) {
                startTitleBlink();
            }

            if (mPlaylist != null && mService != null) {
                Playlist playlist = mService.getPlaylist();

                // When isSamePlaylist reports the same source, the service's object is adopted so
                // the list and the player share one current index and order. A non-empty service
                // playlist from another source leaves both playlists untouched.
                if (playlist != null && playlist.size() != 0) {
                    // The service's playlist and our playlist are from the same source; use the service's one
                    if (mPlaylist.isSamePlaylist(playlist)) {
                        mPlaylist = playlist;
                        mService.resumePosition = 0;
                        // isAutoStartEnabled returns false, so this turns auto-resume off in the
                        // service.
                        mService.setAutoResume(isAutoStartEnabled());
                        isAutoStartEnabled();

                        PlaylistAdapter adapter = (PlaylistAdapter) mListView.getAdapter();

                        if (adapter != null) {
                            adapter.setPlaylist(playlist);
                        }
                    }
                } else {
                    // No playlist in the service; just set to our playlist
                    mService.setPlaylist(mPlaylist);
                    mService.resumePosition = 0;
                    mService.setAutoResume(isAutoStartEnabled());
                }
                isAutoStartEnabled();

                // An explicit index wins over the generic auto-play of track 0; both flags are
                // cleared so the pending play happens once.
                if (mAutoPlayTrack >= 0) {
                    playTrack(mAutoPlayTrack);
                    mAutoPlayTrack = -1;
                    mAutoPlay = false;
                } else if (mAutoPlay) {
                    playTrack(0);
                    mAutoPlay = false;
                }
            }

            // Runs after the reconcile because the mode getters fall back to the playlist and
            // service when no preference is stored.
            updateIndicators();
        }

        @Override
        public final void onServiceDisconnected(ComponentName componentName) {
            // Only the flag is cleared; mService keeps its last value and mBound stays true until
            // onStop unbinds.
            mServiceConnected = false;
        }
    };

    private ServiceConnection mCacheServiceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName componentName, IBinder iBinder) {
            // Picks "audio_cache.dat" as the cache in use, then asks the service to merge the
            // cache named "Audio554133_cache.dat"; both calls need a bound service, so they run
            // here.
            mCacheService = (AudioCacheService) ((ServiceBinder) iBinder).serviceReference.get();
            mCacheBound = true;

            mCacheService.setCurrentCache("audio_cache.dat");
            mCacheService.mergeCache("Audio554133_cache.dat");
            isAutoStartEnabled();
        }

        @Override
        public final void onServiceDisconnected(ComponentName componentName) {
            mCacheBound = false;
            mCacheObserver = null;
            isAutoStartEnabled();
        }
    };

    /**
     * Each tick flips mCurrentTimeView between visible and invisible; stopTitleBlink stops the
     * timer and forces the view visible so it does not stay hidden.
     */
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        @Override
        public final void run() {
            if (mCurrentTimeView != null) {
                if (mBlinkVisible) {
                    mCurrentTimeView.setVisibility(View.VISIBLE);
                } else {
                    mCurrentTimeView.setVisibility(View.INVISIBLE);
                }
                mBlinkVisible = !mBlinkVisible;
            }
        }
    });

    /**
     * Self-rescheduling progress loop: each run copies the service position to the seek bar and
     * time label, then posts itself on the seek bar again after 1000 ms while the service is
     * playing. The loop ends when the service stops playing, when mService is null, or once onStop
     * has nulled mSeekBar.
     */
    private Runnable mProgressUpdater = new Runnable() {
        @Override
        public final void run() {
            if (mService == null) {
                return;
            }

            if (mSeekBar != null) {
                int position = mService.getPosition();

                // -1 means the service has no position; the label then shows "0:00".
                if (position != -1) {
                    mSeekBar.setProgress(position);
                    setCurrentTimeText(TimeFormatter.format(position));
                } else {
                    mSeekBar.setProgress(position);
                    setCurrentTimeText("0:00");
                }

                if (mService.isPlaying()) {
                    mSeekBar.postDelayed(mProgressUpdater, 1000L);
                }
                return;
            }
            isProgressLogEnabled();
        }
    };

    @Override
    protected final boolean isAdEnabled() {
        return sAdConfig.isEnabled(this, "none");
    }

    @Override
    public final String[] getActivityClasses() {
        // Pulls the class list from the activity_000_classes string array.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected final String getActivityTitle() {
        return getString(R.string.Audio554133_activity_title);
    }

    @Override
    protected final void setContentLayout() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Sets up the views, restores saved state, and starts or builds the playlist; the service is
     * bound later, in onStart, so anything needing mService here is left to onServiceConnected.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mBroadcastManager = LocalBroadcastManager.getInstance(this);

        // Set the "title"
        setActivityTitle(R.string.Audio554133_activity_title);

        // Set up the player controls
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);

        // The controls come from a ViewStub; NO_ID as the inflated id keeps the inflated layout's
        // own id instead of giving it the stub's.
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(View.NO_ID);
            View inflated = stub.inflate();

            if (inflated == null) {
                stub.setVisibility(View.GONE);
            }
        }
        // The play and pause buttons are cached in fields because updatePlayButtons toggles them
        // often; it repeats this lazy lookup if they are still null.
        if (mPlayButton == null) {
            mPlayButton = (ImageButton) findViewById(R.id.play);
        }
        if (mPlayButton != null) {
            mPlayButton.setOnClickListener(this);
        }
        if (mPauseButton == null) {
            mPauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (mPauseButton != null) {
            mPauseButton.setOnClickListener(this);
        }
        ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }
        ImageButton nextButton = (ImageButton) findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }

        ImageButton indicator = (ImageButton) findViewById(R.id.indicator_shuffle);

        if (indicator != null) {
            indicator.setOnClickListener(this);
        }
        indicator = (ImageButton) findViewById(R.id.indicator_repeat);

        if (indicator != null) {
            indicator.setOnClickListener(this);
        }

        // Set up the list
        mListView = (RecyclerView) findViewById(R.id.recycler);
        // Tells the RecyclerView that changes to row content do not change the list's own size.
        mListView.setHasFixedSize(true);

        mLayoutManager = new LinearLayoutManager(this);
        mListView.setLayoutManager(mLayoutManager);
        if (mAccentColor == -1) {
            mAccentColor = AppInfo.getAppNameResId(this);
        }

        // True when the bundle says the info dialog was open or a lookup was underway; it makes
        // loadPlaylist below ask for max age 0 instead of one day.
        boolean trackInfoPending;

        if (savedInstanceState != null) {
            trackInfoPending = savedInstanceState.getBoolean("ShowingTrackInfo");
            mShowingTrackInfo = trackInfoPending;
            mLastBad7Html = savedInstanceState.getString("LastBad7Html");
            // A saved pending item means the "getting track info" dialog was up, so the restore
            // counts a dialog as pending even if ShowingTrackInfo was false.
            mPendingItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (mPendingItem != null) {
                trackInfoPending = true;
            }

            mTrackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            mTrackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            mTrackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            mTrackInfoYear = savedInstanceState.getString("TrackInfoYear");
            mTrackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            mTrackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            mTrackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            // Restores the title text at once; setTrackTitle finds the view lazily.
            mStatusText = savedInstanceState.getString("StatusText");
            if (mStatusText != null) {
                setTrackTitle(mStatusText);
            }
            mEnableRefreshWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            mRefreshActionAvailable = savedInstanceState.getBoolean("NeedRefreshAction");
            mPlaylistIsExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        } else {
            trackInfoPending = false;
        }

        // Get the request intent, if there is one
        Intent intent = getIntent();

        // Read only on a fresh start, so recreating the activity, for example after rotation, does
        // not replay the auto-play request.
        if (intent != null && savedInstanceState == null) {
            mAutoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        mAutoPlay = false;

        // Three paths: manager idle and playlist expandable starts a load, manager idle and not
        // expandable builds the playlist from resources now, and manager busy only shows the
        // refresh progress; load and expansion results come back through PlaylistManagerReceiver,
        // which onStart registers.
        if (!Audio554133_PlaylistManager.isLoadingOrExpanding(this)) {
            mPlaylistIsExpandable = Playlist.isExpandable(this,
                    R.array.Audio554133_track_types, R.array.Audio554133_track_files);

            if (mPlaylistIsExpandable) {
                mRefreshActionAvailable = true;
                // PLAYLIST_AGE_MILLISECS is 24 * 60 * 60 * 1000 = 86,400,000 ms; 0 is passed
                // instead while an info dialog is being restored.
                loadPlaylist(!mShowingTrackInfo && !trackInfoPending ? PLAYLIST_AGE_MILLISECS : 0L);
            } else {
                // Non-expandable case: the builder reads files, titles, descriptions and types
                // from parallel resource arrays, with the same folder, source, modes and id that
                // expandPlaylist sets.
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);

                builder.folder = "Audio554133/playlist_59";

                Playlist.PlaylistBuilder resourceBuilder = builder.addTracks(this, R.array.Audio554133_track_files,
                        R.array.Audio554133_track_titles, R.array.Audio554133_track_descriptions,
                        R.array.Audio554133_track_types);
                resourceBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
                resourceBuilder.shuffleMode = getPlaybackOrder();
                resourceBuilder.repeatMode = getRepeatMode();
                // The class name serves as the playlist id, the same id expandPlaylist assigns.
                resourceBuilder.id = getClass().getName();
                mPlaylist = resourceBuilder.build();
                // mService is still null in onCreate because binding waits for onStart, so
                // refreshPlaylistList only fills the list here and any auto-play waits for
                // onServiceConnected.
                refreshPlaylistList();
            }
        } else {
            // On a fresh start with the manager busy, expandability is computed here because no
            // bundle holds it.
            if (savedInstanceState == null) {
                mRefreshActionAvailable = mPlaylistIsExpandable = Playlist.isExpandable(this,
                        R.array.Audio554133_track_types, R.array.Audio554133_track_files);
            }

            if (Audio554133_PlaylistManager.isLoadingOrExpanding(this)) {
                enableRefreshAction();
            }
        }

        // Hardware volume keys adjust the music stream while this screen is showing.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdHelper.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            mRotation = display.getRotation();
        }
        // -1 asks applyThemeColors to derive colors from the toolbar theme.
        applyThemeColors(-1);
    }

    /**
     * -1 takes the primary color from the toolbar theme's text color; any other value is used as
     * given, and the secondary color is then derived from the primary. Because -1 is also the int
     * value of opaque white, 0xffffffff, passing that color takes the theme path.
     */
    private void applyThemeColors(int color) {
        if (color == -1) {
            int theme = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
            if (theme != 0) {
                mPrimaryColor = ThemeUtils.getControlColor(ThemeUtils.getTextColor(this, theme));
            }
        } else {
            mPrimaryColor = color;
        }
        // Secondary starts equal to primary and stays so when no toolbar theme attribute resolves.
        mSecondaryColor = mPrimaryColor;
        int theme = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
        if (theme != 0) {
            mSecondaryColor = ThemeUtils.getSecondaryColor(ThemeUtils.getTextColor(this, theme), mPrimaryColor);
        }
        // Both tint switches are constant true, so every branch below runs.
        if (TINT_ACTION_ICONS) {
            ImageView button = (ImageView) findViewById(R.id.play);
            if (button != null) {
                button.setColorFilter(mPrimaryColor, PorterDuff.Mode.SRC_IN);
            }
            button = (ImageView) findViewById(R.id.pause);
            if (button != null) {
                button.setColorFilter(mPrimaryColor, PorterDuff.Mode.SRC_IN);
            }
            TextView textView = (TextView) findViewById(R.id.track_title);
            if (textView != null) {
                textView.setTextColor(mPrimaryColor);
            }
            textView = (TextView) findViewById(R.id.time_current);
            if (textView != null) {
                textView.setTextColor(mPrimaryColor);
            }
            button = (ImageView) findViewById(R.id.prev);
            if (button != null) {
                button.setColorFilter(mPrimaryColor, PorterDuff.Mode.SRC_IN);
            }
            button = (ImageView) findViewById(R.id.next);
            if (button != null) {
                button.setColorFilter(mPrimaryColor, PorterDuff.Mode.SRC_IN);
            }
            // The shuffle and repeat indicators get the secondary tint here;
            // updateShuffleIndicator and updateRepeatIndicator move them to the primary tint when
            // their mode is active.
            if (TINT_REPEAT_SHUFFLE) {
                button = (ImageView) findViewById(R.id.indicator_shuffle);
                if (button != null) {
                    button.setColorFilter(mSecondaryColor, PorterDuff.Mode.SRC_IN);
                }
                button = (ImageView) findViewById(R.id.indicator_repeat);
                if (button != null) {
                    button.setColorFilter(mSecondaryColor, PorterDuff.Mode.SRC_IN);
                }
            }
            textView = (TextView) findViewById(R.id.time_total);
            if (textView != null) {
                textView.setTextColor(mPrimaryColor);
            }
        }
    }

    /**
     * Called with new toolbar colors; -1 for the toolbar keeps the previous control-bar
     * background, and the items color is forwarded with the same -1 meaning.
     */
    @Override
    protected final void onToolbarColorsChanged(int toolbarColor, int toolbarItemsColor) {
        if (toolbarColor != -1) {
            mToolbarColor = toolbarColor;
            LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);
            if (layout != null) {
                layout.setBackgroundColor(mToolbarColor);
            }
        }
        applyThemeColors(toolbarItemsColor);
    }

    @SuppressLint("DefaultLocale")
    private static String eventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Reads the player type, binds AudioService with a START intent and player type 0, registers
     * the three local receivers and refreshes the player UI; onStop undoes each of these steps.
     */
    @Override
    public void onStart() {
        super.onStart();

        mPlayerType = PodcastPreferences.getPlayerType(this);

        if (!mServiceConnected && !mBound) {
            mBound = true;

            // The action and the PLAYER_TYPE extra ride on the bind intent; BIND_AUTO_CREATE
            // creates the service if it is not running.
            Intent intent = new Intent("com.mivorio.dev661033.app997082.audio.action.START", null, this,
                    AudioService.class);
            intent.putExtra("com.mivorio.dev661033.app997082.extra.PLAYER_TYPE", 0);
            bindService(intent, mServiceConnection, Context.BIND_AUTO_CREATE);
        }

        // Registered through LocalBroadcastManager, so only broadcasts sent inside this app's
        // process arrive.
        if (mAudioServiceReceiver == null) {
            // Register to receive service state changes
            IntentFilter serviceFilter = new IntentFilter("com.mivorio.dev661033.app997082.broadcast.STATE_CHANGED");

            // State, now-playing text, position, track and error events all go to
            // AudioServiceReceiver.
            serviceFilter.addAction("com.mivorio.dev661033.app997082.broadcast.NOW_PLAYING_TEXT_CHANGED");
            serviceFilter.addAction("com.mivorio.dev661033.app997082.broadcast.POSITION_CHANGED");
            serviceFilter.addAction("com.mivorio.dev661033.app997082.broadcast.TRACK_CHANGED");
            serviceFilter.addAction("com.mivorio.dev661033.app997082.broadcast.ERROR");
            serviceFilter.addCategory(Intent.CATEGORY_DEFAULT);

            mAudioServiceReceiver = new AudioServiceReceiver();
            if (mAudioServiceReceiver != null) {
                mBroadcastManager.registerReceiver(mAudioServiceReceiver, serviceFilter);
            }
        }

        if (mSetRingtoneReceiver == null) {
            IntentFilter ringtoneFilter = new IntentFilter(
                    "com.mivorio.dev661033.app997082.SetRingtoneService.RINGTONE_SET");

            ringtoneFilter.addAction("com.mivorio.dev661033.app997082.SetRingtoneService.ERROR");
            ringtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);

            mSetRingtoneReceiver = new SetRingtoneReceiver();

            if (mSetRingtoneReceiver != null) {
                mBroadcastManager.registerReceiver(mSetRingtoneReceiver, ringtoneFilter);
            }
        }
        if (mPlaylistManagerReceiver == null) {
            IntentFilter pmFilter = new IntentFilter(
                    "com.mivorio.dev661033.app997082.Audio554133.PlaylistManager.broadcast.PLAYLIST_LOADED");

            // Not-loaded, saved, expanded and error events join the loaded event from the playlist
            // manager.
            pmFilter.addAction("com.mivorio.dev661033.app997082.Audio554133.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            pmFilter.addAction("com.mivorio.dev661033.app997082.Audio554133.PlaylistManager.broadcast.PLAYLIST_SAVED");
            pmFilter.addAction("com.mivorio.dev661033.app997082.Audio554133.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            pmFilter.addAction("com.mivorio.dev661033.app997082.Audio554133.PlaylistManager.broadcast.ERROR");
            pmFilter.addCategory(Intent.CATEGORY_DEFAULT);
            mPlaylistManagerReceiver = new PlaylistManagerReceiver();

            if (mPlaylistManagerReceiver != null) {
                mBroadcastManager.registerReceiver(mPlaylistManagerReceiver, pmFilter);
            }
        }

        // Refreshes the controls; with no service yet they show the idle state.
        updatePlayerUi();
    }

    /**
     * Only expandable playlists react: an EXPANDED status starts another expansion and SAVED
     * reloads the saved file with the one-day age limit; other statuses do nothing here.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (mPlaylistIsExpandable) {
            AdHelper.refresh();

            PlaylistStatus status = Audio554133_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
                return;
            }
            if (status == PlaylistStatus.SAVED) {
                loadPlaylist(PLAYLIST_AGE_MILLISECS);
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

        // Stores the scroll position so restoreListPosition finds it after recreation.
        saveListPosition();
        mRetainedConfig = false;
    }

    @Override
    public final void reloadAds() {
        super.reloadAds();
        AdHelper.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * Saves an expandable playlist unless the manager is already saving or expanding, cancels the
     * cache sync, unbinds the player, unregisters all three receivers, and drops view references.
     */
    @Override
    public void onStop() {
        super.onStop();

        // Write the playlist if it's expandable and not yet saved
        if (mPlaylistIsExpandable && !Audio554133_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        // Canceling makes the sync loop stop at its next isCancelled check.
        if (mCacheSyncTask != null) {
            mCacheSyncTask.cancel(true);
            mCacheSyncTask = null;
        }

        // Both flags are cleared after unbinding so the next onStart binds again.
        if (mBound) {
            unbindService(mServiceConnection);

            mServiceConnected = false;
            mBound = false;
        }

        // Unregister from audio service state changes
        if (mAudioServiceReceiver != null) {
            mBroadcastManager.unregisterReceiver(mAudioServiceReceiver);
            mAudioServiceReceiver = null;
        }

        // Unregister from ringtone changes
        if (mSetRingtoneReceiver != null) {
            mBroadcastManager.unregisterReceiver(mSetRingtoneReceiver);
            mSetRingtoneReceiver = null;
        }

        // Unregister from playlist changes
        if (mPlaylistManagerReceiver != null) {
            mBroadcastManager.unregisterReceiver(mPlaylistManagerReceiver);
            mPlaylistManagerReceiver = null;
        }
        // Nulling these makes the next setTrackTitle and updatePlayerUi look them up again, and a
        // null mSeekBar ends the mProgressUpdater loop on its next run.
        mTrackTitleView = null;
        mSeekBar = null;
        // Stops the paused blink and leaves the time label visible.
        stopTitleBlink();
        // Collapses the refresh progress and clears any stored request to show it.
        disableRefreshAction();
    }

    /**
     * Cancels the running lookup and drops the pending item before the superclass tears the
     * activity down.
     */
    @Override
    public void onDestroy() {
        if (mTrackInfoTask != null) {
            mTrackInfoTask.cancel(true);
            mTrackInfoTask = null;
        }
        mPendingItem = null;

        mService = null;

        super.onDestroy();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        mRetainedConfig = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Keys here mirror the reads in onCreate. The scroll offset is written only while the info
     * dialog is open with its view; otherwise the key is absent and onCreate reads 0.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // Save any pending item
        if (mPendingItem != null) {
            outState.putParcelable("GettingTrackInfo", mPendingItem);
        }

        // Kept so a stream that failed its metadata lookup before recreation still skips it
        // afterwards.
        outState.putString("LastBad7Html", mLastBad7Html);

        outState.putBoolean("ShowingTrackInfo", mShowingTrackInfo);
        if (mShowingTrackInfo && mTrackInfoView != null) {
            View scrollView = mTrackInfoView.findViewById(R.id.scrollview);

            if (scrollView != null) {
                mTrackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", mTrackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", mTrackInfoTitle);
        outState.putString("TrackInfoAlbum", mTrackInfoAlbum);
        outState.putString("TrackInfoArtist", mTrackInfoArtist);
        outState.putString("TrackInfoYear", mTrackInfoYear);
        outState.putString("TrackInfoShoutcast", mTrackInfoShoutcast);
        outState.putString("TrackInfoDescription", mTrackInfoDescription);

        outState.putBoolean("StartProgressWhenActionReady", mEnableRefreshWhenReady);
        outState.putBoolean("NeedRefreshAction", mRefreshActionAvailable);
        outState.putBoolean("PlaylistIsExpandable", mPlaylistIsExpandable);

        outState.putString("StatusText", mStatusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Asks the manager to rebuild the playlist from the resource arrays: a playlist built with no
     * tracks added, carrying this screen's folder, id and modes, goes into the manager's static
     * slot, then an EXPAND intent names the arrays and the JSON file and asks for a save
     * afterwards. The result comes back as PLAYLIST_EXPANDED, and the refresh progress shows
     * meanwhile.
     */
    private void expandPlaylist() {
        Intent expandIntent = new Intent("com.mivorio.dev661033.app997082.Audio554133.PlaylistManager.action.EXPAND",
                null, getApplicationContext(), Audio554133_PlaylistManager.class);
        Playlist.PlaylistBuilder playlist = new Playlist.PlaylistBuilder(this);

        playlist.folder = "Audio554133/playlist_59";
        playlist.source = Playlist.PlaylistSource.AUTOMATIC;
        playlist.shuffleMode = getPlaybackOrder();
        playlist.repeatMode = getRepeatMode();
        playlist.id = getClass().getName();

        // Filled before the intent is sent; savePlaylist uses the same slot, and the receivers
        // read the result back with getCurrentPlaylist.
        Audio554133_PlaylistManager.setCurrentPlaylist(playlist.build());

        expandIntent.putExtra("com.mivorio.dev661033.app997082.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio554133_track_files);
        expandIntent.putExtra("com.mivorio.dev661033.app997082.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio554133_track_titles);
        expandIntent.putExtra("com.mivorio.dev661033.app997082.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio554133_track_descriptions);
        expandIntent.putExtra("com.mivorio.dev661033.app997082.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio554133_track_types);
        expandIntent.putExtra("com.mivorio.dev661033.app997082.PlaylistManager.extra.FILENAME",
                "Audio554133_playlist.json");
        expandIntent.putExtra("com.mivorio.dev661033.app997082.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(expandIntent);

        enableRefreshAction();
    }

    /**
     * Attaches or updates the adapter, restores the scroll, then runs any pending auto-play. Play
     * starts only if the service is stopped, or paused on another playlist, since || binds looser
     * than &&: with the service paused on this same playlist nothing plays, and the index is reset
     * either way.
     */
    private void refreshPlaylistList() {
        if (mListView == null) {
            return;
        }
        if (mListView.getAdapter() == null) {
            mListView.setAdapter(new PlaylistAdapter(this, this,
                    this, mPlaylist, R.layout.audio_list_row_audio554133));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) mListView.getAdapter();

            if (adapter != null) {
                adapter.setPlaylist(mPlaylist);
            }
        }

        // Try to restore previous scroll state
        restoreListPosition();

        // Without both a playlist and a service the pending auto-play stays for
        // onServiceConnected.
        if (mPlaylist == null || mService == null) {
            return;
        }

        boolean samePlaylist;

        if (mAutoPlayTrack >= 0) {
            samePlaylist = mPlaylist.isSamePlaylist(mService.getPlaylist());

            if (mService.isStopped() || mService.isPaused() && !samePlaylist) {
                playTrack(mAutoPlayTrack);
            }
            mAutoPlayTrack = -1;
        } else if (mAutoPlay) {
            samePlaylist = mPlaylist.isSamePlaylist(mService.getPlaylist());

            if (mService.isStopped() || mService.isPaused() && !samePlaylist) {
                playTrack(0);
            }
        } else {
            return;
        }
        mAutoPlay = false;
    }

    @Override
    public final void onItemClick(int position) {
        // Negative positions, such as -1, are ignored; others go straight to playTrack.
        if (position < 0) {
            return;
        }
        playTrack(position);
        eventName();
        getString(R.string.Audio554133_activity_title);
    }

    /**
     * Moves the local current index, checks through the adapter that the row exists, then hands
     * mPlaylist to the service and sends a play intent with the index. If the service is not
     * connected, the same intent is used to bind, and the UI refresh waits for onServiceConnected.
     */
    private void playTrack(int position) {
        if (mPlaylist != null) {
            mPlaylist.setCurrentIndex(position);
        }

        PlaylistAdapter adapter = (PlaylistAdapter) mListView.getAdapter();
        AudioItem item = null;

        if (adapter != null) {
            item = adapter.getItem(position);
        }

        // A row the adapter cannot return, or no service, ends the call here after the current
        // index has already moved.
        if (item == null || mService == null) {
            return;
        }

        mService.setPlaylist(mPlaylist);
        mService.resumePosition = 0;
        // A manual play turns auto-resume off and starts from position 0.
        mService.setAutoResume(false);
        Intent playIntent = new Intent(mService.getPlayAction(), null, this, mService.getClass());
        playIntent.putExtra("com.mivorio.dev661033.app997082.extra.TRACK_INDEX", position);
        startService(playIntent);

        mTrackTitleView = null; // Force a UI update
        if (!mServiceConnected) {
            mBound = true;
            bindService(playIntent, mServiceConnection, Context.BIND_AUTO_CREATE);
            return;
        }
        updatePlayerUi();
    }

    /**
     * Holds the REPEAT_MODE and PLAYLIST_MODE keys; the list position is kept separately in
     * getPreferences.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.mivorio.dev661033.app997082.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * Applies the mode to the service and the local playlist, updates the indicator, persists the
     * enum name with commit, which writes synchronously, and toasts the text when it is non-empty.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String text) {
        if (mService != null) {
            mService.setRepeatMode(mode);
        }

        if (mPlaylist != null) {
            mPlaylist.repeatMode = mode;
        }

        updateRepeatIndicator(mode);
        SharedPreferences prefs = getPrefs();

        if (prefs != null) {
            SharedPreferences.Editor edit = prefs.edit();

            if (edit != null) {
                edit.putString("REPEAT_MODE", mode.name());
                edit.commit();
            }
        }

        if (text != null && text.length() > 0) {
            showToast(text);
        }
    }

    /**
     * Sets the mode on the local playlist and on the service's playlist, shuffling for SHUFFLE.
     * The service's list is shuffled only when hasSameOrder reports its order differs from the
     * local one, or when there is no local playlist. The enum name is persisted and the optional
     * text toasted.
     */
    private void setPlaybackOrder(Playlist.ShuffleMode mode, String text) {
        if (mPlaylist != null) {
            mPlaylist.shuffleMode = mode;

            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                mPlaylist.shuffle();
            }
        }

        Playlist servicePlaylist = null;

        if (mService != null) {
            servicePlaylist = mService.getPlaylist();
        }

        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = mode;

            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                boolean needShuffle = mPlaylist != null ? !servicePlaylist.hasSameOrder(mPlaylist) : true;

                if (needShuffle) {
                    servicePlaylist.shuffle();
                }
            }
        }

        updateShuffleIndicator(mode);
        SharedPreferences prefs = getPrefs();

        if (prefs != null) {
            SharedPreferences.Editor edit = prefs.edit();

            if (edit != null) {
                edit.putString("PLAYLIST_MODE", mode.name());
                edit.commit();
            }
        }

        if (text != null && text.length() > 0) {
            showToast(text);
        }
    }

    /**
     * The saved preference comes first; since getSavedRepeatMode falls back to the name OFF, the
     * playlist and service are consulted only when the preferences object is null. Example:
     * nothing saved yet gives OFF even if mPlaylist.repeatMode is ALL_TRACKS.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode mode = getSavedRepeatMode();

        if (mode == null) {
            if (mPlaylist != null) {
                mode = mPlaylist.repeatMode;
            } else if (mService != null) {
                mode = mService.getRepeatMode();
            } else {
                mode = Playlist.RepeatMode.OFF;
            }
        }

        return mode;
    }

    /**
     * Same order as getRepeatMode: a missing PLAYLIST_MODE key yields SEQUENTIAL, so the playlist
     * and service are consulted only without a preferences object.
     */
    private Playlist.ShuffleMode getPlaybackOrder() {
        Playlist.ShuffleMode mode = getSavedPlaybackOrder();

        if (mode == null) {
            if (mPlaylist != null) {
                mode = mPlaylist.shuffleMode;
            } else if (mService != null) {
                mode = mService.getShuffleMode();
            } else {
                mode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }

        return mode;
    }

    /**
     * valueOf throws IllegalArgumentException if the stored text is not a RepeatMode constant
     * name.
     */
    private Playlist.RepeatMode getSavedRepeatMode() {
        Playlist.RepeatMode repeat = null;
        SharedPreferences prefs = getPrefs();

        if (prefs != null) {
            String mode = prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
            repeat = Playlist.RepeatMode.valueOf(mode);
        }

        return repeat;
    }

    /**
     * Same parsing rule as getSavedRepeatMode, for ShuffleMode names.
     */
    private Playlist.ShuffleMode getSavedPlaybackOrder() {
        Playlist.ShuffleMode shuffle = null;
        SharedPreferences prefs = getPrefs();

        if (prefs != null) {
            String shuffleMode = prefs.getString("PLAYLIST_MODE",
                    Playlist.ShuffleMode.SEQUENTIAL.name());
            shuffle = Playlist.ShuffleMode.valueOf(shuffleMode);
        }

        return shuffle;
    }

    // Needed to preserve scroll state
    private void restoreListPosition() {
        // Scrolls to the "listIndex" row written by saveListPosition, or row 0 when none was
        // stored.
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);

        if (prefs != null) {
            int listIndex = prefs.getInt("listIndex", 0);
            if (mLayoutManager != null) {
                mLayoutManager.scrollToPosition(listIndex);
            }
        }
    }

    // Needed to preserve scroll state
    private void saveListPosition() {
        // Saves the first fully visible row, or 0 when the layout manager reports -1 because no
        // row is fully visible, together with the playlist's player state and current index.
        if (mLayoutManager != null) {
            int firstVisible = mLayoutManager.findFirstCompletelyVisibleItemPosition();

            if (firstVisible == -1) {
                firstVisible = 0;
            }

            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);

            if (prefs != null) {
                SharedPreferences.Editor edit = prefs.edit();

                if (edit != null) {
                    edit.putInt("listIndex", firstVisible);
                    if (mPlaylist != null) {
                        edit.putString("playerState", mPlaylist.playerState.name());
                        edit.putInt("currentTrack", mPlaylist.getCurrentIndex());
                    }
                    edit.commit();
                }
            }
        }
    }

    /**
     * Inflates the menu, pins share to the action bar, and keeps the refresh item only when a
     * refresh is available, capturing it so enableRefreshAction can expand it; a progress request
     * that came earlier is applied here.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();

        inflater.inflate(R.menu.audio_list_options_menu, menu);

        if (mShareEnabled) {
            MenuItem menuItem = menu.findItem(R.id.share);

            if (menuItem != null) {
                menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (TINT_ACTION_ICONS) {
                    menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    menuItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        if (mRefreshActionAvailable) {
            mRefreshMenuItem = menu.findItem(R.id.refresh);

            if (mEnableRefreshWhenReady) {
                enableRefreshAction();
            }
        } else {
            mRefreshMenuItem = null;

            menu.removeItem(R.id.refresh);
        }

        // The superclass's createOptionsMenu receives the same inflater and menu.
        return super.createOptionsMenu(inflater, menu);
    }

    /**
     * Checks the submenu entries that match the current shuffle and repeat modes each time the
     * menu opens; repeat falls back to the off entry for modes not listed.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem playbackOrderMenuItem = menu.findItem(R.id.shuffle_mode);

        if (playbackOrderMenuItem != null) {
            SubMenu playbackOrderSubMenu = playbackOrderMenuItem.getSubMenu();
            MenuItem playbackOrderItem;

            if (playbackOrderSubMenu != null) {
                if (getPlaybackOrder() == Playlist.ShuffleMode.SEQUENTIAL) {
                    playbackOrderItem = playbackOrderSubMenu.findItem(R.id.shuffle_mode_off);
                } else {
                    playbackOrderItem = playbackOrderSubMenu.findItem(R.id.shuffle_mode_on);
                }
                if (playbackOrderItem != null) {
                    playbackOrderItem.setChecked(true);
                }
            }
        }

        MenuItem repeatModeMenuItem = menu.findItem(R.id.repeat_mode);

        if (repeatModeMenuItem != null) {
            SubMenu repeatModeSubMenu = repeatModeMenuItem.getSubMenu();

            if (repeatModeSubMenu != null) {
                int index = R.id.repeat_mode_off;
                MenuItem repeatModeItem;

                switch (getRepeatMode()) {
                    case ONE_TRACK:
                        index = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        index = R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                }
                repeatModeItem = repeatModeSubMenu.findItem(index);

                if (repeatModeItem != null) {
                    repeatModeItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Handles menu actions by id; handled decides whether the superclass also gets the item. The
     * shuffle entries leave handled false, so the superclass also sees them.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;

        switch (item.getItemId()) {
            case R.id.goto_current_track:
                // Scrolls to the current track, or explains with a toast that there is none.
                if (mPlaylist != null && mPlaylist.getCurrentIndex() != -1) {
                    mLayoutManager.scrollToPosition(mPlaylist.getCurrentIndex());
                } else {
                    Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                }
                handled = true;
                break;
            case R.id.refresh:
                // Saves the scroll position, then rebuilds the playlist through expandPlaylist.
                saveListPosition();
                expandPlaylist();
                eventName();
                getString(R.string.Audio554133_activity_title);
                handled = true;
                break;
            case R.id.repeat_mode_all:
                // Repeat entries take effect only when a playlist exists; otherwise the superclass
                // receives the item.
                if (mPlaylist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_off:
                if (mPlaylist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (mPlaylist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;
            case R.id.share: {
                // Share text comes from the service when it has a current track: the now-playing
                // text inside listening_to, unless it is empty or the no_track text, followed by
                // the uri for a remote item. Without a service track, the local current item is
                // described with describeItem. An empty result falls back to listening_to with the
                // app name.
                String currentTrack = "";

                if (mService != null && mService.hasCurrentTrack()) {
                    String nowPlaying = mService.getNowPlayingText();

                    if (nowPlaying != null && nowPlaying.length() > 0 &&
                            !nowPlaying.equals(getString(R.string.no_track))) {
                        currentTrack = getString(R.string.listening_to, nowPlaying);
                    }
                    AudioItem currentItem = mService.getCurrentItem();

                    if (currentItem != null && currentItem.isRemote()) {
                        if (currentTrack.length() > 0) {
                            currentTrack += " ";
                        }
                        currentTrack += currentItem.uri;
                    }
                } else if (mPlaylist != null && mPlaylist.getCurrentIndex() != -1) {
                    currentTrack = describeItem(mPlaylist.getCurrentItem());
                }
                // Example: now-playing "Song" on a remote item gives the listening_to text for
                // "Song", then a space and the item's uri.
                String shareText = currentTrack.length() == 0
                        ? getString(R.string.listening_to, AppInfo.getAppName(this, mAccentColor))
                        : currentTrack;

                Intent intent = new Intent(Intent.ACTION_SEND);

                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, shareText);
                startActivity(intent);
                handled = true;
                break;
            }
            case R.id.shuffle_mode_off:
                setPlaybackOrder(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            case R.id.shuffle_mode_on:
                setPlaybackOrder(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            case R.id.stop:
                // Sends the service's stop action; the item counts as handled even with no
                // service.
                if (mService != null) {
                    startService(new Intent(mService.getStopAction(), null, this, mService.getClass()));
                }
                handled = true;
                break;
            default:
                break;
        }

        return handled || super.onOptionsItemSelected(item);
    }

    private boolean isPlayingThisPlaylist() {
        // True only when service and playlist exist and isSamePlaylist matches them; the receivers
        // and controls use it to ignore playback of another playlist.
        return mService != null && mPlaylist != null && mPlaylist.isSamePlaylist(mService.getPlaylist());
    }

    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int position) {
        // Builds a row's menu only for valid positions. The group id names the action for
        // onContextItemSelected and the item id carries the playlist position; group 6 is track
        // info, 1 to 3 the sound settings behind their flags, 4 sharing.
        if (mPlaylist != null && mPlaylist.isValidIndex(position)) {
            AudioItem item = mPlaylist.getItem(position);

            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // Ringtone needs a phone radio as reported by hasTelephony.
            if (mRingtoneEnabled && hasTelephony()) {
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (mNotificationEnabled) {
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (mAlarmEnabled) {
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (mShareTrackEnabled) {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        boolean done = false;

        // Dispatches on the group id and reads the playlist position from the item id; an id of -1
        // or an unknown group passes the item to the superclass.
        int menuIndex = item.getItemId();
        if (menuIndex != -1) {
            done = true;
            int menuGroupId = item.getGroupId();
            switch (menuGroupId) {
                case 1:
                    // Setting a sound needs write-settings access first, then the storage
                    // permission; each missing step is requested, and the chain continues in
                    // onActivityResult and onRequestPermissionsResult. Groups 2 and 3 repeat this
                    // with their own codes.
                    if (mRingtoneEnabled) {
                        if (canWriteSettings()) {
                            requestStoragePermission(REQUEST_PERMISSION_RINGTONE, menuIndex);
                        } else {
                            requestWriteSettingsPermission(REQUEST_PERMISSION_RINGTONE, menuIndex);
                        }
                    }
                    break;
                case 2:
                    if (mNotificationEnabled) {
                        if (canWriteSettings()) {
                            requestStoragePermission(REQUEST_PERMISSION_NOTIFICATION, menuIndex);
                        } else {
                            requestWriteSettingsPermission(REQUEST_PERMISSION_NOTIFICATION, menuIndex);
                        }
                    }
                    break;
                case 3:
                    if (mAlarmEnabled) {
                        if (canWriteSettings()) {
                            requestStoragePermission(REQUEST_PERMISSION_ALARM, menuIndex);
                        } else {
                            requestWriteSettingsPermission(REQUEST_PERMISSION_ALARM, menuIndex);
                        }
                    }
                    break;
                case 4:
                    // Shares the describeItem text for that row, or the app-name text when the row
                    // describes to nothing; a missing row or playlist gets an error toast.
                    if (mShareTrackEnabled) {
                        Intent intent = null;

                        if (mPlaylist != null) {
                            AudioItem audioItem = mPlaylist.getItem(menuIndex);

                            if (audioItem != null) {
                                String trackInfo = describeItem(audioItem);

                                if (trackInfo.length() == 0) {
                                    trackInfo = getString(R.string.listening_to,
                                            AppInfo.getAppName(this, mAccentColor));
                                }
                                intent = new Intent(Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(Intent.EXTRA_TEXT, trackInfo);
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                        if (intent != null) {
                            startActivity(intent);
                        }
                    }
                    break;
                case 6:
                    // Only records the item and opens the progress dialog; the lookup itself
                    // starts in onPrepareDialog.
                    if (mPlaylist != null) {
                        AudioItem audioItem = mPlaylist.getItem(menuIndex);

                        if (audioItem != null) {
                            mPendingItem = audioItem;
                            showDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                    break;
                case 11: // Stream
                    if (mPlaylist != null) {
                        AudioItem audioItem = mPlaylist.getItem(menuIndex);

                        // Only remote, non-live items are handed to the cache service for
                        // streaming.
                        if (audioItem != null && audioItem.isRemote() && !audioItem.type.isLiveStream()) {
                            // IdGenerator.next gives each PendingIntent its own request code, so
                            // intents that differ only in extras still get separate
                            // PendingIntents.
                            int notificationId = IdGenerator.next();
                            Playlist playlist = mPlaylist;
                            String title = audioItem.title;

                            // Builds the PLAY intent for AudioService with the track index, player
                            // type 0, playlist id, manager prefix, the title when present, and a
                            // PendingIntent wrapping a manager load intent for
                            // Audio554133_playlist.json.
                            Intent streamIntent = new Intent("com.mivorio.dev661033.app997082.audio.action.PLAY", null,
                                    this, AudioService.class);

                            streamIntent.putExtra("com.mivorio.dev661033.app997082.extra.TRACK_INDEX", menuIndex);
                            streamIntent.putExtra("com.mivorio.dev661033.app997082.extra.PLAYER_TYPE", 0);
                            if (playlist != null) {
                                streamIntent.putExtra("com.mivorio.dev661033.app997082.extra.PLAYLIST_ID",
                                        playlist.id);
                            }
                            streamIntent.putExtra("com.mivorio.dev661033.app997082.extra.PLAYLIST_MANAGER_PREFIX",
                                    Audio554133_PlaylistManager.getActionPrefix());
                            if (title != null && !title.isEmpty()) {
                                streamIntent.putExtra("com.mivorio.dev661033.app997082.extra.TITLE", title);
                            }

                            Intent reloadIntent = Audio554133_PlaylistManager.createLoadIntent(this,
                                    "Audio554133_playlist.json");
                            streamIntent.putExtra("com.mivorio.dev661033.app997082.extra.PLAYLIST_LOAD_INTENT",
                                    PendingIntent.getService(this, IdGenerator.next(), reloadIntent, 0));

                            PendingIntent streamPending = PendingIntent.getService(this, notificationId,
                                    streamIntent, 0);

                            // With a bound cache service the download starts directly with the
                            // PendingIntent; otherwise a DOWNLOAD intent with AUTOPLAY true and
                            // the same PendingIntent goes to AudioCacheService.
                            if (streamPending != null) {
                                if (mCacheService != null) {
                                    mCacheService.startDownload(audioItem.uri, false, true, streamPending);
                                } else {
                                    Intent startIntent = new Intent("com.mivorio.dev661033.app997082.AudioCache.action.DOWNLOAD",
                                            null, getApplicationContext(), AudioCacheService.class);

                                    startIntent.putExtra("com.mivorio.dev661033.app997082.extra.FROM_URI", audioItem.uri);
                                    startIntent.putExtra("com.mivorio.dev661033.app997082.extra.AUTOPLAY", true);
                                    startIntent.putExtra("com.mivorio.dev661033.app997082.extra.AUTOPLAY_INTENT",
                                            streamPending);
                                    startService(startIntent);
                                }
                                eventName();
                                getString(R.string.Audio554133_activity_title);
                            } else {
                                Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                    break;
                case 12: // Download
                    // Download without playback, limited to remote, non-live items, through the
                    // bound cache service or a DOWNLOAD intent with AUTOPLAY false.
                    if (mPlaylist != null) {
                        AudioItem audioItem = mPlaylist.getItem(menuIndex);

                        if (audioItem != null && audioItem.isRemote() && !audioItem.type.isLiveStream()) {
                            if (mCacheService != null) {
                                mCacheService.download(audioItem.uri);
                            } else {
                                Intent downloadIntent = new Intent("com.mivorio.dev661033.app997082.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);

                                downloadIntent.putExtra("com.mivorio.dev661033.app997082.extra.FROM_URI", audioItem.uri);
                                downloadIntent.putExtra("com.mivorio.dev661033.app997082.extra.AUTOPLAY", false);

                                startService(downloadIntent);
                            }
                        }
                    }
                    break;
                case 13: // Cancel download
                    // Needs a bound cache service; without one nothing happens.
                    if (mPlaylist != null && mCacheService != null) {
                        AudioItem audioItem = mPlaylist.getItem(menuIndex);

                        if (audioItem != null) {
                            mCacheService.cancelDownload(audioItem.uri);
                        }
                    }
                    break;
                case 14:
                    // Groups 14 and 15 both play the selected row.
                    playTrack(menuIndex);
                    eventName();
                    getString(R.string.Audio554133_activity_title);
                    break;
                case 15:
                    playTrack(menuIndex);
                    eventName();
                    getString(R.string.Audio554133_activity_title);
                    break;
                case 16: // Pause
                    // Pause and stop act only on the row the service is currently playing from
                    // this playlist; both reset the resume position and turn auto-resume off
                    // first.
                    if (mService != null && mPlaylist != null) {
                        boolean isPlaying = mPlaylist.isSamePlaylist(mService.getPlaylist())
                                && mPlaylist.isCurrentIndex(menuIndex);

                        if (isPlaying) {
                            mService.resumePosition = 0;
                            mService.setAutoResume(false);
                            startService(new Intent(mService.getPauseAction(), null, this, mService.getClass()));
                        }
                    }
                    break;
                case 17: // Stop playing
                    if (mService != null && mPlaylist != null) {
                        boolean isPlaying = mPlaylist.isSamePlaylist(mService.getPlaylist())
                                && mPlaylist.isCurrentIndex(menuIndex);

                        if (isPlaying) {
                            mService.resumePosition = 0;
                            mService.setAutoResume(false);
                            startService(new Intent(mService.getStopAction(), null, this, mService.getClass()));
                        }
                    }
                    break;
                case 18: // Reset progress
                    // For the track now playing, seeks to 0 and clears its saved progress; for any
                    // other row only the cached progress is cleared, which needs the cache
                    // service. Rows are redrawn when something was reset.
                    if (mService != null && mPlaylist != null) {
                        boolean isPlaying = mPlaylist.isSamePlaylist(mService.getPlaylist())
                                && mPlaylist.isCurrentIndex(menuIndex);
                        boolean reset = false;

                        if (isPlaying) {
                            mService.resumePosition = 0;
                            mService.setAutoResume(false);
                            mService.seekTo(0);
                            if (mCacheService != null) {
                                mCacheService.setItemProgress(mPlaylist.getUri(menuIndex), 0);
                            }
                            reset = true;
                        } else if (mCacheService != null) {
                            mCacheService.setItemProgress(mPlaylist.getUri(menuIndex), 0);
                            reset = true;
                        }
                        if (reset) {
                            RecyclerView.Adapter adapter = mListView.getAdapter();

                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                case 19: // Delete
                    // Deletes the cached file for the row, through the bound service or a DELETE
                    // intent.
                    if (mPlaylist != null) {
                        AudioItem audioItem = mPlaylist.getItem(menuIndex);

                        if (audioItem != null) {
                            if (mCacheService != null) {
                                mCacheService.deleteCacheFile(audioItem.uri);
                            } else {
                                Intent deleteIntent = new Intent("com.mivorio.dev661033.app997082.AudioCache.action.DELETE",
                                        null, getApplicationContext(), AudioCacheService.class);

                                deleteIntent.putExtra("com.mivorio.dev661033.app997082.extra.FROM_URI", audioItem.uri);
                                startService(deleteIntent);
                            }
                        }
                    }
                    break;
                default:
                    done = false;
                    break;
            }
        }
        return done || super.onContextItemSelected(item);
    }

    /**
     * Stores the action and position, then, if storage writing is not granted, shows a rationale
     * dialog where the platform wants one or requests directly; with the permission already held,
     * the action runs at once and the pending pair is cleared.
     */
    private void requestStoragePermission(int requestCode, int requestArg) {
        mPendingRequestCode = requestCode;
        mPendingRequestArg = requestArg;

        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) !=
                PackageManager.PERMISSION_GRANTED) {

            // OK in the rationale dialog starts the request with mPendingRequestCode; the other
            // button or a cancel clears the pending pair.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                ActivityCompat.requestPermissions(Audio554133.this,
                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        mPendingRequestCode);
                                break;
                            default:
                                mPendingRequestCode = -1;
                                mPendingRequestArg = -1;
                                break;
                        }
                    }
                };

                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        mPendingRequestCode = -1;
                        mPendingRequestArg = -1;
                    }
                };

                String message = getString(R.string.file_save_permission_request);

                showPermissionDialog(message, listener, cancelListener);
            } else {
                // The action constant doubles as the request code that onRequestPermissionsResult
                // switches on.
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
            }
        } else {
            // Permission already held: the code maps to the ringtone, notification or alarm type.
            switch (requestCode) {
                case REQUEST_PERMISSION_RINGTONE:
                    setAsRingtone(requestArg, RingtoneManager.TYPE_RINGTONE);
                    break;
                case REQUEST_PERMISSION_NOTIFICATION:
                    setAsRingtone(requestArg, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case REQUEST_PERMISSION_ALARM:
                    setAsRingtone(requestArg, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }

            mPendingRequestCode = -1;
            mPendingRequestArg = -1;
        }
    }

    /**
     * Both buttons share one listener, which tells them apart by its which argument; a cancel goes
     * to cancelListener.
     */
    private void showPermissionDialog(String message, DialogInterface.OnClickListener listener,
                                      DialogInterface.OnCancelListener cancelListener) {
        new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
    }

    /**
     * A grant for one of the three sound codes applies the pending position with the matching
     * type; an empty grantResults counts as denied. The pending pair is cleared afterwards
     * whatever the code, including codes handed to the superclass.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case REQUEST_PERMISSION_RINGTONE:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(mPendingRequestArg, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case REQUEST_PERMISSION_NOTIFICATION:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(mPendingRequestArg, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case REQUEST_PERMISSION_ALARM:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(mPendingRequestArg, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        mPendingRequestCode = -1;
        mPendingRequestArg = -1;
    }

    /**
     * Records the action, then explains that write-settings access is needed; OK opens the system
     * screen for this package with result code REQUEST_WRITE_SETTINGS, and the other button or a
     * cancel clears the pending pair.
     */
    private void requestWriteSettingsPermission(int requestCode, int requestArg) {
        mPendingRequestCode = requestCode;
        mPendingRequestArg = requestArg;

        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE: {
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);

                        intent.setData(Uri.parse("package:com.mivorio.dev661033.app997082"));
                        startActivityForResult(intent, REQUEST_WRITE_SETTINGS);
                        break;
                    }
                    default:
                        mPendingRequestCode = -1;
                        mPendingRequestArg = -1;
                        break;
                }
            }
        };

        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface dialog) {
                mPendingRequestCode = -1;
                mPendingRequestArg = -1;
            }
        };

        String message = getString(R.string.write_settings_permission_request);

        showPermissionDialog(message, listener, cancelListener);
    }

    private boolean canWriteSettings() {
        // Settings.System.canWrite is only called on M and later; earlier versions count as
        // allowed.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? Settings.System.canWrite(this) : true;
    }

    /**
     * Can be called from lookup callbacks; it clears the task and pending item at once and posts
     * the dialog swap to mHandler, which removes dialog 2 + 1 = 3, the progress dialog, then fills
     * and shows the info dialog scrolled to the top.
     */
    void showTrackInfo(final AudioItem item, final ShoutcastInfo shoutcastInfo) {
        mTrackInfoTask = null;
        mPendingItem = null;

        if (mHandler != null) {
            mHandler.post(new Runnable() {
                @Override
                public final void run() {
                    removeDialog(DIALOG_TRACK_INFO + 1);
                    fillTrackInfo(item, shoutcastInfo);
                    mTrackInfoScrollY = 0;
                    mShowingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);
                    isNewBadHtml(item.uri);
                }
            });
        }
    }

    private void fillTrackInfo(AudioItem item, ShoutcastInfo shoutcastInfo) {
        // Info is compared by reference with ShoutcastInfo.empty(), so only that exact instance or
        // null takes the plain path. With metadata, a non-empty song title is appended to the item
        // title after two line separators, so "Radio" and "Tune" give "Radio", a blank line, then
        // "Tune".
        if (shoutcastInfo != null && shoutcastInfo != ShoutcastInfo.empty()) {
            String lineSep = System.getProperty("line.separator");

            if (shoutcastInfo.getSongTitle().length() > 0) {
                mTrackInfoTitle = item.title + lineSep + lineSep + shoutcastInfo.getSongTitle();
            } else {
                mTrackInfoTitle = item.title;
            }

            // Five lines: online or offline by a non-zero status, current and unique listeners,
            // peak, maximum, and bitrate, each from a format string.
            mTrackInfoShoutcast = new StringBuilder()
                    .append(getString(shoutcastInfo.status != 0 ? R.string.metadata_status_online
                            : R.string.metadata_status_offline)).append(lineSep)
                    .append(getString(R.string.metadata_current_listeners,
                            Integer.valueOf(shoutcastInfo.currentListeners),
                            Integer.valueOf(shoutcastInfo.uniqueListeners))).append(lineSep)
                    .append(getString(R.string.metadata_peak_listeners,
                            Integer.valueOf(shoutcastInfo.peakListeners))).append(lineSep)
                    .append(getString(R.string.metadata_max_listeners,
                            Integer.valueOf(shoutcastInfo.maxListeners))).append(lineSep)
                    .append(getString(R.string.metadata_bitrate,
                            Integer.valueOf(shoutcastInfo.bitrate))).toString();
        } else {
            mTrackInfoTitle = item.title;
            mTrackInfoShoutcast = "";
        }

        // Artist, album and year are set empty, so onPrepareDialog hides those sections; only
        // title, metadata and description can show.
        mTrackInfoArtist = "";
        mTrackInfoAlbum = "";
        mTrackInfoYear = "";
        mTrackInfoDescription = item.description;
    }

    private boolean isNewBadHtml(String uri) {
        // True for a non-null uri other than the last one whose lookup failed; a null uri gives
        // false.
        return uri != null && !uri.equals(mLastBad7Html);
    }

    /**
     * Managed dialogs are created once per id and reused until removeDialog, while onPrepareDialog
     * runs before each showing; that is why content and lookups live in onPrepareDialog.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;

        switch (id) {
            case DIALOG_TRACK_INFO:
                mTrackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);

                AlertDialog.Builder b = new AlertDialog.Builder(this);

                // OK and cancel both clear mShowingTrackInfo, so a later save records the dialog
                // as closed.
                b.setTitle(R.string.track_info_dialog_title).setView(mTrackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialogInterface, int which) {
                        mShowingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialogInterface) {
                        mShowingTrackInfo = false;
                    }
                });

                dialog = b.create();
                break;
            case DIALOG_GETTING_TRACK_INFO: {
                ProgressDialog progressDialog = new ProgressDialog(this);

                dialog = progressDialog;

                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                // Cancel stops a running lookup and removes the dialog so the next show creates it
                // afresh; with no task set, the cancel only dismisses it.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialogInterface) {
                        if (mTrackInfoTask != null) {
                            mTrackInfoTask.cancel(true);
                            mTrackInfoTask = null;
                            mPendingItem = null;
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                });
                break;
            }
            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        TextView titleView;
        View separator;
        TextView textView;

        if (id == DIALOG_TRACK_INFO) {
            // Each section is a heading, a separator line and a text, shown only when its string
            // is non-empty and set to GONE otherwise, so empty sections take no space.
            if (mShowingTrackInfo && mTrackInfoView != null) {
                titleView = (TextView) mTrackInfoView.findViewById(R.id.title_text);
                if (titleView != null) {
                    if (mTrackInfoTitle != null && mTrackInfoTitle.length() > 0) {
                        titleView.setText(mTrackInfoTitle);
                    } else {
                        // An empty title shows the track_has_no_title text instead.
                        titleView.setText(getString(R.string.track_has_no_title));
                    }
                }

                View artistHeading = mTrackInfoView.findViewById(R.id.artist_heading);
                separator = mTrackInfoView.findViewById(R.id.artist_line);
                textView = (TextView) mTrackInfoView.findViewById(R.id.artist_text);

                if (mTrackInfoArtist != null && mTrackInfoArtist.length() > 0) {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.VISIBLE);
                    }
                    if (separator != null) {
                        separator.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(mTrackInfoArtist);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.GONE);
                    }
                    if (separator != null) {
                        separator.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                View albumHeading = mTrackInfoView.findViewById(R.id.album_heading);
                separator = mTrackInfoView.findViewById(R.id.album_line);
                textView = (TextView) mTrackInfoView.findViewById(R.id.album_text);

                if (mTrackInfoAlbum != null && mTrackInfoAlbum.length() > 0) {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.VISIBLE);
                    }
                    if (separator != null) {
                        separator.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(mTrackInfoAlbum);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.GONE);
                    }
                    if (separator != null) {
                        separator.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                View yearHeading = mTrackInfoView.findViewById(R.id.year_heading);
                separator = mTrackInfoView.findViewById(R.id.year_line);
                textView = (TextView) mTrackInfoView.findViewById(R.id.year_text);

                if (mTrackInfoYear != null && mTrackInfoYear.length() > 0) {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.VISIBLE);
                    }
                    if (separator != null) {
                        separator.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(mTrackInfoYear);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.GONE);
                    }
                    if (separator != null) {
                        separator.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                View shoutcastHeading = mTrackInfoView.findViewById(R.id.shoutcast_heading);
                separator = mTrackInfoView.findViewById(R.id.shoutcast_line);
                textView = (TextView) mTrackInfoView.findViewById(R.id.shoutcast_text);

                if (mTrackInfoShoutcast != null && mTrackInfoShoutcast.length() > 0) {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    }
                    if (separator != null) {
                        separator.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(mTrackInfoShoutcast);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.GONE);
                    }
                    if (separator != null) {
                        separator.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                View descriptionHeading = mTrackInfoView.findViewById(R.id.description_heading);
                separator = mTrackInfoView.findViewById(R.id.description_line);
                textView = (TextView) mTrackInfoView.findViewById(R.id.description_text);

                if (mTrackInfoDescription != null && mTrackInfoDescription.length() > 0) {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.VISIBLE);
                    }
                    if (separator != null) {
                        separator.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(mTrackInfoDescription);
                        textView.setVisibility(View.VISIBLE);

                        // Restore the saved scroll position
                        final ScrollView scrollView = (ScrollView) mTrackInfoView.findViewById(R.id.scrollview);

                        // The scroll is posted so it runs after the new text is laid out;
                        // scrolling at once would be limited by the old content height.
                        if (scrollView != null) {
                            scrollView.post(new Runnable() {
                                @Override
                                public final void run() {
                                    scrollView.scrollTo(0, mTrackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.GONE);
                    }
                    if (separator != null) {
                        separator.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
            }
        } else if (id == DIALOG_GETTING_TRACK_INFO) {
            // Starting a lookup: live streams use MetadataTask unless the uri failed before,
            // assets use AssetInfoTask on a file descriptor, and other items FileInfoTask on the
            // uri. MetadataTask's result goes straight to showTrackInfo; the other tasks report to
            // Audio554133TrackInfoCallback.
            final AudioItem theItem = mPendingItem;

            if (theItem != null) {
                if (theItem.type.isLiveStream()) {
                    // Skip the lookup if this stream is known to return no metadata
                    if (isNewBadHtml(theItem.uri)) {
                        mPendingItem = theItem;

                        MetadataTask.LoadCallback listener = new MetadataTask.LoadCallback() {
                            @Override
                            public void onLoaded(ShoutcastInfo shoutcastInfo) {
                                showTrackInfo(theItem, shoutcastInfo);
                            }

                            @Override
                            public void onError(String url, int code) {
                                // Only codes -3 and -1 mark the url, so later requests for this
                                // stream skip the metadata lookup.
                                if (code == -3 || code == -1) {
                                    mLastBad7Html = url;
                                }
                            }
                        };

                        MetadataTask task = new MetadataTask(listener);

                        mTrackInfoTask = task;
                        task.execute(new String[]{theItem.uri});
                        return;
                    }
                    // A stream that failed before goes straight to showTrackInfo with empty
                    // metadata.
                    showTrackInfo(theItem, ShoutcastInfo.empty());
                    return;
                }
                mPendingItem = theItem;

                TrackInfoCallback listener = new Audio554133TrackInfoCallback(this, theItem);

                if (theItem.isAsset()) {
                    AssetInfoTask task = new AssetInfoTask(listener);

                    mTrackInfoTask = task;

                    try {
                        String uri = theItem.uri;
                        String path = mPlaylist != null ? mPlaylist.folder : "Audio554133/playlist_59";
                        // Example: folder "Audio554133/playlist_59" and uri "a.mp3" give
                        // "Audio554133/playlist_59/a.mp3"; an empty or null folder leaves the uri
                        // alone.
                        String assetPath = path != null && !"".equals(path) ? path + "/" + uri : uri;

                        task.execute(new AssetFileDescriptor[]{getAssets().openFd(assetPath)});
                        return;
                    } catch (IOException e) {
                        e.printStackTrace();
                        mTrackInfoTask = null;
                        mPendingItem = null;
                        if (mHandler != null) {
                            mHandler.post(new Runnable() {
                                @Override
                                public final void run() {
                                    showTrackInfo(theItem, ShoutcastInfo.empty());
                                }
                            });
                        }
                        return;
                    }
                }
                FileInfoTask task = new FileInfoTask(listener);

                mTrackInfoTask = task;
                task.execute(new String[]{theItem.uri});
                return;
            }
            // No pending item, so the progress dialog is removed; posting defers the removal until
            // this prepare call has returned.
            if (mHandler != null) {
                mHandler.post(new Runnable() {
                    @Override
                    public final void run() {
                        removeDialog(DIALOG_GETTING_TRACK_INFO);
                    }
                });
            }
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Back from the write-settings screen: with access granted and an action pending, the
        // chain moves to the storage permission step; without access the pending pair is cleared.
        // The superclass still sees each result.
        if (requestCode == REQUEST_WRITE_SETTINGS) {
            if (canWriteSettings()) {
                if (mPendingRequestCode != -1 && mPendingRequestArg != -1) {
                    requestStoragePermission(mPendingRequestCode, mPendingRequestArg);
                }
            } else {
                mPendingRequestCode = -1;
                mPendingRequestArg = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    private boolean hasTelephony() {
        TelephonyManager manager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);

        // A missing TelephonyManager counts as telephony present; PHONE_TYPE_NONE marks a device
        // without a phone radio.
        return manager == null || manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Checks that external storage is mounted, the position is valid, the item is not a live
     * stream and, for the ringtone type, that the device has telephony; only then are item, folder
     * and type sent to SetRingtoneService. Each failed check shows its own toast.
     */
    private void setAsRingtone(int adapterIndex, int type) {
        if (!isStorageMounted()) {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, ringtoneTypeLabel(type)),
                    Toast.LENGTH_LONG).show();
            return;
        }

        if (mPlaylist != null) {
            AudioItem item = null;

            if (mPlaylist.isValidIndex(adapterIndex)) {
                item = mPlaylist.getItem(adapterIndex);
            }

            if (item != null) {
                if (item.type.isLiveStream()) {
                    String message = getString(R.string.unable_to_set_live_stream, ringtoneTypeLabel(type));
                    Toast.makeText(this, message, Toast.LENGTH_LONG).show();
                } else if (!hasTelephony() && type == RingtoneManager.TYPE_RINGTONE) {
                    Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                } else {
                    Intent ringtoneIntent = new Intent(this, SetRingtoneService.class);

                    ringtoneIntent.putExtra("com.mivorio.dev661033.app997082.SetRingtoneService.AUDIO_ITEM", item);
                    ringtoneIntent.putExtra("com.mivorio.dev661033.app997082.SetRingtoneService.AUDIO_FOLDER",
                            mPlaylist.folder);
                    ringtoneIntent.putExtra("com.mivorio.dev661033.app997082.SetRingtoneService.RINGTONE_TYPE", type);
                    startService(ringtoneIntent);
                }
            } else {
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Only the three RingtoneManager types have labels; any other type throws
     * IllegalArgumentException.
     */
    private String ringtoneTypeLabel(int type) {
        int labelId;

        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                labelId = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                labelId = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                labelId = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }

        return getString(labelId);
    }

    private static boolean isStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * Examples: title "Song" with artist "Band" and year "1999" gives "Song (Band, 1999)". With
     * album "Live" as well it gives "Song (Band, Live, 1999)". Without a title the uri is used, or
     * "" when that is missing too. A non-empty result is wrapped in the listening_to string.
     */
    private String describeItem(AudioItem audioItem) {
        String description = "";

        if (audioItem != null) {
            description = audioItem.title;
            if (description != null && description.length() > 0) {
                String artist = audioItem.artist;
                String album = audioItem.album;
                String year = audioItem.year;
                boolean haveArtist = false;
                boolean haveAlbum = false;
                boolean haveYear = false;

                if (artist != null && artist.length() > 0) {
                    haveArtist = true;
                }
                if (album != null && album.length() > 0) {
                    haveAlbum = true;
                }
                if (year != null && year.length() > 0) {
                    haveYear = true;
                }
                if (haveArtist || haveAlbum || haveYear) {
                    description += " (";
                    if (haveArtist) {
                        description += artist;
                        if (haveAlbum) {
                            description += ", " + album;
                        }
                        if (haveYear) {
                            description += ", " + year;
                        }
                    } else if (haveAlbum) {
                        description += album;
                        if (haveYear) {
                            description += ", " + year;
                        }
                    } else {
                        description += year;
                    }
                    description += ")";
                }
                // Remote items also carry their uri after a space, so "Song (Band, 1999)" is
                // followed by the uri.
                if (audioItem.isRemote()) {
                    if (description.length() > 0) {
                        description += " ";
                    }
                    description += audioItem.uri;
                }
            } else {
                // Without a title only the uri is used, with no artist, album or year part.
                description = audioItem.uri;
                if (description == null || description.length() == 0) {
                    description = "";
                }
            }
        }
        return description.length() > 0 ? getString(R.string.listening_to, description) : description;
    }

    @Override
    public void onClick(View view) {
        // Play hands mPlaylist to the service and starts its current index, or 0 with no playlist;
        // prev and next go to the service when it plays this playlist and otherwise only move the
        // local current index and redraw the rows.
        if (view == null) {
            return;
        }
        int viewId = view.getId();

        if (viewId == R.id.play) {
            if (mService != null) {
                mService.setPlaylist(mPlaylist);
                mService.resumePosition = 0;
                Intent playIntent = new Intent(mService.getPlayAction(), null, this, mService.getClass());

                playIntent.putExtra("com.mivorio.dev661033.app997082.extra.TRACK_INDEX",
                        mPlaylist != null ? mPlaylist.getCurrentIndex() : 0);
                playIntent.putExtra("com.mivorio.dev661033.app997082.extra.PLAYER_TYPE", 0);
                startService(playIntent);
                eventName();
                getString(R.string.Audio554133_activity_title);
            }
        } else if (viewId == R.id.pause) {
            if (mService != null) {
                startService(new Intent(mService.getPauseAction(), null, this, mService.getClass()));
            }
        } else if (viewId == R.id.stop) {
            if (mService != null) {
                startService(new Intent(mService.getStopAction(), null, this, mService.getClass()));
            }
        } else if (viewId == R.id.prev) {
            if (isPlayingThisPlaylist()) {
                startService(new Intent(mService.getPreviousAction(), null, this, mService.getClass()));
            } else if (mPlaylist != null) {
                mPlaylist.previous();
                RecyclerView.Adapter adapter = mListView.getAdapter();

                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if (viewId == R.id.next) {
            if (isPlayingThisPlaylist()) {
                startService(new Intent(mService.getNextAction(), null, this, mService.getClass()));
            } else if (mPlaylist != null) {
                mPlaylist.next(Playlist.AdvanceReason.MANUAL);
                RecyclerView.Adapter adapter = mListView.getAdapter();

                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if (viewId == R.id.indicator_shuffle) {
            // The shuffle button toggles between SEQUENTIAL and SHUFFLE with a toast.
            if (getPlaybackOrder() == Playlist.ShuffleMode.SEQUENTIAL) {
                setPlaybackOrder(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            } else {
                setPlaybackOrder(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
        } else if (viewId == R.id.indicator_repeat) {
            // The repeat button cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, toasting
            // each step.
            Playlist.RepeatMode repeat = getRepeatMode();

            switch (repeat) {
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

    /**
     * Expands the refresh item's action view as a progress display; before the menu exists the
     * request is stored in mEnableRefreshWhenReady for onCreateOptionsMenu.
     */
    private void enableRefreshAction() {
        if (mRefreshMenuItem != null) {
            MenuItemCompat.expandActionView(mRefreshMenuItem);

            mEnableRefreshWhenReady = false;
        } else {
            mEnableRefreshWhenReady = true;
        }
    }

    /**
     * Collapses the progress view and drops any stored request.
     */
    private void disableRefreshAction() {
        if (mRefreshMenuItem != null) {
            MenuItemCompat.collapseActionView(mRefreshMenuItem);
        }
        mEnableRefreshWhenReady = false;
    }

    /**
     * Re-finds the seek bar and, with no service or another playlist playing, shows the idle
     * state; otherwise it sets range, title, position and total time from the service, restarts
     * the progress loop while playing, and reinstalls the seek listener.
     */
    private void updatePlayerUi() {
        mSeekBar = (SeekBar) findViewById(R.id.seekbar);

        if (mSeekBar != null) {
            if (mService == null || !isPlayingThisPlaylist()) {
                mSeekBar.setEnabled(false);
                mSeekBar.setProgress(0);

                updatePlayButtons(false);

                setCurrentTimeText("0:00");
                setTotalTimeText("0:00");
                setTrackTitle(getString(R.string.no_track));
                stopTitleBlink();

                RecyclerView.Adapter adapter = mListView.getAdapter();

                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                // Service is connected
                mSeekBar.setEnabled(true);

                if (mService.hasCurrentTrack()) {
                    mSeekBar.setMax(mService.getDuration());

                    // The title is replaced only when the view has not been found yet, no text is
                    // stored, or the stored text is no_track, so a message from a broadcast is not
                    // overwritten by each refresh.
                    if (mTrackTitleView == null || mStatusText == null ||
                            mStatusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(mService.getNowPlayingText());
                    }

                    int currentPosition = mService.getPosition();

                    if (currentPosition != -1) {
                        mSeekBar.setProgress(currentPosition);
                        setCurrentTimeText(TimeFormatter.format(currentPosition));
                    } else {
                        mSeekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }

                    int duration = mService.getDuration();

                    if (duration != -1) {
                        setTotalTimeText(TimeFormatter.format(duration));
                    } else {
                        setTotalTimeText("0:00");
                    }
                    if (mService.isPlaying()) {
                        mSeekBar.postDelayed(mProgressUpdater, 1000L);
                    }
                } else {
                    mSeekBar.setProgress(0);
                }

                // A new listener replaces the previous one on each refresh; only user drags seek,
                // and only when the service plays this playlist, though the time label follows the
                // drag either way.
                mSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        if (fromUser && mService != null) {
                            if (isPlayingThisPlaylist()) {
                                mService.seekTo(progress);
                            }
                            setCurrentTimeText(TimeFormatter.format(progress));
                        }
                    }

                    @Override
                    public final void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public final void onStopTrackingTouch(SeekBar seekBar) {
                    }
                });

                // Pause shows only while the service plays this playlist.
                updatePlayButtons(mService.isPlaying());
            }
        }
    }

    /**
     * Asks the manager to load Audio554133_playlist.json no older than maxAgeMillis; the outcome
     * returns as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED, and the latter makes the receiver call
     * expandPlaylist.
     */
    private void loadPlaylist(long maxAgeMillis) {
        Intent loadIntent = new Intent("com.mivorio.dev661033.app997082.Audio554133.PlaylistManager.action.LOAD", null,
                this, Audio554133_PlaylistManager.class);

        loadIntent.putExtra("com.mivorio.dev661033.app997082.PlaylistManager.extra.FILENAME",
                "Audio554133_playlist.json");
        loadIntent.putExtra("com.mivorio.dev661033.app997082.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);

        startService(loadIntent);
    }

    private void savePlaylist() {
        Intent saveIntent = new Intent("com.mivorio.dev661033.app997082.Audio554133.PlaylistManager.action.SAVE", null,
                this, Audio554133_PlaylistManager.class);

        saveIntent.putExtra("com.mivorio.dev661033.app997082.PlaylistManager.extra.FILENAME",
                "Audio554133_playlist.json");

        // The playlist goes into the manager's static slot before the SAVE intent starts.
        Audio554133_PlaylistManager.setCurrentPlaylist(mPlaylist);

        startService(saveIntent);
    }

    private void updatePlayButtons(boolean playing) {
        // Exactly one of play and pause is visible: pause only when playing is true and this
        // playlist is the service's.
        boolean visible = playing && isPlayingThisPlaylist();

        if (mPlayButton == null) {
            mPlayButton = (ImageButton) findViewById(R.id.play);
        }

        if (mPlayButton != null) {
            if (visible) {
                mPlayButton.setVisibility(View.GONE);
            } else {
                mPlayButton.setVisibility(View.VISIBLE);
            }
        }
        if (mPauseButton == null) {
            mPauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (mPauseButton != null) {
            if (visible) {
                mPauseButton.setVisibility(View.VISIBLE);
            } else {
                mPauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * SHUFFLE keeps the current drawable and applies the primary tint; SEQUENTIAL and anything
     * else reset the shuffle drawable with the secondary tint.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode order) {
        ImageButton shuffleIndicator = (ImageButton) findViewById(R.id.indicator_shuffle);

        if (shuffleIndicator != null) {
            switch (order) {
                case SEQUENTIAL:
                    shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    if (TINT_REPEAT_SHUFFLE) {
                        shuffleIndicator.setColorFilter(mSecondaryColor, PorterDuff.Mode.SRC_IN);
                    }
                    break;
                case SHUFFLE:
                    if (TINT_REPEAT_SHUFFLE) {
                        shuffleIndicator.setColorFilter(mPrimaryColor, PorterDuff.Mode.SRC_IN);
                    }
                    break;
                default:
                    shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    if (TINT_REPEAT_SHUFFLE) {
                        shuffleIndicator.setColorFilter(mSecondaryColor, PorterDuff.Mode.SRC_IN);
                    }
                    break;
            }
        }
    }

    /**
     * ONE_TRACK gets its own icon, ALL_TRACKS the plain repeat icon, both with the primary tint;
     * OFF and anything else get the plain icon with the secondary tint.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode mode) {
        ImageView repeatIndicator = (ImageView) findViewById(R.id.indicator_repeat);

        if (repeatIndicator != null) {
            switch (mode) {
                case OFF:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    if (TINT_REPEAT_SHUFFLE) {
                        repeatIndicator.setColorFilter(mSecondaryColor, PorterDuff.Mode.SRC_IN);
                    }
                    break;
                case ONE_TRACK:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    if (TINT_REPEAT_SHUFFLE) {
                        repeatIndicator.setColorFilter(mPrimaryColor, PorterDuff.Mode.SRC_IN);
                    }
                    break;
                case ALL_TRACKS:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
                    if (TINT_REPEAT_SHUFFLE) {
                        repeatIndicator.setColorFilter(mPrimaryColor, PorterDuff.Mode.SRC_IN);
                    }
                    break;
                default:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    if (TINT_REPEAT_SHUFFLE) {
                        repeatIndicator.setColorFilter(mSecondaryColor, PorterDuff.Mode.SRC_IN);
                    }
                    break;
            }
        }
    }

    /**
     * One Toast is reused so quick repeated presses update its text instead of queuing several
     * toasts.
     */
    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            if (mToast == null) {
                mToast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (mToast != null) {
                mToast.setText(message);
                mToast.show();
            }
        }
    }

    /**
     * The time and title setters find their views lazily and do nothing while the view is missing;
     * setTrackTitle still records the text in mStatusText.
     */
    private void setTotalTimeText(String text) {
        if (mTotalTimeView == null) {
            mTotalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (mTotalTimeView != null) {
            mTotalTimeView.setText(text);
        }
    }

    private void setCurrentTimeText(String text) {
        if (mCurrentTimeView == null) {
            mCurrentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (mCurrentTimeView != null) {
            mCurrentTimeView.setText(text);
        }
    }

    private void setTrackTitle(String text) {
        mStatusText = text;
        if (mTrackTitleView == null) {
            mTrackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (mTrackTitleView != null) {
            mTrackTitleView.setText(text);
        }
    }

    private void stopTitleBlink() {
        // Acts only when the time view exists; the forced VISIBLE keeps the label from stopping in
        // a hidden blink phase.
        if (blinkTimer != null && mCurrentTimeView != null) {
            blinkTimer.stop();
            mCurrentTimeView.setVisibility(View.VISIBLE);
        }
    }

    private void startTitleBlink() {
        if (blinkTimer != null) {
            blinkTimer.start();
        }
    }

    /**
     * Puts the seek bar back to 0 and the current time to "0:00" when the service stops.
     */
    private void resetSeekBar() {
        if (mSeekBar == null) {
            mSeekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (mSeekBar != null) {
            mSeekBar.setProgress(0);
        }
        setCurrentTimeText("0:00");
    }

    private boolean cacheFileExists(String path) {
        // Maps a cache file name to a path through the cache service; false with no cache service
        // or an empty name.
        return mCacheService != null && path != null && path.length() > 0
                && new File(mCacheService.getItemPath(path)).exists();
    }

    // Keeps the service's playback position when it is handed the given playlist
    private void syncServicePlaylist(Playlist playlist) {
        // If the service has no playlist it simply receives this one. If its playlist equals
        // mPlaylist, only the player state is copied. If it comes from another source, nothing
        // changes and the service keeps its own. Otherwise the service's current item is located
        // in the new playlist.
        if (mService != null && playlist != null) {
            Playlist servicePlaylist = mService.getPlaylist();

            if (servicePlaylist != null) {

                if (!servicePlaylist.isEqualTo(mPlaylist)) {
                    if (!servicePlaylist.isSamePlaylist(playlist)) {
                        return;
                    }
                    int trackIndex = servicePlaylist.getCurrentIndex();

                    // The old index is kept only when it still points at the service's current
                    // item; otherwise the item is searched by object, then by uri. Example: if
                    // index 4 of the service playlist no longer holds the current item and the new
                    // list holds it at 2, the new playlist gets index 2.
                    if (trackIndex == -1 || !AudioItem.same(servicePlaylist.getItem(trackIndex),
                            mService.getCurrentItem())) {
                        AudioItem currentItem = mService.getCurrentItem();
                        if (currentItem != null) {
                            // Attempt to find the same item in the new playlist
                            trackIndex = playlist.indexOf(currentItem);
                            if (trackIndex == -1) {
                                trackIndex = playlist.indexOf(currentItem.uri);
                            }
                        } else {
                            trackIndex = -1;
                        }
                    }
                    if (playlist.isValidIndex(trackIndex)) {
                        playlist.setCurrentIndex(trackIndex);
                    }
                }
                // Copies the service's playback state into the playlist.
                playlist.playerState = mService.getState();
            }
            mService.setPlaylist(playlist);
            mService.resumePosition = 0;
        }
    }

    private void updateIndicators() {
        // Redraws both indicators from the current modes.
        updateShuffleIndicator(getPlaybackOrder());
        updateRepeatIndicator(getRepeatMode());
    }

    private static boolean shouldRefreshPlayerUi() {
        return true;
    }

    private static boolean isProgressLogEnabled() {
        return false;
    }

    private static boolean shouldShowNowPlaying() {
        return true;
    }

    private static boolean isAutoStartEnabled() {
        return false;
    }

    @Override
    protected final String getActivityType() {
        return "Audio";
    }

    /**
     * Empty body, so the superclass's onUserLeaveHint does not run for this screen.
     */
    @Override
    protected void onUserLeaveHint() {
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
     * Handles manager results: a loaded or expanded playlist replaces mPlaylist, keeps the saved
     * modes, is synced to the service and shown; a not-loaded result starts an expansion; an
     * expansion error ends the progress display.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.mivorio.dev661033.app997082.Audio554133.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed against the old mPlaylist before it is replaced; false only when a
                // service holds a playlist from a different source.
                boolean samePlaylist = !(mService == null || mService.getPlaylist() != null &&
                        !mService.getPlaylist().isSamePlaylist(mPlaylist));
                // Modes are read before the swap, so the preferences, or failing those the old
                // playlist, decide them rather than the loaded file.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getPlaybackOrder();
                Playlist loadedPlaylist = Audio554133_PlaylistManager.getCurrentPlaylist();

                if (loadedPlaylist != null) {
                    mPlaylist = loadedPlaylist;
                    mPlaylist.repeatMode = repeatMode;
                    mPlaylist.shuffleMode = shuffleMode;
                    syncServicePlaylist(mPlaylist);

                    // Fill in the UI
                    refreshPlaylistList();
                    updateIndicators();
                    // Writes the loaded playlist back through the manager, carrying the modes just
                    // set.
                    savePlaylist();

                    // When the service was on the same source, it is handed the new playlist
                    // object.
                    if (samePlaylist) {
                        mService.setPlaylist(mPlaylist);
                        mService.resumePosition = 0;
                    }

                    shouldRefreshPlayerUi();
                    updatePlayerUi();
                    isProgressLogEnabled();

                    // A service paused on this playlist restarts the blink.
                    if (mService != null && isPlayingThisPlaylist() &&
                            mService.getState() == AudioService.PlaybackState.Paused) {
                        startTitleBlink();
                    }
                    isAutoStartEnabled();
                }
                // The progress display ends whether or not a playlist came back.
                disableRefreshAction();
            } else if ("com.mivorio.dev661033.app997082.Audio554133.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
                    .equals(action)) {
                // No saved playlist was loaded, so the list is rebuilt; that ends in
                // PLAYLIST_EXPANDED.
                expandPlaylist();
            } else if ("com.mivorio.dev661033.app997082.Audio554133.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
                    .equals(action)) {
                // Same steps as PLAYLIST_LOADED without the save, which the EXPAND intent already
                // requested, and without the player UI refresh.
                boolean samePlaylist = !(mService == null || mService.getPlaylist() != null &&
                        !mService.getPlaylist().isSamePlaylist(mPlaylist));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getPlaybackOrder();
                Playlist loadedPlaylist = Audio554133_PlaylistManager.getCurrentPlaylist();

                if (loadedPlaylist != null) {
                    mPlaylist = loadedPlaylist;
                    mPlaylist.repeatMode = repeatMode;
                    mPlaylist.shuffleMode = shuffleMode;
                    syncServicePlaylist(mPlaylist);

                    // Fill in the UI
                    refreshPlaylistList();
                    updateIndicators();

                    if (samePlaylist) {
                        mService.setPlaylist(mPlaylist);
                        mService.resumePosition = 0;
                    }
                    isAutoStartEnabled();
                }

                disableRefreshAction();
            } else if ("com.mivorio.dev661033.app997082.Audio554133.PlaylistManager.broadcast.PLAYLIST_SAVED"
                    .equals(action)) {
            } else if ("com.mivorio.dev661033.app997082.Audio554133.PlaylistManager.broadcast.ERROR".equals(action)) {
                // The status extra names a PlaylistStatus constant, and valueOf throws for other
                // text; only ERROR_EXPANDING ends the progress display.
                String status = intent.getStringExtra("com.mivorio.dev661033.app997082.PlaylistManager.extra.STATUS");

                if (status != null) {
                    switch (PlaylistStatus.valueOf(status)) {
                        case ERROR_SAVING:
                            break;
                        case ERROR_LOADING:
                            break;
                        case ERROR_EXPANDING:
                            disableRefreshAction();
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
            isAutoStartEnabled();
        }
    }

    /**
     * Applies player events to the controls, but only while this playlist is the service's
     * playlist.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // Ignore notifications about other playlists
            if (!isPlayingThisPlaylist()) {
                // Drops each event when the service plays another playlist or either side is
                // missing.
                return;
            }

            if ("com.mivorio.dev661033.app997082.broadcast.STATE_CHANGED".equals(action)) {
                String state = intent.getStringExtra("com.mivorio.dev661033.app997082.extra.STATE");
                intent.getIntExtra("com.mivorio.dev661033.app997082.extra.PLAYER_TYPE", 0);

                // The state name is parsed with valueOf, so a missing or unknown name throws.
                switch (AudioService.PlaybackState.valueOf(state)) {
                    // Preparing shows pause, resets the position and takes the title from the
                    // service.
                    case Preparing:
                        if (mService != null) {
                            setTrackTitle(mService.getNowPlayingText());
                        }
                        updatePlayButtons(true);
                        stopTitleBlink();
                        if (mSeekBar != null) {
                            mSeekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;
                    // Stopped resets the seek bar and buttons and blanks the title unless it
                    // already reads no_track.
                    case Stopped:
                        resetSeekBar();
                        updatePlayButtons(false);
                        stopTitleBlink();

                        if (mStatusText != null && !mStatusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    // Playing does a full refresh, which also restarts the progress loop.
                    case Playing:
                        shouldRefreshPlayerUi();
                        updatePlayerUi();
                        updatePlayButtons(true);
                        stopTitleBlink();
                        break;
                    case Paused:
                        updatePlayButtons(false);
                        startTitleBlink();
                        break;
                    default:
                        break;
                }
                // Rows are redrawn after each state event.
                RecyclerView.Adapter adapter = mListView.getAdapter();

                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.mivorio.dev661033.app997082.broadcast.POSITION_CHANGED".equals(action)) {
                if (mSeekBar != null) {
                    // The position extra reads as 0 when absent.
                    int position = intent.getIntExtra("com.mivorio.dev661033.app997082.extra.SEEK_POSITION", 0);

                    mSeekBar.setProgress(position);
                    setCurrentTimeText(TimeFormatter.format(position));
                } else {
                    isProgressLogEnabled();
                }
            } else if ("com.mivorio.dev661033.app997082.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                shouldShowNowPlaying();
                String nowPlayingText = intent.getStringExtra("com.mivorio.dev661033.app997082.extra.NOW_PLAYING_TEXT");

                // Empty text becomes no_track; with the service stopped and a real title showing,
                // the title is blanked instead of replaced. Example: stopped with "Song" shown and
                // new text "Next" gives "".
                if (nowPlayingText == null || nowPlayingText.length() == 0) {
                    nowPlayingText = getString(R.string.no_track);
                } else if (mService != null && mService.getState() == AudioService.PlaybackState.Stopped &&
                        mStatusText != null && !mStatusText.equals(getString(R.string.no_track))) {
                    nowPlayingText = "";
                }
                setTrackTitle(nowPlayingText);
            } else if ("com.mivorio.dev661033.app997082.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("com.mivorio.dev661033.app997082.broadcast.ERROR".equals(action)) {
                String message = intent.getStringExtra("com.mivorio.dev661033.app997082.extra.ERROR_MESSAGE");

                // Errors are shown in the title slot; a missing message leaves the title alone.
                if (message != null) {
                    setTrackTitle(message);
                }
            }
        }
    }

    /**
     * Reconciles the cache table with this playlist: a cached flag is cleared when caching is off
     * or the file is gone, and a DOWNLOADED row without the flag gets it if the file exists or
     * falls back to NONE. With a player service it also starts queued auto-downloads and sets
     * PLAYING, STREAMING, PAUSED or STOPPED statuses. It returns whether anything changed, and
     * onPostExecute then redraws the rows.
     */
    final class AudioCacheSyncTask extends AsyncTask<Object, Void, Boolean> {
        /**
         * The activity whose playlist and services the task reads.
         */
        Audio554133 owner;

        @Override
        protected final Boolean doInBackground(Object... params) {
            Playlist playlist = owner.mPlaylist;
            boolean cacheTableDirty = false;

            if (playlist != null && owner.mCacheService != null) {
                boolean cacheEnabled = CacheSettings.isCacheEnabled();
                boolean autoDownload = CacheSettings.isAutoDownloadEnabled();

                if (owner.mService != null) {
                    // Rows are treated as current only when the service plays this playlist; the
                    // isCurrentPlaylist checks below keep status changes off rows while another
                    // playlist plays.
                    boolean isCurrentPlaylist = owner.mPlaylist.isSamePlaylist(owner.mService.getPlaylist());
                    AudioItem currentItem = isCurrentPlaylist ? owner.mService.getCurrentItem() : AudioItem.empty();
                    int size = owner.mPlaylist.size();

                    // The loop checks isCancelled on each row, so the cancel in onStop stops it
                    // partway.
                    for (int i = 0; i < size && !isCancelled(); i++) {
                        AudioItem item = owner.mPlaylist.getItem(i);

                        if (item != null) {
                            String uri = item.uri;
                            boolean isCurrent = item.matches(currentItem);

                            if (owner.mCacheService.containsItem(uri)) {
                                CacheItem cacheItem = owner.mCacheService.getCacheItem(uri);

                                if (cacheItem.cached) {
                                    if (!(cacheEnabled && owner.cacheFileExists(cacheItem.fileName))) {
                                        owner.mCacheService.setItemFlag(uri, false);
                                        cacheTableDirty = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (cacheEnabled && owner.cacheFileExists(cacheItem.fileName)) {
                                        owner.mCacheService.setItemFlag(uri, true);
                                    } else {
                                        owner.mCacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                    cacheTableDirty = true;
                                }

                                CacheItem.CacheState cacheState = cacheItem.state;

                                // With auto-download on, QUEUED remote non-live items are
                                // downloaded; PLAYING or STREAMING rows that are not the service's
                                // current item become STOPPED.
                                if (autoDownload && cacheState == CacheItem.CacheState.QUEUED) {
                                    if (item.isRemote() && !item.type.isLiveStream()) {
                                        owner.mCacheService.download(item.uri);
                                    }
                                } else if ((cacheState == CacheItem.CacheState.PLAYING
                                        || cacheState == CacheItem.CacheState.STREAMING)
                                        && (!isCurrentPlaylist || !isCurrent)) {
                                    owner.mCacheService.setItemStatus(uri, CacheItem.CacheState.STOPPED);
                                    cacheTableDirty = true;
                                }
                            }
                            // The current row takes STREAMING or PLAYING while playing, PAUSED
                            // while paused, and is left as it is otherwise.
                            if (isCurrentPlaylist && isCurrent) {
                                if (owner.mService.isPlaying()) {
                                    if (owner.mService.isStreaming()) {
                                        owner.mCacheService.setItemStatus(uri, CacheItem.CacheState.STREAMING);
                                    } else {
                                        owner.mCacheService.setItemStatus(uri, CacheItem.CacheState.PLAYING);
                                    }
                                } else {
                                    if (!owner.mService.isPaused()) {
                                        continue;
                                    }
                                    owner.mCacheService.setItemStatus(uri, CacheItem.CacheState.PAUSED);
                                }
                                cacheTableDirty = true;
                            }
                        }
                    }
                } else {
                    // Without a player service only the cached flags and DOWNLOADED rows are
                    // reconciled.
                    int size = owner.mPlaylist.size();

                    for (int i = 0; i < size && !isCancelled(); i++) {
                        AudioItem item = owner.mPlaylist.getItem(i);

                        if (item != null) {
                            String uri = item.uri;

                            if (owner.mCacheService.containsItem(uri)) {
                                CacheItem cacheItem = owner.mCacheService.getCacheItem(uri);

                                if (cacheItem.cached) {
                                    if (cacheEnabled && owner.cacheFileExists(cacheItem.fileName)) {
                                        continue;
                                    }
                                    owner.mCacheService.setItemFlag(uri, false);
                                } else {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (cacheEnabled && owner.cacheFileExists(cacheItem.fileName)) {
                                        owner.mCacheService.setItemFlag(uri, true);
                                    } else {
                                        owner.mCacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                }
                                cacheTableDirty = true;
                            }
                        }
                    }
                }
            } else if (owner.mPlaylist != null) {
                AudioCacheService service = owner.mCacheService;
            }
            return cacheTableDirty;
        }

        @Override
        protected final void onPostExecute(Boolean dirty) {
            // Redraws only when the task was not canceled, something changed and the list still
            // exists.
            if (!isCancelled() && dirty && owner.mListView != null) {
                RecyclerView.Adapter adapter = owner.mListView.getAdapter();

                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }

        @Override
        protected final void onCancelled() {
        }
    }
}
