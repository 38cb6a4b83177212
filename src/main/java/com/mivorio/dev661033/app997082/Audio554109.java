/*
 * Shows a list of audio tracks and drives their playback through a bound AudioService, with an
 * AudioCacheService used for downloads when connected. The Playlist is either built directly from
 * resource arrays or loaded or expanded by Audio554109_PlaylistManager. The manager's results
 * arrive as local broadcasts, which PlaylistManagerReceiver installs, syncs with the service and
 * shows in the RecyclerView. onStart binds the service and registers the receivers, and onStop
 * undoes both. Shuffle and repeat modes are stored in shared preferences and mirrored into
 * playlist, service and icons, while track context menus set system sounds after a permission flow
 * and open a metadata dialog.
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
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

public class Audio554109 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.ContextMenuListener, PlaylistAdapter.ItemClickListener
{
    static private MivorioActivity.AdConfig adHelper = new MivorioActivity.AdConfig(); // holds state across instances of this Activity

    private static boolean autoStartEnabled = true; // automatically start audio playback

    @Override
    protected final boolean isAdEnabled() {
        return adHelper.isEnabled(this, "none");
    }

    @Override
    public final String[] getActivityClasses() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    //region Content related fields
    private Playlist playlist; // the current playlist
    /**
     * Set in onCreate from Playlist.isExpandable over the track type and file arrays, or restored
     * from saved state. When true, onRestart may reload or re-expand the list, onStop saves it as
     * JSON, and onCreate keeps the refresh menu item.
     */
    private boolean playlistExpandable; // true if we can expand the playlist asynchronously
    /**
     * Cancelled and cleared in onStop so a background cache pass does not outlive the visible
     * activity; a PlaylistCacheTask reads this activity's fields from its worker thread.
     */
    private PlaylistCacheTask syncTask; // a task to sync the playlist with the cache

    /**
     * Built once in onCreate. Its adapter is created lazily by updatePlaylistView the first time
     * it runs, so getAdapter() can return null before then and callers check for that.
     */
    protected RecyclerView recyclerView; // the list of tracks
    /**
     * Used by saveListPosition and restoreListPosition to persist the first fully visible row, and
     * by the go-to-current-track menu item to scroll.
     */
    protected LinearLayoutManager layoutManager;

    /**
     * Holds the URI whose metadata request last failed with error code -3 or -1. It is written
     * from the MetadataTask error callback, hence volatile so the main thread sees the update, and
     * it is saved across recreation so the same stream is not queried again.
     */
    volatile String lastBadHtml; // remember last bad content

    // instance data for track info
    private View trackInfoView;
    /**
     * True while the track-info dialog (id 2) is up. Its OK and cancel handlers clear it, it is
     * saved in instance state, and in onCreate it forces the playlist to be reloaded with a zero
     * maximum age.
     */
    boolean showingTrackInfo;
    /**
     * These strings fill the sections of dialog 2 in onPrepareDialog; a null or empty value hides
     * that section's heading, divider line and text. They are saved and restored with the instance
     * so a recreated dialog shows the same content.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Vertical scroll offset of the dialog's ScrollView. onSaveInstanceState reads it from the
     * view, onPrepareDialog reapplies it with a posted scrollTo after the text is set, and it is
     * reset to 0 whenever fresh info arrives.
     */
    int trackInfoScrollY;
    AudioItem trackInfoItem;    // the AudioItem we are asking for metadata on
    /**
     * The running metadata lookup. Each task callback acts only while this is non-null, so
     * clearing it, as the progress dialog's cancel handler does, makes a late result be ignored.
     */
    TrackInfoTask trackInfoTask;
    //endregion

    //region Controls
    private SeekBar seekBar;
    private TextView currentTimeView; // widget to display current time
    private TextView totalTimeView;
    private TextView trackTitleView; // widget to display track title
    /**
     * Controls are looked up on first use and cached; every one is optional in the layout, so each
     * access is null-checked. updatePlayButtons keeps exactly one of the play and pause buttons
     * visible.
     */
    private ImageButton playButton;
    private ImageButton pauseButton;
    //endregion

    //region Menu item bookkeeping
    private MenuItem refreshItem; // icon for the playlist refreshing
    /**
     * Saved in instance state, so a spin requested before the menu existed still starts after
     * recreation.
     */
    private boolean startProgressWhenReady; // animate refresh button as soon as available
    /**
     * Decides in onCreateOptionsMenu whether the refresh item stays in the menu. onCreate sets it
     * only for expandable playlists, and it is saved with the instance.
     */
    private boolean needRefreshAction; // we need the refresh menu item
    private boolean shareAllowed = true; // allow the share items in menus
    /**
     * When true the share item is forced into the toolbar with its icon, and when false it is
     * removed from the options menu. shareAllowed separately gates the context-menu share entry
     * and its handler.
     */
    private boolean shareOptionVisible = true;
    //endregion

    //region ContextMenu bookkeeping fields
    // what is allowed in the ContextMenu
    private boolean ringtoneAllowed = false;
    /**
     * Each of these flags adds its entry to the track context menu and is checked again when the
     * entry is chosen; the ringtone entry also needs isPhone().
     */
    private boolean notificationSoundAllowed = false;
    private boolean alarmSoundAllowed = false;

    /**
     * Context-menu group id (SET_RINGTONE_ID, SET_NOTIFICATION_SOUND_ID or SET_ALARM_SOUND_ID) of
     * the sound action waiting on a permission, paired with pendingTrackIndex; -1 in both means
     * nothing is pending. Both must survive the trip to the settings screen or permission prompt,
     * and both are reset to -1 once a result arrives or the user cancels.
     */
    private int pendingPermissionRequest = -1;
    private int pendingTrackIndex = -1;
    //endregion

    //region Service bookkeeping fields
    private AudioService audioService; // running instance of the audio service
    /**
     * Set in onServiceConnected and cleared in onDestroy. It is not cleared on disconnect, so
     * playTrack can still use it to rebind.
     */
    private AudioCacheService cacheService; // running instance of the cache service
    private boolean serviceBound = false; // true if bound to the audio service
    private boolean cacheBound; // true if the cache service is bound
    /**
     * Set before bindService so onStart does not bind twice while a connection is still pending,
     * and so onStop unbinds even if onServiceConnected never ran.
     */
    private boolean bindRequested = false; // true while trying to bind to the audio service
    /**
     * Overwritten in onStart from PodcastPreferences.getPlayerType.
     */
    private PlayerType playerType = PlayerType.STREAM;
    private PlaylistLoadTask cacheListener;
    //endregion

    private String statusText;
    /**
     * -1 means not yet resolved. onCreate fills it once from AppInfo, and it names the app in
     * fallback share text.
     */
    int appNameResId = -1;
    /**
     * Created on first use by showToast and then reused, so a new message replaces the text of the
     * one on screen instead of queuing another toast.
     */
    private Toast toast = null;
    /**
     * Each receiver is created and registered in onStart only while its field is null, and
     * unregistered and nulled in onStop, so a non-null field means registered.
     */
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    /**
     * LocalBroadcastManager carries broadcasts only within this app's process; all three receivers
     * are registered through it.
     */
    private LocalBroadcastManager broadcastManager;
    /**
     * Asks for track 0 to start once both the playlist and the service are available.
     * updatePlaylistView or onServiceConnected consumes it, and onCreate resets it to false.
     */
    private boolean pendingAutoPlay;
    /**
     * Set true in onRetainCustomNonConfigurationInstance and back to false in onPause.
     */
    private boolean retainingInstance;

    /**
     * Created along with the activity on the main thread, so runnables posted by task callbacks
     * run on the UI thread, where dialogs and views may be touched.
     */
    private final Handler handler = new Handler();

    /**
     * Track index from the AutoPlayTrack extra of a fresh launch intent, or -1 when absent. Once a
     * playlist and a service are both present, the track is played and this is reset to -1, so it
     * happens once.
     */
    private int autoPlayTrack = -1;

    /**
     * Background colour last passed to onToolbarColorsChanged and applied to the music controls
     * layout.
     */
    private int toolbarColor;
    /**
     * primaryColor tints the play controls, title and times, and secondaryColor tints the shuffle
     * and repeat icons while their mode is off; applyToolbarTheme recomputes both.
     */
    private int primaryColor = 0xdfffffff; // a light color
    private int secondaryColor = 0xdfffffff; // a light color

    @Override
    protected final String getActivityTitle()
    {
        return getString(R.string.Audio554109_activity_title);
    }

    @Override
    protected final void setContentLayout()
    {
        setContentView(R.layout.audio_main);
    }

    /**
     * Wires the controls, restores saved fields, and either builds the playlist at once or starts
     * a load that reports back by broadcast. The service binding itself waits for onStart.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // True when saved state carried an item whose metadata was being fetched. Together with
        // showingTrackInfo, it makes the playlist load ignore any cached copy by passing a maximum
        // age of 0.
        boolean gettingTrackInfo = false;
        broadcastManager = LocalBroadcastManager.getInstance(this);
        setActivityTitle(R.string.Audio554109_activity_title);

        {
            // The ViewStub is replaced by the music_controls layout; with an inflated id of
            // View.NO_ID, the inflated root keeps its own id instead of taking the stub's.
            ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
            if (stub != null) {
                stub.setLayoutResource(R.layout.music_controls);
                stub.setInflatedId(View.NO_ID);
                // If nothing was inflated, the stub is hidden so it takes up no space.
                if (stub.inflate() == null) {
                    stub.setVisibility(View.GONE);
                }
            }
        }
        {
            // All click events from the control bar go to onClick in this class, which tells the
            // controls apart by view id.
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
        }

        // setHasFixedSize tells the RecyclerView that its own size does not depend on the
        // adapter's contents, so content changes do not trigger a full relayout.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // Resolved once per instance; -1 marks it as not yet looked up.
        if (appNameResId == -1) {
            appNameResId = AppInfo.getAppNameResId(this);
        }

        // The keys here match the constants declared before onSaveInstanceState. A missing boolean
        // reads as false, a missing string as null, and the scroll offset defaults to 0.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            // the restored item becomes the desired item
            trackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (trackInfoItem != null) {
                gettingTrackInfo = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            // Puts the saved status line straight back into the title view, so the title is not
            // blank until the service reports.
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent startIntent = getIntent();
        final String AutoPlayTrack = "AutoPlayTrack";
        // Auto-play is read only on a fresh launch. After recreation savedInstanceState is
        // non-null, so rotating the screen does not start the track again.
        if (startIntent != null && savedInstanceState == null) {
            autoPlayTrack = startIntent.getIntExtra(AutoPlayTrack, -1);
            startIntent.getBooleanExtra("fromNotification", false);
        }

        pendingAutoPlay = false;
        // When the manager is already loading or expanding, nothing new is started here; its
        // broadcast reaches PlaylistManagerReceiver once onStart has registered it.
        if (!Audio554109_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio554109_track_types, R.array.Audio554109_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // we need to expand; we will load first if the playlist exists and isn't too old
                long maxAge = (showingTrackInfo || gettingTrackInfo) ? 0 : 24 * 60 * 60 * 1000;
                // The age is 24 * 60 * 60 * 1000 = 86,400,000 ms, one day, and drops to 0 while
                // track info is shown or being fetched. The LOAD request goes out now, and its
                // outcome arrives as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
                loadPlaylist(maxAge);
            } else {
                // A non-expandable list is built synchronously from the four resource arrays, with
                // the same folder and id that expandPlaylist uses and with the stored shuffle and
                // repeat modes, so the adapter can be filled immediately.
                Playlist.PlaylistBuilder playlistBuilder = new Playlist.PlaylistBuilder(this);
                playlistBuilder.folder = "Audio554109/playlist_38";
                playlistBuilder = playlistBuilder.addTracks(this, R.array.Audio554109_track_files, R.array.Audio554109_track_titles, R.array.Audio554109_track_descriptions, R.array.Audio554109_track_types);
                playlistBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
                playlistBuilder.shuffleMode = getShuffleMode();
                playlistBuilder.repeatMode = getRepeatMode();
                playlistBuilder.id = getClass().getName();
                playlist = playlistBuilder.build();
                updatePlaylistView();
            }
        } else {
            if (savedInstanceState == null) {
                // we are not reconstructing and we are already expanding or loading
                needRefreshAction = playlistExpandable = Playlist.isExpandable(this, R.array.Audio554109_track_types, R.array.Audio554109_track_files);
            }
            // Restarts the refresh spin if an expansion started earlier is still running; if the
            // menu has not been created yet, startRefreshSpin defers the spin.
            if (Audio554109_PlaylistManager.isExpanding(this)) {
                startRefreshSpin();
            }
        }
        // Hardware volume keys then adjust the music stream while this activity is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdHelper.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        // Keeps the display rotation at creation in startRotation, which stays -1 if no display is
        // returned.
        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            startRotation = display.getRotation();
        }
        // Passing -1 makes applyToolbarTheme derive the colours from the toolbar theme.
        applyToolbarTheme(-1);
    }

    /**
     * Computes the primary and secondary colours and tints every play control with them. A color
     * of -1 means the primary colour comes from the toolbar theme's text colour; because -1 is the
     * int value of 0xFFFFFFFF, an explicit opaque white is treated the same way. The secondary
     * colour is derived from the theme text colour and the primary colour, or equals the primary
     * colour when the toolbar theme attribute does not resolve.
     */
    private void applyToolbarTheme(int color)
    {
        // -1 means: take the colors from the toolbar theme
        if (color == -1) {
            int resId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
            if (resId != 0) {
                primaryColor = ThemeUtils.getControlColor(ThemeUtils.getTextColor(this, resId));
            }
        } else {
            primaryColor = color;
        }

        // Falls back to the primary colour when the theme attribute yields resource id 0.
        secondaryColor = primaryColor;
        int resId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
        if (resId != 0) {
            secondaryColor = ThemeUtils.getSecondaryColor(ThemeUtils.getTextColor(this, resId), primaryColor);
        }
        // SRC_IN keeps each icon's shape and alpha while replacing its colour. Here shuffle and
        // repeat get the secondary colour, and updateShuffleIcon and updateRepeatIcon switch them
        // to primary when their mode is on.
        ImageView iconView;
        iconView = (ImageView) findViewById(R.id.play);
        if (iconView != null) {
            iconView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        iconView = (ImageView) findViewById(R.id.pause);
        if (iconView != null) {
            iconView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        TextView titleView = (TextView) findViewById(R.id.track_title);
        if (titleView != null) {
            titleView.setTextColor(primaryColor);
        }
        TextView timeView = (TextView) findViewById(R.id.time_current);
        if (timeView != null) {
            timeView.setTextColor(primaryColor);
        }
        iconView = (ImageView) findViewById(R.id.prev);
        if (iconView != null) {
            iconView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        iconView = (ImageView) findViewById(R.id.next);
        if (iconView != null) {
            iconView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        iconView = (ImageView) findViewById(R.id.indicator_shuffle);
        if (iconView != null) {
            iconView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }
        iconView = (ImageView) findViewById(R.id.indicator_repeat);
        if (iconView != null) {
            iconView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }
        timeView = (TextView) findViewById(R.id.time_total);
        if (timeView != null) {
            timeView.setTextColor(primaryColor);
        }
    }

    /**
     * Called with the toolbar's new colours. A bgColor of -1 leaves the controls background
     * unchanged. The text colour, -1 included, is passed on to applyToolbarTheme, where -1 means
     * use the theme.
     */
    @Override
    protected final void onToolbarColorsChanged(int bgColor, int textColor)
    {
        if (bgColor != -1) {
            toolbarColor = bgColor;
            LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);
            if (layout != null) {
                layout.setBackgroundColor(toolbarColor);
            }
        }

        applyToolbarTheme(textColor);
    }

    /**
     * Builds "audio_event": "Audio" lower-cased is "audio", and the suffix is appended to it.
     */
    private static String getEventCategory()
    {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Starts an asynchronous expansion in Audio554109_PlaylistManager. First an empty placeholder
     * playlist with this activity's folder, id and current modes is stored in the manager. The
     * intent then carries the resource ids of the four track arrays, the JSON file name and a
     * save-after-expanding flag. The outcome arrives as PLAYLIST_EXPANDED or ERROR in
     * PlaylistManagerReceiver, which stops the spin started here.
     */
    private void expandPlaylist()
    {
        Intent IntentService;
        IntentService = new Intent("com.mivorio.dev661033.app997082.Audio554109.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio554109_PlaylistManager.class);
        // create a new, empty playlist as a place holder for the ids
        Playlist.PlaylistBuilder pb = new Playlist.PlaylistBuilder(this);
        pb.folder = "Audio554109/playlist_38";
        pb.source = Playlist.PlaylistSource.AUTOMATIC;
        pb.shuffleMode = getShuffleMode();
        pb.repeatMode = getRepeatMode();
        pb.id = getClass().getName();
        Audio554109_PlaylistManager.setCurrentPlaylist(pb.build());

        // details on how to load the asynchronously expanded playlist
        IntentService.putExtra("com.mivorio.dev661033.app997082.PlaylistManager.extra.FILES_RES_ID", R.array.Audio554109_track_files);
        IntentService.putExtra("com.mivorio.dev661033.app997082.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio554109_track_titles);
        IntentService.putExtra("com.mivorio.dev661033.app997082.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio554109_track_descriptions);
        IntentService.putExtra("com.mivorio.dev661033.app997082.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio554109_track_types);

        // we will want to save the playlist in JSON
        IntentService.putExtra("com.mivorio.dev661033.app997082.PlaylistManager.extra.FILENAME", "Audio554109_playlist.json");
        IntentService.putExtra("com.mivorio.dev661033.app997082.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        // The manager runs as a started service, so its work is not tied to this activity's
        // lifecycle; onRestart checks the manager's status to pick up a result.
        startService(IntentService);
        // start the refresh spinning
        startRefreshSpin();
    }

    /**
     * Puts the current playlist into the RecyclerView, creating the PlaylistAdapter on the first
     * call and otherwise swapping its playlist, then scrolls back to the saved position. When both
     * a playlist and a service reference exist, it also runs any pending auto-play; otherwise
     * autoPlayTrack and pendingAutoPlay are left for onServiceConnected.
     */
    private void updatePlaylistView()
    {
        if (recyclerView == null) {
            return;
        }
        if (recyclerView.getAdapter() == null) {
            PlaylistAdapter adapter = new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio554109);
            recyclerView.setAdapter(adapter);
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        restoreListPosition();

        if (playlist != null && audioService != null) {
            // Auto-play starts the track only if the service is stopped, or paused on a different
            // playlist. For example, when the service is paused on this same playlist, the paused
            // track is left alone, yet autoPlayTrack is still reset to -1.
            if (autoPlayTrack >= 0) {
                boolean isPlayingThisPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !isPlayingThisPlaylist)) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
                pendingAutoPlay = false;
            } else if (pendingAutoPlay) {
                // pendingAutoPlay follows the same rule but always starts track 0, and it is
                // cleared whether or not playback started.
                boolean isPlayingThisPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !isPlayingThisPlaylist)) {
                    playTrack(0);
                }
                pendingAutoPlay = false;
            }
        }
    }

    /**
     * A negative index, such as RecyclerView.NO_POSITION (-1) from a row that is no longer bound,
     * is ignored.
     */
    @Override
    public final void onItemClick(int trackIndex)
    {
        if (trackIndex < 0) {
            return;
        }

        playTrack(trackIndex);

        getEventCategory();
        String label = getString(R.string.Audio554109_activity_title);
    }

    /**
     * Moves the playlist cursor to trackIndex, then acts only when the adapter has an item there
     * and a service reference exists. In that case it hands the playlist to the service with
     * resume position 0 and auto-resume off, and sends the play action with TRACK_INDEX. With no
     * service reference only the cursor moves. When the service is not currently bound, the same
     * intent is used to bind again; when it is bound, refreshPlayerState runs at once.
     */
    private void playTrack(int trackIndex)
    {
        if (playlist != null) {
            playlist.setCurrentIndex(trackIndex);
        }

        // The item is taken from the adapter; with no adapter yet, nothing is played.
        PlaylistAdapter arrayAdapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem audioItem = arrayAdapter != null ? (AudioItem) arrayAdapter.getItem(trackIndex) : null;
        if (audioItem != null) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.resumePosition = 0;
                audioService.setAutoResume(false);
                Intent IntentService = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                IntentService.putExtra("com.mivorio.dev661033.app997082.extra.TRACK_INDEX", trackIndex);
                startService(IntentService);
                // Clearing the cached title view makes the next refreshPlayerState rewrite the
                // title with the service's now-playing text, because that method tests this field
                // for null.
                trackTitleView = null;
                // audioService can still be set after onServiceDisconnected has cleared
                // serviceBound, so binding is requested again with the play intent.
                if (!serviceBound) {
                    bindRequested = true;
                    bindService(IntentService, audioConnection, Context.BIND_AUTO_CREATE);
                } else {
                    // we may have been in the Paused state with no track selected and now we want to just play
                    refreshPlayerState();
                }
            }
        }
    }

    /**
     * Applies a repeat mode everywhere it is held: the service, the local playlist, the indicator
     * icon and the REPEAT_MODE preference, which stores the enum constant name. commit writes
     * synchronously, so getSavedRepeatMode sees the new value right after. A toast appears only
     * for non-empty text; menu choices pass null.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastText)
    {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }

        updateRepeatIcon(repeatMode);

        SharedPreferences preferences = getAudioPreferences();
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString(REPEAT_MODE, repeatMode.name());
                editor.commit();
            }
        }
        if (toastText != null && toastText.length() > 0) {
            showToast(toastText);
        }
    }

    /**
     * Applies a shuffle mode to the local playlist and to the service's playlist, updates the
     * icon, and stores the enum name under PLAYLIST_MODE. Switching to SHUFFLE reshuffles the
     * local list. The service's list is reshuffled only when hasSameOrder says its order differs
     * from the local one, or when there is no local list, so a service list that already matches
     * is not scrambled a second time.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String toastText)
    {
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }

        Playlist audioServicePlaylist = null;
        if (audioService != null) {
            audioServicePlaylist = audioService.getPlaylist();
        }
        if (audioServicePlaylist != null) {
            audioServicePlaylist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE
                    && (playlist != null ? !audioServicePlaylist.hasSameOrder(playlist) : true)) {
                audioServicePlaylist.shuffle();
            }
        }

        updateShuffleIcon(shuffleMode);

        SharedPreferences preferences = getAudioPreferences();
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString(PLAYLIST_MODE, shuffleMode.name());
                editor.commit();
            }
        }
        if (toastText != null && toastText.length() > 0) {
            showToast(toastText);
        }
    }

    /**
     * Resolves the repeat mode, with the stored preference taking precedence. The playlist, the
     * service and OFF are consulted only when getSavedRepeatMode returns null. That happens only
     * if the preferences object is null, because the preference read defaults to OFF.
     */
    private Playlist.RepeatMode getRepeatMode()
    {
        Playlist.RepeatMode repeatMode = getSavedRepeatMode();
        if (repeatMode == null) {
            if (playlist != null) {
                repeatMode = playlist.repeatMode;
            } else if (audioService != null) {
                repeatMode = audioService.getRepeatMode();
            } else {
                repeatMode = Playlist.RepeatMode.OFF;
            }
        }
        return repeatMode;
    }

    /**
     * Uses the same precedence as getRepeatMode: the stored preference (default SEQUENTIAL), then
     * the playlist, then the service, then SEQUENTIAL.
     */
    private Playlist.ShuffleMode getShuffleMode()
    {
        Playlist.ShuffleMode shuffleMode = getSavedShuffleMode();
        if (shuffleMode == null) {
            if (playlist != null) {
                // read it from the playlist
                shuffleMode = playlist.shuffleMode;
            } else {
                if (audioService != null) {
                    // read it from the service
                    shuffleMode = audioService.getShuffleMode();
                } else {
                    // use the default
                    shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                }
            }
        }
        return shuffleMode;
    }

    /**
     * Reads REPEAT_MODE with OFF's name as the default; valueOf throws IllegalArgumentException if
     * the stored text is not a RepeatMode constant name.
     */
    private Playlist.RepeatMode getSavedRepeatMode()
    {
        Playlist.RepeatMode repeatMode = null;
        SharedPreferences preferences = getAudioPreferences();
        if (preferences != null) {
            String value = preferences.getString(REPEAT_MODE, Playlist.RepeatMode.OFF.name());
            repeatMode = Playlist.RepeatMode.valueOf(value);
        }
        return repeatMode;
    }

    /**
     * Reads PLAYLIST_MODE, which holds the shuffle mode, defaulting to SEQUENTIAL; valueOf throws
     * if the stored name is not a ShuffleMode constant.
     */
    private Playlist.ShuffleMode getSavedShuffleMode()
    {
        Playlist.ShuffleMode shuffleMode = null;
        SharedPreferences preferences = getAudioPreferences();
        if (preferences != null) {
            String value = preferences.getString(PLAYLIST_MODE, Playlist.ShuffleMode.SEQUENTIAL.name());
            shuffleMode = Playlist.ShuffleMode.valueOf(value);
        }
        return shuffleMode;
    }

    /**
     * Scrolls to the row index stored under listIndex in this activity's own preferences
     * (getPreferences), or to row 0 when none was saved. These preferences are a different file
     * from getAudioPreferences.
     */
    private void restoreListPosition()
    {
        SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
        if (preferences != null) {
            int listIndex = preferences.getInt("listIndex", 0);

            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }
    }

    /**
     * Stores the first completely visible row under listIndex, plus the playlist's player state
     * name and current index. findFirstCompletelyVisibleItemPosition returns NO_POSITION (-1) when
     * no row is fully visible, for example on an empty list, and that is stored as 0. Nothing is
     * written when the layout manager is missing.
     */
    private void saveListPosition()
    {
        int firstPosition = 0;
        if (layoutManager != null) {
            firstPosition = layoutManager.findFirstCompletelyVisibleItemPosition();

            if (firstPosition == RecyclerView.NO_POSITION) {
                firstPosition = 0;
            }
            SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
            if (preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();
                if (editor != null) {
                    editor.putInt("listIndex", firstPosition);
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
     * Inflates the options menu and trims it for this screen. The share item is promoted to the
     * toolbar or removed, depending on shareOptionVisible. The refresh item is kept only when
     * needRefreshAction is set; holding it in refreshItem lets startRefreshSpin expand its action
     * view later, and a spin requested before the menu existed starts here.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        if (shareOptionVisible) {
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
            refreshItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                startRefreshSpin();
            }
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.createOptionsMenu(inflater, menu);
    }

    /**
     * Each time the menu opens, checks the radio items that match the current shuffle and repeat
     * modes. For shuffle, the array is indexed 0 for SEQUENTIAL and 1 for any other mode; for
     * repeat, OFF and any unlisted mode map to repeat_mode_off.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        MenuItem menuItem = menu.findItem(R.id.shuffle_mode);
        if (menuItem != null) {
            SubMenu subMenu = menuItem.getSubMenu();
            if (subMenu != null) {
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                int ids[] = new int[]{
                        R.id.shuffle_mode_off,
                        R.id.shuffle_mode_on,
                        0
                };

                int id = ids[shuffleMode == Playlist.ShuffleMode.SEQUENTIAL ? 0 : 1];
                if (id != 0) {
                    MenuItem item = subMenu.findItem(id);
                    if (item != null) {
                        item.setChecked(true);
                    }
                }
            }
        }
        menuItem = menu.findItem(R.id.repeat_mode);
        if (menuItem != null) {
            SubMenu subMenu = menuItem.getSubMenu();
            if (subMenu != null) {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                int id = R.id.repeat_mode_off;
                switch (repeatMode) {
                    case ONE_TRACK:
                        id = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        id = R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                }
                MenuItem item = subMenu.findItem(id);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Handles options-menu choices. handled stays false for the two shuffle items, so after the
     * mode is applied they are also passed to the base class, as is every item not listed here.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        boolean handled = false;

        Intent IntentService = null;
        switch (item.getItemId()) {
            case R.id.goto_current_track: {
                // A current index of -1 means there is no current track, so a toast is shown
                // instead of scrolling.
                if (playlist != null && playlist.getCurrentIndex() != -1) {
                    layoutManager.scrollToPosition(playlist.getCurrentIndex());
                } else {
                    Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                }
                handled = true;
                break;
            }
            case R.id.shuffle_mode_off: {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            }
            case R.id.shuffle_mode_on: {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            }
            // Repeat choices need a playlist; without one they are not marked handled and fall
            // through to the base class.
            case R.id.repeat_mode_off: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;
            }
            case R.id.repeat_mode_single: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;
            }
            case R.id.repeat_mode_all: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
            }
            case R.id.stop: {
                if (audioService != null) {
                    IntentService = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(IntentService);
                }
                handled = true;
                break;
            }
            case R.id.refresh: {
                // The list position is saved first, because updatePlaylistView restores it once
                // the expanded playlist arrives.
                saveListPosition();
                expandPlaylist();

                {
                    getEventCategory();
                    String label = getString(R.string.Audio554109_activity_title);
                }
                handled = true;
                break;
            }
            // The share text depends on the service. When it has a current track, the text is its
            // now-playing text wrapped in listening_to, skipped if it equals no_track, then a
            // space and the URI for a remote track. Otherwise getNowPlayingText is applied to the
            // local current item. If all of that is empty, the text falls back to listening_to
            // with the app name.
            case R.id.share: {
                String whatToShare = "";
                if (audioService != null && audioService.hasCurrentTrack()) {
                    String trackTitle = audioService.getNowPlayingText();
                    if (trackTitle != null && trackTitle.length() > 0 && !trackTitle.equals(getString(R.string.no_track))) {
                        whatToShare += getString(R.string.listening_to, trackTitle);
                    }
                    AudioItem trackDetails = audioService.getCurrentItem();
                    if (trackDetails != null && trackDetails.isRemote()) {
                        if (whatToShare.length() > 0) {
                            // add a separator space
                            whatToShare += " ";
                        }
                        whatToShare += trackDetails.uri;
                    }
                } else {
                    if (playlist != null && playlist.getCurrentIndex() != -1) {
                        AudioItem audioItem = playlist.getCurrentItem();
                        whatToShare = getNowPlayingText(audioItem);
                    }
                }
                if (whatToShare.length() == 0) {
                    whatToShare = getString(R.string.listening_to, AppInfo.getAppName(this, appNameResId));
                }
                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, whatToShare);
                startActivity(shareIntent);
                handled = true;
                break;
            }
        }
        if (!(handled)) {
            handled = super.onOptionsItemSelected(item);
        }
        return handled;
    }

    private boolean isPlayingThisPlaylist()
    {
        return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * Group ids for the track context menu; each entry's item id carries the track position. The
     * three SET_* values are also reused as permission request codes, so they must stay distinct
     * from each other and from REQUEST_CODE_WRITE_SETTINGS.
     */
    private final int TRACK_INFO_ID = 6;
    private final int SET_RINGTONE_ID = 1;
    private final int SET_NOTIFICATION_SOUND_ID = 2;
    private final int SET_ALARM_SOUND_ID = 3;
    private final int SHARE_TRACK_ID = 4;
    private final int CACHE_LOCK_ID = 11;
    private final int DOWNLOAD_TO_CACHE_ID = 12;
    private final int CANCEL_DOWNLOAD_ID = 13;
    private final int PLAY_TRACK_ID = 14;
    private final int PLAY_PRERECORDED_TRACK_ID = 15;
    private final int PAUSE_TRACK_ID = 16;
    private final int STOP_TRACK_ID = 17;
    private final int RESET_PROGRESS_ID = 18;
    private final int DELETE_FROM_CACHE_ID = 19;

    /**
     * Builds the context menu for the row at position, and only when the index is valid. Each
     * entry uses the action as its group id and the position as its item id, which is how
     * onContextItemSelected recovers both. The header is the track title, or a generic title when
     * the slot holds no item, and the track-info entry appears only when there is an item.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int position)
    {
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem audioItem = playlist.getItem(position);
            if (audioItem != null) {
                menu.setHeaderTitle(audioItem.title);
                menu.add(TRACK_INFO_ID, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (ringtoneAllowed && isPhone()) {
                menu.add(SET_RINGTONE_ID, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationSoundAllowed) {
                menu.add(SET_NOTIFICATION_SOUND_ID, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmSoundAllowed) {
                menu.add(SET_ALARM_SOUND_ID, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareAllowed) {
                menu.add(SHARE_TRACK_ID, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * Dispatches a context-menu choice by group id, with the track index taken from the item id.
     * INVALID_POSITION (-1) skips the dispatch and goes to the base class. Every recognised group
     * returns true even when its preconditions fail and nothing happens.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        boolean handled = false;
        int trackIndex = item.getItemId();
        boolean validIndex = trackIndex != AdapterView.INVALID_POSITION;
        if (validIndex) {
            switch (item.getGroupId()) {
                case SHARE_TRACK_ID:
                    if (shareAllowed) {
                        Intent shareIntent = null;
                        if (playlist != null) {
                            AudioItem audioItem = playlist.getItem(trackIndex);
                            if (audioItem != null) {
                                // getNowPlayingText returns an empty string when the item has
                                // neither a title nor a URI, and that is replaced by the app-name
                                // message.
                                String text = getNowPlayingText(audioItem);
                                if (text.length() == 0) {
                                    text = getString(R.string.listening_to, AppInfo.getAppName(this, appNameResId));
                                }
                                shareIntent = new Intent(Intent.ACTION_SEND);
                                shareIntent.setType("text/plain");
                                shareIntent.putExtra(Intent.EXTRA_TEXT, text);
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                        if (shareIntent != null) {
                            startActivity(shareIntent);
                        }
                    }
                    handled = true;
                    break;
                case PLAY_TRACK_ID:
                    playTrack(trackIndex);
                    {
                        getEventCategory();
                        String actionName = getString(R.string.Audio554109_activity_title);
                    }
                    handled = true;
                    break;
                case PLAY_PRERECORDED_TRACK_ID:
                    playTrack(trackIndex);
                    {
                        getEventCategory();
                        String actionName = getString(R.string.Audio554109_activity_title);
                    }
                    handled = true;
                    break;
                // Setting a sound needs two grants. WRITE_SETTINGS comes first, and on API 23+ it
                // is granted on a system settings screen; external storage comes second. When
                // settings can already be written, the storage step runs at once; otherwise
                // onActivityResult resumes the storage step after the settings screen.
                case SET_RINGTONE_ID:
                    if (ringtoneAllowed) {
                        if (canWriteSettings()) {
                            requestWritePermission(SET_RINGTONE_ID, trackIndex);
                        } else {
                            requestWriteSettingsPermission(SET_RINGTONE_ID, trackIndex);
                        }
                    }
                    handled = true;
                    break;
                case SET_NOTIFICATION_SOUND_ID:
                    if (notificationSoundAllowed) {
                        if (canWriteSettings()) {
                            requestWritePermission(SET_NOTIFICATION_SOUND_ID, trackIndex);
                        } else {
                            requestWriteSettingsPermission(SET_NOTIFICATION_SOUND_ID, trackIndex);
                        }
                    }
                    handled = true;
                    break;
                case SET_ALARM_SOUND_ID:
                    if (alarmSoundAllowed) {
                        if (canWriteSettings()) {
                            requestWritePermission(SET_ALARM_SOUND_ID, trackIndex);
                        } else {
                            requestWriteSettingsPermission(SET_ALARM_SOUND_ID, trackIndex);
                        }
                    }
                    handled = true;
                    break;
                // Stores the item and shows progress dialog 3. onPrepareDialog then sees
                // trackInfoItem and starts the lookup, which eventually replaces dialog 3 with
                // dialog 2.
                case TRACK_INFO_ID:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(trackIndex);
                        if (audioItem != null) {
                            trackInfoItem = audioItem;
                            showDialog(3);
                        }
                    }
                    handled = true;
                    break;
                // Downloads a remote, non-live track into the cache and plays it when the download
                // is done. The play request is an AudioService PLAY intent carrying this track,
                // the playlist id and the manager prefix, wrapped in a PendingIntent. A second
                // PendingIntent reloads the saved JSON playlist. Each PendingIntent gets its own
                // IdGenerator request code, so it does not match and reuse an existing one.
                case CACHE_LOCK_ID:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(trackIndex);
                        boolean shouldCache = audioItem != null && audioItem.isRemote() && !audioItem.type.isLiveStream();
                        if (shouldCache) {
                            int requestCode = IdGenerator.next();
                            Playlist thisPlaylist = playlist;
                            String title = audioItem.title;
                            PendingIntent loadIntent;
                            Intent IntentService = new Intent("com.mivorio.dev661033.app997082.audio.action.PLAY", null, this, AudioService.class);
                            IntentService.putExtra("com.mivorio.dev661033.app997082.extra.TRACK_INDEX", trackIndex);
                            IntentService.putExtra("com.mivorio.dev661033.app997082.extra.PLAYER_TYPE", 0);
                            if (thisPlaylist != null) {
                                IntentService.putExtra("com.mivorio.dev661033.app997082.extra.PLAYLIST_ID", thisPlaylist.id);
                            }
                            IntentService.putExtra("com.mivorio.dev661033.app997082.extra.PLAYLIST_MANAGER_PREFIX", Audio554109_PlaylistManager.getActionPrefix());
                            if (title != null && !title.isEmpty()) {
                                IntentService.putExtra("com.mivorio.dev661033.app997082.extra.TITLE", title);
                            }
                            Intent loadPlaylistIntent = Audio554109_PlaylistManager.createLoadIntent(this, "Audio554109_playlist.json");
                            loadIntent = PendingIntent.getService(this, IdGenerator.next(), loadPlaylistIntent, 0);
                            IntentService.putExtra("com.mivorio.dev661033.app997082.extra.PLAYLIST_LOAD_INTENT", loadIntent);

                            PendingIntent ResultIntent = PendingIntent.getService(this, requestCode, IntentService, 0);
                            // With a connected cache service the download starts directly.
                            // Otherwise a DOWNLOAD intent with AUTOPLAY set carries the same
                            // PendingIntent to the cache service.
                            if (ResultIntent != null) {
                                if (cacheService != null) {
                                    cacheService.startDownload(audioItem.uri, false, true, ResultIntent);
                                } else {
                                    IntentService = new Intent("com.mivorio.dev661033.app997082.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                    IntentService.putExtra("com.mivorio.dev661033.app997082.extra.FROM_URI", audioItem.uri);
                                    IntentService.putExtra("com.mivorio.dev661033.app997082.extra.AUTOPLAY", true);
                                    IntentService.putExtra("com.mivorio.dev661033.app997082.extra.AUTOPLAY_INTENT", ResultIntent);
                                    startService(IntentService);
                                }
                                getEventCategory();
                                String actionName = getString(R.string.Audio554109_activity_title);
                            } else {
                                Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                    handled = true;
                    break;
                // Queues a plain download of a remote, non-live track; local and live items are
                // skipped without a message.
                case DOWNLOAD_TO_CACHE_ID:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(trackIndex);
                        boolean shouldCache = audioItem != null && audioItem.isRemote() && !audioItem.type.isLiveStream();
                        if (shouldCache) {
                            if (cacheService != null) {
                                cacheService.download(audioItem.uri);
                            } else {
                                Intent IntentService = new Intent("com.mivorio.dev661033.app997082.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                IntentService.putExtra("com.mivorio.dev661033.app997082.extra.FROM_URI", audioItem.uri);
                                IntentService.putExtra("com.mivorio.dev661033.app997082.extra.AUTOPLAY", false);
                                startService(IntentService);
                            }
                        }
                    }
                    handled = true;
                    break;
                // Cancelling needs a connected cache service; without one the choice does nothing.
                case CANCEL_DOWNLOAD_ID:
                    if (playlist != null && cacheService != null) {
                        AudioItem audioItem = playlist.getItem(trackIndex);
                        if (audioItem != null) {
                            cacheService.cancelDownload(audioItem.uri);
                        }
                    }
                    handled = true;
                    break;
                // Pause and stop act only on the track the service is currently on from this
                // playlist, and they clear the resume position and auto-resume first.
                case PAUSE_TRACK_ID:
                    if (audioService != null && playlist != null && (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex))) {
                        audioService.resumePosition = 0;
                        audioService.setAutoResume(false);
                        startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                    }
                    handled = true;
                    break;
                case STOP_TRACK_ID:
                    if (audioService != null && playlist != null && (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex))) {
                        audioService.resumePosition = 0;
                        audioService.setAutoResume(false);
                        startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                    }
                    handled = true;
                    break;
                // If the chosen track is the service's current one from this playlist, playback
                // seeks to 0 and the stored progress is cleared. Any other track only has its
                // cache progress set to 0, which needs the cache service. The list is redrawn only
                // when something was reset.
                case RESET_PROGRESS_ID:
                    if (audioService != null && playlist != null) {
                        boolean progressReset = false;
                        if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex)) {
                            audioService.resumePosition = 0;
                            audioService.setAutoResume(false);
                            audioService.seekTo(0);
                            if (cacheService != null) {
                                cacheService.setItemProgress(playlist.getUri(trackIndex), 0);
                            }
                            progressReset = true;
                        } else if (cacheService != null) {
                            cacheService.setItemProgress(playlist.getUri(trackIndex), 0);
                            progressReset = true;
                        }
                        if (progressReset) {
                            RecyclerView.Adapter arrayAdapter = recyclerView.getAdapter();
                            if (arrayAdapter != null) {
                                arrayAdapter.notifyDataSetChanged();
                            }
                        }
                    }
                    handled = true;
                    break;
                // Deletes the cached file, either directly through a connected cache service or by
                // sending a DELETE intent.
                case DELETE_FROM_CACHE_ID:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(trackIndex);
                        if (audioItem != null) {
                            if (cacheService != null) {
                                cacheService.deleteCacheFile(audioItem.uri);
                            } else {
                                Intent IntentService = new Intent("com.mivorio.dev661033.app997082.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                                IntentService.putExtra("com.mivorio.dev661033.app997082.extra.FROM_URI", audioItem.uri);
                                startService(IntentService);
                            }
                        }
                    }
                    handled = true;
                    break;
            }
        }
        if (!handled) {
            return super.onContextItemSelected(item);
        }
        return true;
    }

    /**
     * Carries out a sound-setting action once storage write permission is held. The action and
     * track are stored first, because a grant arrives later in onRequestPermissionsResult. If
     * permission is missing, a rationale dialog is shown when the system asks for one, and the
     * request is made only on OK; otherwise the request is made at once. If permission is already
     * granted, the action runs now and the pending values are cleared.
     */
    private void requestWritePermission(final int requestCode, final int trackIndex)
    {
        pendingPermissionRequest = requestCode;
        pendingTrackIndex = trackIndex;

        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {

            // Should we show an explanation?
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // Show an explanation to the user; the permission is requested once the user agrees.
                String message = getString(R.string.file_save_permission_request);
                showPermissionDialog(
                        message,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int choice)
                            {
                                switch (choice) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // The pending field serves as the request code here; it
                                        // still equals requestCode unless another request replaced
                                        // it while the dialog was open.
                                        ActivityCompat.requestPermissions(Audio554109.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingPermissionRequest);
                                        break;
                                    case DialogInterface.BUTTON_NEGATIVE: // cancel
                                    default: // cancel
                                        pendingPermissionRequest = -1;
                                        pendingTrackIndex = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog)
                            {
                                pendingPermissionRequest = -1;
                                pendingTrackIndex = -1;
                            }
                        }
                );

            } else {

                // No explanation needed, we can request the permission.
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
            }
        } else {
            // the permission has been granted - proceed with action
            switch (requestCode) {
                // requestCode is one of the SET_* group ids, and each maps to its RingtoneManager
                // type.
                case SET_RINGTONE_ID:
                    setTrackAsSound(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case SET_NOTIFICATION_SOUND_ID:
                    setTrackAsSound(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case SET_ALARM_SOUND_ID:
                    setTrackAsSound(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;
            }
            pendingPermissionRequest = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * Shows an OK/Cancel dialog. Both buttons share one click listener, which tells them apart by
     * its choice argument, and dismissing with back goes to the cancel listener.
     */
    private void showPermissionDialog(String message,
                                      DialogInterface.OnClickListener onClickListener,
                                      DialogInterface.OnCancelListener onCancelListener
    )
    {
        new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, onClickListener)
                .setNegativeButton(android.R.string.cancel, onClickListener)
                .setOnCancelListener(onCancelListener)
                .create()
                .show();
    }

    /**
     * Matches the request code to a sound type and applies it to pendingTrackIndex when the first
     * result is a grant. Empty result arrays, as on an interrupted request, count as a refusal.
     * Pending values are cleared for every code, including codes passed to the base class.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        switch (requestCode) {
            case SET_RINGTONE_ID: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setTrackAsSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case SET_NOTIFICATION_SOUND_ID: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setTrackAsSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case SET_ALARM_SOUND_ID: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setTrackAsSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            }
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingPermissionRequest = -1;
        pendingTrackIndex = -1;
    }

    /**
     * Explains, then opens the system screen where the user can let this app modify system
     * settings. The pending action and track are stored before the dialog, so onActivityResult
     * (REQUEST_CODE_WRITE_SETTINGS) can continue with the storage permission; cancelling clears
     * them.
     */
    private void requestWriteSettingsPermission(final int requestCode, final int trackIndex)
    {
        pendingPermissionRequest = requestCode;
        pendingTrackIndex = trackIndex;

        // Explain to the user why the system settings screen is opened.
        String message = getString(R.string.write_settings_permission_request);
        showPermissionDialog(
                message,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int choice)
                    {
                        switch (choice) {
                            case DialogInterface.BUTTON_POSITIVE:
                            {
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:com.mivorio.dev661033.app997082"));
                                startActivityForResult(intent, REQUEST_CODE_WRITE_SETTINGS);
                                break;
                            }
                            case DialogInterface.BUTTON_NEGATIVE: // cancel
                            default: // cancel
                            {
                                pendingPermissionRequest = -1;
                                pendingTrackIndex = -1;
                                break;
                            }
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog)
                    {
                        pendingPermissionRequest = -1;
                        pendingTrackIndex = -1;
                    }
                }
        );
    }

    /**
     * Settings.System.canWrite exists from API 23; before that, WRITE_SETTINGS is granted at
     * install time, so true is returned.
     */
    private boolean canWriteSettings()
    {
        if (Build.VERSION.SDK_INT >= 23) {
            return Settings.System.canWrite(this);
        } else {
            return true;
        }
    }

    /**
     * Shows a live stream's metadata once a MetadataTask returns. The task and item are cleared at
     * once, and the dialog work is posted to the main-thread handler. A song title goes under the
     * item title after a blank line: item "Radio" with song "Tune" gives "Radio", an empty line,
     * then "Tune". Null, or the object ShoutcastInfo.empty() returns (compared by reference),
     * shows only title and description.
     */
    void onTrackInfoLoaded(final AudioItem item, final ShoutcastInfo info)
    {
        trackInfoTask = null;
        trackInfoItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run()
                {
                    // Removing dialog 3 instead of dismissing it drops the managed dialog, so a
                    // later showDialog(3) creates a fresh progress dialog.
                    removeDialog(3);
                    if (info != null && info != ShoutcastInfo.empty()) {
                        String lineSeparator = System.getProperty("line.separator");
                        if (info.getSongTitle().length() > 0) {
                            trackInfoTitle = item.title + lineSeparator + lineSeparator + info.getSongTitle();
                        } else {
                            trackInfoTitle = item.title;
                        }
                        // A non-zero status is reported as online and zero as offline; the
                        // listener and bitrate lines follow, one per line.
                        trackInfoShoutcast = getString(info.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + lineSeparator
                                + getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners) + lineSeparator
                                + getString(R.string.metadata_peak_listeners, info.peakListeners) + lineSeparator
                                + getString(R.string.metadata_max_listeners, info.maxListeners) + lineSeparator
                                + getString(R.string.metadata_bitrate, info.bitrate);
                    } else {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    }
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    // remember this for saving this activity later
                    showingTrackInfo = true;
                    showDialog(2);
                    isDifferentFromLastHtml(item.uri);
                }
            });
        }
    }

    /**
     * True when badFilename is non-null and differs from the URI of the last failed metadata
     * request. For example, with lastBadHtml "a", "a" gives false and "b" gives true. Null always
     * gives false, and while lastBadHtml is null any non-null name counts as different.
     */
    private boolean isDifferentFromLastHtml(String badFilename)
    {
        boolean isDifferentFromLastHtml = (badFilename != null) && (!badFilename.equals(lastBadHtml));
        return isDifferentFromLastHtml;
    }

    /**
     * Creates the two managed dialogs: 2 is the track-info view and 3 an indeterminate progress
     * dialog shown while metadata loads; other ids go to the base class. The content of dialog 2
     * is set in onPrepareDialog, which runs before every showing.
     */
    @Override
    protected Dialog onCreateDialog(int id)
    {
        Dialog dialog = null;
        final Context context = this;

        switch (id) {
            case 2:
                LayoutInflater inflater = LayoutInflater.from(this);
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(context)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok,
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int id)
                                    {
                                        // Clearing the flag stops onPrepareDialog from filling the
                                        // view, and the dialog is no longer marked as open in
                                        // saved state.
                                        showingTrackInfo = false;
                                    }
                                })
                        .setOnCancelListener(
                                new DialogInterface.OnCancelListener() {
                                    @Override
                                    public void onCancel(DialogInterface dialog)
                                    {
                                        showingTrackInfo = false;
                                    }
                                }
                        )
                        .create();
                break;
            case 3:
                ProgressDialog pd = new ProgressDialog(this);
                pd.setMessage(getString(R.string.getting_track_info));
                pd.setIndeterminate(true);
                pd.setOnCancelListener(
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog)
                            {
                                // Cancelling mid-lookup cancels the task and clears trackInfoTask
                                // and trackInfoItem. Task callbacks test trackInfoTask, so a
                                // result that arrives later is dropped.
                                if (trackInfoTask != null) {
                                    trackInfoTask.cancel(true);
                                    trackInfoTask = null;
                                    trackInfoItem = null;
                                    removeDialog(3);
                                }
                            }
                        });
                dialog = pd;
                break;
            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

    /**
     * For dialog 2, fills the view from the trackInfo fields, showing each optional section with
     * its text or hiding it together with its heading and divider line. For dialog 3, starts the
     * lookup for trackInfoItem: live streams get stream metadata, and asset and file tracks get
     * tag data. When there is no item, the progress dialog is removed.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog)
    {
        super.onPrepareDialog(id, dialog);

        if (id == 2) { // Track Info
            if (showingTrackInfo && trackInfoView != null) {
                TextView textView;
                View labelView;
                View lineView;

                // An empty title is replaced by the track_has_no_title text, not hidden.
                textView = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (textView != null) {
                    if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                        textView.setText(trackInfoTitle);
                    } else {
                        textView.setText(getString(R.string.track_has_no_title));
                    }
                }
                labelView = trackInfoView.findViewById(R.id.artist_heading);
                lineView = trackInfoView.findViewById(R.id.artist_line);
                textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (labelView != null) {
                        labelView.setVisibility(View.VISIBLE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoArtist);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (labelView != null) {
                        labelView.setVisibility(View.GONE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
                labelView = trackInfoView.findViewById(R.id.album_heading);
                lineView = trackInfoView.findViewById(R.id.album_line);
                textView = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (labelView != null) {
                        labelView.setVisibility(View.VISIBLE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoAlbum);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (labelView != null) {
                        labelView.setVisibility(View.GONE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
                labelView = trackInfoView.findViewById(R.id.year_heading);
                lineView = trackInfoView.findViewById(R.id.year_line);
                textView = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (labelView != null) {
                        labelView.setVisibility(View.VISIBLE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoYear);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (labelView != null) {
                        labelView.setVisibility(View.GONE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
                labelView = trackInfoView.findViewById(R.id.shoutcast_heading);
                lineView = trackInfoView.findViewById(R.id.shoutcast_line);
                textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (labelView != null) {
                        labelView.setVisibility(View.VISIBLE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoShoutcast);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (labelView != null) {
                        labelView.setVisibility(View.GONE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
                labelView = trackInfoView.findViewById(R.id.description_heading);
                lineView = trackInfoView.findViewById(R.id.description_line);
                textView = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (labelView != null) {
                        labelView.setVisibility(View.VISIBLE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoDescription);
                        textView.setVisibility(View.VISIBLE);
                        // The scroll is posted so it runs after the newly set text is laid out;
                        // scrolling at once would be limited by the old content height.
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            scrollView.post(new Runnable() {
                                @Override
                                public void run()
                                {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (labelView != null) {
                        labelView.setVisibility(View.GONE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
            }
        } else if (id == 3) { // Get Track Info
            final AudioItem audioItem = trackInfoItem;
            if (audioItem != null) {
                // For a live stream, a MetadataTask fetches metadata unless the URI is the one
                // that last failed. For a URI already known to fail, the dialog goes straight to
                // empty info and no request is made.
                if (audioItem.type.isLiveStream()) {
                    if (isDifferentFromLastHtml(audioItem.uri)) {
                        trackInfoItem = audioItem;
                        MetadataTask.LoadCallback listener = new MetadataTask.LoadCallback() {
                            @Override
                            public void onLoaded(ShoutcastInfo trackInfo)
                            {
                                if (trackInfoTask != null) {
                                    trackInfoTask = null;
                                    onTrackInfoLoaded(audioItem, trackInfo);
                                }
                            }

                            @Override
                            public void onError(String url, int code)
                            {
                                // Only error codes -3 and -1 mark the URL as bad; with other codes
                                // the next attempt queries it again.
                                if (code == -3 || code == -1)
                                    lastBadHtml = url;
                            }
                        };
                        MetadataTask mdTask = new MetadataTask(listener);
                        trackInfoTask = mdTask;
                        mdTask.execute(new String[]{audioItem.uri});
                    } else {
                        onTrackInfoLoaded(audioItem, ShoutcastInfo.empty());
                    }
                } else {
                    // a pre-recorded track
                    trackInfoItem = audioItem;
                    // For recorded tracks, a tag result fills album, artist and year, and a null
                    // result shows only title and description. Both paths clear the task first and
                    // post the dialog work to the handler.
                    TrackInfoCallback listener = new TrackInfoCallback() {
                        @Override
                        public void onTrackInfo(TrackInfo trackInfo)
                        {
                            if (trackInfoTask != null) {
                                trackInfoTask = null;
                                trackInfoItem = null;
                                if (handler != null) {
                                    if (trackInfo != null) {
                                        final TrackInfo info = trackInfo;
                                        handler.post(new Runnable() {
                                            @Override
                                            public void run()
                                            {
                                                removeDialog(3);
                                                trackInfoTitle = audioItem.title;
                                                trackInfoAlbum = info.album;
                                                trackInfoArtist = info.artist;
                                                trackInfoYear = info.year;
                                                trackInfoShoutcast = "";
                                                trackInfoDescription = audioItem.description;
                                                trackInfoScrollY = 0;
                                                // remember this for saving this activity later
                                                showingTrackInfo = true;
                                                showDialog(2);
                                            }
                                        });
                                    } else {
                                        handler.post(new Runnable() {
                                            @Override
                                            public void run()
                                            {
                                                removeDialog(3);
                                                trackInfoTitle = audioItem.title;
                                                trackInfoAlbum = "";
                                                trackInfoArtist = "";
                                                trackInfoYear = "";
                                                trackInfoShoutcast = "";
                                                trackInfoDescription = audioItem.description;
                                                trackInfoScrollY = 0;
                                                // remember this for saving this activity later
                                                showingTrackInfo = true;
                                                showDialog(2);
                                            }
                                        });
                                    }
                                }
                            }
                        }
                    };
                    // Assets are opened under the playlist folder. For example, URI "track.mp3"
                    // becomes "Audio554109/playlist_38/track.mp3", while a null or empty folder
                    // leaves the URI alone. An IOException from openFd shows the dialog with title
                    // and description only.
                    if (audioItem.isAsset()) {
                        AssetInfoTask task = new AssetInfoTask(listener);
                        trackInfoTask = task;
                        try {
                            String fileName = audioItem.uri;
                            String folder = playlist != null ? playlist.folder : "Audio554109/playlist_38";
                            if (folder != null && !"".equals(folder)) {
                                fileName = folder + "/" + fileName;
                            }
                            AssetFileDescriptor afd = getAssets().openFd(fileName);
                            task.execute(new AssetFileDescriptor[]{afd});
                        } catch (IOException e) {
                            e.printStackTrace();
                            trackInfoTask = null;
                            trackInfoItem = null;
                            if (handler != null) {
                                handler.post(new Runnable() {
                                    @Override
                                    public void run()
                                    {
                                        removeDialog(3);
                                        trackInfoTitle = audioItem.title;
                                        trackInfoAlbum = "";
                                        trackInfoArtist = "";
                                        trackInfoYear = "";
                                        trackInfoShoutcast = "";
                                        trackInfoDescription = audioItem.description;
                                        trackInfoScrollY = 0;
                                        // remember this for saving this activity later
                                        showingTrackInfo = true;
                                        showDialog(2);
                                    }
                                });
                            }
                        }
                    } else {
                        // Any other recorded track is read from its URI by FileInfoTask.
                        FileInfoTask task = new FileInfoTask(listener);
                        trackInfoTask = task;
                        task.execute(new String[]{audioItem.uri});
                    }
                }
            } else {
                // With no item to look up, dialog 3 is removed through the handler, after this
                // prepare call has returned.
                if (handler != null) {
                    handler.post(new Runnable() {
                        @Override
                        public void run()
                        {
                            removeDialog(3);
                        }
                    });
                }
            }
        }
    }

    /**
     * Request code for the write-settings screen, checked in onActivityResult.
     */
    private final static int REQUEST_CODE_WRITE_SETTINGS = 50;
    /**
     * Display rotation captured in onCreate; it stays -1 until then, or when no display is found.
     */
    private int startRotation = -1;

    /**
     * On return from the write-settings screen, if writing is now allowed, the pending sound
     * action continues with the storage permission step; otherwise the pending action is dropped.
     * Results for other request codes go straight to the base class.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        if (requestCode == REQUEST_CODE_WRITE_SETTINGS) {
            if (canWriteSettings()) {
                if (pendingPermissionRequest != -1 && pendingTrackIndex != -1) {
                    requestWritePermission(pendingPermissionRequest, pendingTrackIndex);
                }
            } else {
                pendingPermissionRequest = -1;
                pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * A device whose telephony type is anything other than PHONE_TYPE_NONE counts as a phone, and
     * so does one where the TelephonyManager is unavailable (null).
     */
    private boolean isPhone()
    {
        boolean isPhone = false;
        TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        if (tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE) {
            isPhone = true;
        }
        return isPhone;
    }

    /**
     * Sends the track, its folder and the RingtoneManager type to SetRingtoneService. It first
     * requires mounted external storage, a playlist, and a valid index holding an item. Live
     * streams are refused for every type, and ringtones are refused on non-phones, each with a
     * toast. The service's outcome comes back through SetRingtoneReceiver.
     */
    private void setTrackAsSound(int trackIndex, int type)
    {
        if (isExternalStorageMounted()) {
            if (playlist != null) {
                AudioItem item = playlist.isValidIndex(trackIndex) ? playlist.getItem(trackIndex) : null;
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(type)), Toast.LENGTH_LONG).show();
                    } else if (!isPhone() && type == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    } else {
                        Intent srIntent = new Intent(Audio554109.this, SetRingtoneService.class);
                        srIntent.putExtra("com.mivorio.dev661033.app997082.SetRingtoneService.AUDIO_ITEM", item);
                        srIntent.putExtra("com.mivorio.dev661033.app997082.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        srIntent.putExtra("com.mivorio.dev661033.app997082.SetRingtoneService.RINGTONE_TYPE", type);
                        startService(srIntent);
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(type)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Maps the three RingtoneManager types to display names, and any other type throws
     * IllegalArgumentException; the callers in this class pass only those three.
     */
    private String getSoundTypeName(int type)
    {
        String name = null;
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                name = getString(R.string.ringtone);
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                name = getString(R.string.notification_sound);
                break;
            case RingtoneManager.TYPE_ALARM:
                name = getString(R.string.alarm_sound);
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return name;
    }

    /**
     * Only MEDIA_MOUNTED counts, so read-only or removed storage returns false.
     */
    private static boolean isExternalStorageMounted()
    {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * Builds the share sentence for a track, wrapped in the listening_to string. With a title, any
     * non-empty album, artist and year are added in brackets in that order, separated by commas.
     * For example, title "Song", album "Best", year "1999" and no artist give "Song (Best, 1999)".
     * A remote item then gets a space and its URI; without a title, only the URI is used. An empty
     * result is returned unwrapped, so callers can substitute their own text.
     */
    private String getNowPlayingText(AudioItem audioItem)
    {
        String trackInfo = "";
        if (audioItem != null) {
            String title = audioItem.title;
            if (title != null && title.length() > 0) {
                String album = audioItem.album;
                String artist = audioItem.artist;
                String year = audioItem.year;
                boolean haveAlbum = album != null && album.length() > 0;
                boolean haveArtist = artist != null && artist.length() > 0;
                boolean haveYear = year != null && year.length() > 0;
                if (haveAlbum || haveArtist || haveYear) {
                    title = title + " (";
                    if (haveAlbum) {
                        title += album;
                        if (haveArtist) {
                            title += ", " + artist;
                            if (haveYear) {
                                title += ", " + year;
                            }
                        } else if (haveYear) {
                            title += ", " + year;
                        }
                    } else {
                        if (haveArtist) {
                            title += artist;
                            if (haveYear) {
                                title += ", " + year;
                            }
                        } else {
                            if (haveYear) {
                                title += year;
                            }
                        }
                    }
                    title += ")";
                }
                trackInfo = title;
                if (audioItem.isRemote()) {
                    if (trackInfo.length() > 0) {
                        // append a separator space
                        trackInfo += " ";
                    }
                    trackInfo += audioItem.uri;
                }
            } else {
                // With no title, the location alone is used. With neither, the text stays
                // empty.
                String path = audioItem.uri;
                if (path != null && path.length() > 0) {
                    // fall back on the filename or stream url if we have no other info
                    trackInfo = audioItem.uri;
                }
            }
        }
        String whatToShare = trackInfo.length() > 0 ? getString(R.string.listening_to, trackInfo) : trackInfo;
        return whatToShare;
    }

    /**
     * Routes clicks from the control bar. Play sends the service the local playlist's current
     * index, or 0 without a playlist. Previous and next go to the service when it plays this
     * playlist; otherwise they move the local cursor and redraw the list. Shuffle toggles between
     * SEQUENTIAL and SHUFFLE. Repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, each with
     * a toast.
     */
    @Override
    public void onClick(View view)
    {
        if (view != null) {
            int id = view.getId();
            if (id == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.resumePosition = 0;
                    Intent IntentService = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    IntentService.putExtra("com.mivorio.dev661033.app997082.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                    IntentService.putExtra("com.mivorio.dev661033.app997082.extra.PLAYER_TYPE", 0);
                    startService(IntentService);
                    getEventCategory();
                    String actionName = getString(R.string.Audio554109_activity_title);
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
            } else if (id == R.id.prev) {
                if (isPlayingThisPlaylist()) {
                    startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
                } else {
                    if (playlist != null) {
                        playlist.previous();
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (id == R.id.next) {
                if (isPlayingThisPlaylist()) {
                    startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
                } else {
                    if (playlist != null) {
                        playlist.next(Playlist.AdvanceReason.MANUAL);
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (id == R.id.indicator_shuffle) {
                if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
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
                }
            }
        }
    }

    /**
     * Expands the refresh item's action view. When the options menu has not been built yet, it
     * sets startProgressWhenReady instead, so onCreateOptionsMenu starts the spin later.
     */
    private void startRefreshSpin()
    {
        if (refreshItem != null) {
            MenuItemCompat.expandActionView(refreshItem);
            startProgressWhenReady = false;
        } else {
            startProgressWhenReady = true;
        }
    }

    /**
     * Collapses the refresh action view if it exists and drops any deferred spin request.
     */
    private void stopRefreshSpin()
    {
        if (refreshItem != null) {
            MenuItemCompat.collapseActionView(refreshItem);
        }
        startProgressWhenReady = false;
    }

    /**
     * Coming back from the stopped state, an expandable playlist is brought up to date from the
     * manager's status. EXPANDED triggers another expansion, SAVED a reload with a one-day maximum
     * age (86,400,000 ms), and other statuses leave the current list in place.
     */
    @Override
    protected void onRestart()
    {
        super.onRestart();

        if (playlistExpandable) {
            AdHelper.refresh();
            final PlaylistStatus status = Audio554109_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                // we will need the playlist to update ourselves
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                // force a reload
                long maxAge = 24 * 60 * 60 * 1000;
                loadPlaylist(maxAge);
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

    /**
     * Saves the scroll position so restoreListPosition can return to it later.
     */
    @Override
    public void onPause()
    {
        super.onPause();
        saveListPosition();
        retainingInstance = false;
    }

    @Override
    public final void reloadAds()
    {
        super.reloadAds();
        AdHelper.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * Releases what onStart set up. An expandable playlist is saved unless the manager is already
     * saving or expanding, and the cache sync task is cancelled. The service is unbound when bound
     * or when a bind is still pending, so a connection requested in onStart is released either
     * way. Receivers are unregistered and nulled so onStart registers fresh ones, cached views are
     * dropped, and the refresh spin is stopped.
     */
    @Override
    public void onStop()
    {
        super.onStop();
        if (playlistExpandable) {
            if (!Audio554109_PlaylistManager.isSavingOrExpanding(this)) {
                savePlaylist();
            }
        }
        if (syncTask != null) {
            syncTask.cancel(true);
            syncTask = null;
        }
        if (serviceBound || bindRequested) {
            unbindService(audioConnection);
            serviceBound = false;
            bindRequested = false;
        }
        // Stops the blink timer and leaves the current time visible.
        startBlinking();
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
        trackTitleView = null;
        seekBar = null;
        stopRefreshSpin();
    }

    /**
     * Cancels a running metadata lookup so it cannot call back into a destroyed activity, and
     * drops the service reference.
     */
    @Override
    public void onDestroy()
    {
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        trackInfoItem = null;

        audioService = null;

        super.onDestroy();
    }

    /**
     * Marks that the instance is being retained across a configuration change; onPause resets the
     * flag.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Bundle keys; they must match the literal keys that onCreate reads back.
     */
    static private final String TRACK_INFO_TITLE = "TrackInfoTitle";
    static private final String TRACK_INFO_ALBUM = "TrackInfoAlbum";
    static private final String TRACK_INFO_ARTIST = "TrackInfoArtist";
    static private final String TRACK_INFO_YEAR = "TrackInfoYear";
    static private final String TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
    static private final String TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
    static private final String TRACK_INFO_SCROLL_Y = "TrackInfoScrollY";
    static private final String NEED_REFRESH_ACTION = "NeedRefreshAction";
    static private final String PLAYLIST_EXPANDABLE = "PlaylistIsExpandable";
    static private final String START_REFRESH_SPIN = "StartProgressWhenActionReady";
    static private final String STATUS_TEXT = "StatusText";
    static private final String TRACK_INFO_ITEM = "GettingTrackInfo";
    static private final String LAST_BAD7_HTML = "LastBad7Html";
    static private final String SHOWING_TRACK_INFO = "ShowingTrackInfo";

    /**
     * Saves the fields that onCreate restores. trackInfoItem is written only when a lookup is in
     * progress, so a restore without it reads null. The dialog's scroll offset is read from the
     * live view only while the dialog is shown; otherwise no offset is written and the restore
     * falls back to 0.
     */
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState)
    {
        super.onSaveInstanceState(savedInstanceState);
        if (trackInfoItem != null) {
            savedInstanceState.putParcelable(TRACK_INFO_ITEM, trackInfoItem);
        }
        savedInstanceState.putString(LAST_BAD7_HTML, lastBadHtml);
        savedInstanceState.putBoolean(SHOWING_TRACK_INFO, showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            View view = trackInfoView.findViewById(R.id.scrollview);
            if (view != null) {
                trackInfoScrollY = view.getScrollY();
                savedInstanceState.putInt(TRACK_INFO_SCROLL_Y, trackInfoScrollY);
            }
        }
        savedInstanceState.putString(TRACK_INFO_TITLE, trackInfoTitle);
        savedInstanceState.putString(TRACK_INFO_ALBUM, trackInfoAlbum);
        savedInstanceState.putString(TRACK_INFO_ARTIST, trackInfoArtist);
        savedInstanceState.putString(TRACK_INFO_YEAR, trackInfoYear);
        savedInstanceState.putString(TRACK_INFO_SHOUTCAST, trackInfoShoutcast);
        savedInstanceState.putString(TRACK_INFO_DESCRIPTION, trackInfoDescription);
        savedInstanceState.putBoolean(START_REFRESH_SPIN, startProgressWhenReady);
        savedInstanceState.putBoolean(NEED_REFRESH_ACTION, needRefreshAction);
        savedInstanceState.putBoolean(PLAYLIST_EXPANDABLE, playlistExpandable);
        savedInstanceState.putString(STATUS_TEXT, statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
        super.onRestoreInstanceState(savedInstanceState);
    }

    //region Service broadcast receivers
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        /**
         * Handles broadcasts from the audio service, and does nothing unless the service is
         * playing this playlist. STATE_CHANGED updates the seek bar, time, buttons, blinker and
         * title for the new state and then redraws the list rows. POSITION_CHANGED moves the seek
         * bar, and NOW_PLAYING_TEXT_CHANGED and ERROR set the title.
         */
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            // if we are not the one playing - we should not even be here
            if (!isPlayingThisPlaylist()) {
                return;
            }

            if ("com.mivorio.dev661033.app997082.broadcast.STATE_CHANGED".equals(action)) {
                // The STATE extra must hold a PlaybackState constant name; valueOf throws for any
                // other value, null included.
                String statusName = intent.getStringExtra("com.mivorio.dev661033.app997082.extra.STATE");
                intent.getIntExtra("com.mivorio.dev661033.app997082.extra.PLAYER_TYPE", 0);

                switch (AudioService.PlaybackState.valueOf(statusName)) {
                    case Stopped: {
                        // Stopped may arrive after onStop has cleared seekBar, so the view is
                        // looked up again.
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        updatePlayButtons(false);
                        startBlinking();
                        // The title is cleared only when it holds real track text; the no_track
                        // message is left showing.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    }
                    case Paused: {
                        updatePlayButtons(false);
                        // In Paused the current time blinks; every other state stops the blinker
                        // and shows the time steadily.
                        if (blinker != null) {
                            blinker.start();
                        }
                        break;
                    }
                    case Playing: {
                        // Playing refreshes the whole panel, which also restarts the once-a-second
                        // progress polling.
                        refreshPlayerState();
                        updatePlayButtons(true);
                        startBlinking();
                        break;
                    }
                    case Preparing: {
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayButtons(true);
                        startBlinking();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        break;
                    }
                }
                RecyclerView.Adapter arrayAdapter = recyclerView.getAdapter();
                if (arrayAdapter != null) {
                    arrayAdapter.notifyDataSetChanged();
                }
            } else if ("com.mivorio.dev661033.app997082.broadcast.TRACK_CHANGED".equals(action)) {
                // nothing to update
            } else if ("com.mivorio.dev661033.app997082.broadcast.POSITION_CHANGED".equals(action)) {
                // Updated only while the seek bar is cached. After onStop it is null, and position
                // reports are ignored until refreshPlayerState finds it again.
                if (seekBar != null) {
                    int seekPosition = intent.getIntExtra("com.mivorio.dev661033.app997082.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPosition);
                    setCurrentTime(TimeFormatter.format(seekPosition));
                }
            } else if ("com.mivorio.dev661033.app997082.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String trackTitle = intent.getStringExtra("com.mivorio.dev661033.app997082.extra.NOW_PLAYING_TEXT");
                // An empty text becomes no_track. While the service is stopped and the title holds
                // track text, the title is cleared instead of replaced.
                if (trackTitle == null || trackTitle.length() == 0) {
                    trackTitle = getString(R.string.no_track);
                } else if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped
                        && (statusText != null && !statusText.equals(getString(R.string.no_track)))) {
                    trackTitle = "";
                }
                setTrackTitle(trackTitle);
            } else if ("com.mivorio.dev661033.app997082.broadcast.ERROR".equals(action)) {
                String message = intent.getStringExtra("com.mivorio.dev661033.app997082.extra.ERROR_MESSAGE");
                if (message != null) {
                    setTrackTitle(message);
                }
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            if ("com.mivorio.dev661033.app997082.SetRingtoneService.RINGTONE_SET".equals(action)) {
                // nothing to do
            } else if ("com.mivorio.dev661033.app997082.SetRingtoneService.ERROR".equals(action)) {
                // nothing to do
            }
        }
    }

    /**
     * Receives the playlist manager's results. LOADED and EXPANDED both install the manager's
     * current playlist with the modes this screen already has, sync it with the service, redraw
     * the list and update the icons; LOADED also saves it back and refreshes the player panel.
     * NOT_LOADED starts an expansion instead, and an expansion error stops the refresh spin.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.mivorio.dev661033.app997082.Audio554109.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before playlist is replaced, so it tells whether the service was idle
                // or on the old local list; only in that case is the new list handed over to the
                // service.
                boolean playlistMatchesService =
                        audioService != null
                                && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
                // The modes are read before the swap, so the new playlist takes this screen's
                // current modes instead of whatever it carried.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist newPlaylist = Audio554109_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncWithServicePlaylist(playlist);
                    updatePlaylistView();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());
                    savePlaylist();
                    if (playlistMatchesService) {
                        audioService.setPlaylist(playlist);
                        audioService.resumePosition = 0;
                    }
                    refreshPlayerState();
                    // Paused playback of this playlist starts the time blinking, as a Paused
                    // broadcast would.
                    if (audioService != null && isPlayingThisPlaylist()) {
                        if (audioService.getState() == AudioService.PlaybackState.Paused) {
                            if (blinker != null) {
                                blinker.start();
                            }
                        }
                    }
                }
            } else if ("com.mivorio.dev661033.app997082.Audio554109.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // A load that produced nothing usable falls back to expanding from the resource
                // arrays.
                expandPlaylist();
            } else if ("com.mivorio.dev661033.app997082.Audio554109.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean playlistMatchesService =
                        audioService != null
                                && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist newPlaylist = Audio554109_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncWithServicePlaylist(playlist);
                    updatePlaylistView();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());
                    if (playlistMatchesService) {
                        audioService.setPlaylist(playlist);
                        audioService.resumePosition = 0;
                    }
                }
                stopRefreshSpin();
            } else if ("com.mivorio.dev661033.app997082.Audio554109.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.mivorio.dev661033.app997082.Audio554109.PlaylistManager.broadcast.ERROR".equals(action)) {
                String status = intent.getStringExtra("com.mivorio.dev661033.app997082.PlaylistManager.extra.STATUS");
                if (status != null) {
                    // The STATUS extra must hold a PlaylistStatus name. Only ERROR_EXPANDING needs
                    // action, since it ends the spin started by expandPlaylist.
                    PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
                    switch (playlistStatus) {
                        case ERROR_LOADING:
                            break;
                        case ERROR_EXPANDING:
                            stopRefreshSpin();
                            break;
                        case ERROR_SAVING:
                            break;
                    }
                }
            }
        }
    }
    //endregion

    /**
     * Hands the new playlist to the audio service, keeping the track the service is currently on.
     */
    private void syncWithServicePlaylist(Playlist newPlaylist)
    {
        // Needs both a service and a new list; otherwise the service is left as it is.
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                // Compares the service's list against the playlist field, which the receivers have
                // already set to newPlaylist before calling. When the two are not equal, the
                // service's list must still be the same playlist by isSamePlaylist, or the method
                // returns without touching the service.
                if (!servicePlaylist.isEqualTo(playlist)) {
                    if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    // If the service's own index is -1, or no longer points at the item the
                    // service is actually on, the current item is looked up in the new list, first
                    // as an item and then by its URI. For example, a track that moved from index 3
                    // to index 5 during expansion is found at 5.
                    int index = servicePlaylist.getCurrentIndex();
                    if (index == -1 || !AudioItem.same(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
                        AudioItem current = audioService.getCurrentItem();
                        if (current != null) {
                            index = newPlaylist.indexOf(current);
                            if (index == -1) {
                                // try to find it by its location
                                index = newPlaylist.indexOf(current.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    // An index that is not valid in the new list leaves that list's cursor
                    // unchanged.
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // The new list takes on the service's playback state before it replaces the
                // service's list.
                newPlaylist.playerState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.resumePosition = 0;
        }
    }

    //region Service connections
    private ServiceConnection audioConnection = new ServiceConnection() {
        // Runs when the bind from onStart or playTrack completes. It refreshes the panel and
        // starts the blinker for a paused playlist. An idle service, with no list or an empty one,
        // is given this playlist; when the service already holds the same playlist, that object is
        // adopted here, so both sides share one object. Pending auto-play then starts whatever the
        // service state, unlike in updatePlaylistView, and the icons are updated.
        @Override
        public void onServiceConnected(ComponentName className, IBinder binder) {

            // The binder must be a ServiceBinder; its serviceReference yields the service
            // instance, which can be null, so later steps check for that.
            audioService = (AudioService) ((ServiceBinder) binder).serviceReference.get();
            serviceBound = true;
            refreshPlayerState();

            if (audioService != null && isPlayingThisPlaylist()) {
                if (audioService.getState() == AudioService.PlaybackState.Paused) {
                    if (blinker != null) {
                        blinker.start();
                    }
                }
            }

            // if the service is idle - kick it off with our playlist
            if (playlist != null && audioService != null) {
                Playlist asPlaylist = audioService.getPlaylist();
                if (asPlaylist == null || asPlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.resumePosition = 0;
                    audioService.setAutoResume(false);
                } else {
                    // when the audio service is running, it has the state of playlist
                    // we need to update ours to match
                    if (playlist.isSamePlaylist(asPlaylist)) {
                        // The adapter is pointed at the same object, so the list shows the
                        // service's current track.
                        playlist = asPlaylist;
                        audioService.resumePosition = 0;
                        audioService.setAutoResume(false);
                        PlaylistAdapter recyclerViewAdapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (recyclerViewAdapter != null) {
                            recyclerViewAdapter.setPlaylist(asPlaylist);
                        }
                    }
                }
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    pendingAutoPlay = false;
                } else if (pendingAutoPlay) {
                    playTrack(0);
                    pendingAutoPlay = false;
                }
            }
            updateShuffleIcon(getShuffleMode());
            updateRepeatIcon(getRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            // Only the flag is cleared. audioService keeps its reference until onDestroy, which
            // lets playTrack rebind through it.
            serviceBound = false;
        }
    };

    private ServiceConnection cacheConnection = new ServiceConnection() {
        // On connection the cache service is switched to the shared audio_cache.dat, and this
        // activity's own cache file is merged into it.
        @Override
        public void onServiceConnected(ComponentName className, IBinder binder) {
            cacheService = (AudioCacheService) ((ServiceBinder) binder).serviceReference.get();
            cacheBound = true;
            cacheService.setCurrentCache("audio_cache.dat");
            cacheService.mergeCache("Audio554109_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            cacheBound = false;
            cacheListener = null;
        }
    };
    //endregion

    //region Blinker timer callback
    private boolean indicatorVisible = false;
    /**
     * Each tick toggles the current-time view between visible and invisible using
     * indicatorVisible, which flips on every tick; startBlinking stops the timer and forces the
     * view visible.
     */
    private BlinkTimer blinker = new BlinkTimer(
            new Runnable() {
                @Override
                public void run() {
                    // toggle the visibility of the current time
                    if (currentTimeView != null) {
                        if (indicatorVisible) {
                            currentTimeView.setVisibility(View.VISIBLE);
                        } else {
                            currentTimeView.setVisibility(View.INVISIBLE);
                        }
                        indicatorVisible = !indicatorVisible;
                    }
                }
            }
    );
    //endregion

    //region Play progress reporting
    private Runnable progressUpdater = new Runnable() {
        // Polls the service position, updates the seek bar and time label, and reschedules itself
        // 1000 ms later on the seek bar while the service is playing. Polling ends when playback
        // stops, the service reference is gone, or seekBar has been cleared. A position of -1
        // shows 0:00.
        @Override
        public void run() {
            if (audioService != null) {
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
                        int postDelay = 1000;
                        seekBar.postDelayed(progressUpdater, postDelay);
                    }
                }
            }
        }
    };
    //endregion

    //region Start / stop audio service

    private static final String REPEAT_MODE = "REPEAT_MODE";
    /**
     * Keys in getAudioPreferences; PLAYLIST_MODE holds the shuffle mode name.
     */
    private static final String PLAYLIST_MODE = "PLAYLIST_MODE";

    /**
     * Binds the audio service with a START intent unless it is bound or a bind is pending,
     * registers the three local receivers with their action filters, and refreshes the player
     * panel. The binding completes later in audioConnection; until then refreshPlayerState finds
     * no service and shows the idle state.
     */
    @Override
    public void onStart()
    {
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);
        Intent IntentService;
        if (!serviceBound && !bindRequested) {
            bindRequested = true;
            IntentService = new Intent("com.mivorio.dev661033.app997082.audio.action.START", null, this, AudioService.class);
            IntentService.putExtra("com.mivorio.dev661033.app997082.extra.PLAYER_TYPE", 0);
            bindService(IntentService, audioConnection, Context.BIND_AUTO_CREATE);
        }
        if (audioServiceReceiver == null) {
            IntentFilter audioFilter = new IntentFilter("com.mivorio.dev661033.app997082.broadcast.STATE_CHANGED");
            audioFilter.addAction("com.mivorio.dev661033.app997082.broadcast.NOW_PLAYING_TEXT_CHANGED");
            audioFilter.addAction("com.mivorio.dev661033.app997082.broadcast.POSITION_CHANGED");
            audioFilter.addAction("com.mivorio.dev661033.app997082.broadcast.TRACK_CHANGED");
            audioFilter.addAction("com.mivorio.dev661033.app997082.broadcast.ERROR");
            audioFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                broadcastManager.registerReceiver(audioServiceReceiver, audioFilter);
            }
        }

        if (ringtoneReceiver == null) {
            IntentFilter ringtoneFilter = new IntentFilter("com.mivorio.dev661033.app997082.SetRingtoneService.RINGTONE_SET");
            ringtoneFilter.addAction("com.mivorio.dev661033.app997082.SetRingtoneService.ERROR");
            ringtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, ringtoneFilter);
            }
        }

        if (playlistReceiver == null) {
            IntentFilter playlistFilter = new IntentFilter("com.mivorio.dev661033.app997082.Audio554109.PlaylistManager.broadcast.PLAYLIST_LOADED");
            playlistFilter.addAction("com.mivorio.dev661033.app997082.Audio554109.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            playlistFilter.addAction("com.mivorio.dev661033.app997082.Audio554109.PlaylistManager.broadcast.PLAYLIST_SAVED");
            playlistFilter.addAction("com.mivorio.dev661033.app997082.Audio554109.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            playlistFilter.addAction("com.mivorio.dev661033.app997082.Audio554109.PlaylistManager.broadcast.ERROR");
            playlistFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, playlistFilter);
            }
        }

        refreshPlayerState();
    }

    /**
     * Asks the playlist manager to load the saved JSON file, passing maxAgeMillis as the maximum
     * age; the result comes back as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
     */
    private void loadPlaylist(long maxAgeMillis)
    {
        Intent IntentService = new Intent("com.mivorio.dev661033.app997082.Audio554109.PlaylistManager.action.LOAD", null, this, Audio554109_PlaylistManager.class);
        // we will be loading from JSON
        IntentService.putExtra("com.mivorio.dev661033.app997082.PlaylistManager.extra.FILENAME", "Audio554109_playlist.json");
        IntentService.putExtra("com.mivorio.dev661033.app997082.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        // start it up...
        startService(IntentService);
    }

    /**
     * The playlist is given to the manager through setCurrentPlaylist before the SAVE request,
     * because the intent itself names only the file.
     */
    private void savePlaylist()
    {
        Intent IntentService = new Intent("com.mivorio.dev661033.app997082.Audio554109.PlaylistManager.action.SAVE", null, this, Audio554109_PlaylistManager.class);
        // we will be saving to JSON
        IntentService.putExtra("com.mivorio.dev661033.app997082.PlaylistManager.extra.FILENAME", "Audio554109_playlist.json");
        Audio554109_PlaylistManager.setCurrentPlaylist(playlist);
        // start it up...
        startService(IntentService);
    }

    /**
     * Shows the pause button while playing and the play button otherwise. Playing counts only when
     * the service is on this playlist, so playback of another list shows the play button here.
     */
    private void updatePlayButtons(boolean isPlaying)
    {
        isPlaying = isPlaying && isPlayingThisPlaylist();
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            // We only have a single play button for Audio and Podcast both
            int visibility = isPlaying ? View.GONE : View.VISIBLE;
            playButton.setVisibility(visibility);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            // We only have a single pause button for Audio and Podcast both
            int visibility = isPlaying ? View.VISIBLE : View.GONE;
            pauseButton.setVisibility(visibility);
        }
    }
    //endregion

    //region Update the play controls panel
    private void refreshPlayerState()
    {
        // Rebuilds the control panel from the service, and does nothing if the layout has no seek
        // bar. With the service on this playlist and a current track, the bar's maximum becomes
        // the duration and the position and times are shown, with -1 showing 0:00. The title is
        // rewritten when it is missing or shows no_track, and polling starts if playing. Otherwise
        // the bar is disabled and reset, the title shows no_track, and the list is redrawn.
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService != null && isPlayingThisPlaylist()) {
                seekBar.setEnabled(true);
                // Update panel if service is running.
                if (audioService.hasCurrentTrack()) {
                    seekBar.setMax(audioService.getDuration());
                    {
                        if (trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                    }
                    int position = audioService.getPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTime(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                    position = audioService.getDuration();
                    if (position != -1) {
                        setTotalTime(TimeFormatter.format(position));
                    } else {
                        setTotalTime("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    seekBar.setProgress(0);
                }
                // The listener seeks only for user drags, and only while the service plays this
                // playlist; the time label follows the thumb either way.
                seekBar.setOnSeekBarChangeListener(
                        new SeekBar.OnSeekBarChangeListener() {
                            @Override
                            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
                            {
                                if (fromUser) {
                                    if (audioService != null) {
                                        if (isPlayingThisPlaylist()) {
                                            audioService.seekTo(progress);
                                        }
                                        setCurrentTime(TimeFormatter.format(progress));
                                    }
                                }
                            }

                            @Override
                            public void onStartTrackingTouch(SeekBar seekBar)
                            {
                            }

                            @Override
                            public void onStopTrackingTouch(SeekBar seekBar)
                            {
                            }
                        }
                );
                updatePlayButtons(audioService.isPlaying());
            } else {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayButtons(false);
                setCurrentTime("0:00");
                setTotalTime("0:00");
                setTrackTitle(getString(R.string.no_track));
                startBlinking();
                RecyclerView.Adapter arrayAdapter = recyclerView.getAdapter();
                if (arrayAdapter != null) {
                    arrayAdapter.notifyDataSetChanged();
                }
            }
        }
    }
    //endregion

    //region Update the repeat and shuffle buttons
    private void updateShuffleIcon(Playlist.ShuffleMode shuffleMode)
    {
        // SHUFFLE tints the icon with the primary colour and keeps its current drawable.
        // SEQUENTIAL and any other mode reset the drawable and use the secondary colour.
        ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            switch (shuffleMode) {
                case SEQUENTIAL: {
                    shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleButton.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                }

                case SHUFFLE: {
                    shuffleButton.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                }

                default: {
                    shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleButton.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                }
            }
        }
    }

    private void updateRepeatIcon(Playlist.RepeatMode repeatMode)
    {
        // ONE_TRACK switches to the repeat-one drawable and ALL_TRACKS keeps the plain one; both
        // active modes end with the primary colour, while OFF and any other mode use the secondary
        // colour.
        ImageView repeatButton = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            switch (repeatMode) {
                case OFF:
                    repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatButton.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatButton.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
                    repeatButton.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    repeatButton.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                default: // use same as OFF above
                    repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatButton.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }
    //endregion

    //region SharedPreferences
    private SharedPreferences getAudioPreferences()
    {
        // One named preferences file, opened in private mode, holds the shuffle and repeat modes
        // for every instance of this activity; the list position is kept separately through
        // getPreferences.
        return getSharedPreferences("com.mivorio.dev661033.app997082.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * Display short toast message, replacing the text of any existing one.
     */
    private void showToast(String message)
    {
        // A null or empty message shows nothing.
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

    private void setTotalTime(String text)
    {
        // The view is looked up on first use and then cached.
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(text);
        }
    }

    private void setCurrentTime(String text)
    {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    private void setTrackTitle(String text)
    {
        // statusText records the last text put in the title, even when the view is missing.
        // onSaveInstanceState stores it, and refreshPlayerState and the receivers compare it with
        // no_track to decide whether the title may be overwritten or cleared.
        statusText = text;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(text);
        }
    }
    //endregion

    private void startBlinking() {
        // Stops the blink timer and forces the current-time view visible; it is called wherever
        // the time should show steadily.
        if (blinker != null && currentTimeView != null) {
                blinker.stop();
                currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    private boolean cacheFileExists(String fileName)
    {
        // False without a cache service or with a null or empty name; otherwise it checks that a
        // file exists at the path the cache service gives for that name.
        return cacheService != null && fileName != null && fileName.length() > 0 && new File(cacheService.getItemPath(fileName)).exists();
    }

    @Override
    protected final String getActivityType()
    {
        return "Audio";
    }

    @Override
    protected void onUserLeaveHint()
    {
    }

    /**
     * Reconciles the cache service's record for each track with the files on disk and with what
     * the audio service is playing. doInBackground runs on a worker thread and reads the owning
     * activity's fields directly; the activity field must be assigned before execute. It returns
     * true when it changed any record, and onPostExecute then redraws the list.
     */
    final class PlaylistCacheTask extends AsyncTask<Void, Void, Boolean> {
        Audio554109 activity;

        @Override
        protected Boolean doInBackground(Void... items) {
            Playlist currentPlaylist = activity.playlist;
            boolean didSomething = false;
            if (currentPlaylist != null && activity.cacheService != null) {
                boolean cacheEnabled = CacheSettings.isCacheEnabled();
                boolean downloadQueued = CacheSettings.isAutoDownloadEnabled();
                // First sync with current playing track and order of items in playlist
                if (activity.audioService != null) {
                    boolean isPlayingThisPlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    // Find out what is currently playing and in what state, scan queued items
                    AudioItem currentItem = isPlayingThisPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    // When the service is on another playlist, the current item is
                    // AudioItem.empty(), so no track in this list matches it.
                    int playlistSize = activity.playlist.size();
                    for (int i = 0; i < playlistSize && !isCancelled(); ++i) {
                        AudioItem audioItem = activity.playlist.getItem(i);
                        if (audioItem != null) {
                            String trackFile = audioItem.uri;
                            boolean isTrackPlaying = audioItem.matches(currentItem);
                            if (activity.cacheService.containsItem(trackFile)) {
                                CacheItem info = activity.cacheService.getCacheItem(trackFile);
                                // A cached flag is cleared when its file is gone or caching is
                                // disabled. A DOWNLOADED record without the flag gets the flag
                                // when caching is on and its file exists, and otherwise drops back
                                // to NONE.
                                if (info.cached) {
                                    if (!(cacheEnabled && activity.cacheFileExists(info.fileName))) {
                                        activity.cacheService.setItemFlag(trackFile, false);
                                        didSomething = true;
                                    }
                                } else if (info.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (cacheEnabled && activity.cacheFileExists(info.fileName)) {
                                        activity.cacheService.setItemFlag(trackFile, true);
                                    } else {
                                        activity.cacheService.setItemStatus(trackFile, CacheItem.CacheState.NONE);
                                    }
                                    didSomething = true;
                                }
                                CacheItem.CacheState status = info.state;
                                // With auto-download on, QUEUED remote, non-live tracks are
                                // downloaded. PLAYING or STREAMING records for any track other
                                // than the service's current one become STOPPED. For example,
                                // after the service moves from track 2 to track 3, track 2's stale
                                // PLAYING record is stopped here and track 3 is reported below.
                                if (downloadQueued && status == CacheItem.CacheState.QUEUED) {
                                    if (audioItem.isRemote() && !audioItem.type.isLiveStream()) {
                                        activity.cacheService.download(audioItem.uri);
                                    }
                                } else if ((status == CacheItem.CacheState.PLAYING || status == CacheItem.CacheState.STREAMING) && (!isPlayingThisPlaylist || !isTrackPlaying)) {
                                    // this is not the track playing in service - make sure it isn't playing in cache
                                    activity.cacheService.setItemStatus(trackFile, CacheItem.CacheState.STOPPED);
                                    didSomething = true;
                                }
                            }
                            // report the state of the track the service is on to the cache
                            if (isPlayingThisPlaylist && isTrackPlaying) {
                                // The track the service is on is reported as STREAMING or PLAYING
                                // while playing, and as PAUSED while paused; a stopped service
                                // reports nothing.
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.cacheService.setItemStatus(trackFile, CacheItem.CacheState.STREAMING);
                                    } else {
                                        activity.cacheService.setItemStatus(trackFile, CacheItem.CacheState.PLAYING);
                                    }
                                    didSomething = true;
                                } else if (activity.audioService.isPaused()) {
                                    activity.cacheService.setItemStatus(trackFile, CacheItem.CacheState.PAUSED);
                                    didSomething = true;
                                }
                            }
                        }
                    }
                } else {
                    // Scan the cache and clean up any invalid file flags - since we have no service the items cannot be playing
                    int playlistSize = activity.playlist.size();
                    for (int i = 0; i < playlistSize && !isCancelled(); ++i) {
                        AudioItem audioItem = activity.playlist.getItem(i);
                        if (audioItem != null) {
                            String trackFile = audioItem.uri;
                            if (activity.cacheService.containsItem(trackFile)) {
                                CacheItem info = activity.cacheService.getCacheItem(trackFile);
                                if (info.cached) {
                                    // A flagged record is left alone when caching is on and its
                                    // file exists; otherwise its flag is cleared. An unflagged
                                    // record is touched only when DOWNLOADED, as in the branch
                                    // above.
                                    if (cacheEnabled && activity.cacheFileExists(info.fileName)) {
                                        continue;
                                    }
                                    activity.cacheService.setItemFlag(trackFile, false);
                                } else {
                                    if (info.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (cacheEnabled && activity.cacheFileExists(info.fileName)) {
                                        activity.cacheService.setItemFlag(trackFile, true);
                                    } else {
                                        activity.cacheService.setItemStatus(trackFile, CacheItem.CacheState.NONE);
                                    }
                                }
                                // Every record that reaches this line was changed, so the list
                                // will be redrawn.
                                didSomething = true;
                            }
                        }
                    }
                }
            } else if (activity.playlist != null) {
                AudioCacheService cacheService = activity.cacheService;
            }
            return didSomething;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            // Redraws only when the task was not cancelled, something changed and the list still
            // exists.
            if (!isCancelled() && result && activity.recyclerView != null) {
                // kick the adapter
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

    //region AudioCacheService broadcast receivers
    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

        }
    }
    //endregion
}
