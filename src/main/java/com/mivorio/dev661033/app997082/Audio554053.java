/*
 * Drives an audio playlist screen: it builds or requests a playlist, shows it in a RecyclerView,
 * and controls playback by sending intents to AudioService, which it binds in onStart and unbinds
 * in onStop. Expandable playlists go through Audio554053_PlaylistManager: load, save and expand
 * requests are started as service intents, the manager holds the list in a static slot, and
 * PlaylistManagerReceiver adopts it when the matching local broadcast arrives.
 * AudioServiceReceiver keeps the play/pause buttons, seek bar, title and blinking time label in
 * step with state broadcasts, but only while the service plays this activity's list. Context-menu
 * actions set ringtones through a write-settings then storage permission chain, share track text,
 * manage the download cache, or fetch track info in a progress dialog followed by an info dialog.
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

public class Audio554053 extends MivorioActivity
        implements View.OnClickListener,
        PlaylistAdapter.ContextMenuListener,
        PlaylistAdapter.ItemClickListener
{
    /**
     * Ids passed to showDialog; onCreateDialog and onPrepareDialog switch on them, and any other
     * id is handed to the superclass.
     */
    private static final int TRACK_INFO_DIALOG = 2;
    private static final int PROGRESS_DIALOG = 3;

    private static boolean firstRun = true;

    /**
     * Shared by every instance of the activity; isAdEnabled asks it with the fixed key "none".
     */
    private static AdConfig helper = new AdConfig();
    @Override
    protected final boolean isAdEnabled() {return helper.isEnabled(this, "none");}
    @Override
    public final String[] getActivityClasses() {return getResources().getStringArray(R.array.activity_000_classes);}
    @Override
    protected final String getActivityType() {return "Audio";}
    @Override
    protected final String getActivityTitle() {return getString(R.string.Audio554053_activity_title);}
    /**
     * Yields "audio_event": "Audio" lowercased is "audio", then the suffix is appended.
     */
    private static String getEventName() {return "Audio".toLowerCase() + "_event";}
    @Override
    protected final void setContentLayout() {setContentView(R.layout.audio_main);}

    /**
     * Stays -1 until onCreate resolves it with AppInfo.getAppNameResId; the share actions pass it
     * to AppInfo.getAppName when they fall back to the app name.
     */
    int themeIndex = -1;
    /**
     * A ringtone request waiting on permissions: the type (1 ringtone, 2 notification sound, 3
     * alarm, matching the context-menu group ids) and the track index. Both are -1 when nothing is
     * pending and are reset to -1 on each outcome of the permission chain.
     */
    private int pendingRequestType = -1;
    private int pendingRequestIndex = -1;

    private AudioService audioService;
    private boolean serviceBound;
    /**
     * bindRequested is set as soon as bindService is called, before onServiceConnected sets
     * serviceBound, so onStart does not bind a second time and onStop still unbinds when the
     * connection has not arrived yet.
     */
    private boolean bindRequested;
    private PlayerType playerType = PlayerType.STREAM;
    private PlaylistSyncTask loadTask;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    /**
     * One Toast reused by showToast, so rapid taps on the shuffle and repeat indicators replace
     * its text instead of queueing several toasts.
     */
    private Toast toast = null;

    private int controlsColor;
    /**
     * activeColor tints play, pause, skip, title and time views and an enabled shuffle or repeat
     * indicator; inactiveColor tints those indicators when off. applyThemeColors overwrites both
     * in onCreate and whenever toolbar colors change.
     */
    private int activeColor = 0xdfffffff;
    private int inactiveColor = 0xdfffffff;

    /**
     * These flags gate both the context-menu entries and their handlers; with the initial values
     * only track info and share entries are offered. shareMenuAllowed instead controls the toolbar
     * share action.
     */
    private boolean ringtoneAllowed = false;
    private boolean notificationAllowed = false;
    private boolean alarmAllowed = false;
    private boolean shareAllowed = true;
    private boolean shareMenuAllowed = true;

    private AudioCacheService audioCacheService;
    private boolean cacheBound;
    private PlaylistLoadTask cacheLoader;
    private TextView trackTitleView;
    private SeekBar seekBar;
    private TextView timeTotalView;
    private TextView timeCurrentView;
    /**
     * Visibility the blink timer applies on its next tick; starting from false, the first tick
     * hides the elapsed time and the second shows it again.
     */
    private boolean blinkVisible = false;
    private final Handler handler = new Handler();
    /**
     * Inflated by onCreateDialog for the info dialog and read by onPrepareDialog and
     * onSaveInstanceState, so it is null until that dialog is first created.
     */
    private View trackInfoView;
    /**
     * Text shown in the track info dialog, filled by showTrackInfo and saved in
     * onSaveInstanceState so the dialog content survives recreation; trackInfoScrollY is the
     * description's scroll offset.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * pendingItem is the track whose info is being fetched and pendingTask the running lookup;
     * both are cleared when a result arrives or the progress dialog is cancelled. pendingItem is
     * also saved in the bundle, and onCreate then treats track info as pending.
     */
    AudioItem pendingItem;
    TrackInfoTask pendingTask;
    /**
     * URI of the last stream whose metadata lookup failed with code -3 or -1; isNewText compares
     * against it so the same URI is not requested again.
     */
    volatile String lastBadHtml;

    private ImageButton playButton;
    private ImageButton pauseButton;
    private AudioServiceReceiver audioServiceReceiver;
    /**
     * Track index from the launching intent's AutoPlayTrack extra, or -1; consumed by
     * onServiceConnected or setupPlaylistAdapter, whichever finds both playlist and service first,
     * and reset to -1 there.
     */
    private int autoPlayIndex = -1;
    private boolean autoPlayFirst;
    /**
     * Rotation of the default display captured at the end of onCreate; -1 when no display is
     * available.
     */
    private int lastRotation = -1;
    /**
     * Set in onRetainCustomNonConfigurationInstance, which runs when the activity is recreated for
     * a configuration change, and cleared in onPause.
     */
    private boolean configChanging;
    /**
     * needRefresh keeps the refresh menu item for expandable playlists; progressWhenReady
     * remembers a request to show refresh progress made before the menu existed, and
     * onCreateOptionsMenu replays it. Both survive recreation through the bundle.
     */
    private boolean needRefresh;
    private boolean progressWhenReady;
    /**
     * Null until onCreateOptionsMenu finds the refresh item, and null whenever the menu has no
     * refresh item; showRefreshAction and hideRefreshAction check it before touching the action
     * view.
     */
    private MenuItem refreshMenuItem;
    /**
     * Toggles the elapsed-time label on each tick while playback is paused; started on Paused
     * states and stopped through stopBlinking, which also makes the label visible again.
     */
    private BlinkTimer blinker = new BlinkTimer(new Runnable()
    {
        @Override
        public final void run()
        {
            if(timeCurrentView != null)
            {
                if(blinkVisible)
                    timeCurrentView.setVisibility(View.VISIBLE);
                else
                    timeCurrentView.setVisibility(View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });

    protected LinearLayoutManager layoutManager;
    protected RecyclerView recyclerView;
    /**
     * True when the resource arrays describe a playlist the manager must expand; decides whether
     * the list is loaded, saved and refreshed through the manager or built directly from
     * resources.
     */
    private boolean playlistExpandable;
    /**
     * True from showTrackInfo until the info dialog is dismissed with OK or cancelled; saved in
     * the bundle and checked by onPrepareDialog before it fills the views.
     */
    boolean showingTrackInfo;
    private Playlist playlist;
    /**
     * Last text given to setTrackTitle, kept even when the title view is missing; saved in the
     * bundle and compared with the no_track string to decide whether stopping blanks the title.
     */
    private String statusText;
    private LocalBroadcastManager broadcastManager;

    /**
     * Refreshes the seek bar and elapsed time once a second while the service reports playing; it
     * reposts itself only while isPlaying is true, so a pause or stop ends the loop and
     * updatePlaybackUi starts it again.
     */
    private Runnable progressUpdater = new Runnable()
    {
        @Override
        public final void run()
        {
            if(audioService == null)
                return;

            if(seekBar == null)
                return;

            // get the current playback position and load it into the seekbar
            final int seekPosition = audioService.getPosition();
            // A position of -1 means none is known: the label shows 0:00 and SeekBar clamps the -1
            // progress to its minimum of 0.
            if(seekPosition != -1)
            {
                seekBar.setProgress(seekPosition);
                setCurrentTime(TimeFormatter.format(seekPosition));
            }
            else
            {
                seekBar.setProgress(seekPosition);
                setCurrentTime("0:00");
            }
            if(audioService.isPlaying())
            {
                final int updateInterval = 1000;
                seekBar.postDelayed(this, updateInterval);
            }
        }
    };

    /**
     * Receives the AudioService instance once a bindService call from onStart or playTrackAt
     * succeeds, then syncs playlists and runs any pending auto-play.
     */
    private ServiceConnection audioConnection = new ServiceConnection()
    {
        @Override
        public final void onServiceConnected(final ComponentName name,
                                       final IBinder service)
        {
            // The service is reached through the binder's serviceReference; the result is
            // null-checked below before any playlist work.
            ServiceBinder binder = (ServiceBinder)service;
            audioService = (AudioService)binder.serviceReference.get();
            serviceBound = true;

            // Runs before the playlist hand-off below; when the service is not playing this list
            // the controls are reset to the no-track state.
            updatePlaybackUi();

            if(audioService != null)
            {
                // Reconnecting to a service that is paused on this list restarts the blinking so
                // the paused look is restored without waiting for a state broadcast.
                if(isServicePlayingPlaylist())
                {
                    AudioService.PlaybackState state = audioService.getState();
                    if(state == AudioService.PlaybackState.Paused)
                    {
                        if(blinker != null)
                            blinker.start();
                    }
                }
            }

            if(playlist != null && audioService != null)
            {
                // update our list so that playing tracks are shown properly
                final Playlist tempPlaylist = audioService.getPlaylist();
                // A missing or empty service list receives ours; a service list with the same
                // identity replaces ours instead, so the adapter draws the service's current track
                // and state. Auto-resume is switched off in both cases.
                if(tempPlaylist == null ||
                    tempPlaylist.size() == 0)
                {
                    audioService.setPlaylist(playlist);
                    audioService.resumePosition = 0;
                    audioService.setAutoResume(false);
                }
                else if(playlist.isSamePlaylist(tempPlaylist))
                {
                    playlist = tempPlaylist;
                    audioService.resumePosition = 0;
                    audioService.setAutoResume(false);
                    PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
                    if(adapter != null)
                        adapter.setPlaylist(tempPlaylist);
                }

                // Auto-play runs here when the service arrives after the playlist;
                // setupPlaylistAdapter handles the reverse order. Clearing autoPlayIndex keeps a
                // later reconnect from replaying the track.
                if(autoPlayIndex >= 0)
                {
                    playTrackAt(autoPlayIndex);
                    autoPlayIndex = -1;
                    autoPlayFirst = false;
                }
                else if(autoPlayFirst)
                {
                    playTrackAt(0);
                    autoPlayFirst = false;
                }
            }

            // Indicators are refreshed from the stored modes once the service is known, since the
            // mode getters can fall back to the service's values.
            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }

        @Override
        public final void onServiceDisconnected(final ComponentName name)
        {
            serviceBound = false;
        }
    };

    /**
     * On connect, selects audio_cache.dat as the cache in use and merges this screen's own cache
     * file into it; on disconnect the cache loader reference is dropped as well.
     */
    private ServiceConnection cacheConnection = new ServiceConnection()
    {
        @Override
        public final void onServiceConnected(final ComponentName name,
                                             final IBinder service)
        {
            ServiceBinder binder = (ServiceBinder)service;
            audioCacheService = (AudioCacheService)binder.serviceReference.get();
            cacheBound = true;
            audioCacheService.setCurrentCache("audio_cache.dat");
            audioCacheService.mergeCache("Audio554053_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(final ComponentName name)
        {
            cacheBound = false;
            cacheLoader = null;
        }
    };

    @Override
    protected final void onToolbarColorsChanged(final int toolbarColor, final int accentColor)
    {
        // A toolbar color of -1 leaves the controls background as it is; the accent is applied
        // either way, where -1 makes applyThemeColors derive it from the theme.
        if (toolbarColor != -1)
        {
            controlsColor = toolbarColor;
            final LinearLayout controlsLayout = findViewById(R.id.music_controls);
            if(controlsLayout != null)
                controlsLayout.setBackgroundColor(controlsColor);
        }
        applyThemeColors(accentColor);
    }

    private void applyThemeColors(final int themeAccentColor)
    {
        // With no accent (-1), the active color comes from the toolbar theme's text color when
        // that theme attribute resolves; otherwise activeColor keeps its previous value.
        if(themeAccentColor == -1)
        {
            int themeId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
            if(themeId != 0)
                activeColor = ThemeUtils.getControlColor(ThemeUtils.getTextColor(this, themeId));
        }
        else
            activeColor = themeAccentColor;

        // inactiveColor starts equal to activeColor and becomes the theme's secondary color only
        // when the toolbar theme resolves, so without that theme enabled and disabled indicators
        // look the same.
        inactiveColor = activeColor;
        int themeId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
        if(themeId != 0)
            inactiveColor = ThemeUtils.getSecondaryColor(ThemeUtils.getTextColor(this, themeId), activeColor);

        // Each lookup is null-checked so layouts lacking a control still work; shuffle and repeat
        // get the inactive tint here, and updateShuffleIndicator or updateRepeatIndicator switch
        // them to active when enabled.
        ImageView playImageView = findViewById(R.id.play);
        if(playImageView != null)
            playImageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);

        ImageView pauseImageView = findViewById(R.id.pause);
        if(pauseImageView != null)
            pauseImageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);

        TextView titleText = findViewById(R.id.track_title);
        if(titleText != null)
            titleText.setTextColor(activeColor);

        TextView currentText = findViewById(R.id.time_current);
        if(currentText != null)
            currentText.setTextColor(activeColor);

        ImageView prevImageView = findViewById(R.id.prev);
        if(prevImageView != null)
            prevImageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);

        ImageView nextImageView = findViewById(R.id.next);
        if(nextImageView != null)
            nextImageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);

        ImageView shuffleImageView = findViewById(R.id.indicator_shuffle);
        if(shuffleImageView != null)
            shuffleImageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);

        ImageView repeatImageView = findViewById(R.id.indicator_repeat);
        if(repeatImageView != null)
            repeatImageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);

        TextView timeTotalText = findViewById(R.id.time_total);
        if(timeTotalText != null)
            timeTotalText.setTextColor(activeColor);
    }

    /**
     * Builds the controls, restores saved UI state, then takes one of three playlist paths: wait
     * for a manager already loading or expanding, request a load of an expandable list, or build a
     * fixed list from resource arrays.
     */
    @Override
    public void onCreate(final Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        broadcastManager = LocalBroadcastManager.getInstance(this);

        setActivityTitle(R.string.Audio554053_activity_title);

        // the controls layout is inflated manually and hidden when inflating fails
        ViewStub stub = findViewById(R.id.music_controls);
        if(stub != null)
        {
            stub.setLayoutResource(R.layout.music_controls);
            // NO_ID lets the inflated layout keep its own root id instead of taking one from the
            // stub.
            stub.setInflatedId(View.NO_ID);
            View inflated = stub.inflate();
            if(inflated == null)
                stub.setVisibility(View.GONE);
        }
        // Play and pause are kept in fields because setPlayPauseVisible toggles them; the other
        // controls are only wired to onClick.
        if(playButton == null)
            playButton = findViewById(R.id.play);
        if(playButton != null)
            playButton.setOnClickListener(this);
        if(pauseButton == null)
            pauseButton = findViewById(R.id.pause);
        if(pauseButton != null)
            pauseButton.setOnClickListener(this);

        final ImageButton prevButton = findViewById(R.id.prev);
        if(prevButton != null)
            prevButton.setOnClickListener(this);
        final ImageButton nextButton = findViewById(R.id.next);
        if(nextButton != null)
            nextButton.setOnClickListener(this);
        final ImageButton shuffleIndicator = findViewById(R.id.indicator_shuffle);
        if(shuffleIndicator != null)
            shuffleIndicator.setOnClickListener(this);
        final ImageButton repeatIndicator = findViewById(R.id.indicator_repeat);
        if(repeatIndicator != null)
            repeatIndicator.setOnClickListener(this);

        recyclerView = findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if(themeIndex == -1)
            themeIndex = AppInfo.getAppNameResId(this);

        boolean trackInfoPending;
        // A restored pending info item counts as pending track info, which makes the playlist load
        // below use a zero age limit.
        if(savedInstanceState != null)
        {
            // setup from saved state
            trackInfoPending = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = trackInfoPending;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if(pendingItem != null)
                trackInfoPending = true;
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            // setTrackTitle writes statusText back as well, so restoring through it keeps field
            // and view in agreement.
            if(statusText != null)
                setTrackTitle(statusText);

            progressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        else
            trackInfoPending = false;

        Intent intent = getIntent();
        // The auto-play extra is read only on a fresh launch, not when the activity is recreated
        // from a bundle.
        if(intent != null && savedInstanceState == null)
        {
            // started from launcher with request to auto play a specific track
            autoPlayIndex = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        autoPlayFirst = false;

        // While the manager is busy, its broadcast will deliver the playlist; on a fresh launch
        // the flags are computed here, on recreation they come from the bundle. The refresh
        // spinner is shown only for an expansion.
        if(Audio554053_PlaylistManager.isLoadingOrExpanding(this))
        {
            if(savedInstanceState == null)
            {
                needRefresh = playlistExpandable = Playlist.isExpandable(this,
                        R.array.Audio554053_track_types,
                        R.array.Audio554053_track_files);
            }
            if(Audio554053_PlaylistManager.isExpanding(this))
            {
                showRefreshAction();
            }
        }
        else
        {
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Audio554053_track_types,
                    R.array.Audio554053_track_files);
            // Expandable lists are loaded from the saved JSON through the manager; the result
            // arrives at PlaylistManagerReceiver, which asks for an expansion when nothing was
            // loaded.
            if(playlistExpandable)
            {
                // needed by onRestart to see if refresh is required
                needRefresh = true;

                // Zero is used while track info is showing or pending; otherwise 60 * 60 * 24 *
                // 1000 = 86,400,000 ms, the same one-day value onRestart passes.
                long maxAge;
                if(showingTrackInfo || trackInfoPending)
                    maxAge = 0;
                else
                    maxAge = 60 * 60 * 24 * 1000;    // one day max age
                requestLoadPlaylist(maxAge);
            }
            else
            {
                // Fixed lists are built from the four resource arrays in this screen's asset
                // folder, with the stored shuffle and repeat modes and the class name as playlist
                // id.
                Playlist.PlaylistBuilder expander = new Playlist.PlaylistBuilder(this);
                expander.folder = "Audio554053/playlist_5";
                Playlist.PlaylistBuilder resourceExpander = expander.addTracks(this,
                        R.array.Audio554053_track_files,
                        R.array.Audio554053_track_titles,
                        R.array.Audio554053_track_descriptions,
                        R.array.Audio554053_track_types);
                resourceExpander.source = Playlist.PlaylistSource.AUTOMATIC;
                resourceExpander.shuffleMode = getShuffleMode();
                resourceExpander.repeatMode = getRepeatMode();
                resourceExpander.id = getClass().getName();
                playlist = resourceExpander.build();
                setupPlaylistAdapter();
            }
        }
        // Hardware volume keys then adjust music volume while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        final LinearLayout adLayout = (LinearLayout)findViewById(R.id.contentAdLayout);
        AdHelper.loadAd(this, adLayout);

        final Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if(display != null)
            lastRotation = display.getRotation();

        // -1 lets the toolbar theme supply the accent until onToolbarColorsChanged delivers
        // colors.
        applyThemeColors(-1);
    }

    /**
     * Reads the player type, binds the audio service and registers the three local receivers; each
     * registration is guarded by a null field that onStop clears again.
     */
    @Override
    public void onStart()
    {
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);
        if(!serviceBound && !bindRequested)
        {
            // bind to the service to keep it alive for as long as we need to
            bindRequested = true;
            // The START action and a player type of 0 travel with the bind intent;
            // BIND_AUTO_CREATE creates the service if needed and keeps it alive while bound.
            Intent startIntent = new Intent("com.mivorio.dev661033.app997082.audio.action.START", null, this, AudioService.class);
            startIntent.putExtra("com.mivorio.dev661033.app997082.extra.PLAYER_TYPE", 0);
            bindService(
                startIntent,
                audioConnection,
                Context.BIND_AUTO_CREATE);
        }

        if(audioServiceReceiver == null)
        {
            // Only these five service broadcasts reach AudioServiceReceiver; TRACK_CHANGED is
            // accepted but leads to no change.
            IntentFilter audioIntentFilter = new IntentFilter("com.mivorio.dev661033.app997082.broadcast.STATE_CHANGED");
            audioIntentFilter.addAction("com.mivorio.dev661033.app997082.broadcast.NOW_PLAYING_TEXT_CHANGED");
            audioIntentFilter.addAction("com.mivorio.dev661033.app997082.broadcast.POSITION_CHANGED");
            audioIntentFilter.addAction("com.mivorio.dev661033.app997082.broadcast.TRACK_CHANGED");
            audioIntentFilter.addAction("com.mivorio.dev661033.app997082.broadcast.ERROR");
            audioIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if(audioServiceReceiver != null)
                broadcastManager.registerReceiver(audioServiceReceiver, audioIntentFilter);
        }

        if(setRingtoneReceiver == null)
        {
            IntentFilter ringtoneIntentFilter = new IntentFilter("com.mivorio.dev661033.app997082.SetRingtoneService.RINGTONE_SET");
            ringtoneIntentFilter.addAction("com.mivorio.dev661033.app997082.SetRingtoneService.ERROR");
            ringtoneIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if(setRingtoneReceiver != null)
                broadcastManager.registerReceiver(setRingtoneReceiver, ringtoneIntentFilter);
        }

        if(playlistManagerReceiver == null)
        {
            IntentFilter playlistIntentFilter;
            playlistIntentFilter = new IntentFilter("com.mivorio.dev661033.app997082.Audio554053.PlaylistManager.broadcast.PLAYLIST_LOADED");
            playlistIntentFilter.addAction("com.mivorio.dev661033.app997082.Audio554053.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            playlistIntentFilter.addAction("com.mivorio.dev661033.app997082.Audio554053.PlaylistManager.broadcast.PLAYLIST_SAVED");
            playlistIntentFilter.addAction("com.mivorio.dev661033.app997082.Audio554053.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            playlistIntentFilter.addAction("com.mivorio.dev661033.app997082.Audio554053.PlaylistManager.broadcast.ERROR");

            playlistIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if(playlistManagerReceiver != null)
                broadcastManager.registerReceiver(playlistManagerReceiver, playlistIntentFilter);
        }

        // Refreshes controls at once; before the service connects they show the no-track state
        // until onServiceConnected calls this again.
        updatePlaybackUi();
    }

    @Override
    protected void onRestart()
    {
        super.onRestart();
        // For expandable lists, picks up manager work that finished while stopped: an EXPANDED
        // status triggers a new expansion, SAVED a reload of the saved file with the one-day limit
        // of 86,400,000 ms; other states do nothing.
        if(playlistExpandable)
        {
            AdHelper.refresh();

            final PlaylistStatus status = Audio554053_PlaylistManager.getStatus(this);
            if(status == PlaylistStatus.EXPANDED)
            {
                expandPlaylist();
            }
            else if(status == PlaylistStatus.SAVED)
            {
                requestLoadPlaylist(86400000);
            }
        }
    }

    @Override
    public void onResume()
    {
        super.onResume();
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    @Override
    public void onPause()
    {
        // Saves scroll position and current track on every pause, and clears configChanging, which
        // onRetainCustomNonConfigurationInstance may set again afterwards.
        super.onPause();
        saveListPosition();
        configChanging = false;
    }

    @Override
    public final void reloadAds()
    {
        super.reloadAds();
        final LinearLayout adLayout = (LinearLayout)findViewById(R.id.contentAdLayout);
        AdHelper.loadAd(this, adLayout);
    }

    @Override
    public void onStop()
    {
        super.onStop();

        // Skipped while the manager is saving or expanding; an expansion requested by
        // expandPlaylist already asks for a save.
        if(playlistExpandable && !Audio554053_PlaylistManager.isSavingOrExpanding(this))
        {
            requestSavePlaylist();
        }
        if(loadTask != null)
        {
            loadTask.cancel(true);
            loadTask = null;
        }
        // Unbinds even when the connection never arrived, because bindRequested covers the gap
        // between bindService and onServiceConnected.
        if(serviceBound || bindRequested)
        {
            unbindService(audioConnection);
            serviceBound = false;
            bindRequested = false;
        }
        if(audioServiceReceiver != null)
        {
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if(setRingtoneReceiver != null)
        {
            broadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }

        if(playlistManagerReceiver != null)
        {
            broadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        trackTitleView = null;
        seekBar = null;
        stopBlinking();
        hideRefreshAction();
    }

    @Override
    public void onDestroy()
    {
        // Cancels an unfinished track info lookup and drops the references to its item and to the
        // service.
        if(pendingTask != null)
        {
            pendingTask.cancel(true);
            pendingTask = null;
        }
        pendingItem = null;
        audioService = null;
        super.onDestroy();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        // Flags that the activity is being recreated for a configuration change.
        configChanging = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Writes each key that onCreate reads back; the key strings must match on both sides,
     * including "LastBad7Html".
     */
    @Override
    public void onSaveInstanceState(final Bundle outState)
    {
        super.onSaveInstanceState(outState);

        if(pendingItem != null)
            outState.putParcelable("GettingTrackInfo", pendingItem);
        outState.putString("LastBad7Html", lastBadHtml);

        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is read from the dialog's ScrollView only while the dialog shows; when
        // not written, onCreate falls back to 0.
        if(showingTrackInfo)
        {
            if(trackInfoView != null)
            {
                final View scrollView = trackInfoView.findViewById(R.id.scrollview);
                if(scrollView != null)
                {
                    trackInfoScrollY = scrollView.getScrollY();
                    outState.putInt("TrackInfoScrollY", trackInfoScrollY);
                }
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);

        outState.putBoolean("StartProgressWhenActionReady", progressWhenReady);
        outState.putBoolean("NeedRefreshAction", needRefresh);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

        outState.putString("StatusText", statusText);
    }

    @Override
    protected void onRestoreInstanceState(final Bundle savedInstanceState)
    {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onUserLeaveHint()
    {
    }

    /**
     * Asks the manager to rebuild the playlist from the resource arrays, starting from a list
     * built here with this screen's folder, modes and id, stored through setCurrentPlaylist before
     * the service starts.
     */
    private void expandPlaylist()
    {
        Intent intent = new Intent("com.mivorio.dev661033.app997082.Audio554053.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Audio554053_PlaylistManager.class);
        final Playlist.PlaylistBuilder expander = new Playlist.PlaylistBuilder(this);
        expander.folder = "Audio554053/playlist_5";
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.id = getClass().getName();
        Audio554053_PlaylistManager.setCurrentPlaylist(expander.build());
        // the manager will broadcast the result to our receiver
        intent.putExtra("com.mivorio.dev661033.app997082.PlaylistManager.extra.FILES_RES_ID", R.array.Audio554053_track_files);
        intent.putExtra("com.mivorio.dev661033.app997082.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio554053_track_titles);
        intent.putExtra("com.mivorio.dev661033.app997082.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio554053_track_descriptions);
        intent.putExtra("com.mivorio.dev661033.app997082.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio554053_track_types);
        intent.putExtra("com.mivorio.dev661033.app997082.PlaylistManager.extra.FILENAME", "Audio554053_playlist.json");
        // Requests a save of the expanded list to the same JSON file that requestLoadPlaylist
        // reads.
        intent.putExtra("com.mivorio.dev661033.app997082.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        // Starts the refresh spinner; a PLAYLIST_EXPANDED broadcast or an ERROR_EXPANDING status
        // hides it.
        showRefreshAction();
    }

    /**
     * Mirrors service broadcasts into the controls; everything is ignored while the service plays
     * another list, so other playback never changes these controls.
     */
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(final Context context, final Intent intent)
        {
            String action = intent.getAction();
            if(!isServicePlayingPlaylist())
                return;

            if("com.mivorio.dev661033.app997082.broadcast.STATE_CHANGED".equals(action))
            {
                String stateName = intent.getStringExtra("com.mivorio.dev661033.app997082.extra.STATE");
                intent.getIntExtra("com.mivorio.dev661033.app997082.extra.PLAYER_TYPE", 0);
                // valueOf needs the extra to hold an exact PlaybackState name; a null or unknown
                // name throws.
                switch (AudioService.PlaybackState.valueOf(stateName))
                {
                    // Paused shows the play button and blinks the time; Playing and Preparing show
                    // pause and stop blinking; Stopped resets position and title.
                    case Paused:
                        setPlayPauseVisible(false);
                        if(blinker != null)
                            blinker.start();
                        break;
                    // updatePlaybackUi reloads duration and position and restarts the
                    // once-a-second updater, which stops itself when playback pauses.
                    case Playing:
                        updatePlaybackUi();
                        setPlayPauseVisible(true);
                        stopBlinking();
                        break;
                    case Preparing:
                        if(audioService != null)
                        {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        setPlayPauseVisible(true);
                        stopBlinking();
                        if(seekBar != null)
                        {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        break;
                    case Stopped:
                        // onStop nulls seekBar, so it is looked up again before resetting it.
                        if(seekBar == null)
                        {
                            seekBar = findViewById(R.id.seekbar);
                        }
                        if(seekBar != null)
                            seekBar.setProgress(0);
                        setCurrentTime("0:00");
                        setPlayPauseVisible(false);
                        stopBlinking();
                        // The title is blanked unless it already shows the no_track text.
                        if(statusText != null)
                        {
                            final CharSequence noTrack = getString(R.string.no_track);
                            if(!statusText.equals(noTrack))
                                setTrackTitle("");
                        }
                        break;
                }
                // repainting the items reflects the new playback state
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if(adapter != null)
                    adapter.notifyDataSetChanged();
            }
            else if("com.mivorio.dev661033.app997082.broadcast.POSITION_CHANGED".equals(action))
            {
                if(seekBar != null)
                {
                    int position = intent.getIntExtra("com.mivorio.dev661033.app997082.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTime(TimeFormatter.format(position));
                }
            }
            else if("com.mivorio.dev661033.app997082.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
            {
                String newText = intent.getStringExtra("com.mivorio.dev661033.app997082.extra.NOW_PLAYING_TEXT");
                // An empty text becomes no_track; while stopped, a non-empty text is blanked when
                // the current title is set and differs from no_track.
                if(newText == null || newText.length() == 0)
                    newText = getString(R.string.no_track);
                else if(audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped)
                {
                    final CharSequence noTrack = getString(R.string.no_track);
                    if(statusText != null && !statusText.equals(noTrack))
                        newText = "";
                }
                setTrackTitle(newText);
            }
            else if("com.mivorio.dev661033.app997082.broadcast.TRACK_CHANGED".equals(action))
            {
            }
            else if("com.mivorio.dev661033.app997082.broadcast.ERROR".equals(action))
            {
                String errorText = intent.getStringExtra("com.mivorio.dev661033.app997082.extra.ERROR_MESSAGE");
                if(errorText != null)
                    setTrackTitle(errorText);
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(final Context context, final Intent intent)
        {
        }
    }

    /**
     * Creates the adapter on first use or swaps in the new playlist, restores the saved scroll
     * position, then runs any pending auto-play once the service is known too.
     */
    private void setupPlaylistAdapter()
    {
        if(recyclerView == null)
            return;
        if(recyclerView.getAdapter() == null)
        {
            PlaylistAdapter adapter = new PlaylistAdapter(
                this,
                    this,
                    this,
                    playlist,
                R.layout.audio_list_row_audio554053);
            recyclerView.setAdapter(adapter);
        }
        else
        {
            PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
            if(adapter != null)
                adapter.setPlaylist(playlist);
        }
        restoreListPosition();

        if(playlist != null && audioService != null)
        {
            boolean sameList;

            // Auto-play starts only when the service is stopped, or paused on a different list;
            // ongoing playback, or a pause on this same list, is left alone. The pending index is
            // consumed either way.
            if(autoPlayIndex >= 0)
            {
                sameList = playlist.isSamePlaylist(audioService.getPlaylist());
                if(audioService.isStopped() ||
                    (audioService.isPaused() && !sameList))
                {
                    playTrackAt(autoPlayIndex);
                }
                autoPlayIndex = -1;
            }
            else
            {
                // Without a pending index, only autoPlayFirst can start track 0.
                if(!autoPlayFirst)
                    return;
                sameList = playlist.isSamePlaylist(audioService.getPlaylist());
                if(audioService.isStopped() ||
                        (audioService.isPaused() && !sameList))
                {
                    playTrackAt(0);
                }
            }
            autoPlayFirst = false;
        }
    }

    /**
     * Row taps with a negative index are ignored; others start that track.
     */
    @Override
    public final void onItemClick(int playIndex)
    {
        if(playIndex < 0)
            return;
        playTrackAt(playIndex);
        getEventName();
        getString(R.string.Audio554053_activity_title);
    }

    /**
     * Marks the track as current, hands the whole playlist to the service, and starts it with a
     * play intent carrying the index. Nothing happens when the adapter has no item at that index
     * or no service is connected.
     */
    private void playTrackAt(int playIndex)
    {
        if(playlist != null)
            playlist.setCurrentIndex(playIndex);
        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
        final AudioItem item = adapter != null ? adapter.getItem(playIndex) : null;
        if(item != null)
        {
            if (audioService != null)
            {
                audioService.setPlaylist(playlist);
                audioService.resumePosition = 0;
                audioService.setAutoResume(false);
                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                intent.putExtra("com.mivorio.dev661033.app997082.extra.TRACK_INDEX", playIndex);
                startService(intent);
                // Nulling the title view makes updatePlaybackUi take the title from the service's
                // now-playing text on its next run.
                trackTitleView = null;
                // If the binding was lost, binding again with the same intent lets
                // onServiceConnected refresh the controls; otherwise they are refreshed now.
                if (!serviceBound)
                {
                    bindRequested = true;
                    bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
                }
                else
                    updatePlaybackUi();
            }
        }
    }

    /**
     * Named preferences holding REPEAT_MODE and PLAYLIST_MODE; the list position uses
     * getPreferences instead, a file private to this activity class.
     */
    private SharedPreferences getActivityPreferences()
    {
        return getSharedPreferences(
                "com.mivorio.dev661033.app997082.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * Applies the mode to the service and this playlist, updates the indicator, and stores the
     * mode name with commit, which writes before returning.
     */
    private void setRepeatMode(final Playlist.RepeatMode mode, final String toastText)
    {
        if(audioService != null)
            audioService.setRepeatMode(mode);
        if(playlist != null)
            playlist.repeatMode = mode;
        updateRepeatIndicator(mode);
        SharedPreferences prefs = getActivityPreferences();
        if(prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();
            if(editor != null)
            {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }
        // A null or empty text shows no toast, which keeps menu selections silent while indicator
        // taps announce the new mode.
        if(toastText != null && toastText.length() > 0)
            showToast(toastText);
    }

    /**
     * Sets the mode on this list and the service's list; SHUFFLE also reorders them, then the
     * indicator and stored PLAYLIST_MODE are updated.
     */
    private void setShuffleMode(final Playlist.ShuffleMode mode, final String toastText)
    {
        if(playlist != null)
        {
            playlist.shuffleMode = mode;
            if(mode == Playlist.ShuffleMode.SHUFFLE)
                playlist.shuffle();
        }
        if(audioService != null)
        {
            Playlist tempPlaylist = audioService.getPlaylist();
            if(tempPlaylist != null)
            {
                tempPlaylist.shuffleMode = mode;
                if(mode == Playlist.ShuffleMode.SHUFFLE)
                {
                    // The service list is shuffled separately only when its order differs from
                    // this activity's list, so an already matching order is not reshuffled a
                    // second time.
                    if(playlist == null || !tempPlaylist.hasSameOrder(playlist))
                    {
                        tempPlaylist.shuffle();
                    }
                }
            }
        }
        updateShuffleIndicator(mode);
        SharedPreferences prefs = getActivityPreferences();
        if(prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();
            if(editor != null)
            {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }
        if(toastText != null && toastText.length() > 0)
            showToast(toastText);
    }

    /**
     * loadRepeatMode supplies a default name, so it returns null only when preferences are
     * unavailable; only then do the playlist, the service or OFF decide.
     */
    private Playlist.RepeatMode getRepeatMode()
    {
        Playlist.RepeatMode repeatMode = loadRepeatMode();
        if(repeatMode == null)
        {
            if(playlist != null)
                repeatMode = playlist.repeatMode;
            else if(audioService != null)
                repeatMode = audioService.getRepeatMode();
            else
                repeatMode = Playlist.RepeatMode.OFF;
        }
        return repeatMode;
    }

    /**
     * Same order as getRepeatMode: stored mode first, then the playlist, the service, and finally
     * SEQUENTIAL.
     */
    private Playlist.ShuffleMode getShuffleMode()
    {
        Playlist.ShuffleMode shuffleMode = loadShuffleMode();
        if(shuffleMode == null)
        {
            if(playlist != null)
                shuffleMode = playlist.shuffleMode;
            else if(audioService != null)
                shuffleMode = audioService.getShuffleMode();
            else
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
        }
        return shuffleMode;
    }

    /**
     * valueOf throws IllegalArgumentException if the stored name is no longer a RepeatMode
     * constant; a missing entry yields OFF.
     */
    private Playlist.RepeatMode loadRepeatMode()
    {
        Playlist.RepeatMode repeatMode = null;
        SharedPreferences prefs = getActivityPreferences();
        if(prefs != null)
        {
            String name = prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
            repeatMode = Playlist.RepeatMode.valueOf(name);
        }
        return repeatMode;
    }

    private Playlist.ShuffleMode loadShuffleMode()
    {
        Playlist.ShuffleMode shuffleMode = null;
        SharedPreferences prefs = getActivityPreferences();
        if(prefs != null)
        {
            String name = prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
            shuffleMode = Playlist.ShuffleMode.valueOf(name);
        }
        return shuffleMode;
    }

    /**
     * Scrolls to the saved first visible row, or to row 0 when nothing was saved.
     */
    private void restoreListPosition()
    {
        SharedPreferences preferences = getPreferences(MODE_PRIVATE);
        if(preferences != null)
        {
            int index = preferences.getInt("listIndex", 0);
            if(layoutManager != null)
                layoutManager.scrollToPosition(index);
        }
    }

    /**
     * Stores the first completely visible row; -1, returned when no row is fully visible, is saved
     * as 0. The playlist's player state and current track are stored alongside, and nothing is
     * written without a layout manager.
     */
    private void saveListPosition()
    {
        int index = 0;
        if(layoutManager != null)
        {
            index = layoutManager.findFirstCompletelyVisibleItemPosition();
            if(index == -1)
                index = 0;
            SharedPreferences preferences = getPreferences(MODE_PRIVATE);
            if(preferences != null)
            {
                SharedPreferences.Editor editor = preferences.edit();
                if(editor != null)
                {
                    editor.putInt("listIndex", index);
                    if(playlist != null)
                    {
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * Shows share as an always-visible action when allowed and keeps the refresh item only for
     * lists needing refresh; a progress request made before the menu existed is replayed here.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        final MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        if(shareMenuAllowed)
        {
            final MenuItem item = menu.findItem(R.id.share);
            if(item != null)
            {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if(item != null)
                {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else
        {
            menu.removeItem(R.id.share);
        }
        // A refresh request that arrived before the menu existed is replayed now that
        // refreshMenuItem can be expanded.
        if(needRefresh)
        {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if(progressWhenReady)
                showRefreshAction();
        }
        else
        {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.createOptionsMenu(inflater, menu);
    }

    /**
     * Checks the submenu entries matching the current modes each time the menu opens; any shuffle
     * mode other than SEQUENTIAL checks the on entry.
     */
    @Override
    public boolean onPrepareOptionsMenu(final Menu menu)
    {
        final MenuItem modeItem = menu.findItem(R.id.shuffle_mode);
        if(modeItem != null)
        {
            final SubMenu subMenu = modeItem.getSubMenu();
            if(subMenu != null)
            {
                int itemId;
                final Playlist.ShuffleMode shuffleMode = getShuffleMode();
                if(shuffleMode == Playlist.ShuffleMode.SEQUENTIAL)
                    itemId = R.id.shuffle_mode_off;
                else
                    itemId = R.id.shuffle_mode_on;
                final MenuItem menuItem = subMenu.findItem(itemId);
                if(menuItem != null)
                    menuItem.setChecked(true);
            }
        }

        final MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
        if(repeatItem != null)
        {
            final SubMenu subMenu = repeatItem.getSubMenu();
            if(subMenu != null)
            {
                int itemId;
                Playlist.RepeatMode repeatMode = getRepeatMode();
                // OFF and any unexpected value both check the off entry.
                switch(repeatMode)
                {
                    case OFF:
                    default:
                        itemId = R.id.repeat_mode_off;
                        break;
                    case ONE_TRACK:
                        itemId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        itemId = R.id.repeat_mode_all;
                        break;
                }
                final MenuItem menuItem = subMenu.findItem(itemId);
                if(menuItem != null)
                    menuItem.setChecked(true);
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        final int itemId = item.getItemId();
        switch(itemId)
        {
            case R.id.shuffle_mode_on:
            {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            }
            case R.id.shuffle_mode_off:
            {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            }
            // The scroll position is saved first because adopting the expanded list calls
            // setupPlaylistAdapter, which restores it.
            case R.id.refresh:
            {
                saveListPosition();
                expandPlaylist();
                getEventName();
                getString(R.string.Audio554053_activity_title);
                return true;
            }
            case R.id.goto_current_track:
            {
                // A current index of -1 means no track is current, so a toast is shown instead of
                // scrolling.
                if(playlist != null && playlist.getCurrentIndex() != -1)
                {
                    layoutManager.scrollToPosition(playlist.getCurrentIndex());
                }
                else
                {
                    Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                }
                return true;
            }
            // Repeat entries act only with a playlist; without one they fall through to super.
            case R.id.repeat_mode_off:
            {
                if(playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    return true;
                }
                break;
            }
            case R.id.repeat_mode_single:
            {
                if(playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    return true;
                }
                break;
            }
            case R.id.repeat_mode_all:
            {
                if(playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    return true;
                }
                break;
            }
            case R.id.stop:
            {
                if(audioService != null)
                {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                return true;
            }
            // Prefers the service's current track: its now-playing text unless it equals no_track,
            // with a remote item's URI appended after a space. Otherwise describeTrack of the
            // list's current item is used, and an empty message finally becomes listening_to with
            // the app name.
            case R.id.share:
            {
                String message = "";
                if(audioService != null && audioService.hasCurrentTrack())
                {
                    String title = audioService.getNowPlayingText();
                    if(title != null && title.length() > 0 && !title.equals(getString(R.string.no_track)))
                        message = getString(R.string.listening_to, title);
                    AudioItem currentItem = audioService.getCurrentItem();
                    if(currentItem != null && currentItem.isRemote())
                    {
                        if(message.length() > 0)
                            message += " ";
                        message += currentItem.uri;
                    }
                }
                else if(playlist != null && playlist.getCurrentIndex() != -1)
                {
                    message = describeTrack(playlist.getCurrentItem());
                }
                if(message.length() == 0)
                {
                    message = getString(R.string.listening_to, AppInfo.getAppName(this, themeIndex));
                }
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, message);
                startActivity(intent);
                return true;
            }
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * True only when the service is connected, this activity has a list, and the service's list is
     * the same playlist; UI updates, receiver handling and the prev/next routing depend on it.
     */
    private boolean isServicePlayingPlaylist()
    {
        return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * Each entry's group id selects the action in onContextItemSelected and its item id carries
     * the track index. Entries are added only for valid indexes.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, final int index)
    {
        if(playlist != null && playlist.isValidIndex(index))
        {
            AudioItem item = playlist.getItem(index);
            if(item != null)
            {
                menu.setHeaderTitle(item.title);
                // Group 6 is track info; groups 1 to 4 below are ringtone, notification sound,
                // alarm sound and share.
                menu.add(6, index, 0, R.string.audio_context_menu_track_info);
            }
            else
            {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // A ringtone needs telephony, so the entry is hidden on devices without a phone type.
            if(ringtoneAllowed && hasPhoneService())
                menu.add(1, index, 0, R.string.audio_context_menu_ringtone);
            if(notificationAllowed)
                menu.add(2, index, 0, R.string.audio_context_menu_notification_sound);
            if(alarmAllowed)
                menu.add(3, index, 0, R.string.audio_context_menu_alarm_sound);
            if(shareAllowed)
                menu.add(4, index, 0, R.string.audio_context_menu_share);
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        // Item ids carry the track index, so an id of -1 is not a track entry and goes straight to
        // super.
        final int trackIndex = item.getItemId();
        switch(trackIndex)
        {
            case -1:
                return super.onContextItemSelected(item);
        }
        // Groups 1 to 3 share one flow: with write-settings access the storage permission is
        // checked next, otherwise the settings screen comes first; both paths end in
        // setRingtoneFromTrack with the group id as request type.
        final int groupId = item.getGroupId();
        switch(groupId)
        {
            case 1:
            {
                if(ringtoneAllowed)
                {
                    if(canWriteSettings())
                        requestStorageAndSet(1, trackIndex);
                    else
                        requestWriteSettingsPermission(1, trackIndex);
                }
                return true;
            }
            case 2:
            {
                if(notificationAllowed)
                {
                    if(canWriteSettings())
                        requestStorageAndSet(2, trackIndex);
                    else
                        requestWriteSettingsPermission(2, trackIndex);
                }
                return true;
            }
            case 3:
            {
                if(alarmAllowed)
                {
                    if(canWriteSettings())
                        requestStorageAndSet(3, trackIndex);
                    else
                        requestWriteSettingsPermission(3, trackIndex);
                }
                return true;
            }
            case 4:
            {
                // Shares describeTrack of the selected item, or the app-name message when that is
                // empty; a missing playlist or item gives an error toast instead.
                if(shareAllowed)
                {
                    Intent intent = null;
                    if(playlist != null)
                    {
                        final AudioItem selectedItem = playlist.getItem(trackIndex);
                        if(selectedItem != null)
                        {
                            String message = describeTrack(selectedItem);
                            if(message.length() == 0)
                            {
                                message = getString(R.string.listening_to, AppInfo.getAppName(this, themeIndex));
                            }
                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, message);
                        }
                        else
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                    }
                    else
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();

                    if(intent != null)
                        startActivity(intent);
                }
                return true;
            }
            case 11:
            {
                // download and play
                if(playlist != null)
                {
                    final AudioItem audioItem = playlist.getItem(trackIndex);
                    // Only remote items that are not live streams can be downloaded.
                    if(audioItem != null && audioItem.isRemote() && !audioItem.type.isLiveStream())
                    {
                        // Separate request codes from IdGenerator keep the play and load
                        // PendingIntents from matching an existing PendingIntent and reusing its
                        // old extras.
                        final int downloadTrackPlayRequestId = IdGenerator.next();
                        Playlist markPlaylist = playlist;
                        String markPlaylistTitle = audioItem.title;
                        Intent playIntent = new Intent(
                                "com.mivorio.dev661033.app997082.audio.action.PLAY",
                                null,
                                this,
                                AudioService.class);
                        playIntent.putExtra("com.mivorio.dev661033.app997082.extra.TRACK_INDEX", trackIndex);
                        playIntent.putExtra("com.mivorio.dev661033.app997082.extra.PLAYER_TYPE", 0);
                        if (markPlaylist != null)
                            playIntent.putExtra("com.mivorio.dev661033.app997082.extra.PLAYLIST_ID", markPlaylist.id);
                        // lets the service load the playlist itself when play is finally requested
                        playIntent.putExtra("com.mivorio.dev661033.app997082.extra.PLAYLIST_MANAGER_PREFIX", Audio554053_PlaylistManager.getActionPrefix());
                        if (markPlaylistTitle != null && !markPlaylistTitle.isEmpty())
                            playIntent.putExtra("com.mivorio.dev661033.app997082.extra.TITLE", markPlaylistTitle);

                        Intent loadPlaylistIntent =
                                Audio554053_PlaylistManager.createLoadIntent(this, "Audio554053_playlist.json");
                        PendingIntent pendingLoadIntent =
                                PendingIntent.getService(this, IdGenerator.next(), loadPlaylistIntent, 0);
                        playIntent.putExtra("com.mivorio.dev661033.app997082.extra.PLAYLIST_LOAD_INTENT", pendingLoadIntent);

                        PendingIntent pendingPlayIntent =
                                PendingIntent.getService(this, downloadTrackPlayRequestId, playIntent, 0);
                        if (pendingPlayIntent != null)
                        {
                            // A bound cache service starts the download directly with the play
                            // PendingIntent; otherwise the cache service is started with a
                            // DOWNLOAD intent carrying the same PendingIntent as AUTOPLAY_INTENT.
                            if (audioCacheService != null)
                            {
                                audioCacheService.startDownload(audioItem.uri, false, true, pendingPlayIntent);
                            } else
                            {
                                Intent downloadIntent = new Intent("com.mivorio.dev661033.app997082.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.mivorio.dev661033.app997082.extra.FROM_URI", audioItem.uri);
                                downloadIntent.putExtra("com.mivorio.dev661033.app997082.extra.AUTOPLAY", true);
                                downloadIntent.putExtra("com.mivorio.dev661033.app997082.extra.AUTOPLAY_INTENT", pendingPlayIntent);
                                startService(downloadIntent);
                            }
                            getEventName();
                            getString(R.string.Audio554053_activity_title);
                        }
                        else
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                    }
                }
                return true;
            }
            case 12:
            {
                // just download
                if(playlist != null)
                {
                    final AudioItem audioItem = playlist.getItem(trackIndex);
                    if(audioItem != null && audioItem.isRemote() && !audioItem.type.isLiveStream())
                    {
                        // Same bound-or-start choice as above, with AUTOPLAY false and no play
                        // intent.
                        if (audioCacheService != null)
                        {
                            audioCacheService.download(audioItem.uri);
                        } else
                        {
                            Intent downloadIntent = new Intent("com.mivorio.dev661033.app997082.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(), AudioCacheService.class);
                            downloadIntent.putExtra("com.mivorio.dev661033.app997082.extra.FROM_URI", audioItem.uri);
                            downloadIntent.putExtra("com.mivorio.dev661033.app997082.extra.AUTOPLAY", false);
                            startService(downloadIntent);
                        }
                    }
                }
                return true;
            }
            case 13:
            {
                // Cancelling needs the bound cache service; without it nothing happens.
                if(playlist != null && audioCacheService != null)
                {
                    final AudioItem audioItem = playlist.getItem(trackIndex);
                    if(audioItem != null)
                        audioCacheService.cancelDownload(audioItem.uri);
                }
                return true;
            }
            // Groups 14 and 15 both simply play the selected track.
            case 14:
            {
                playTrackAt(trackIndex);
                getEventName();
                getString(R.string.Audio554053_activity_title);
                return true;
            }
            case 15:
            {
                playTrackAt(trackIndex);
                getEventName();
                getString(R.string.Audio554053_activity_title);
                return true;
            }
            // Pauses only when the service plays this list and the selected track is its current
            // one; the pause action is sent through startService.
            case 16:
            {
                if(audioService != null)
                {
                    if(playlist != null)
                    {
                        final boolean mustPlay =
                            playlist.isSamePlaylist(audioService.getPlaylist()) &&
                                playlist.isCurrentIndex(trackIndex);
                        if (mustPlay)
                        {
                            audioService.resumePosition = 0;
                            audioService.setAutoResume(false);
                            startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                        }
                    }
                }
                return true;
            }
            case 17:
            {
                if(audioService != null && playlist != null)
                {
                    final boolean mustStop =
                        playlist.isSamePlaylist(audioService.getPlaylist()) &&
                            playlist.isCurrentIndex(trackIndex);
                    if(mustStop)
                    {
                        audioService.resumePosition = 0;
                        audioService.setAutoResume(false);
                        startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                    }
                }
                return true;
            }
            // For the current track of a service playing this list, the service seeks to 0 and the
            // cached progress is cleared if the cache is bound; for other tracks only the cached
            // progress is cleared, which needs the cache. The list repaints when something
            // changed.
            case 18:
            {
                if(audioService != null && playlist != null)
                {
                    final boolean mustReset =
                        playlist.isSamePlaylist(audioService.getPlaylist()) &&
                            playlist.isCurrentIndex(trackIndex);
                    boolean doRepaint = mustReset;
                    if(mustReset)
                    {
                        audioService.resumePosition = 0;
                        audioService.setAutoResume(false);
                        audioService.seekTo(0);
                        if(audioCacheService != null)
                            audioCacheService.setItemProgress(playlist.getUri(trackIndex), 0);
                    }
                    else if(audioCacheService != null)
                    {
                        audioCacheService.setItemProgress(playlist.getUri(trackIndex), 0);
                        doRepaint = true;
                    }
                    if(doRepaint)
                    {
                        // repainting the items reflects the cache state change
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if(adapter != null)
                            adapter.notifyDataSetChanged();
                    }
                }
                return true;
            }
            // Deletes the cached file through the bound cache service, or by starting it with a
            // DELETE intent.
            case 19:
            {
                if(playlist != null)
                {
                    final AudioItem audioItem = playlist.getItem(trackIndex);
                    if(audioItem != null)
                    {
                        if(audioCacheService != null)
                        {
                            audioCacheService.deleteCacheFile(audioItem.uri);
                        }
                        else
                        {
                            Intent downloadIntent = new Intent("com.mivorio.dev661033.app997082.AudioCache.action.DELETE",
                                null, getApplicationContext(), AudioCacheService.class);
                            downloadIntent.putExtra("com.mivorio.dev661033.app997082.extra.FROM_URI", audioItem.uri);
                            startService(downloadIntent);
                        }
                    }
                }
                return true;
            }
            // onPrepareDialog for the progress dialog starts the lookup for pendingItem.
            case 6:     // track info
            {
                if(playlist != null)
                {
                    final AudioItem audioItem = playlist.getItem(trackIndex);
                    if(audioItem != null)
                    {
                        pendingItem = audioItem;
                        showDialog(PROGRESS_DIALOG);
                    }
                }
                return true;
            }
        }
        return super.onContextItemSelected(item);
    }

    /**
     * Records the request, then either sets the sound at once when storage permission is held or
     * requests it, using the request type as permission request code so onRequestPermissionsResult
     * can tell the three sound types apart.
     */
    private void requestStorageAndSet(final int requestType, final int requestIndex)
    {
        pendingRequestType = requestType;
        pendingRequestIndex = requestIndex;
        if(ContextCompat.checkSelfPermission(this,
            Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
        {
            // When a rationale is due, an explanation comes first; only its OK button issues the
            // permission request, and cancel or back clears the pending request.
            if(ActivityCompat.shouldShowRequestPermissionRationale(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE))
            {
                DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener()
                {
                    @Override
                    public final void onClick(final DialogInterface dialog, final int which)
                    {
                        switch(which)
                        {
                            case DialogInterface.BUTTON_POSITIVE:
                            {
                                // the result arrives in onRequestPermissionsResult
                                ActivityCompat.requestPermissions(Audio554053.this,
                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        pendingRequestType);
                                break;
                            }
                            default:
                            case DialogInterface.BUTTON_NEGATIVE:
                            {
                                pendingRequestType = -1;
                                pendingRequestIndex = -1;
                                break;
                            }
                        }
                    }
                };
                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel(final DialogInterface dialog)
                    {
                        pendingRequestType = -1;
                        pendingRequestIndex = -1;
                    }
                };
                showPermissionDialog(
                        getString(R.string.file_save_permission_request),
                        listener,
                        cancelListener);
            }
            else
            {
                // No explanation needed, we can request the permission.
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        requestType);
                // we get called back at onRequestPermissionsResult
            }
        }
        else
        {
            // Permission has already been granted
            switch (requestType)
            {
                case 1:
                case 2:
                case 3:
                    // Maps the request type to a RingtoneManager type: 1 and 2 already equal
                    // TYPE_RINGTONE and TYPE_NOTIFICATION, while 3 is replaced by TYPE_ALARM,
                    // whose value is 4.
                    setRingtoneFromTrack(requestIndex, requestType == 3 ? RingtoneManager.TYPE_ALARM : requestType);
                    break;
                default:
                    break;
            }
            pendingRequestType = -1;
            pendingRequestIndex = -1;
        }
    }

    /**
     * The same listener serves both buttons and tells them apart by the which argument.
     */
    private void showPermissionDialog(
        String message,
        final DialogInterface.OnClickListener listener,
        final DialogInterface.OnCancelListener cancelListener)
    {
        new AlertDialog.Builder(this)
            .setMessage(message)
            .setPositiveButton(android.R.string.ok, listener)
            .setNegativeButton(android.R.string.cancel, listener)
            .setOnCancelListener(cancelListener)
            .create()
            .show();
    }

    /**
     * Codes 1 to 3 come from requestStorageAndSet; the track index is read from
     * pendingRequestIndex, so it must still hold the value recorded before the request. Other
     * codes go to super, and the pending request is cleared in every case.
     */
    @Override
    public void onRequestPermissionsResult(
        final int requestCode,
        final String permissions[],
        final int[] grantResults)
    {
        switch(requestCode)
        {
            case 1:
            case 2:
            case 3:
            {
                // An empty grantResults array, as when the request is interrupted, counts as
                // denied.
                if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    setRingtoneFromTrack(pendingRequestIndex, requestCode == 3 ? RingtoneManager.TYPE_ALARM : requestCode);
                break;
            }
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingRequestType = -1;
        pendingRequestIndex = -1;
    }

    /**
     * Explains the need, then opens the system write-settings screen for this package with request
     * code 50, which onActivityResult handles; declining or cancelling clears the pending request.
     */
    private void requestWriteSettingsPermission(final int requestType, final int requestIndex)
    {
        pendingRequestType = requestType;
        pendingRequestIndex = requestIndex;
        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener()
        {
            @Override
            public final void onClick(final DialogInterface dialog, final int which)
            {
                switch(which)
                {
                    case DialogInterface.BUTTON_POSITIVE:
                    {
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.mivorio.dev661033.app997082"));
                        startActivityForResult(intent, 50);
                        // we get called back at onActivityResult
                        break;
                    }
                    default:
                    case DialogInterface.BUTTON_NEGATIVE:
                    {
                        pendingRequestType = -1;
                        pendingRequestIndex = -1;
                        break;
                    }
                }
            }
        };
        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener()
        {
            @Override
            public void onCancel(final DialogInterface dialog)
            {
                pendingRequestType = -1;
                pendingRequestIndex = -1;
            }
        };
        showPermissionDialog(
                getString(R.string.write_settings_permission_request),
                listener,
                cancelListener);
    }

    /**
     * Below VERSION_CODES.M writing system settings needs no runtime grant, so it counts as
     * allowed.
     */
    private boolean canWriteSettings()
    {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? Settings.System.canWrite(this) : true;
    }

    /**
     * Clears the pending lookup at once, then posts the dialog work to the handler created with
     * the activity, so it runs on the main thread after the current callback returns.
     */
    void showTrackInfo(final AudioItem item, final ShoutcastInfo result)
    {
        pendingTask = null;
        pendingItem = null;
        if(handler != null)
        {
            handler.post(new Runnable()
            {
                @Override
                public final void run()
                {
                    removeDialog(PROGRESS_DIALOG);

                    // Compared with ==, so a result counts as empty only when it is null or the
                    // very object ShoutcastInfo.empty() returns.
                    if(result == null || result == ShoutcastInfo.empty())
                    {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    }
                    else
                    {
                        // A stream result yields the item title, a blank line and the song title,
                        // or the item title alone when the song title is empty.
                        String lineSeparator = System.getProperty("line.separator");
                        if (result.getSongTitle().length() > 0)
                            trackInfoTitle = item.title + lineSeparator + lineSeparator + result.getSongTitle();
                        else
                            trackInfoTitle = item.title;
                        // Five lines of stream statistics; a nonzero status reads as online, zero
                        // as offline.
                        trackInfoShoutcast = getString(result.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + lineSeparator +
                                    getString(R.string.metadata_current_listeners, result.currentListeners, result.uniqueListeners) + lineSeparator +
                                    getString(R.string.metadata_peak_listeners, result.peakListeners) + lineSeparator +
                                    getString(R.string.metadata_max_listeners, result.maxListeners) + lineSeparator +
                                    getString(R.string.metadata_bitrate, result.bitrate);
                    }
                    // Artist, album and year are left empty, so onPrepareDialog hides those rows;
                    // the description comes from the item.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    // showingTrackInfo must be true before showDialog, because onPrepareDialog
                    // fills the views only when it is set.
                    showingTrackInfo = true;
                    showDialog(TRACK_INFO_DIALOG);
                    isNewText(item.uri);
                }
            });
        }
    }

    /**
     * False for null or for the URI in lastBadHtml; the progress dialog uses it to skip a new
     * metadata request for a stream that already failed.
     */
    private boolean isNewText(final String text)
    {
        return text != null && !text.equals(lastBadHtml);
    }

    /**
     * Creates each managed dialog once; the content of each showing is filled in onPrepareDialog.
     */
    @Override
    protected Dialog onCreateDialog(int id)
    {
        Dialog dialog;
        switch(id)
        {
            case PROGRESS_DIALOG:
            {
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                // Cancelling stops the lookup and removes the dialog, so the next showDialog
                // builds a fresh one.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
                {
                    @Override
                    public final void onCancel(final DialogInterface dialog)
                    {
                        if(pendingTask != null)
                        {
                            pendingTask.cancel(true);
                            pendingTask = null;
                            pendingItem = null;
                            removeDialog(PROGRESS_DIALOG);
                        }
                    }
                });
                break;
            }
            case TRACK_INFO_DIALOG:
            {
                // trackInfoView is kept for onPrepareDialog and for saving the scroll offset.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                dialog = builder
                    .setTitle(R.string.track_info_dialog_title)
                    .setView(trackInfoView)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
                    {
                        // Either way of dismissing clears showingTrackInfo, so the saved state no
                        // longer reports the dialog as showing.
                        @Override
                        public final void onClick(final DialogInterface dialog, final int which)
                        {
                            showingTrackInfo = false;
                        }
                    })
                    .setOnCancelListener(new DialogInterface.OnCancelListener()
                    {
                        @Override
                        public void onCancel(final DialogInterface dialog)
                        {
                            showingTrackInfo = false;
                        }
                    })
                    .create();
                break;
            }
            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

    /**
     * Fills the info dialog from the trackInfo fields, or, for the progress dialog, starts the
     * lookup that later calls showTrackInfo.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog)
    {
        super.onPrepareDialog(id, dialog);
        switch(id)
        {
            case TRACK_INFO_DIALOG:
            {
                if(showingTrackInfo && trackInfoView != null)
                {
                    final TextView titleText = trackInfoView.findViewById(R.id.title_text);
                    if(titleText != null)
                    {
                        if(trackInfoTitle != null && trackInfoTitle.length() > 0)
                        {
                            titleText.setText(trackInfoTitle);
                        }
                        else
                        {
                            titleText.setText(getString(R.string.track_has_no_title));
                        }
                    }
                    // Each optional section (artist, album, year, stream statistics, description)
                    // shows its heading, divider and text only when its field is non-empty, and
                    // hides all three otherwise.
                    final View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                    final View artistLine = trackInfoView.findViewById(R.id.artist_line);
                    final TextView artistText = trackInfoView.findViewById(R.id.artist_text);
                    if(trackInfoArtist != null && trackInfoArtist.length() > 0)
                    {
                        if (artistHeading != null)
                            artistHeading.setVisibility(View.VISIBLE);
                        if (artistLine != null)
                            artistLine.setVisibility(View.VISIBLE);
                        if (artistText != null)
                        {
                            artistText.setText(trackInfoArtist);
                            artistText.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if (artistHeading != null)
                            artistHeading.setVisibility(View.GONE);
                        if (artistLine != null)
                            artistLine.setVisibility(View.GONE);
                        if (artistText != null)
                        {
                            artistText.setVisibility(View.GONE);
                        }
                    }
                    final View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                    final View albumLine = trackInfoView.findViewById(R.id.album_line);
                    final TextView albumText = trackInfoView.findViewById(R.id.album_text);
                    if(trackInfoAlbum != null && trackInfoAlbum.length() > 0)
                    {
                        if (albumHeading != null)
                            albumHeading.setVisibility(View.VISIBLE);
                        if (albumLine != null)
                            albumLine.setVisibility(View.VISIBLE);
                        if (albumText != null)
                        {
                            albumText.setText(trackInfoAlbum);
                            albumText.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if (albumHeading != null)
                            albumHeading.setVisibility(View.GONE);
                        if (albumLine != null)
                            albumLine.setVisibility(View.GONE);
                        if (albumText != null)
                        {
                            albumText.setVisibility(View.GONE);
                        }
                    }
                    final View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                    final View yearLine = trackInfoView.findViewById(R.id.year_line);
                    final TextView yearText = trackInfoView.findViewById(R.id.year_text);
                    if(trackInfoYear != null && trackInfoYear.length() > 0)
                    {
                        if (yearHeading != null)
                            yearHeading.setVisibility(View.VISIBLE);
                        if (yearLine != null)
                            yearLine.setVisibility(View.VISIBLE);
                        if (yearText != null)
                        {
                            yearText.setText(trackInfoYear);
                            yearText.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if (yearHeading != null)
                            yearHeading.setVisibility(View.GONE);
                        if (yearLine != null)
                            yearLine.setVisibility(View.GONE);
                        if (yearText != null)
                        {
                            yearText.setVisibility(View.GONE);
                        }
                    }
                    final View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    final View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                    final TextView shoutcastText = trackInfoView.findViewById(R.id.shoutcast_text);
                    if(trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
                    {
                        if (shoutcastHeading != null)
                            shoutcastHeading.setVisibility(View.VISIBLE);
                        if (shoutcastLine != null)
                            shoutcastLine.setVisibility(View.VISIBLE);
                        if (shoutcastText != null)
                        {
                            shoutcastText.setText(trackInfoShoutcast);
                            shoutcastText.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if (shoutcastHeading != null)
                            shoutcastHeading.setVisibility(View.GONE);
                        if (shoutcastLine != null)
                            shoutcastLine.setVisibility(View.GONE);
                        if (shoutcastText != null)
                        {
                            shoutcastText.setVisibility(View.GONE);
                        }
                    }
                    final View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                    final View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                    final TextView descriptionText = trackInfoView.findViewById(R.id.description_text);
                    if(trackInfoDescription != null && trackInfoDescription.length() > 0)
                    {
                        if (descriptionHeading != null)
                            descriptionHeading.setVisibility(View.VISIBLE);
                        if (descriptionLine != null)
                            descriptionLine.setVisibility(View.VISIBLE);
                        if (descriptionText != null)
                        {
                            descriptionText.setText(trackInfoDescription);
                            descriptionText.setVisibility(View.VISIBLE);
                            // The scroll is posted so it runs after layout, when the description's
                            // height is known; the offset restores a position saved across
                            // recreation.
                            final ScrollView scrollView = trackInfoView.findViewById(R.id.scrollview);
                            if(scrollView != null)
                            {
                                scrollView.post(new Runnable()
                                {
                                    @Override
                                    public final void run()
                                    {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    }
                    else
                    {
                        if (descriptionHeading != null)
                            descriptionHeading.setVisibility(View.GONE);
                        if (descriptionLine != null)
                            descriptionLine.setVisibility(View.GONE);
                        if (descriptionText != null)
                        {
                            descriptionText.setVisibility(View.GONE);
                        }
                    }
                }
                break;
            }
            case PROGRESS_DIALOG:
            {
                // Live streams get a metadata request; other tracks read file information from an
                // asset or a file path. Each path stores its task in pendingTask so cancelling the
                // dialog can stop it.
                if(pendingItem != null)
                {
                    final AudioItem item = pendingItem;
                    if(item.type.isLiveStream())
                    {
                        // A stream whose URI already failed skips the request and shows its title
                        // and description with empty stream info.
                        if (isNewText(item.uri))
                        {
                            pendingItem = item;
                            MetadataTask.LoadCallback onFinished = new MetadataTask.LoadCallback()
                            {
                                @Override
                                public final void onLoaded(final ShoutcastInfo result)
                                {
                                    showTrackInfo(item, result);
                                }

                                @Override
                                public final void onError(final String url, final int code)
                                {
                                    // Codes -3 and -1 record the URI, so a later request for it
                                    // goes straight to showTrackInfo without a new lookup.
                                    if (code == -3 || code == -1)
                                        lastBadHtml = url;
                                }
                            };
                            MetadataTask textLoader = new MetadataTask(onFinished);
                            pendingTask = textLoader;
                            textLoader.execute(item.uri);
                        }
                        else
                            showTrackInfo(item, ShoutcastInfo.empty());
                    }
                    else
                    {
                        pendingItem = item;
                        TrackInfoCallback onFinished = new Audio554053TrackInfoCallback(this, item);
                        // Assets are opened here as descriptors; anything else is passed to
                        // FileInfoTask by its URI.
                        if(item.isAsset())
                        {
                            AssetInfoTask fileInfoTask = new AssetInfoTask(onFinished);
                            pendingTask = fileInfoTask;
                            try
                            {
                                String filePath = item.uri;
                                // Example: folder "Audio554053/playlist_5" and uri "track.mp3"
                                // give "Audio554053/playlist_5/track.mp3"; a null or empty folder
                                // leaves the uri alone. Without a playlist the default folder is
                                // assumed.
                                String folder = playlist != null ? playlist.folder : "Audio554053/playlist_5";
                                String assetName = folder != null && !"".equals(folder) ? folder + "/" + filePath : filePath;
                                AssetFileDescriptor assetFileDescriptor = getAssets().openFd(assetName);
                                fileInfoTask.execute(assetFileDescriptor);
                            } catch (IOException e)
                            {
                                // A missing asset clears the pending lookup and closes the
                                // progress dialog; no info dialog appears.
                                e.printStackTrace();
                                pendingTask = null;
                                pendingItem = null;
                                if (handler != null)
                                    handler.post(new Runnable()
                                    {
                                        @Override
                                        public final void run()
                                        {
                                            removeDialog(PROGRESS_DIALOG);
                                        }
                                    });
                            }
                        }
                        else
                        {
                            FileInfoTask fileInfoTask = new FileInfoTask(onFinished);
                            pendingTask = fileInfoTask;
                            fileInfoTask.execute(item.uri);
                        }
                    }
                }
                else if(handler != null)
                {
                    // With no item to look up, the progress dialog is removed right away.
                    handler.post(new Runnable()
                    {
                        @Override
                        public final void run()
                        {
                            removeDialog(PROGRESS_DIALOG);
                        }
                    });
                }
                break;
            }
        }
    }

    @Override
    public void onActivityResult(final int requestCode, final int resultCode, final Intent data)
    {
        switch(requestCode)
        {
            case 50:
            {
                // returning from the WRITE_SETTINGS permission screen
                if(canWriteSettings())
                {
                    // The chain resumes only if a request is still pending; without write access
                    // it is cleared.
                    if(pendingRequestType != -1 && pendingRequestIndex != -1)
                        requestStorageAndSet(pendingRequestType, pendingRequestIndex);
                }
                else
                {
                    pendingRequestType = -1;
                    pendingRequestIndex = -1;
                }
                break;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Treats a missing TelephonyManager as having phone service; only PHONE_TYPE_NONE counts as
     * none.
     */
    private boolean hasPhoneService()
    {
        final TelephonyManager manager = (TelephonyManager)getSystemService(TELEPHONY_SERVICE);
        return manager == null || manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Checks storage, playlist, index and track type before handing the item, its folder and the
     * RingtoneManager type to SetRingtoneService; each failure shows a toast naming the problem.
     */
    private void setRingtoneFromTrack(final int trackIndex, final int ringtoneType)
    {
        if(isExternalStorageMounted())
        {
            if(playlist != null)
            {
                final AudioItem selectedItem = playlist.isValidIndex(trackIndex) ?
                    playlist.getItem(trackIndex) :
                    null;
                if(selectedItem != null)
                {
                    if (selectedItem.type.isLiveStream())
                    {
                        Toast.makeText(this,
                                getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType)),
                                Toast.LENGTH_LONG).show();
                    } else
                    {
                        // Live streams were refused above; here a ringtone needs telephony while
                        // notification and alarm sounds do not.
                        if (hasPhoneService() || ringtoneType != RingtoneManager.TYPE_RINGTONE)
                        {
                            Intent intent = new Intent(this, SetRingtoneService.class);
                            intent.putExtra("com.mivorio.dev661033.app997082.SetRingtoneService.AUDIO_ITEM", selectedItem);
                            intent.putExtra("com.mivorio.dev661033.app997082.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                            intent.putExtra("com.mivorio.dev661033.app997082.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                            startService(intent);
                        } else
                        {
                            Toast.makeText(this,
                                    R.string.unable_to_set_ringtone_on_wifi,
                                    Toast.LENGTH_LONG).show();
                        }
                    }
                }
                else
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            }
            else
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
        else
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
    }

    /**
     * Only the three RingtoneManager types produced by the request mapping are valid; any other
     * value throws.
     */
    private String getRingtoneTypeName(int ringtoneType)
    {
        switch(ringtoneType)
        {
            case RingtoneManager.TYPE_RINGTONE:
                return getString(R.string.ringtone);
            case RingtoneManager.TYPE_NOTIFICATION:
                return getString(R.string.notification_sound);
            case RingtoneManager.TYPE_ALARM:
                return getString(R.string.alarm_sound);
        }
        throw new IllegalArgumentException("Invalid type: " + ringtoneType);
    }

    /**
     * Only a read-write mount passes; MEDIA_MOUNTED_READ_ONLY is rejected.
     */
    private static boolean isExternalStorageMounted()
    {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * Builds, for example, "Song (Live, Band)" from title "Song", album "Live" and artist "Band";
     * with only an artist it gives "Song (Band)". Without a title the URL alone is used. The
     * result passes through listening_to unless the message is empty.
     */
    private String describeTrack(final AudioItem selectedItem)
    {
        String message = "";
        if(selectedItem != null)
        {
            String title = selectedItem.title;
            if(title != null && title.length() > 0)
            {
                String album = selectedItem.album;
                String artist = selectedItem.artist;
                String year = selectedItem.year;
                final boolean hasAlbum = album != null && album.length() > 0;
                final boolean hasArtist = artist != null && artist.length() > 0;
                final boolean hasYear = year != null && year.length() > 0;
                if(hasAlbum || hasArtist || hasYear)
                {
                    title += " (";
                    if (hasAlbum)
                    {
                        title += album;
                        if (hasArtist)
                            title += ", " + artist;
                        if (hasYear)
                            title += ", " + year;
                    } else if (hasArtist)
                    {
                        title += artist;
                        if (hasYear)
                            title += ", " + year;
                    } else if (hasYear)
                    {
                        title += year;
                    }
                    title += ")";
                }
                message = title;
                // For a titled remote item the URI follows the title after one space.
                if(selectedItem.isRemote())
                {
                    if(message.length() > 0)
                        message += " ";
                    message += selectedItem.uri;
                }
            }
            else
            {
                String url = selectedItem.uri;
                if(url != null && url.length() > 0)
                    message = selectedItem.uri;
            }
        }
        // An empty message stays empty so callers can fall back to the app-name message.
        return (message.length() == 0) ? "" : getString(R.string.listening_to, message);
    }

    @Override
    public void onClick(final View clickedView)
    {
        if(clickedView == null)
            return;

        final int clickedViewId = clickedView.getId();
        if(clickedViewId == R.id.play)
        {
            // Play hands the list to the service and restarts at the playlist's current index, or
            // 0 without a playlist, with resumePosition reset to 0.
            if(audioService != null)
            {
                audioService.setPlaylist(playlist);
                audioService.resumePosition = 0;
                Intent intent = new Intent(
                        audioService.getPlayAction(),
                        null,
                        this,
                        audioService.getClass());
                intent.putExtra("com.mivorio.dev661033.app997082.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                intent.putExtra("com.mivorio.dev661033.app997082.extra.PLAYER_TYPE", 0);
                startService(intent);
                getEventName();
                getString(R.string.Audio554053_activity_title);
            }
        }
        else if(clickedViewId == R.id.pause)
        {
            if(audioService != null)
            {
                Intent intent = new Intent(
                        audioService.getPauseAction(),
                        null,
                        this,
                        audioService.getClass());
                startService(intent);
            }
        }
        else if(clickedViewId == R.id.stop)
        {
            if(audioService != null)
            {
                Intent intent = new Intent(
                        audioService.getStopAction(),
                        null,
                        this,
                        audioService.getClass());
                startService(intent);
            }
        }
        else if(clickedViewId == R.id.prev)
        {
            // handled here both while the service plays this list and when it does not
            if(isServicePlayingPlaylist())
            {
                Intent intent = new Intent(
                        audioService.getPreviousAction(),
                        null,
                        this,
                        audioService.getClass());
                startService(intent);
            }
            else if(playlist != null)
            {
                // don't auto-play the track
                playlist.previous();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if(adapter != null)
                    adapter.notifyDataSetChanged();
            }
            else
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
        else if(clickedViewId == R.id.next)
        {
            // handled here both while the service plays this list and when it does not
            if(isServicePlayingPlaylist())
            {
                Intent intent = new Intent(
                        audioService.getNextAction(),
                        null,
                        this,
                        audioService.getClass());
                startService(intent);
            }
            else if(playlist != null)
            {
                // don't auto-play the track
                playlist.next(Playlist.AdvanceReason.MANUAL);
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if(adapter != null)
                    adapter.notifyDataSetChanged();
            }
            else
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
        else if(clickedViewId == R.id.indicator_shuffle)
        {
            // Toggles between SEQUENTIAL and SHUFFLE and announces the new mode in a toast.
            Playlist.ShuffleMode shuffleMode = getShuffleMode();
            if(shuffleMode == Playlist.ShuffleMode.SEQUENTIAL)
            {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE,
                    getString(R.string.audio_shuffle_is_on));
            }
            else
            {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
                    getString(R.string.audio_shuffle_is_off));
            }
        }
        else if(clickedViewId == R.id.indicator_repeat)
        {
            // Cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, announcing each step.
            Playlist.RepeatMode repeatMode = getRepeatMode();
            switch(repeatMode)
            {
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
            }
        }
    }

    /**
     * Expands the refresh item's action view when the menu exists; otherwise progressWhenReady
     * defers it until onCreateOptionsMenu.
     */
    private void showRefreshAction()
    {
        if(refreshMenuItem != null)
        {
            MenuItemCompat.expandActionView(refreshMenuItem);
            progressWhenReady = false;
        }
        else
            progressWhenReady = true;
    }

    /**
     * Clears the deferred request too, so a menu created later does not show progress.
     */
    private void hideRefreshAction()
    {
        if(refreshMenuItem != null)
            MenuItemCompat.collapseActionView(refreshMenuItem);
        progressWhenReady = false;
    }

    /**
     * Looks up the seek bar afresh on every call because onStop nulls it. Without a service
     * playing this list, the controls are reset to the no-track state and the method stops there.
     */
    private void updatePlaybackUi()
    {
        seekBar = (SeekBar)findViewById(R.id.seekbar);
        if(seekBar == null)
            return;

        if(audioService == null || !isServicePlayingPlaylist())
        {
            seekBar.setEnabled(false);
            seekBar.setProgress(0);
            setPlayPauseVisible(false);
            setCurrentTime("0:00");
            setTotalTime("0:00");
            setTrackTitle(getString(R.string.no_track));
            stopBlinking();
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if(adapter != null)
                adapter.notifyDataSetChanged();
            return;
        }
        seekBar.setEnabled(true);
        if(audioService.hasCurrentTrack())
        {
            // The maximum is the track duration, in the same units as getPosition and seekTo, so
            // progress maps directly to a seek position.
            seekBar.setMax(audioService.getDuration());
            // The title is taken from the service when the view was just looked up again, nothing
            // was shown, or it still reads no_track; otherwise a status such as an error text is
            // kept.
            if(trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track)))
                setTrackTitle(audioService.getNowPlayingText());
            int position = audioService.getPosition();
            if(position != -1)
            {
                seekBar.setProgress(position);
                setCurrentTime(TimeFormatter.format(position));
            }
            else
            {
                seekBar.setProgress(0);
                setCurrentTime("0:00");
            }
            int duration = audioService.getDuration();
            if(duration != -1)
                setTotalTime(TimeFormatter.format(duration));
            else
                setTotalTime("0:00");
            // The updater is started only while playing, so a paused track shows a fixed position.
            if(audioService.isPlaying())
                seekBar.postDelayed(progressUpdater, 1000);
        }
        else
            seekBar.setProgress(0);

        // The listener is replaced on every call; user drags seek only when the service plays this
        // list, but the time label follows the drag whenever a service is connected.
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
        {
            @Override
            public void onStartTrackingTouch(final SeekBar seekBar)
            {
            }

            @Override
            public void onStopTrackingTouch(final SeekBar seekBar)
            {
            }

            @Override
            public void onProgressChanged(final SeekBar seekBar, final int progress, final boolean fromUser)
            {
                if(fromUser)
                {
                    if(audioService != null)
                    {
                        if(isServicePlayingPlaylist())
                        {
                            audioService.seekTo(progress);
                        }
                        setCurrentTime(TimeFormatter.format(progress));
                    }
                }
            }
        });
        setPlayPauseVisible(audioService.isPlaying());
    }

    /**
     * Asks the manager to load the saved JSON, passing ageLimit in milliseconds; the outcome
     * returns as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
     */
    private void requestLoadPlaylist(final long ageLimit)
    {
        Intent intent = new Intent("com.mivorio.dev661033.app997082.Audio554053.PlaylistManager.action.LOAD", null,
                this, Audio554053_PlaylistManager.class);
        // the manager will broadcast the result to our receiver
        intent.putExtra("com.mivorio.dev661033.app997082.PlaylistManager.extra.FILENAME", "Audio554053_playlist.json");
        intent.putExtra("com.mivorio.dev661033.app997082.PlaylistManager.extra.MAX_AGE_MILLISECS", ageLimit);
        startService(intent);
    }

    /**
     * The playlist goes into the manager's static slot before the service starts, since the intent
     * carries only the file name.
     */
    private void requestSavePlaylist()
    {
        Intent intent = new Intent("com.mivorio.dev661033.app997082.Audio554053.PlaylistManager.action.SAVE", null,
                this, Audio554053_PlaylistManager.class);
        // the manager will broadcast the result to our receiver
        intent.putExtra("com.mivorio.dev661033.app997082.PlaylistManager.extra.FILENAME", "Audio554053_playlist.json");
        Audio554053_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Pause shows only when asked and the service plays this list; in every other case play shows,
     * so one of the two buttons is visible at a time.
     */
    private void setPlayPauseVisible(final boolean visible)
    {
        boolean showPause = visible && isServicePlayingPlaylist();
        if(playButton == null)
            playButton = findViewById(R.id.play);
        if(playButton != null)
        {
            if(showPause)
                playButton.setVisibility(View.GONE);
            else
                playButton.setVisibility(View.VISIBLE);
        }
        if(pauseButton == null)
            pauseButton = findViewById(R.id.pause);
        if(pauseButton != null)
        {
            if(showPause)
                pauseButton.setVisibility(View.VISIBLE);
            else
                pauseButton.setVisibility(View.GONE);
        }
    }

    /**
     * SHUFFLE keeps the current drawable and only applies the active tint; SEQUENTIAL and other
     * values restore the shuffle icon with the inactive tint.
     */
    private void updateShuffleIndicator(final Playlist.ShuffleMode shuffleMode)
    {
        final ImageButton shuffleIndicator = (ImageButton)findViewById(R.id.indicator_shuffle);
        if(shuffleIndicator != null)
        {
            switch(shuffleMode)
            {
                case SEQUENTIAL:
                {
                    shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
                case SHUFFLE:
                {
                    shuffleIndicator.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
                default:
                    shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * ONE_TRACK uses the repeat-one icon; OFF and ALL_TRACKS share the plain repeat icon and
     * differ in tint.
     */
    private void updateRepeatIndicator(final Playlist.RepeatMode repeatMode)
    {
        ImageView repeatIndicator = (ImageView)findViewById(R.id.indicator_repeat);
        if(repeatIndicator != null)
        {
            switch(repeatMode)
            {
                case OFF:
                {
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
                case ONE_TRACK:
                {
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    repeatIndicator.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
                case ALL_TRACKS:
                {
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
                    repeatIndicator.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
                default:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Empty or null texts are ignored; otherwise the shared toast's text is replaced and it is
     * shown again.
     */
    private void showToast(String newToastText)
    {
        if(newToastText != null && newToastText.length() > 0)
        {
            if(toast == null)
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            if(toast != null)
            {
                toast.setText(newToastText);
                toast.show();
            }
        }
    }

    /**
     * The view is cached after the first successful lookup.
     */
    private void setTotalTime(final String time)
    {
        if(timeTotalView == null)
            timeTotalView = findViewById(R.id.time_total);
        if(timeTotalView != null)
            timeTotalView.setText(time);
    }

    private void setCurrentTime(final String time)
    {
        if(timeCurrentView == null)
            timeCurrentView = findViewById(R.id.time_current);
        if(timeCurrentView != null)
            timeCurrentView.setText(time);
    }

    /**
     * Records statusText even when the view is absent, so updatePlaybackUi and the receivers can
     * compare against it.
     */
    private void setTrackTitle(final String title)
    {
        statusText = title;
        if(trackTitleView == null)
            trackTitleView = findViewById(R.id.track_title);
        if(trackTitleView != null)
            trackTitleView.setText(title);
    }

    /**
     * Stops only when the time label exists, and forces it visible since a stop may leave it
     * hidden mid-blink.
     */
    private void stopBlinking()
    {
        if(blinker != null)
        {
            if(timeCurrentView != null)
            {
                blinker.stop();
                timeCurrentView.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Resolves the cache file name to a path through the cache service; false without the service
     * or for an empty name.
     */
    private boolean isCachedFilePresent(final String path)
    {
        return audioCacheService != null && path != null && path.length() > 0
                && new File(audioCacheService.getItemPath(path)).exists();
    }

    // hands the given playlist to the service, keeping the service's current track
    // when it is already playing an equivalent list
    private void syncServicePlaylist(final Playlist newPlaylist)
    {
        if(audioService != null && newPlaylist != null)
        {
            Playlist servicePlaylist = audioService.getPlaylist();
            if(servicePlaylist != null)
            {
                // Callers assign the new list to playlist first, so this compares the service list
                // with the new one; when equal, only the player state is copied over.
                if(!servicePlaylist.isEqualTo(playlist))
                {
                    // A service list with another identity is left alone, and the new list is not
                    // handed over.
                    if(!servicePlaylist.isSamePlaylist(newPlaylist))
                        return;
                    int index = servicePlaylist.getCurrentIndex();
                    // When the service list's current index no longer points at the item being
                    // played, the index is recovered from the new list, first by item and then by
                    // URI; a playing item moved from row 3 to row 5 gives 5. An index not found
                    // sets nothing.
                    if(index == -1 || !AudioItem.same(servicePlaylist.getItem(index), audioService.getCurrentItem()))
                    {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if(currentItem != null)
                        {
                            index = newPlaylist.indexOf(currentItem);
                            if(index == -1)
                                index = newPlaylist.indexOf(currentItem.uri);
                        }
                        else
                            index = -1;
                    }
                    if(newPlaylist.isValidIndex(index))
                        newPlaylist.setCurrentIndex(index);
                }
                // The new list takes over the service's playback state before replacing the
                // service's list.
                newPlaylist.playerState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.resumePosition = 0;
        }
    }

    /**
     * Reconciles the cache records of every playlist item on a background thread and returns
     * whether the list needs repainting; onPostExecute repaints unless cancelled. All state is
     * read through owner.
     */
    final class PlaylistSyncTask extends AsyncTask
    {
        Audio554053 owner;

        @Override
        protected Object doInBackground(Object[] params)
        {
            boolean repaintList = false;
            if(owner.playlist != null && owner.audioCacheService != null)
            {
                boolean cacheEnabled = CacheSettings.isCacheEnabled();
                boolean autoDownload = CacheSettings.isAutoDownloadEnabled();
                if(owner.audioService != null)
                {
                    // The playing item is compared only when the service plays this list;
                    // otherwise the comparison uses AudioItem.empty().
                    boolean listPlaying = owner.playlist.isSamePlaylist(owner.audioService.getPlaylist());
                    AudioItem item = listPlaying ? owner.audioService.getCurrentItem() : AudioItem.empty();
                    for(int i = 0, itemCount = owner.playlist.size();
                        i < itemCount && !isCancelled();
                        i++)
                    {
                        AudioItem listItem = owner.playlist.getItem(i);
                        if(listItem != null)
                        {
                            String url = listItem.uri;
                            boolean same = listItem.matches(item);
                            if (owner.audioCacheService.containsItem(url))
                            {
                                CacheItem cacheItem = owner.audioCacheService.getCacheItem(url);
                                // A flagged file that is gone, or any flagged file while caching
                                // is off, loses its flag; a DOWNLOADED record whose file exists
                                // gains the flag, and one whose file is missing goes back to NONE.
                                if (cacheItem.cached)
                                {
                                    boolean fileValidInCache = cacheEnabled && owner.isCachedFilePresent(cacheItem.fileName);
                                    if (!fileValidInCache)
                                    {
                                        owner.audioCacheService.setItemFlag(url, false);
                                        repaintList = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
                                {
                                    boolean fileValidInCache = cacheEnabled && owner.isCachedFilePresent(cacheItem.fileName);
                                    if(fileValidInCache)
                                        owner.audioCacheService.setItemFlag(url, true);
                                    else
                                        owner.audioCacheService.setItemStatus(url, CacheItem.CacheState.NONE);
                                    repaintList = true;
                                }
                                CacheItem.CacheState state = cacheItem.state;
                                // Queued remote, non-live items download when auto-download is on;
                                // PLAYING or STREAMING marks on rows other than the one playing
                                // become STOPPED.
                                if (autoDownload && state == CacheItem.CacheState.QUEUED)
                                {
                                    if (listItem.isRemote() && !listItem.type.isLiveStream())
                                        owner.audioCacheService.download(listItem.uri);
                                } else if (state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING)
                                {
                                    if (!listPlaying || !same)
                                    {
                                        owner.audioCacheService.setItemStatus(url, CacheItem.CacheState.STOPPED);
                                        repaintList = true;
                                    }
                                }
                            }
                            // The playing row is marked STREAMING or PLAYING by how the service
                            // plays it, or PAUSED when paused.
                            if (listPlaying && same)
                            {
                                if (owner.audioService.isPlaying())
                                {
                                    if (owner.audioService.isStreaming())
                                    {
                                        owner.audioCacheService.setItemStatus(url, CacheItem.CacheState.STREAMING);
                                        repaintList = true;
                                    } else
                                    {
                                        owner.audioCacheService.setItemStatus(url, CacheItem.CacheState.PLAYING);
                                        repaintList = true;
                                    }
                                } else if (owner.audioService.isPaused())
                                {
                                    owner.audioCacheService.setItemStatus(url, CacheItem.CacheState.PAUSED);
                                    repaintList = true;
                                }
                            }
                        }
                    }
                }
                else
                {
                    // Without a service only file presence is reconciled; playback marks are left
                    // as they are.
                    for(int i = 0, itemCount = owner.playlist.size();
                        i < itemCount && !isCancelled();
                        i++)
                    {
                        AudioItem item = owner.playlist.getItem(i);
                        if(item != null)
                        {
                            String url = item.uri;
                            if (owner.audioCacheService.containsItem(url))
                            {
                                CacheItem cacheItem = owner.audioCacheService.getCacheItem(url);
                                if (cacheItem.cached)
                                {
                                    boolean fileValidInCache = cacheEnabled && owner.isCachedFilePresent(cacheItem.fileName);
                                    if (!fileValidInCache)
                                    {
                                        owner.audioCacheService.setItemFlag(url, false);
                                        repaintList = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
                                {
                                    boolean fileValidInCache = cacheEnabled && owner.isCachedFilePresent(cacheItem.fileName);
                                    if(fileValidInCache)
                                        owner.audioCacheService.setItemFlag(url, true);
                                    else
                                        owner.audioCacheService.setItemStatus(url, CacheItem.CacheState.NONE);
                                    repaintList = true;
                                }
                            }
                        }
                    }
                }
            }
            return repaintList;
        }

        @Override
        protected void onPostExecute(Object b)
        {
            Boolean repaintList = (Boolean)b;
            // The repaint is skipped when the task was cancelled after its work finished.
            if(!isCancelled())
            {
                if(repaintList && owner.recyclerView != null)
                {
                    RecyclerView.Adapter adapter = owner.recyclerView.getAdapter();
                    if(adapter != null)
                        adapter.notifyDataSetChanged();
                }
            }
        }

        @Override
        protected void onCancelled()
        {

        }
    }

    /**
     * Adopts playlists the manager publishes through getCurrentPlaylist and drives the next step:
     * a failed load triggers an expansion, and a finished expansion or its error stops the refresh
     * spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(final Context context, final Intent intent)
        {
            String action = intent.getAction();
            if("com.mivorio.dev661033.app997082.Audio554053.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
            {
                // Evaluated against the old playlist before it is replaced, so the service
                // switches to the new list only when it had no list or was playing the previous
                // version of this one.
                final boolean sameListAsPlayer = audioService != null &&
                        (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
                // Modes are read before the swap so the new list keeps the user's shuffle and
                // repeat choices.
                Playlist.RepeatMode oldRepeatMode = getRepeatMode();
                Playlist.ShuffleMode oldShuffleMode = getShuffleMode();
                Playlist fetchedList = Audio554053_PlaylistManager.getCurrentPlaylist();
                if(fetchedList != null)
                {
                    playlist = fetchedList;

                    // keep the last used playlist settings
                    playlist.repeatMode = oldRepeatMode;
                    playlist.shuffleMode = oldShuffleMode;

                    syncServicePlaylist(playlist);
                    setupPlaylistAdapter();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    // A loaded list is saved again right away, with the restored modes applied.
                    requestSavePlaylist();

                    if(sameListAsPlayer)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.resumePosition = 0;
                    }
                    // Controls and blinking are refreshed because the service may now hold this
                    // new list object.
                    updatePlaybackUi();
                    if(audioService != null)
                    {
                        if(isServicePlayingPlaylist())
                        {
                            AudioService.PlaybackState state = audioService.getState();
                            if(state == AudioService.PlaybackState.Paused)
                            {
                                if(blinker != null)
                                    blinker.start();
                            }
                        }
                    }
                }
            }
            else if("com.mivorio.dev661033.app997082.Audio554053.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
            {
                // automatically expand the list
                expandPlaylist();
            }
            else if("com.mivorio.dev661033.app997082.Audio554053.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
            {
                // Same adoption as for a loaded list, without a save here and without refreshing
                // the playback controls; the spinner is hidden even when no list was fetched.
                final boolean sameListAsPlayer = audioService != null &&
                        (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
                Playlist.RepeatMode oldRepeatMode = getRepeatMode();
                Playlist.ShuffleMode oldShuffleMode = getShuffleMode();
                Playlist fetchedList = Audio554053_PlaylistManager.getCurrentPlaylist();
                if(fetchedList != null)
                {
                    playlist = fetchedList;

                    // keep the last used playlist settings
                    playlist.repeatMode = oldRepeatMode;
                    playlist.shuffleMode = oldShuffleMode;

                    syncServicePlaylist(playlist);
                    setupPlaylistAdapter();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    if(sameListAsPlayer)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.resumePosition = 0;
                    }
                }
                hideRefreshAction();
            }
            else if("com.mivorio.dev661033.app997082.Audio554053.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
            {
            }
            else if("com.mivorio.dev661033.app997082.Audio554053.PlaylistManager.broadcast.ERROR".equals(action))
            {
                final String statusText = intent.getStringExtra("com.mivorio.dev661033.app997082.PlaylistManager.extra.STATUS");
                if(statusText != null)
                {
                    // valueOf needs a PlaylistStatus name; only an expansion error changes the UI,
                    // by stopping the spinner.
                    final PlaylistStatus status = PlaylistStatus.valueOf(statusText);
                    switch(status)
                    {
                        case ERROR_LOADING:
                            break;
                        case ERROR_SAVING:
                            break;
                        case ERROR_EXPANDING:
                            hideRefreshAction();
                            break;
                    }
                }
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(final Context context, final Intent intent)
        {
            String action = intent.getAction();
            if("com.mivorio.dev661033.app997082.SetRingtoneService.RINGTONE_SET".equals(action))
            {

            }
            else if("com.mivorio.dev661033.app997082.SetRingtoneService.ERROR".equals(action))
            {

            }
        }
    }
}
