/*
 * Shows a list of audio tracks and drives playback through a bound AudioService, using a control
 * bar, a seek bar and time labels. The playlist is either built at once from resource arrays or,
 * when those entries need expanding, requested from Audio554121_PlaylistManager. That result comes
 * back as a local broadcast and is handed to the service through mergeIntoService. onStart binds
 * the service and registers three LocalBroadcastManager receivers, and onStop releases them, so
 * those fields are live only between the two calls. User actions become intents to the service,
 * and AudioServiceReceiver turns its state broadcasts back into control updates.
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
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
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
import java.lang.ref.WeakReference;

/**
 * The activity is itself the click listener for the control buttons and the item-click and
 * context-menu listener for PlaylistAdapter rows. Its fields fall into a few groups. Some are
 * bindings to the two services. Some are receivers registered in onStart and released in onStop.
 * The trackInfo* texts feed the track info dialog and survive recreation through the saved-state
 * Bundle. The rest are cached views that the small setters look up lazily.
 */
public class Audio554121 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.ContextMenuListener, PlaylistAdapter.ItemClickListener {
    private static boolean debugFlag = true;
    /**
     * Shared by every instance of this activity; isAdEnabled asks it whether ads apply, passing
     * the literal "none".
     */
    private static AdConfig adConfig = new AdConfig();
    /**
     * Set only by onToolbarColorsChanged when it receives a value other than -1, and then used as
     * the background of the music controls bar.
     */
    private int toolbarColor;
    /**
     * Last text written to the track title view through setStatusText. It is saved under
     * "StatusText" and compared with R.string.no_track to decide whether a newer now-playing text
     * may overwrite it.
     */
    private String statusText;
    /**
     * Filled in onServiceConnected from the binder's weak reference and set to null in onDestroy.
     * It is also null before the first connection, so every control path checks it before use.
     */
    private AudioService audioService;
    private Audio554121.AudioServiceReceiver audioServiceReceiver;
    private boolean cacheBound;
    private AudioCacheService audioCacheService;
    private Audio554121.SetRingtoneReceiver ringtoneReceiver;
    private Audio554121.PlaylistManagerReceiver playlistReceiver;
    private LocalBroadcastManager broadcastManager;
    /**
     * Background cache reconciliation task; onStop cancels it with interruption and drops the
     * reference.
     */
    private Audio554121.AudioCacheSyncTask syncTask;
    /**
     * Inflated by onCreateDialog for dialog 2. onPrepareDialog fills its sections, and
     * onSaveInstanceState reads the scroll offset from its scrollview.
     */
    private View trackInfoView;
    /**
     * Scroll offset of the track info scrollview. It is saved and restored through the Bundle,
     * reapplied by a posted scrollTo in onPrepareDialog, and reset to 0 whenever fresh info is
     * loaded.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose details are being fetched while progress dialog 3 is up. It is parcelled under
     * "GettingTrackInfo". On restore a non-null value makes onCreate treat the screen as restoring
     * track info.
     */
    AudioItem pendingItem;
    /**
     * Running lookup for the track info dialog. It is cancelled by the progress dialog's cancel
     * listener and by onDestroy, and cleared by onTrackInfoLoaded.
     */
    TrackInfoTask metadataTask;
    /**
     * Compared with an item's uri by isNewBadHtml. When they are equal, the live-stream lookup is
     * skipped and empty info is shown straight away. It is persisted under the key "LastBad7Html".
     */
    volatile String lastBadHtml;
    /**
     * True when Playlist.isExpandable says the resource track entries must be expanded by the
     * playlist manager. The playlist then arrives by broadcast instead of being built in onCreate.
     * The flag also gates the save in onStop and the reload in onRestart.
     */
    private boolean playlistExpandable;
    /**
     * When true, the first track is played once both the playlist and the service are ready.
     * onServiceConnected and refreshPlaylistView each clear it after checking it.
     */
    private boolean autoPlayPending;
    /**
     * Set in onRetainCustomNonConfigurationInstance, which runs when the activity is recreated for
     * a configuration change. The next onPause clears it.
     */
    private boolean retainedForConfigChange;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Refresh action whose action view is expanded as a busy indicator. It is null until the menu
     * is created, or when the refresh item was removed. In that case startRefresh only records
     * progressStartPending.
     */
    private MenuItem refreshMenuItem;
    /**
     * Remembers a startRefresh that happened before the refresh menu item existed, so
     * onCreateOptionsMenu can replay it. It is saved under "StartProgressWhenActionReady".
     */
    private boolean progressStartPending;
    /**
     * Decides whether onCreateOptionsMenu keeps the refresh item. It is true for expandable
     * playlists and is saved under "NeedRefreshAction".
     */
    private boolean needRefresh;
    /**
     * True while dialog 2 should show track info. The dialog's OK button and cancel listener clear
     * it, and onPrepareDialog leaves the view untouched when it is false.
     */
    boolean showingTrackInfo;
    private Playlist playlist;
    private PlaylistLoadTask trackInfoTask;
    /**
     * Looked up again on each updateControls call and nulled in onStop. A null seek bar makes
     * progressUpdater do nothing and stop reposting itself.
     */
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    /**
     * Nulled by playTrack and onStop. updateControls treats a null view as a reason to rewrite the
     * status text from the service's now-playing text.
     */
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * -1 means not yet resolved; onCreate replaces it with the app name resource. The share
     * actions use it for their fallback text.
     */
    int defaultTitleRes;
    /**
     * Request code (1 ringtone, 2 notification, 3 alarm) waiting on a permission step; -1 means
     * none is pending.
     */
    private int pendingPermRequest;
    /**
     * List position that goes with pendingPermRequest; -1 means none. onRequestPermissionsResult
     * and onActivityResult read it as the track position for setAsSound.
     */
    private int pendingPermLevel;
    /**
     * Refreshed from PodcastPreferences on every onStart.
     */
    private PlayerType playerType;
    /**
     * One Toast reused by showToast, so each new message replaces the text of the same instance.
     */
    private Toast toast;
    /**
     * Replaced in applyThemeColors with the control color derived from the toolbar theme, or with
     * an explicit color. It tints play, pause, previous, next, the title and the times.
     */
    private int primaryColor;
    /**
     * Starts equal to primaryColor and is then derived with ThemeUtils.getSecondaryColor. It tints
     * the shuffle and repeat icons, and it is the tint for their off state.
     */
    private int accentColor;
    private boolean serviceBound;
    private boolean serviceBinding;
    /**
     * These flags decide which entries onCreateItemContextMenu adds and which groups
     * onContextItemSelected acts on. Ringtone, notification and alarm start disabled; share starts
     * enabled.
     */
    private boolean ringtoneEnabled;
    private boolean notificationEnabled;
    private boolean alarmEnabled;
    private boolean shareEnabled;
    /**
     * Controls whether the share item stays in the options menu and is shown as an always-visible
     * action.
     */
    private boolean shareOptionEnabled;
    /**
     * Which visibility the next blinker tick applies to the current-time view.
     */
    private boolean blinkState;
    /**
     * Created with the activity, so it posts to the thread that constructed it, the main thread.
     * Lookup results and failures are posted through it before any dialog work.
     */
    private final Handler mainHandler;
    /**
     * Display rotation captured in onCreate; -1 means it could not be read.
     */
    private int rotation;
    /**
     * Track index from the "AutoPlayTrack" intent extra, or -1. Whichever of onServiceConnected
     * and refreshPlaylistView first sees both a playlist and a service acts on it, and then resets
     * it to -1.
     */
    private int pendingAutoPlayIndex;
    private ServiceConnection audioServiceConnection;
    private ServiceConnection cacheServiceConnection;
    /**
     * Ticks the runnable below to flash the elapsed time. It starts when playback is paused on
     * this playlist and stops through resetTimeBlink.
     */
    private BlinkTimer blinker;
    /**
     * Self-rescheduling seek bar refresher, first posted by updateControls.
     */
    private Runnable progressUpdater;

    /**
     * Sets field defaults and builds the service connections, the blink runnable and the progress
     * runnable as anonymous classes, so they read and write the activity's fields directly.
     */
    public Audio554121() {
        this.defaultTitleRes = -1;
        this.pendingPermRequest = -1;
        this.pendingPermLevel = -1;
        this.playerType = PlayerType.STREAM;
        this.toast = null;
        this.primaryColor = -536870913;
        this.accentColor = -536870913;
        this.serviceBound = false;
        this.serviceBinding = false;
        this.ringtoneEnabled = false;
        this.notificationEnabled = false;
        this.alarmEnabled = false;
        this.shareEnabled = true;
        this.shareOptionEnabled = true;
        this.blinkState = false;
        this.mainHandler = new Handler();
        this.rotation = -1;
        this.pendingAutoPlayIndex = -1;
        this.audioServiceConnection = new ServiceConnection() {
            @Override
            public final void onServiceConnected(ComponentName name, IBinder binder) {
                // The binder is cast to ServiceBinder and the service read from its weak
                // reference. get() can yield null, and the checks below allow for that.
                audioService = (AudioService)((ServiceBinder) binder).serviceReference.get();
                serviceBound = true;
                // Controls are refreshed before any playlist reconciliation, using whatever
                // playlist the service holds at this moment.
                updateControls();
                // A paused service starts the blinker. resetTimeBlink stops it again on
                // Preparing, Stopped and Playing.
                if(audioService != null && isPlayingPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused && blinker != null) {
                    blinker.start();
                }

                // Playlists are reconciled in three ways. If the service holds no tracks, it
                // receives this screen's playlist. If it holds the same playlist, this screen
                // adopts the service's copy and rebinds the adapter, so the current index and
                // state shown match playback. If it holds a different non-empty playlist, both
                // stay as they are and isPlayingPlaylist stays false.
                if(playlist != null && audioService != null) {
                    Playlist servicePlaylist = audioService.getPlaylist();
                    if(servicePlaylist == null || servicePlaylist.size() == 0) {
                        audioService.setPlaylist(Audio554121.this.playlist);
                        audioService.resumePosition = 0;
                        audioService.setAutoResume(false);
                    } else if(Audio554121.this.playlist.isSamePlaylist(servicePlaylist)) {
                        Audio554121.this.playlist = servicePlaylist;
                        audioService.resumePosition = 0;
                        audioService.setAutoResume(false);
                        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
                        if(adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }

                    // Auto-play starts a track only when the service is stopped, or paused on a
                    // different playlist. Example: paused on this same playlist, nothing restarts,
                    // so the paused track keeps its place. Either way the pending request is
                    // consumed.
                    if(pendingAutoPlayIndex >= 0) {
                        boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                        if(audioService.isStopped() || audioService.isPaused() && !samePlaylist) {
                            playTrack(pendingAutoPlayIndex);
                        }
                        pendingAutoPlayIndex = -1;
                        autoPlayPending = false;
                    } else if(autoPlayPending) {
                        boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                        if(audioService.isStopped() || audioService.isPaused() && !samePlaylist) {
                            playTrack(0);
                        }
                        autoPlayPending = false;
                    }
                }

                // Icons are redrawn after the service binds, since the playlist may just have been
                // replaced by the service's copy.
                updateShuffleIcon(getShuffleMode());
                updateRepeatIcon(getRepeatMode());
            }

            @Override
            public final void onServiceDisconnected(ComponentName name) {
                serviceBound = false;
            }
        };
        this.cacheServiceConnection = new ServiceConnection() {
            @Override
            public final void onServiceConnected(ComponentName name, IBinder binder) {
                // Once bound, the cache service is pointed at "audio_cache.dat", and this
                // activity's own cache file is merged into it.
                audioCacheService = (AudioCacheService)((ServiceBinder) binder).serviceReference.get();
                cacheBound = true;
                audioCacheService.setCurrentCache("audio_cache.dat");
                audioCacheService.mergeCache("Audio554121_cache.dat");
            }

            @Override
            public final void onServiceDisconnected(ComponentName name) {
                // The cache connection is gone, so the flag and the load task reference are
                // dropped.
                cacheBound = false;
                trackInfoTask = null;
            }
        };
        this.blinker = new BlinkTimer(new Runnable() {
            @Override
            public final void run() {
                // Each run flips the current-time view between visible and invisible.
                // blinkState records which of the two comes next.
                if(currentTimeView != null) {
                    if(blinkState) {
                        currentTimeView.setVisibility(View.VISIBLE);
                    } else {
                        currentTimeView.setVisibility(View.INVISIBLE);
                    }

                    blinkState = !blinkState;
                }

            }
        });
        // While audioService.isPlaying() stays true, each run redraws the seek bar and elapsed
        // time and posts itself again 1000 ms later. The chain ends when playback stops, the
        // service reference is null or onStop has nulled the seek bar. A position of -1 shows as
        // "0:00".
        this.progressUpdater = new Runnable() {
            @Override
            public final void run() {
                if(audioService != null) {
                    if(seekBar != null) {
                        int i = audioService.getPosition();
                        if(i != -1) {
                            seekBar.setProgress(i);
                            setCurrentTime(TimeFormatter.format(i));
                        } else {
                            seekBar.setProgress(i);
                            setCurrentTime("0:00");
                        }

                        if(audioService.isPlaying()) {
                            seekBar.postDelayed(this, 1000L);
                        }
                    }
                }

            }
        };
    }

    @Override
    protected final boolean isAdEnabled() {
        return adConfig.isEnabled(this, "none");
    }

    @Override
    public final String[] getActivityClasses() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected final String getActivityTitle() {
        return getString(R.string.Audio554121_activity_title);
    }

    @Override
    protected final void setContentLayout() {
        setContentView(R.layout.audio_main);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.broadcastManager = LocalBroadcastManager.getInstance(this);
        this.setActivityTitle(R.string.Audio554121_activity_title);
        // The control bar comes from a ViewStub, so its layout is chosen here before inflating it.
        ViewStub controlsStub = (ViewStub)findViewById(R.id.music_controls);
        if(controlsStub != null) {
            controlsStub.setLayoutResource(R.layout.music_controls);
            // With View.NO_ID the inflated root keeps the id from its own layout. applyToolbarColors looks
            // up R.id.music_controls as a LinearLayout, so that layout's root has to carry the id.
            controlsStub.setInflatedId(View.NO_ID);
            View controls = controlsStub.inflate();
            // If inflation yields nothing, the stub is hidden so it takes no space.
            if(controls == null) {
                controlsStub.setVisibility(View.GONE);
            }
        }

        // Play and pause are cached because setPlaybackButtons toggles their visibility on every
        // state change; the other buttons only need listeners.
        if(this.playButton == null) {
            this.playButton = (ImageButton)findViewById(R.id.play);
        }

        if(this.playButton != null) {
            this.playButton.setOnClickListener(this);
        }

        if(this.pauseButton == null) {
            this.pauseButton = (ImageButton)findViewById(R.id.pause);
        }

        if(this.pauseButton != null) {
            this.pauseButton.setOnClickListener(this);
        }

        // The same local variable is reused for previous, next, shuffle and repeat. onClick tells
        // them apart by view id.
        ImageButton button = (ImageButton)findViewById(R.id.prev);
        if(button != null) {
            button.setOnClickListener(this);
        }

        button = (ImageButton)findViewById(R.id.next);
        if(button != null) {
            button.setOnClickListener(this);
        }

        button = (ImageButton)findViewById(R.id.indicator_shuffle);
        if(button != null) {
            button.setOnClickListener(this);
        }

        button = (ImageButton)findViewById(R.id.indicator_repeat);
        if(button != null) {
            button.setOnClickListener(this);
        }

        this.recyclerView = (RecyclerView)findViewById(R.id.recycler);
        // The list keeps a fixed size, and a LinearLayoutManager is stored in a field so the
        // scroll position can be saved and restored later.
        this.recyclerView.setHasFixedSize(true);
        this.layoutManager = new LinearLayoutManager(this);
        this.recyclerView.setLayoutManager(this.layoutManager);
        // -1 marks the app title resource as not yet resolved.
        if(this.defaultTitleRes == -1) {
            this.defaultTitleRes = AppInfo.getAppNameResId(this);
        }

        boolean restoringTrackInfo = false;
        // Keys read here must match those written in onSaveInstanceState, including the
        // "LastBad7Html" spelling.
        if(savedInstanceState != null) {
            restoringTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            this.showingTrackInfo = restoringTrackInfo;
            this.lastBadHtml = savedInstanceState.getString("LastBad7Html");
            this.pendingItem = (AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");
            // A pending lookup also counts as restoring track info. That makes the playlist reload
            // below use a max age of 0 instead of a day.
            if(this.pendingItem != null) {
                restoringTrackInfo = true;
            }

            this.trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            this.trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            this.trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            this.trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            this.trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            this.trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            this.trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            this.statusText = savedInstanceState.getString("StatusText");
            // The saved status text is pushed to the view at once, so the bar shows it before the
            // service reconnects.
            if(this.statusText != null) {
                this.setStatusText(this.statusText);
            }

            this.progressStartPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            this.needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
            this.playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent intent = this.getIntent();
        if(intent != null) {
            // A missing extra gives -1, which means no auto-play.
            this.pendingAutoPlayIndex = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        this.autoPlayPending = false;
        // If the playlist manager is idle, an expandable playlist is requested from it, and a
        // plain one is built here from resource arrays. If the manager is busy, only a fresh start
        // recomputes expandability. A running expansion just shows the busy indicator, and the
        // result later arrives through PlaylistManagerReceiver.
        if(!Audio554121_PlaylistManager.isLoadingOrExpanding(this)) {
            this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio554121_track_types, R.array.Audio554121_track_files);
            if(this.playlistExpandable) {
                this.needRefresh = true;
                // Worked values: 86400000 ms (24 hours) when no track info dialog is showing or
                // being restored, and 0 otherwise.
                this.requestPlaylistLoad(!this.showingTrackInfo && !restoringTrackInfo ? 86400000L : 0L);
            } else {
                // The folder "Audio554121/playlist_47" is where asset tracks live. onPrepareDialog
                // uses the same folder as a fallback when building asset paths.
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.folder = "Audio554121/playlist_47";
                Playlist.PlaylistBuilder resourceBuilder = builder.addTracks(this, R.array.Audio554121_track_files, R.array.Audio554121_track_titles, R.array.Audio554121_track_descriptions, R.array.Audio554121_track_types);
                resourceBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
                resourceBuilder.shuffleMode = this.getShuffleMode();
                resourceBuilder.repeatMode = this.getRepeatMode();
                // The id is the activity's class name, as in expandPlaylist, so both ways of
                // building give the same id.
                resourceBuilder.id = this.getClass().getName();
                this.playlist = resourceBuilder.build();
                // audioService is still null in a fresh onCreate, because it is set only by
                // onServiceConnected after onStart binds. Auto-play is therefore left to the
                // connection callback.
                this.refreshPlaylistView();
            }
        } else {
            // Only a fresh start recomputes these two values. After recreation they come from the
            // Bundle.
            if(savedInstanceState == null) {
                this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio554121_track_types, R.array.Audio554121_track_files);
                this.needRefresh = this.playlistExpandable;
            }

            if(Audio554121_PlaylistManager.isExpanding(this)) {
                this.startRefresh();
            }
        }

        // The volume keys adjust media volume on this screen.
        this.setVolumeControlStream(AudioManager.STREAM_MUSIC);
        // The ad goes into the content ad container; reloadAds repeats this call.
        AdHelper.loadAd(this, (LinearLayout)this.findViewById(R.id.contentAdLayout));
        // The rotation is read once here; a missing default display leaves -1.
        WindowManager wm = (WindowManager)this.getSystemService(Context.WINDOW_SERVICE);
        Display defaultDisplay = wm.getDefaultDisplay();
        if(defaultDisplay != null) {
            this.rotation = defaultDisplay.getRotation();
        }

        // -1 makes applyThemeColors derive colors from the theme instead of using an explicit
        // color.
        this.applyThemeColors(-1);
    }

    /**
     * customColor -1 means the primary color comes from the toolbar theme; any other value is used
     * as is. The accent starts as the primary and is refined when a toolbar theme exists. The
     * primary tints play, pause, previous, next, the title and both times. The accent tints
     * shuffle and repeat.
     */
    private void applyThemeColors(int customColor) {
        int toolbarTheme;
        if(customColor == -1) {
            toolbarTheme = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
            if(toolbarTheme != 0) {
                // The int variable is reused: it first holds a theme resource id and then the text
                // color resolved from it.
                toolbarTheme = ThemeUtils.getTextColor(this, toolbarTheme);
                this.primaryColor = ThemeUtils.getControlColor(toolbarTheme);
            }
        } else {
            this.primaryColor = customColor;
        }

        // Without a toolbar theme the accent stays equal to the primary, so shuffle and repeat
        // look the same on and off.
        this.accentColor = this.primaryColor;
        toolbarTheme = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
        if(toolbarTheme != 0) {
            toolbarTheme = ThemeUtils.getTextColor(this, toolbarTheme);
            this.accentColor = ThemeUtils.getSecondaryColor(toolbarTheme, this.primaryColor);
        }

        ImageView icon = (ImageView)this.findViewById(R.id.play);
        if(icon != null) {
            icon.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
        }

        icon = (ImageView)this.findViewById(R.id.pause);
        if(icon != null) {
            icon.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
        }

        TextView text = (TextView)this.findViewById(R.id.track_title);
        if(text != null) {
            text.setTextColor(this.primaryColor);
        }

        text = (TextView)this.findViewById(R.id.time_current);
        if(text != null) {
            text.setTextColor(this.primaryColor);
        }

        icon = (ImageView)this.findViewById(R.id.prev);
        if(icon != null) {
            icon.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
        }

        icon = (ImageView)this.findViewById(R.id.next);
        if(icon != null) {
            icon.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
        }

        icon = (ImageView)this.findViewById(R.id.indicator_shuffle);
        if(icon != null) {
            icon.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
        }

        icon = (ImageView)this.findViewById(R.id.indicator_repeat);
        if(icon != null) {
            icon.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
        }

        text = (TextView)this.findViewById(R.id.time_total);
        if(text != null) {
            text.setTextColor(this.primaryColor);
        }

    }

    @Override
    protected final void onToolbarColorsChanged(int toolbar, int tabs) {
        if(toolbar != -1) {
            this.toolbarColor = toolbar;
            LinearLayout controls = (LinearLayout)this.findViewById(R.id.music_controls);
            if(controls != null) {
                controls.setBackgroundColor(this.toolbarColor);
            }
        }

        this.applyThemeColors(tabs);
    }

    private static String getEventName() {
        // Worked value: "Audio".toLowerCase() gives "audio", so the result is "audio_event".
        return "Audio".toLowerCase() + "_event";
    }

    @Override
    public void onStart() {
        super.onStart();
        this.playerType = PodcastPreferences.getPlayerType(this);
        // serviceBinding covers the gap between bindService and onServiceConnected, so the service
        // is not bound twice. BIND_AUTO_CREATE creates the service if needed.
        if(!this.serviceBound && !this.serviceBinding) {
            this.serviceBinding = true;
            // The bind intent carries the START action and player type 0.
            Intent serviceIntent = new Intent("com.mivorio.dev661033.app997082.audio.action.START", null, this, AudioService.class);
            serviceIntent.putExtra("com.mivorio.dev661033.app997082.extra.PLAYER_TYPE", 0);
            this.bindService(serviceIntent, this.audioServiceConnection, Context.BIND_AUTO_CREATE);
        }

        if(this.audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev661033.app997082.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev661033.app997082.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev661033.app997082.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev661033.app997082.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev661033.app997082.broadcast.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            this.audioServiceReceiver = new Audio554121.AudioServiceReceiver();
            if(this.audioServiceReceiver != null) {
                this.broadcastManager.registerReceiver(this.audioServiceReceiver, filter);
            }
        }

        if(this.ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev661033.app997082.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev661033.app997082.SetRingtoneService.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            this.ringtoneReceiver = new Audio554121.SetRingtoneReceiver();
            if(this.ringtoneReceiver != null) {
                this.broadcastManager.registerReceiver(this.ringtoneReceiver, filter);
            }
        }

        if(this.playlistReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev661033.app997082.Audio554121.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev661033.app997082.Audio554121.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev661033.app997082.Audio554121.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev661033.app997082.Audio554121.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev661033.app997082.Audio554121.PlaylistManager.broadcast.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            this.playlistReceiver = new Audio554121.PlaylistManagerReceiver();
            if(this.playlistReceiver != null) {
                this.broadcastManager.registerReceiver(this.playlistReceiver, filter);
            }
        }

        // Controls are brought up to date at once. If the service is not connected yet, they show
        // the no-track state until onServiceConnected calls this again.
        this.updateControls();
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        if(this.playlistExpandable) {
            AdHelper.refresh();
            PlaylistStatus status = Audio554121_PlaylistManager.getStatus(this);
            if(status == PlaylistStatus.EXPANDED) {
                this.expandPlaylist();
                return;
            }

            if(status == PlaylistStatus.SAVED) {
                this.requestPlaylistLoad(86400000L);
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
    protected void onUserLeaveHint() {
    }

    @Override
    public void onPause() {
        super.onPause();
        this.saveListState();
        this.retainedForConfigChange = false;
    }

    @Override
    public final void reloadAds() {
        super.reloadAds();
        AdHelper.loadAd(this, (LinearLayout)this.findViewById(R.id.contentAdLayout));
    }

    @Override
    public void onStop() {
        super.onStop();
        // The playlist is saved only when the manager is not already saving or expanding, which
        // keeps two writes of the same file from overlapping.
        if(this.playlistExpandable && !Audio554121_PlaylistManager.isSavingOrExpanding(this)) {
            this.savePlaylistState();
        }

        if(this.syncTask != null) {
            this.syncTask.cancel(true);
            this.syncTask = null;
        }

        // serviceBinding is checked too, so a bind still waiting for onServiceConnected is also
        // released.
        if(this.serviceBound || this.serviceBinding) {
            this.unbindService(this.audioServiceConnection);
            this.serviceBound = false;
            this.serviceBinding = false;
        }

        // The blink is stopped and the time view made visible before leaving.
        this.resetTimeBlink();

        if(this.audioServiceReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.audioServiceReceiver);
            this.audioServiceReceiver = null;
        }

        if(this.ringtoneReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.ringtoneReceiver);
            this.ringtoneReceiver = null;
        }

        if(this.playlistReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.playlistReceiver);
            this.playlistReceiver = null;
        }

        // Nulling the seek bar ends the progressUpdater chain on its next run. Nulling the title
        // view makes the next updateControls rewrite the status text.
        this.trackTitleView = null;
        this.seekBar = null;
        // Collapses the busy indicator; a later onCreateOptionsMenu only restarts it if
        // startRefresh is called again.
        this.stopRefresh();
    }

    @Override
    public void onDestroy() {
        // A running lookup is cancelled with interruption, so its callback has no task or pending
        // item to act on.
        if(this.metadataTask != null) {
            this.metadataTask.cancel(true);
            this.metadataTask = null;
        }

        this.pendingItem = null;
        // The service reference is dropped before the base class finishes destroying the activity.
        this.audioService = null;
        super.onDestroy();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        this.retainedForConfigChange = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if(this.pendingItem != null) {
            outState.putParcelable("GettingTrackInfo", this.pendingItem);
        }

        outState.putString("LastBad7Html", this.lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
        View scrollView;
        if(this.showingTrackInfo && this.trackInfoView != null && (scrollView = this.trackInfoView.findViewById(R.id.scrollview)) != null) {
            this.trackInfoScrollY = scrollView.getScrollY();
            outState.putInt("TrackInfoScrollY", this.trackInfoScrollY);
        }

        outState.putString("TrackInfoTitle", this.trackInfoTitle);
        outState.putString("TrackInfoAlbum", this.trackInfoAlbum);
        outState.putString("TrackInfoArtist", this.trackInfoArtist);
        outState.putString("TrackInfoYear", this.trackInfoYear);
        outState.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
        outState.putString("TrackInfoDescription", this.trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", this.progressStartPending);
        outState.putBoolean("NeedRefreshAction", this.needRefresh);
        outState.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
        outState.putString("StatusText", this.statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Gives the manager an empty playlist built with this screen's folder, modes and id, then
     * sends an EXPAND request with the four resource array ids, the JSON file name and a
     * save-after-expanding flag. The busy indicator starts at once. The result arrives as
     * PLAYLIST_EXPANDED, or as ERROR with ERROR_EXPANDING.
     */
    private void expandPlaylist() {
        // The request uses the application context, which does not hold this activity.
        Intent intent = new Intent("com.mivorio.dev661033.app997082.Audio554121.PlaylistManager.action.EXPAND", null, this.getApplicationContext(), Audio554121_PlaylistManager.class);
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.folder = "Audio554121/playlist_47";
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        builder.shuffleMode = this.getShuffleMode();
        builder.repeatMode = this.getRepeatMode();
        builder.id = this.getClass().getName();
        Audio554121_PlaylistManager.setCurrentPlaylist(builder.build());
        intent.putExtra("com.mivorio.dev661033.app997082.PlaylistManager.extra.FILES_RES_ID", R.array.Audio554121_track_files);
        intent.putExtra("com.mivorio.dev661033.app997082.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio554121_track_titles);
        intent.putExtra("com.mivorio.dev661033.app997082.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio554121_track_descriptions);
        intent.putExtra("com.mivorio.dev661033.app997082.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio554121_track_types);
        intent.putExtra("com.mivorio.dev661033.app997082.PlaylistManager.extra.FILENAME", "Audio554121_playlist.json");
        intent.putExtra("com.mivorio.dev661033.app997082.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        this.startService(intent);
        this.startRefresh();
    }

    /**
     * The adapter is created once and afterwards only swapped to the current playlist. The saved
     * scroll position is then restored, and a pending auto-play runs if the service is bound. It
     * follows the same rule as onServiceConnected: play only when the service is stopped, or
     * paused on another playlist.
     */
    private void refreshPlaylistView() {
        if(this.recyclerView != null) {
            if(this.recyclerView.getAdapter() == null) {
                this.recyclerView.setAdapter(new PlaylistAdapter(this, this, this, this.playlist, R.layout.audio_list_row_audio554121));
            } else {
                PlaylistAdapter adapter = (PlaylistAdapter)this.recyclerView.getAdapter();
                if(adapter != null) {
                    adapter.setPlaylist(this.playlist);
                }
            }

            this.restoreListPosition();
            if(this.playlist != null && this.audioService != null) {
                boolean samePlaylist;
                if(this.pendingAutoPlayIndex >= 0) {
                    samePlaylist = this.playlist.isSamePlaylist(this.audioService.getPlaylist());
                    if(this.audioService.isStopped() || this.audioService.isPaused() && !samePlaylist) {
                        this.playTrack(this.pendingAutoPlayIndex);
                    }

                    this.pendingAutoPlayIndex = -1;
                } else {
                    if(!this.autoPlayPending) {
                        // Nothing is pending, so the auto-play flag is left alone.
                        return;
                    }

                    samePlaylist = this.playlist.isSamePlaylist(this.audioService.getPlaylist());
                    if(this.audioService.isStopped() || this.audioService.isPaused() && !samePlaylist) {
                        this.playTrack(0);
                    }
                }

                this.autoPlayPending = false;
            }

        }
    }

    @Override
    public final void onItemClick(int position) {
        if(position >= 0) {
            this.playTrack(position);
            getEventName();
            getString(R.string.Audio554121_activity_title);
        }

    }

    /**
     * The index is set on this screen's playlist, and the adapter is asked for the item at the
     * same index, so the two must stay in step. Only with an item and a service does it hand the
     * playlist over and send a play intent carrying the index. If the service is not bound yet, it
     * is bound with that intent. Otherwise the controls are refreshed.
     */
    private void playTrack(int index) {
        if(this.playlist != null) {
            this.playlist.setCurrentIndex(index);
        }

        PlaylistAdapter adapter = (PlaylistAdapter)this.recyclerView.getAdapter();
        AudioItem item = adapter != null?(AudioItem)adapter.getItem(index):null;
        if(item != null && this.audioService != null) {
            this.audioService.setPlaylist(this.playlist);
            this.audioService.resumePosition = 0;
            this.audioService.setAutoResume(false);
            Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
            intent.putExtra("com.mivorio.dev661033.app997082.extra.TRACK_INDEX", index);
            this.startService(intent);
            // Clearing the cached title view makes updateControls replace the status text with the
            // new track's now-playing text.
            this.trackTitleView = null;
            if(!this.serviceBound) {
                this.serviceBinding = true;
                this.bindService(intent, this.audioServiceConnection, Context.BIND_AUTO_CREATE);
            } else {
                this.updateControls();
            }

        }
    }

    /**
     * A named private preferences file holds the shuffle and repeat modes. The list position uses
     * the separate per-activity file from getPreferences.
     */
    private SharedPreferences getPrefs() {
        return this.getSharedPreferences("com.mivorio.dev661033.app997082.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * The mode is applied to the service, to this playlist and to the icon, then committed
     * synchronously under "REPEAT_MODE". Menu selections pass null and show no toast; the repeat
     * button passes a message.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String toastMessage) {
        if(this.audioService != null) {
            this.audioService.setRepeatMode(mode);
        }

        if(this.playlist != null) {
            this.playlist.repeatMode = mode;
        }

        this.updateRepeatIcon(mode);
        SharedPreferences prefs = this.getPrefs();
        if(prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if(editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }

        if(toastMessage != null && toastMessage.length() > 0) {
            this.showToast(toastMessage);
        }

    }

    /**
     * Turning shuffle on reshuffles this playlist. The service's playlist gets the mode too, but
     * it is reshuffled only when hasSameOrder reports a different order from this playlist, or
     * when this playlist is null. The mode is committed under "PLAYLIST_MODE", and a non-empty
     * message is shown as a toast.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String toastMessage) {
        Playlist servicePlaylist = null;
        if(this.playlist != null) {
            this.playlist.shuffleMode = mode;
            if(mode == Playlist.ShuffleMode.SHUFFLE) {
                this.playlist.shuffle();
            }
        }

        if(this.audioService != null) {
            servicePlaylist = this.audioService.getPlaylist();
        }

        if(servicePlaylist != null) {
            servicePlaylist.shuffleMode = mode;
            if(mode == Playlist.ShuffleMode.SHUFFLE && (this.playlist != null? !servicePlaylist.hasSameOrder(this.playlist):true)) {
                servicePlaylist.shuffle();
            }
        }

        this.updateShuffleIcon(mode);
        SharedPreferences prefs = this.getPrefs();
        if(prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if(editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }

        if(toastMessage != null && toastMessage.length() > 0) {
            this.showToast(toastMessage);
        }

    }

    /**
     * The saved preference wins. getSavedRepeatMode returns OFF by default whenever preferences
     * exist, so the playlist and service fallbacks run only when getPrefs returns null. Example:
     * nothing saved and a playlist on ALL_TRACKS still yields OFF.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode mode = this.getSavedRepeatMode();
        if(mode == null) {
            if(this.playlist != null) {
                mode = this.playlist.repeatMode;
            } else if(this.audioService != null) {
                mode = this.audioService.getRepeatMode();
            } else {
                mode = Playlist.RepeatMode.OFF;
            }
        }

        return mode;
    }

    /**
     * The same precedence applies as for repeat. With preferences available, an unsaved mode reads
     * as SEQUENTIAL.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode mode = this.getSavedShuffleMode();
        if(mode == null) {
            if(this.playlist != null) {
                mode = this.playlist.shuffleMode;
            } else if(this.audioService != null) {
                mode = this.audioService.getShuffleMode();
            } else {
                mode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }

        return mode;
    }

    /**
     * Enum.valueOf throws IllegalArgumentException if the stored name is not a RepeatMode
     * constant.
     */
    private Playlist.RepeatMode getSavedRepeatMode() {
        SharedPreferences prefs = this.getPrefs();
        return prefs != null?Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name())):null;
    }

    /**
     * The stored shuffle name must match a ShuffleMode constant, or valueOf throws.
     */
    private Playlist.ShuffleMode getSavedShuffleMode() {
        SharedPreferences prefs = this.getPrefs();
        return prefs != null?Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name())):null;
    }

    /**
     * Scrolls to the index saved under "listIndex", or 0 when none was stored.
     */
    private void restoreListPosition() {
        SharedPreferences prefs = this.getPreferences(Context.MODE_PRIVATE);
        if(prefs != null) {
            int listTop = prefs.getInt("listIndex", 0);
            if(this.layoutManager != null) {
                this.layoutManager.scrollToPosition(listTop);
            }

        }
    }

    /**
     * Stores the first fully visible row, with -1 (none fully visible) saved as 0. When a playlist
     * exists, it also stores the player state name and current index.
     */
    private void saveListState() {
        if(this.layoutManager != null) {
            int listTop = this.layoutManager.findFirstCompletelyVisibleItemPosition();
            if(listTop == -1) {
                listTop = 0;
            }

            SharedPreferences prefs = this.getPreferences(Context.MODE_PRIVATE);
            if(prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if(editor != null) {
                    editor.putInt("listIndex", listTop);
                    if(this.playlist != null) {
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
        if(this.shareOptionEnabled) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if(shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if(shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        if(this.needRefresh) {
            this.refreshMenuItem = menu.findItem(R.id.refresh);
            if(this.progressStartPending) {
                this.startRefresh();
            }
        } else {
            this.refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.createOptionsMenu(inflater, menu);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem modeMenuItem = menu.findItem(R.id.shuffle_mode);
        SubMenu modeMenu;
        MenuItem checkedItem;
        if(modeMenuItem != null) {
            modeMenu = modeMenuItem.getSubMenu();
            if(modeMenu != null) {
                checkedItem = modeMenu.findItem(this.getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL?R.id.shuffle_mode_off:R.id.shuffle_mode_on);
                if(checkedItem != null) {
                    checkedItem.setChecked(true);
                }
            }
        }

        modeMenuItem = menu.findItem(R.id.repeat_mode);
        if(modeMenuItem != null) {
            modeMenu = modeMenuItem.getSubMenu();
            if(modeMenu != null) {
                Playlist.RepeatMode repeatMode = this.getRepeatMode();
                int id;
                switch(repeatMode) {
                case ONE_TRACK:
                    id = R.id.repeat_mode_single;
                    break;
                case ALL_TRACKS:
                    id = R.id.repeat_mode_all;
                    break;
                default:
                    id = R.id.repeat_mode_off;
                }

                checkedItem = modeMenu.findItem(id);
                if(checkedItem != null) {
                    checkedItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        switch(item.getItemId()) {
        // Without a current track (index -1) a toast is shown instead of scrolling.
        case R.id.goto_current_track:
            if (playlist != null && playlist.getCurrentIndex() != -1) {
                layoutManager.scrollToPosition(playlist.getCurrentIndex());
            } else {
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
            }
            handled = true;
            break;
        // The list position is saved first, so refreshPlaylistView can restore it after the
        // expanded playlist arrives.
        case R.id.refresh:
            this.saveListState();
            this.expandPlaylist();
            getEventName();
            getString(R.string.Audio554121_activity_title);
            handled = true;
            break;
        case R.id.repeat_mode_all:
            if(this.playlist != null) {
                this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                handled = true;
            }
            break;
        case R.id.repeat_mode_off:
            if(this.playlist != null) {
                this.setRepeatMode(Playlist.RepeatMode.OFF, null);
                handled = true;
            }
            break;
        case R.id.repeat_mode_single:
            if(this.playlist != null) {
                this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                handled = true;
            }
            break;
        // The service's now-playing text is preferred unless it equals R.string.no_track, and a
        // remote current item adds its uri after a space. Without a service track, the playlist's
        // current item goes through getListeningText. An empty result falls back to the app name
        // in R.string.listening_to. Example: text "X" and remote uri "u" give the listening_to
        // text for "X", then " u".
        case R.id.share:
            String trackInfo = "";
            if(this.audioService != null && this.audioService.hasCurrentTrack()) {
                String nowPlaying = this.audioService.getNowPlayingText();
                if(nowPlaying != null && nowPlaying.length() > 0 && !nowPlaying.equals(this.getString(R.string.no_track))) {
                    trackInfo = this.getString(R.string.listening_to, new Object[]{nowPlaying});
                }

                AudioItem currentItem = this.audioService.getCurrentItem();
                if(currentItem != null && currentItem.isRemote()) {
                    if(trackInfo.length() > 0) {
                        trackInfo = trackInfo + " ";
                    }

                    trackInfo = trackInfo + currentItem.uri;
                }
            } else if(this.playlist != null && this.playlist.getCurrentIndex() != -1) {
                trackInfo = this.getListeningText(this.playlist.getCurrentItem());
            }

            String shareText = trackInfo.length() == 0 ? this.getString(R.string.listening_to, new Object[]{AppInfo.getAppName(this, this.defaultTitleRes)}) : trackInfo;
            Intent shareIntent = new Intent("android.intent.action.SEND");
            shareIntent.setType("text/plain");
            shareIntent.putExtra("android.intent.extra.TEXT", shareText);
            this.startActivity(shareIntent);
            handled = true;
            break;
        case R.id.shuffle_mode_off:
            this.setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
            break;
        case R.id.shuffle_mode_on:
            this.setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
            break;
        case R.id.stop:
            // The stop intent is sent only when the service is known; the item counts as handled
            // either way.
            if(this.audioService != null) {
                Intent stopIntent = new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass());
                this.startService(stopIntent);
            }

            handled = true;
            break;
        default:
            break;
        }

        return handled || super.onOptionsItemSelected(item);
    }

    /**
     * True only when the service is known and plays the same playlist as this screen. Most control
     * updates gate on it, so a service playing a different playlist does not drive this screen's
     * controls.
     */
    private boolean isPlayingPlaylist() {
        return this.audioService != null && this.playlist != null && this.playlist.isSamePlaylist(this.audioService.getPlaylist());
    }

    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int position) {
        if(this.playlist != null && this.playlist.isValidIndex(position)) {
            AudioItem item = this.playlist.getItem(position);
            if(item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // The ringtone entry also needs a phone service, as reported by hasPhoneService.
            if(this.ringtoneEnabled && this.hasPhoneService()) {
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }

            if(this.notificationEnabled) {
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }

            if(this.alarmEnabled) {
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }

            if(this.shareEnabled) {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }

    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int position = item.getItemId();
        if(position == -1) {
            return super.onContextItemSelected(item);
        }

        int groupId = item.getGroupId();
        if(groupId != 6) {
            Intent shareIntent = null;
            AudioItem selectedItem;
            switch(groupId) {
            // Groups 1 to 3 work the same way. If system settings can be written, the storage
            // permission is checked next; otherwise the settings-permission flow stores the
            // request and position.
            case 1:
                if(this.ringtoneEnabled) {
                    if(this.canWriteSettings()) {
                        this.setAsSoundChecked(1, position);
                    } else {
                        this.requestWriteSettings(1, position);
                    }
                }
                break;
            case 2:
                if(this.notificationEnabled) {
                    if(this.canWriteSettings()) {
                        this.setAsSoundChecked(2, position);
                    } else {
                        this.requestWriteSettings(2, position);
                    }
                }
                break;
            case 3:
                if(this.alarmEnabled) {
                    if(this.canWriteSettings()) {
                        this.setAsSoundChecked(3, position);
                    } else {
                        this.requestWriteSettings(3, position);
                    }
                }
                break;
            // Builds a plain-text share of the selected item, with the same app-name fallback as
            // the options menu, or shows a toast when the item or playlist is missing.
            case 4:
                if(this.shareEnabled) {
                    if(this.playlist != null) {
                        selectedItem = this.playlist.getItem(position);
                        if(selectedItem != null) {
                            String trackInfo = this.getListeningText(selectedItem);
                            String shareText = trackInfo.length() == 0 ? this.getString(R.string.listening_to, new Object[]{AppInfo.getAppName(this, this.defaultTitleRes)}) : trackInfo;
                            shareIntent = new Intent("android.intent.action.SEND");
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra("android.intent.extra.TEXT", shareText);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }

                    if(shareIntent != null) {
                        this.startActivity(shareIntent);
                    }
                }
                break;
            default:
                switch(groupId) {
                // For a remote item that is not a live stream, builds a PendingIntent that plays
                // this track, plus a nested PendingIntent that reloads the playlist file. Both go
                // to the cache service's download with autoplay. IdGenerator.next() gives each
                // PendingIntent its own request code. Without a bound cache service, a DOWNLOAD
                // intent carries the same autoplay data.
                case 11:
                    if(this.playlist != null) {
                        selectedItem = this.playlist.getItem(position);
                        if(selectedItem != null && selectedItem.isRemote() && !selectedItem.type.isLiveStream()) {
                            int requestCode = IdGenerator.next();
                            Playlist currentPlaylist = this.playlist;
                            String title = selectedItem.title;
                            Intent playIntent = new Intent("com.mivorio.dev661033.app997082.audio.action.PLAY", null, this, AudioService.class);
                            playIntent.putExtra("com.mivorio.dev661033.app997082.extra.TRACK_INDEX", position);
                            playIntent.putExtra("com.mivorio.dev661033.app997082.extra.PLAYER_TYPE", 0);
                            if(currentPlaylist != null) {
                                playIntent.putExtra("com.mivorio.dev661033.app997082.extra.PLAYLIST_ID", currentPlaylist.id);
                            }

                            playIntent.putExtra("com.mivorio.dev661033.app997082.extra.PLAYLIST_MANAGER_PREFIX", Audio554121_PlaylistManager.getActionPrefix());
                            if(title != null && !title.isEmpty()) {
                                playIntent.putExtra("com.mivorio.dev661033.app997082.extra.TITLE", title);
                            }

                            Intent loadIntent = Audio554121_PlaylistManager.createLoadIntent(this, "Audio554121_playlist.json");
                            playIntent.putExtra("com.mivorio.dev661033.app997082.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
                            PendingIntent pending = PendingIntent.getService(this, requestCode, playIntent, 0);
                            if(pending != null) {
                                if(this.audioCacheService != null) {
                                    this.audioCacheService.startDownload(selectedItem.uri, false, true, pending);
                                } else {
                                    Intent downloadIntent = new Intent("com.mivorio.dev661033.app997082.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                                    downloadIntent.putExtra("com.mivorio.dev661033.app997082.extra.FROM_URI", selectedItem.uri);
                                    downloadIntent.putExtra("com.mivorio.dev661033.app997082.extra.AUTOPLAY", true);
                                    downloadIntent.putExtra("com.mivorio.dev661033.app997082.extra.AUTOPLAY_INTENT", pending);
                                    this.startService(downloadIntent);
                                }

                                getEventName();
                                getString(R.string.Audio554121_activity_title);
                            } else {
                                Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                    break;
                // Downloads a remote, non-live item without autoplay, directly when the cache
                // service is bound and through a DOWNLOAD intent otherwise.
                case 12:
                    if(this.playlist != null) {
                        selectedItem = this.playlist.getItem(position);
                        if(selectedItem != null && selectedItem.isRemote() && !selectedItem.type.isLiveStream()) {
                            if(this.audioCacheService != null) {
                                this.audioCacheService.download(selectedItem.uri);
                            } else {
                                Intent downloadIntent = new Intent("com.mivorio.dev661033.app997082.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.mivorio.dev661033.app997082.extra.FROM_URI", selectedItem.uri);
                                downloadIntent.putExtra("com.mivorio.dev661033.app997082.extra.AUTOPLAY", false);
                                this.startService(downloadIntent);
                            }
                        }
                    }
                    break;
                // Cancelling needs the bound cache service; without it nothing happens.
                case 13:
                    if(this.playlist != null && this.audioCacheService != null) {
                        selectedItem = this.playlist.getItem(position);
                        if(selectedItem != null) {
                            this.audioCacheService.cancelDownload(selectedItem.uri);
                        }
                    }
                    break;
                // Groups 14 and 15 both play the track at the position.
                case 14:
                    this.playTrack(position);
                    getEventName();
                    getString(R.string.Audio554121_activity_title);
                    break;
                case 15:
                    this.playTrack(position);
                    getEventName();
                    getString(R.string.Audio554121_activity_title);
                    break;
                // Pause is sent only when the service plays this playlist and the position is its
                // current track; resume state is cleared first.
                case 16:
                    if(this.audioService != null && this.playlist != null && this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(position)) {
                        this.audioService.resumePosition = 0;
                        this.audioService.setAutoResume(false);
                        this.startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
                    }
                    break;
                // Stop follows the same rule as pause: same playlist and current track only.
                case 17:
                    if(this.audioService != null && this.playlist != null && this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(position)) {
                        this.audioService.resumePosition = 0;
                        this.audioService.setAutoResume(false);
                        this.startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                    }
                    break;
                // Resets a track's progress to 0. For the current track of this playlist, the
                // service also seeks to 0. For any other track only the cache record is reset,
                // which needs the cache service. The list is redrawn only when something was
                // reset.
                case 18:
                    if(this.audioService != null && this.playlist != null) {
                        boolean progressReset = false;
                        if(this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(position)) {
                            this.audioService.resumePosition = 0;
                            this.audioService.setAutoResume(false);
                            this.audioService.seekTo(0);
                            if(this.audioCacheService != null) {
                                this.audioCacheService.setItemProgress(this.playlist.getUri(position), 0);
                            }

                            progressReset = true;
                        } else if(this.audioCacheService != null) {
                            this.audioCacheService.setItemProgress(this.playlist.getUri(position), 0);
                            progressReset = true;
                        }

                        if(progressReset) {
                            RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                            if(adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                // Deletes the cached file, directly or through a DELETE intent when the cache
                // service is not bound.
                case 19:
                    if(this.playlist != null) {
                        selectedItem = this.playlist.getItem(position);
                        if(selectedItem != null) {
                            if(this.audioCacheService != null) {
                                this.audioCacheService.deleteCacheFile(selectedItem.uri);
                            } else {
                                Intent deleteIntent = new Intent("com.mivorio.dev661033.app997082.AudioCache.action.DELETE", null, this.getApplicationContext(), AudioCacheService.class);
                                deleteIntent.putExtra("com.mivorio.dev661033.app997082.extra.FROM_URI", selectedItem.uri);
                                this.startService(deleteIntent);
                            }
                        }
                    }
                    break;
                default:
                    return super.onContextItemSelected(item);
                }
                break;
            }
        } else if(this.playlist != null) {
            AudioItem selectedItem = this.playlist.getItem(position);
            if(selectedItem != null) {
                this.pendingItem = selectedItem;
                this.showDialog(3);
            }
        }

        return true;
    }

    /**
     * Records the request and position, then checks storage permission. If it is missing, a
     * rationale dialog or a direct request follows, and the answer arrives in
     * onRequestPermissionsResult with the same request code. If it is granted, request codes map
     * to sound types: 1 to 1, 2 to 2, 3 to 4. The pending fields are cleared afterwards.
     */
    private void setAsSoundChecked(int requestCode, int position) {
        this.pendingPermRequest = requestCode;
        this.pendingPermLevel = position;
        // Anything other than PERMISSION_GRANTED means storage access still has to be asked
        // for.
        if(ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED) {
            if(ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
                // The positive button reads pendingPermRequest from the field, so it must be set
                // before this dialog is shown.
                this.showPermissionRationale(this.getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        switch(which) {
                        // Only the positive button goes on to the system permission request, with
                        // the stored request code.
                        case DialogInterface.BUTTON_NEGATIVE:
                            pendingPermRequest = -1;
                            pendingPermLevel = -1;
                            break;
                        case DialogInterface.BUTTON_POSITIVE:
                            ActivityCompat.requestPermissions(Audio554121.this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, pendingPermRequest);
                            break;
                        default:
                            pendingPermRequest = -1;
                            pendingPermLevel = -1;
                        }

                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        pendingPermRequest = -1;
                        pendingPermLevel = -1;
                    }
                });
                return;
            }

            ActivityCompat.requestPermissions(this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, requestCode);
            return;
        }

        switch(requestCode) {
        case 1:
            this.setAsSound(position, 1);
            break;
        case 2:
            this.setAsSound(position, 2);
            break;
        case 3:
            this.setAsSound(position, 4);
            break;
        default:
            break;
        }

        this.pendingPermRequest = -1;
        this.pendingPermLevel = -1;
    }

    /**
     * One click listener serves both buttons and tells them apart by the which argument.
     * Dismissing without a button goes to the cancel listener.
     */
    private void showPermissionRationale(String message, DialogInterface.OnClickListener clickListener, DialogInterface.OnCancelListener cancelListener) {
        new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, clickListener).setNegativeButton(android.R.string.cancel, clickListener).setOnCancelListener(cancelListener).create().show();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch(requestCode) {
        case 1:
            if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                this.setAsSound(this.pendingPermLevel, 1);
            }
            break;
        case 2:
            if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                this.setAsSound(this.pendingPermLevel, 2);
            }
            break;
        case 3:
            if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                this.setAsSound(this.pendingPermLevel, 4);
            }
            break;
        default:
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }

        this.pendingPermRequest = -1;
        this.pendingPermLevel = -1;
    }

    /**
     * The position is kept while the user visits system settings. The positive button opens the
     * write-settings screen for this package with request code 50, and onActivityResult resumes
     * from there. Negative or cancel clears the pending fields.
     */
    private void requestWriteSettings(int requestCode, int position) {
        this.pendingPermRequest = requestCode;
        this.pendingPermLevel = position;
        this.showPermissionRationale(this.getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialog, int which) {
                Intent intent;
                switch(which) {
                case DialogInterface.BUTTON_NEGATIVE:
                    pendingPermRequest = -1;
                    pendingPermLevel = -1;
                    break;
                case DialogInterface.BUTTON_POSITIVE:
                    intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                    intent.setData(Uri.parse("package:com.mivorio.dev661033.app997082"));
                    Audio554121.this.startActivityForResult(intent, 50);
                    break;
                default:
                    pendingPermRequest = -1;
                    pendingPermLevel = -1;
                }

            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface dialog) {
                pendingPermRequest = -1;
                pendingPermLevel = -1;
            }
        });
    }

    /**
     * Before API 23 writing system settings needs no runtime check, so the result is always true.
     */
    private boolean canWriteSettings() {
        boolean allowed = true;
        if(Build.VERSION.SDK_INT >= 23) {
            allowed = Settings.System.canWrite(this);
        }

        return allowed;
    }

    /**
     * Clears the task and pending item at once, then does the dialog work through mainHandler. The
     * progress dialog is removed, and the trackInfo* fields are filled from the item and, when
     * present, its station info. Dialog 2 then opens with scroll at 0.
     */
    void onTrackInfoLoaded(final AudioItem item, final ShoutcastInfo info) {
        this.metadataTask = null;
        this.pendingItem = null;
        if(this.mainHandler != null) {
            this.mainHandler.post(new Runnable() {
                @Override
                public final void run() {
                    Audio554121.this.removeDialog(3);
                    // Compares by reference with ShoutcastInfo.empty(), the value used when no
                    // lookup ran.
                    if(info != null && info != ShoutcastInfo.empty()) {
                        String nl = System.getProperty("line.separator");
                        if(info.getSongTitle().length() > 0) {
                            StringBuilder title = new StringBuilder();
                            // Worked value: item title "Radio" and song "Tune" give "Radio", two
                            // line separators, then "Tune".
                            trackInfoTitle = title.append(item.title).append(nl).append(nl).append(info.getSongTitle()).toString();
                        } else {
                            trackInfoTitle = item.title;
                        }

                        StringBuilder meta = new StringBuilder();
                        // A non-zero status is shown as online, and 0 as offline.
                        meta.append(Audio554121.this.getString(info.status != 0? R.string.metadata_status_online:R.string.metadata_status_offline));
                        meta.append(nl);
                        meta.append(Audio554121.this.getString(R.string.metadata_current_listeners, new Object[]{Integer.valueOf(info.currentListeners), Integer.valueOf(info.uniqueListeners)}));
                        meta.append(nl);
                        meta.append(Audio554121.this.getString(R.string.metadata_peak_listeners, new Object[]{Integer.valueOf(info.peakListeners)}));
                        meta.append(nl);
                        meta.append(Audio554121.this.getString(R.string.metadata_max_listeners, new Object[]{Integer.valueOf(info.maxListeners)}));
                        meta.append(nl);
                        meta.append(Audio554121.this.getString(R.string.metadata_bitrate, new Object[]{Integer.valueOf(info.bitrate)}));
                        trackInfoShoutcast = meta.toString();
                    } else {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    }

                    // Artist, album and year are blanked, so onPrepareDialog hides those sections
                    // for this result.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    Audio554121.this.showDialog(2);
                    isNewBadHtml(item.uri);
                }
            });
        }

    }

    /**
     * True for a non-null value that differs from lastBadHtml; while lastBadHtml is null, any
     * non-null uri counts as new.
     */
    private boolean isNewBadHtml(String html) {
        return html != null && !html.equals(this.lastBadHtml);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch(id) {
        case 2:
            this.trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
            dialog = new AlertDialog.Builder(this).setTitle(R.string.track_info_dialog_title).setView(this.trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                @Override
                public final void onClick(DialogInterface dlg, int which) {
                    showingTrackInfo = false;
                }
            }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public final void onCancel(DialogInterface dlg) {
                    showingTrackInfo = false;
                }
            }).create();
            break;
        case 3:
            ProgressDialog progress = new ProgressDialog(this);
            dialog = progress;
            progress.setMessage(this.getString(R.string.getting_track_info));
            progress.setIndeterminate(true);
            progress.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public final void onCancel(DialogInterface dlg) {
                    if(metadataTask != null) {
                        metadataTask.cancel(true);
                        metadataTask = null;
                        pendingItem = null;
                        Audio554121.this.removeDialog(3);
                    }

                }
            });
            break;
        default:
            dialog = super.onCreateDialog(id);
        }

        return dialog;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        // Dialog 2 is filled from the trackInfo* fields. Each section is shown only when its
        // text is non-empty and removed (GONE) otherwise.
        if(id == 2) {
            if(!this.showingTrackInfo || this.trackInfoView == null) {
                return;
            }

            TextView text = (TextView)this.trackInfoView.findViewById(R.id.title_text);
            if(text != null) {
                if(this.trackInfoTitle != null && this.trackInfoTitle.length() > 0) {
                    text.setText(this.trackInfoTitle);
                } else {
                    text.setText(this.getString(R.string.track_has_no_title));
                }
            }

            View trackHeading = this.trackInfoView.findViewById(R.id.artist_heading);
            View trackLine = this.trackInfoView.findViewById(R.id.artist_line);
            TextView trackText = (TextView)this.trackInfoView.findViewById(R.id.artist_text);
            if(this.trackInfoArtist != null && this.trackInfoArtist.length() > 0) {
                if(trackHeading != null) {
                    trackHeading.setVisibility(View.VISIBLE);
                }

                if(trackLine != null) {
                    trackLine.setVisibility(View.VISIBLE);
                }

                if(trackText != null) {
                    trackText.setText(this.trackInfoArtist);
                    trackText.setVisibility(View.VISIBLE);
                }
            } else {
                if(trackHeading != null) {
                    trackHeading.setVisibility(View.GONE);
                }

                if(trackLine != null) {
                    trackLine.setVisibility(View.GONE);
                }

                if(trackText != null) {
                    trackText.setVisibility(View.GONE);
                }
            }

            View albumHeading = this.trackInfoView.findViewById(R.id.album_heading);
            View albumLine = this.trackInfoView.findViewById(R.id.album_line);
            TextView albumText = (TextView)this.trackInfoView.findViewById(R.id.album_text);
            if(this.trackInfoAlbum != null && this.trackInfoAlbum.length() > 0) {
                if(albumHeading != null) {
                    albumHeading.setVisibility(View.VISIBLE);
                }

                if(albumLine != null) {
                    albumLine.setVisibility(View.VISIBLE);
                }

                if(albumText != null) {
                    albumText.setText(this.trackInfoAlbum);
                    albumText.setVisibility(View.VISIBLE);
                }
            } else {
                if(albumHeading != null) {
                    albumHeading.setVisibility(View.GONE);
                }

                if(albumLine != null) {
                    albumLine.setVisibility(View.GONE);
                }

                if(albumText != null) {
                    albumText.setVisibility(View.GONE);
                }
            }

            View yearHeading = this.trackInfoView.findViewById(R.id.year_heading);
            View yearLine = this.trackInfoView.findViewById(R.id.year_line);
            TextView yearText = (TextView)this.trackInfoView.findViewById(R.id.year_text);
            if(this.trackInfoYear != null && this.trackInfoYear.length() > 0) {
                if(yearHeading != null) {
                    yearHeading.setVisibility(View.VISIBLE);
                }

                if(yearLine != null) {
                    yearLine.setVisibility(View.VISIBLE);
                }

                if(yearText != null) {
                    yearText.setText(this.trackInfoYear);
                    yearText.setVisibility(View.VISIBLE);
                }
            } else {
                if(yearHeading != null) {
                    yearHeading.setVisibility(View.GONE);
                }

                if(yearLine != null) {
                    yearLine.setVisibility(View.GONE);
                }

                if(yearText != null) {
                    yearText.setVisibility(View.GONE);
                }
            }

            View stationHeading = this.trackInfoView.findViewById(R.id.shoutcast_heading);
            View stationLine = this.trackInfoView.findViewById(R.id.shoutcast_line);
            TextView stationText = (TextView)this.trackInfoView.findViewById(R.id.shoutcast_text);
            if(this.trackInfoShoutcast != null && this.trackInfoShoutcast.length() > 0) {
                if(stationHeading != null) {
                    stationHeading.setVisibility(View.VISIBLE);
                }

                if(stationLine != null) {
                    stationLine.setVisibility(View.VISIBLE);
                }

                if(stationText != null) {
                    stationText.setText(this.trackInfoShoutcast);
                    stationText.setVisibility(View.VISIBLE);
                }
            } else {
                if(stationHeading != null) {
                    stationHeading.setVisibility(View.GONE);
                }

                if(stationLine != null) {
                    stationLine.setVisibility(View.GONE);
                }

                if(stationText != null) {
                    stationText.setVisibility(View.GONE);
                }
            }

            View descriptionHeading = this.trackInfoView.findViewById(R.id.description_heading);
            View descriptionLine = this.trackInfoView.findViewById(R.id.description_line);
            TextView descriptionText = (TextView)this.trackInfoView.findViewById(R.id.description_text);
            if(this.trackInfoDescription != null && this.trackInfoDescription.length() > 0) {
                if(descriptionHeading != null) {
                    descriptionHeading.setVisibility(View.VISIBLE);
                }

                if(descriptionLine != null) {
                    descriptionLine.setVisibility(View.VISIBLE);
                }

                if(descriptionText != null) {
                    descriptionText.setText(this.trackInfoDescription);
                    descriptionText.setVisibility(View.VISIBLE);
                    // The scroll is posted so it runs after the view has laid out its text;
                    // trackInfoScrollY is read when the post runs.
                    final ScrollView sv = (ScrollView)this.trackInfoView.findViewById(R.id.scrollview);
                    if(sv != null) {
                        sv.post(new Runnable() {
                            @Override
                            public final void run() {
                                sv.scrollTo(0, trackInfoScrollY);
                            }
                        });
                    }
                }
            } else {
                if(descriptionHeading != null) {
                    descriptionHeading.setVisibility(View.GONE);
                }

                if(descriptionLine != null) {
                    descriptionLine.setVisibility(View.GONE);
                }

                if(descriptionText != null) {
                    descriptionText.setVisibility(View.GONE);
                }
            }
        } else if(id == 3) {
            final AudioItem item = this.pendingItem;
            if(item != null) {
                if(item.type.isLiveStream()) {
                    if(this.isNewBadHtml(item.uri)) {
                        this.pendingItem = item;
                        MetadataTask.LoadCallback callback = new ShoutcastLoadListener(this, item);
                        MetadataTask task = new MetadataTask(callback);
                        this.metadataTask = task;
                        task.execute(new String[]{item.uri});
                        return;
                    }

                    this.onTrackInfoLoaded(item, ShoutcastInfo.empty());
                    return;
                }

                this.pendingItem = item;
                FileInfoCallback callback = new FileInfoCallback(this, item);
                if(item.isAsset()) {
                    AssetInfoTask task = new AssetInfoTask(callback);
                    this.metadataTask = task;
                    try {
                        String track = item.uri;
                        // Example: folder "Audio554121/playlist_47" and uri "a.mp3" give
                        // "Audio554121/playlist_47/a.mp3"; a null or empty folder leaves just the
                        // uri.
                        String folder = this.playlist != null ? this.playlist.folder : "Audio554121/playlist_47";
                        String path = folder != null && !"".equals(folder) ? folder + "/" + track : track;
                        task.execute(new AssetFileDescriptor[]{this.getAssets().openFd(path)});
                    } catch (IOException e) {
                        e.printStackTrace();
                        this.metadataTask = null;
                        this.pendingItem = null;
                        if(this.mainHandler != null) {
                            this.mainHandler.post(new Audio554121.AssetFailureHandler(this, item));
                        }
                    }
                    return;
                }

                FileInfoTask task = new FileInfoTask(callback);
                this.metadataTask = task;
                task.execute(new String[]{item.uri});
                return;
            }

            if(this.mainHandler != null) {
                this.mainHandler.post(new Audio554121.ClearPendingRunnable(this));
            }
        }

    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if(requestCode == 50) {
            if(this.canWriteSettings()) {
                if(this.pendingPermRequest != -1 && this.pendingPermLevel != -1) {
                    this.setAsSoundChecked(this.pendingPermRequest, this.pendingPermLevel);
                }
            } else {
                this.pendingPermRequest = -1;
                this.pendingPermLevel = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Only PHONE_TYPE_NONE means no phone. A missing TelephonyManager counts as having a phone.
     */
    private boolean hasPhoneService() {
        TelephonyManager tm = (TelephonyManager)this.getSystemService("phone");
        return tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * The checks run in order: external storage mounted, playlist present, valid index, item
     * found, not a live stream, and a phone service for ringtones (type 1). Each failure shows its
     * own toast. On success SetRingtoneService receives the item, the playlist folder and the
     * sound type.
     */
    private void setAsSound(int position, int soundType) {
        AudioItem item = null;
        if(isStorageMounted()) {
            if(this.playlist != null) {
                if(this.playlist.isValidIndex(position)) {
                    item = this.playlist.getItem(position);
                }

                if(item != null) {
                    if(item.type.isLiveStream()) {
                        String toastMessage = this.getString(R.string.unable_to_set_live_stream, new Object[]{this.getTypeLabel(soundType)});
                        Toast.makeText(this, toastMessage, Toast.LENGTH_LONG).show();
                        return;
                    }

                    if(!this.hasPhoneService() && soundType == 1) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        return;
                    }

                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.mivorio.dev661033.app997082.SetRingtoneService.AUDIO_ITEM", item);
                    intent.putExtra("com.mivorio.dev661033.app997082.SetRingtoneService.AUDIO_FOLDER", this.playlist.folder);
                    intent.putExtra("com.mivorio.dev661033.app997082.SetRingtoneService.RINGTONE_TYPE", soundType);
                    this.startService(intent);
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            String toastMessage = this.getString(R.string.unable_to_set_no_external_storage, new Object[]{this.getTypeLabel(soundType)});
            Toast.makeText(this, toastMessage, Toast.LENGTH_LONG).show();
        }

    }

    /**
     * Only types 1, 2 and 4 are accepted. Example: type 3 throws, which is why request code 3 is
     * mapped to type 4 before getting here.
     */
    private String getTypeLabel(int soundType) {
        switch(soundType) {
        case 1:
            return this.getString(R.string.ringtone);
        case 2:
            return this.getString(R.string.notification_sound);
        case 4:
            return this.getString(R.string.alarm_sound);
        default:
            throw new IllegalArgumentException("Invalid type: " + soundType);
        }
    }

    /**
     * External storage counts as usable only when its state is exactly "mounted".
     */
    private static boolean isStorageMounted() {
        return "mounted".equals(Environment.getExternalStorageState());
    }

    /**
     * Worked examples: title "Song" with album "LP" and year "1999" gives "Song (LP, 1999)";
     * artist "Band" alone gives "Song (Band)". Without a title, the uri is used. A non-empty result
     * is wrapped in R.string.listening_to.
     */
    private String getListeningText(AudioItem item) {
        String nowPlaying = "";
        if(item != null) {
            String title = item.title;
            if(title != null && title.length() > 0) {
                String album = item.album;
                String artist = item.artist;
                String year = item.year;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                if(hasAlbum || hasArtist || hasYear) {
                    title = title + " (";
                    if(hasAlbum) {
                        title = title + album;
                        if(hasArtist) {
                            title = title + ", " + artist;
                        }

                        if(hasYear) {
                            title = title + ", " + year;
                        }
                    } else if(hasArtist) {
                        title = title + artist;
                        if(hasYear) {
                            title = title + ", " + year;
                        }
                    } else if(hasYear) {
                        title = title + year;
                    }

                    title = title + ")";
                }

                nowPlaying = title;
                // A remote item also shows where it comes from: its uri is appended after a space.
                if(item.isRemote()) {
                    nowPlaying = (title.length() > 0 ? title + " " : title) + item.uri;
                }
            } else {
                String uri = item.uri;
                if(uri != null && uri.length() > 0) {
                    nowPlaying = item.uri;
                }
            }
        }

        // An empty result is returned unwrapped, so callers can detect it and substitute the app
        // name.
        return nowPlaying.length() > 0 ? this.getString(R.string.listening_to, new Object[]{nowPlaying}) : nowPlaying;
    }

    @Override
    public void onClick(View v) {
        if(v != null) {
            int id = v.getId();
            if(id == R.id.play) {
                if(this.audioService != null) {
                    this.audioService.setPlaylist(this.playlist);
                    this.audioService.resumePosition = 0;
                    Intent serviceIntent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
                    serviceIntent.putExtra("com.mivorio.dev661033.app997082.extra.TRACK_INDEX", this.playlist != null?this.playlist.getCurrentIndex():0);
                    serviceIntent.putExtra("com.mivorio.dev661033.app997082.extra.PLAYER_TYPE", 0);
                    this.startService(serviceIntent);
                    getEventName();
                    getString(R.string.Audio554121_activity_title);
                }
            } else if(id == R.id.pause) {
                if(this.audioService != null) {
                    Intent intent = new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass());
                    this.startService(intent);
                }
            } else if(id == R.id.stop) {
                if(this.audioService != null) {
                    Intent intent = new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass());
                    this.startService(intent);
                }
            } else if(id == R.id.prev) {
                if(this.isPlayingPlaylist()) {
                    Intent intent = new Intent(this.audioService.getPreviousAction(), null, this, this.audioService.getClass());
                    this.startService(intent);
                } else if(this.playlist != null) {
                    this.playlist.previous();
                    RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                    if(adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if(id == R.id.next) {
                if(this.isPlayingPlaylist()) {
                    Intent intent = new Intent(this.audioService.getNextAction(), null, this, this.audioService.getClass());
                    this.startService(intent);
                } else if(this.playlist != null) {
                    this.playlist.next(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                    if(adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if(id == R.id.indicator_shuffle) {
                if(this.getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    this.setShuffleMode(Playlist.ShuffleMode.SHUFFLE, this.getString(R.string.audio_shuffle_is_on));
                } else {
                    this.setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, this.getString(R.string.audio_shuffle_is_off));
                }
            } else if(id == R.id.indicator_repeat) {
                // The cycle is OFF to ONE_TRACK, ONE_TRACK to ALL_TRACKS, and ALL_TRACKS back to
                // OFF.
                Playlist.RepeatMode mode = this.getRepeatMode();
                switch(mode) {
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
     * With the menu item known, its action view is expanded at once; otherwise the request is
     * remembered for onCreateOptionsMenu.
     */
    private void startRefresh() {
        if(this.refreshMenuItem != null) {
            MenuItemCompat.expandActionView(this.refreshMenuItem);
            this.progressStartPending = false;
        } else {
            this.progressStartPending = true;
        }

    }

    /**
     * Clears any remembered request even when there is no menu item to collapse.
     */
    private void stopRefresh() {
        if(this.refreshMenuItem != null) {
            MenuItemCompat.collapseActionView(this.refreshMenuItem);
        }

        this.progressStartPending = false;
    }

    /**
     * The seek bar is looked up again on each call. Controls are live only while the service plays
     * this playlist. The status text is replaced only when the title view was reset, no text is
     * stored, or it reads no_track, so an error message stays. A -1 position or duration shows
     * "0:00". While playing, progressUpdater is scheduled 1000 ms ahead. In every other case
     * everything resets to the no-track state.
     */
    private void updateControls() {
        this.seekBar = (SeekBar)this.findViewById(R.id.seekbar);
        if(this.seekBar != null) {
            if(this.audioService != null && this.isPlayingPlaylist()) {
                this.seekBar.setEnabled(true);
                if(this.audioService.hasCurrentTrack()) {
                    this.seekBar.setMax(this.audioService.getDuration());
                    if(this.trackTitleView == null || this.statusText == null || this.statusText.equals(this.getString(R.string.no_track))) {
                        this.setStatusText(this.audioService.getNowPlayingText());
                    }

                    int current = this.audioService.getPosition();
                    if(current != -1) {
                        this.seekBar.setProgress(current);
                        this.setCurrentTime(TimeFormatter.format(current));
                    } else {
                        this.seekBar.setProgress(0);
                        this.setCurrentTime("0:00");
                    }

                    int duration = this.audioService.getDuration();
                    if(duration != -1) {
                        this.setTotalTime(TimeFormatter.format(duration));
                    } else {
                        this.setTotalTime("0:00");
                    }

                    if(this.audioService.isPlaying()) {
                        this.seekBar.postDelayed(this.progressUpdater, 1000L);
                    }
                } else {
                    this.seekBar.setProgress(0);
                }

                // Each call installs a new listener, replacing the previous one. Only user drags
                // react. The service seeks only when playing this playlist, but the shown time
                // follows the thumb either way.
                this.seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        if(fromUser && audioService != null) {
                            if(isPlayingPlaylist()) {
                                audioService.seekTo(progress);
                            }

                            setCurrentTime(TimeFormatter.format(progress));
                        }

                    }

                    @Override
                    public final void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public final void onStopTrackingTouch(SeekBar seekBar) {
                    }
                });
                this.setPlaybackButtons(this.audioService.isPlaying());
            } else {
                this.seekBar.setEnabled(false);
                this.seekBar.setProgress(0);
                this.setPlaybackButtons(false);
                this.setCurrentTime("0:00");
                this.setTotalTime("0:00");
                this.setStatusText(this.getString(R.string.no_track));
                this.resetTimeBlink();
                RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                if(adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }

        }
    }

    /**
     * The manager replies with PLAYLIST_LOADED, or with PLAYLIST_NOT_LOADED, which makes the
     * receiver start an expansion.
     */
    private void requestPlaylistLoad(long maxAgeMillis) {
        Intent loadIntent = new Intent("com.mivorio.dev661033.app997082.Audio554121.PlaylistManager.action.LOAD", null, this, Audio554121_PlaylistManager.class);
        loadIntent.putExtra("com.mivorio.dev661033.app997082.PlaylistManager.extra.FILENAME", "Audio554121_playlist.json");
        loadIntent.putExtra("com.mivorio.dev661033.app997082.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        this.startService(loadIntent);
    }

    /**
     * The intent carries only the file name, so the playlist is handed to the manager through
     * setCurrentPlaylist before the SAVE request.
     */
    private void savePlaylistState() {
        Intent saveIntent = new Intent("com.mivorio.dev661033.app997082.Audio554121.PlaylistManager.action.SAVE", null, this, Audio554121_PlaylistManager.class);
        saveIntent.putExtra("com.mivorio.dev661033.app997082.PlaylistManager.extra.FILENAME", "Audio554121_playlist.json");
        Audio554121_PlaylistManager.setCurrentPlaylist(this.playlist);
        this.startService(saveIntent);
    }

    /**
     * Pause is visible only when playing and the service plays this playlist; in all other cases
     * play is shown instead, so exactly one of the two is visible when both exist.
     */
    private void setPlaybackButtons(boolean playing) {
        boolean hasTrack = playing && this.isPlayingPlaylist();
        if(this.playButton == null) {
            this.playButton = (ImageButton)this.findViewById(R.id.play);
        }

        if(this.playButton != null) {
            if(hasTrack) {
                this.playButton.setVisibility(View.GONE);
            } else {
                this.playButton.setVisibility(View.VISIBLE);
            }
        }

        if(this.pauseButton == null) {
            this.pauseButton = (ImageButton)this.findViewById(R.id.pause);
        }

        if(this.pauseButton != null) {
            if(hasTrack) {
                this.pauseButton.setVisibility(View.VISIBLE);
            } else {
                this.pauseButton.setVisibility(View.GONE);
            }
        }

    }

    /**
     * SHUFFLE keeps the current drawable and tints it primary. Every other mode resets the shuffle
     * drawable and tints it with the accent, which marks off.
     */
    private void updateShuffleIcon(Playlist.ShuffleMode mode) {
        ImageButton button = (ImageButton)this.findViewById(R.id.indicator_shuffle);
        if(button != null) {
            switch(mode) {
            case SEQUENTIAL:
                button.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                button.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
                break;
            case SHUFFLE:
                button.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
                break;
            default:
                button.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                button.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
            }
        }

    }

    /**
     * OFF uses the plain repeat icon with the accent tint. ONE_TRACK uses the repeat-one icon and
     * ALL_TRACKS the plain one, both tinted primary. For ALL_TRACKS the second setColorFilter call
     * replaces the first.
     */
    private void updateRepeatIcon(Playlist.RepeatMode mode) {
        ImageView repeatView = (ImageView)this.findViewById(R.id.indicator_repeat);
        if(repeatView != null) {
            switch(mode) {
            case OFF:
                repeatView.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                repeatView.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
                break;
            case ONE_TRACK:
                repeatView.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                repeatView.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
                break;
            case ALL_TRACKS:
                repeatView.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                repeatView.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
                repeatView.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
                break;
            default:
                repeatView.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                repeatView.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
            }
        }

    }

    /**
     * Empty or null messages are ignored, and the shared Toast is created on first use.
     */
    private void showToast(String message) {
        if(message != null && message.length() > 0) {
            if(this.toast == null) {
                this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }

            if(this.toast != null) {
                this.toast.setText(message);
                this.toast.show();
            }

        }
    }

    /**
     * The total-time view is looked up once and cached; if it is missing, the text is dropped.
     */
    private void setTotalTime(String totalTime) {
        if(this.totalTimeView == null) {
            this.totalTimeView = (TextView)this.findViewById(R.id.time_total);
        }

        if(this.totalTimeView != null) {
            this.totalTimeView.setText(totalTime);
        }

    }

    private void setCurrentTime(String currentTime) {
        if(this.currentTimeView == null) {
            this.currentTimeView = (TextView)this.findViewById(R.id.time_current);
        }

        if(this.currentTimeView != null) {
            this.currentTimeView.setText(currentTime);
        }

    }

    /**
     * The text is stored even when the view is missing, so updateControls comparisons and the
     * saved state still see it.
     */
    private void setStatusText(String text) {
        this.statusText = text;
        if(this.trackTitleView == null) {
            this.trackTitleView = (TextView)this.findViewById(R.id.track_title);
        }

        if(this.trackTitleView != null) {
            this.trackTitleView.setText(text);
        }

    }

    /**
     * After the blinker stops, the time view is made visible, so it is not left hidden from an
     * earlier toggle.
     */
    private void resetTimeBlink() {
        if(this.blinker != null && this.currentTimeView != null) {
            this.blinker.stop();
            this.currentTimeView.setVisibility(View.VISIBLE);
        }

    }

    /**
     * Needs the bound cache service and a non-empty file name. The service turns the name into a
     * path, which is then checked on disk.
     */
    private boolean isCacheFilePresent(String fileName) {
        return this.audioCacheService != null && fileName != null && fileName.length() > 0 && new File(this.audioCacheService.getItemPath(fileName)).exists();
    }

    /**
     * Hands the playlist from the playlist manager to the audio service, keeping the
     * service's current track selected when the service already plays an equal playlist.
     */
    private void mergeIntoService(Playlist newPlaylist) {
        if(this.audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = this.audioService.getPlaylist();
            if(servicePlaylist != null) {
                // If the service's playlist equals this screen's previous one, no index repair is
                // needed and only the state is copied. If it is neither equal to that one nor the
                // same playlist as the new one, the service is left untouched. Otherwise the
                // current track is located in the new list.
                if(!servicePlaylist.isEqualTo(this.playlist)) {
                    if(!servicePlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }

                    int index = servicePlaylist.getCurrentIndex();
                    // The service's index is kept when it still points at the service's current
                    // item. Otherwise the item is searched for in the new list, first by item and
                    // then by uri. Example: index 3 now holds another track, and indexOf finds the
                    // current one at 5, so 5 becomes current.
                    if(index == -1 || !AudioItem.same(servicePlaylist.getItem(index), this.audioService.getCurrentItem())) {
                        AudioItem currentItem = this.audioService.getCurrentItem();
                        if(currentItem != null) {
                            index = newPlaylist.indexOf(currentItem);
                            if(index == -1) {
                                index = newPlaylist.indexOf(currentItem.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }

                    if(newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }

                // The new playlist takes over the service's playback state, so saved state and the
                // list reflect what is actually playing.
                newPlaylist.playerState = this.audioService.getState();
            }

            this.audioService.setPlaylist(newPlaylist);
            this.audioService.resumePosition = 0;
        }
    }

    @Override
    protected final String getActivityType() {
        return "Audio";
    }

    /**
     * Holds the activity and item through weak references, so a posted runnable does not keep a
     * finished activity alive. If the activity is gone, nothing happens. Otherwise the progress
     * dialog is removed and dialog 2 shows the item's title, description and album, or an empty
     * album.
     */
    private static class AssetFailureHandler implements Runnable {
        private WeakReference<Audio554121> activityRef;
        private WeakReference<AudioItem> itemRef;

        AssetFailureHandler(Audio554121 activity, AudioItem item) {
            this.activityRef = new WeakReference(activity);
            this.itemRef = new WeakReference(item);
        }

        @Override
        public final void run() {
            Audio554121 activity = (Audio554121)this.activityRef.get();
            AudioItem item = (AudioItem)this.itemRef.get();
            if(activity != null) {
                activity.removeDialog(3);
                if(item != null) {
                    activity.showingTrackInfo = true;
                    activity.trackInfoTitle = item.title;
                    activity.trackInfoDescription = item.description;
                    if(item.album != null && item.album.length() > 0) {
                        activity.trackInfoAlbum = item.album;
                    } else {
                        activity.trackInfoAlbum = "";
                    }

                    activity.showDialog(2);
                }
            }

        }
    }

    /**
     * Clears the pending item and removes the progress dialog, again only if the activity is still
     * reachable.
     */
    private static class ClearPendingRunnable implements Runnable {
        private WeakReference<Audio554121> activityRef;

        ClearPendingRunnable(Audio554121 activity) {
            this.activityRef = new WeakReference(activity);
        }

        @Override
        public final void run() {
            Audio554121 activity = (Audio554121)this.activityRef.get();
            if(activity != null) {
                activity.pendingItem = null;
                activity.removeDialog(3);
            }

        }
    }

    /**
     * Reconciles each playlist item's cache record with files on disk and with playback, off the
     * main thread. The Boolean result says whether anything changed. onPostExecute then redraws
     * the list, unless the task was cancelled or the list is gone.
     */
    final class AudioCacheSyncTask extends AsyncTask {
        Audio554121 activity;

        AudioCacheSyncTask(Audio554121 activity) {
            this.activity = activity;
        }

        @Override
        protected final void onPostExecute(Object result) {
            Boolean changed = (Boolean)result;
            if(!this.isCancelled() && changed && this.activity.recyclerView != null) {
                RecyclerView.Adapter adapter = this.activity.recyclerView.getAdapter();
                if(adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }

        }

        @Override
        protected final Object doInBackground(Object[] params) {
            Playlist currentPlaylist = this.activity.playlist;
            boolean changed = false;
            // It works only with a playlist and a bound cache service; the loops stop early once
            // the task is cancelled.
            if(currentPlaylist != null && this.activity.audioCacheService != null) {
                boolean cacheEnabled = CacheSettings.isCacheEnabled();
                boolean queueEnabled = CacheSettings.isAutoDownloadEnabled();
                if(this.activity.audioService != null) {
                    boolean samePlaylist = this.activity.playlist.isSamePlaylist(this.activity.audioService.getPlaylist());
                    // When the service plays another playlist, AudioItem.empty() stands as the
                    // current item, so no row counts as current.
                    AudioItem currentItem = samePlaylist ? this.activity.audioService.getCurrentItem() : AudioItem.empty();
                    int size = this.activity.playlist.size();
                    for(int i = 0; i < size && !this.isCancelled(); i++) {
                        AudioItem item = this.activity.playlist.getItem(i);
                        if(item != null) {
                            String track = item.uri;
                            boolean isCurrent = item.matches(currentItem);
                            if(this.activity.audioCacheService.containsItem(track)) {
                                CacheItem cacheItem = this.activity.audioCacheService.getCacheItem(track);
                                if(cacheItem.cached) {
                                    // A record flagged as cached loses the flag when caching is
                                    // disabled or its file is missing.
                                    if(!(cacheEnabled && this.activity.isCacheFilePresent(cacheItem.fileName))) {
                                        this.activity.audioCacheService.setItemFlag(track, false);
                                        changed = true;
                                    }
                                } else if(cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if(cacheEnabled && this.activity.isCacheFilePresent(cacheItem.fileName)) {
                                        this.activity.audioCacheService.setItemFlag(track, true);
                                    } else {
                                        this.activity.audioCacheService.setItemStatus(track, CacheItem.CacheState.NONE);
                                    }

                                    changed = true;
                                }

                                CacheItem.CacheState state = cacheItem.state;
                                // With auto-download enabled, queued remote items that are not
                                // live streams are downloaded.
                                if(queueEnabled && state == CacheItem.CacheState.QUEUED) {
                                    if(item.isRemote() && !item.type.isLiveStream()) {
                                        this.activity.audioCacheService.download(item.uri);
                                    }
                                } else if((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) && (!samePlaylist || !isCurrent)) {
                                    this.activity.audioCacheService.setItemStatus(track, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }

                            // The current track's record mirrors the service. Playing becomes
                            // STREAMING or PLAYING, paused becomes PAUSED, and any other state
                            // leaves it untouched and does not count as a change.
                            if(samePlaylist && isCurrent) {
                                if(this.activity.audioService.isPlaying()) {
                                    if(this.activity.audioService.isStreaming()) {
                                        this.activity.audioCacheService.setItemStatus(track, CacheItem.CacheState.STREAMING);
                                    } else {
                                        this.activity.audioCacheService.setItemStatus(track, CacheItem.CacheState.PLAYING);
                                    }
                                } else {
                                    if(!this.activity.audioService.isPaused()) {
                                        continue;
                                    }

                                    this.activity.audioCacheService.setItemStatus(track, CacheItem.CacheState.PAUSED);
                                }

                                changed = true;
                            }
                        }
                    }
                } else {
                    // Without a service only the flag and file checks run, since there is no
                    // playback to mirror.
                    int size = this.activity.playlist.size();
                    for(int i = 0; i < size && !this.isCancelled(); i++) {
                        AudioItem item = this.activity.playlist.getItem(i);
                        if(item != null) {
                            String track = item.uri;
                            if(this.activity.audioCacheService.containsItem(track)) {
                                CacheItem cacheItem = this.activity.audioCacheService.getCacheItem(track);
                                if(cacheItem.cached) {
                                    if(cacheEnabled && this.activity.isCacheFilePresent(cacheItem.fileName)) {
                                        continue;
                                    }

                                    this.activity.audioCacheService.setItemFlag(track, false);
                                } else {
                                    if(cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }

                                    if(cacheEnabled && this.activity.isCacheFilePresent(cacheItem.fileName)) {
                                        this.activity.audioCacheService.setItemFlag(track, true);
                                    } else {
                                        this.activity.audioCacheService.setItemStatus(track, CacheItem.CacheState.NONE);
                                    }
                                }

                                changed = true;
                            }
                        }
                    }
                }
            } else if(this.activity.playlist != null) {
                AudioCacheService service = this.activity.audioCacheService;
            }

            return changed;
        }

        @Override
        protected final void onCancelled() {
        }
    }

    /**
     * Ignores every broadcast unless the service plays this playlist. STATE_CHANGED maps the state
     * name with valueOf, which throws for an unknown or null name, and redraws the list after any
     * state. POSITION_CHANGED moves the bar. NOW_PLAYING_TEXT_CHANGED updates the status, and
     * ERROR shows its message. TRACK_CHANGED is accepted but causes no update.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if(!isPlayingPlaylist()) {
                return;
            }

            if("com.mivorio.dev661033.app997082.broadcast.STATE_CHANGED".equals(action)) {
                String stateName = intent.getStringExtra("com.mivorio.dev661033.app997082.extra.STATE");
                intent.getIntExtra("com.mivorio.dev661033.app997082.extra.PLAYER_TYPE", 0);
                switch(AudioService.PlaybackState.valueOf(stateName)) {
                // Preparing shows pause, stops the blink and rewinds the bar and time to zero.
                case Preparing:
                    if(audioService != null) {
                        setStatusText(audioService.getNowPlayingText());
                    }

                    setPlaybackButtons(true);
                    resetTimeBlink();
                    if(seekBar != null) {
                        seekBar.setProgress(0);
                    }

                    setCurrentTime("0:00");
                    break;
                // Stopped looks the seek bar up again if needed, rewinds it, shows play and blanks
                // any status other than no_track.
                case Stopped:
                    if(seekBar == null) {
                        seekBar = (SeekBar)findViewById(R.id.seekbar);
                    }

                    if(seekBar != null) {
                        seekBar.setProgress(0);
                    }

                    setCurrentTime("0:00");
                    setPlaybackButtons(false);
                    resetTimeBlink();
                    if(statusText != null && !statusText.equals(getString(R.string.no_track))) {
                        setStatusText("");
                    }
                    break;
                case Playing:
                    // Playing does a full updateControls, which also restarts the progress
                    // updates.
                    updateControls();
                    setPlaybackButtons(true);
                    resetTimeBlink();
                    break;
                // Paused shows play and starts the blink; onServiceConnected and the playlist
                // receiver start it again after reconnects.
                case Paused:
                    setPlaybackButtons(false);
                    if(blinker != null) {
                        blinker.start();
                    }
                    break;
                default:
                    break;
                }

                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if(adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if("com.mivorio.dev661033.app997082.broadcast.POSITION_CHANGED".equals(action)) {
                if(seekBar != null) {
                    int position = intent.getIntExtra("com.mivorio.dev661033.app997082.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTime(TimeFormatter.format(position));
                }
            } else if("com.mivorio.dev661033.app997082.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String text = intent.getStringExtra("com.mivorio.dev661033.app997082.extra.NOW_PLAYING_TEXT");
                // Empty text becomes no_track. Text arriving while the service is stopped is
                // blanked, unless the status already reads no_track.
                if(text == null || text.length() == 0) {
                    text = getString(R.string.no_track);
                } else if(audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped && statusText != null && !statusText.equals(getString(R.string.no_track))) {
                    text = "";
                }

                setStatusText(text);
            } else if(!"com.mivorio.dev661033.app997082.broadcast.TRACK_CHANGED".equals(action)) {
                if("com.mivorio.dev661033.app997082.broadcast.ERROR".equals(action)) {
                    String error = intent.getStringExtra("com.mivorio.dev661033.app997082.extra.ERROR_MESSAGE");
                    if(error != null) {
                        setStatusText(error);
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

    /**
     * PLAYLIST_LOADED and PLAYLIST_EXPANDED swap in the manager's playlist but keep this screen's
     * shuffle and repeat modes. They merge it into the service and refresh the list and icons.
     * PLAYLIST_NOT_LOADED starts an expansion instead, and ERROR stops the busy indicator only for
     * ERROR_EXPANDING.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if("com.mivorio.dev661033.app997082.Audio554121.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                boolean isSame = true;
                // && binds tighter than ||, so isSame is false when there is no service, or when
                // the service holds a non-null playlist that is not this one. A service with a
                // null playlist leaves isSame true. It is computed before the swap below.
                if(audioService == null || audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist)) {
                    isSame = false;
                }

                Playlist.RepeatMode lastRepeatMode = getRepeatMode();
                Playlist.ShuffleMode lastShuffleMode = getShuffleMode();
                Playlist loadedPlaylist = Audio554121_PlaylistManager.getCurrentPlaylist();
                if(loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = lastRepeatMode;
                    playlist.shuffleMode = lastShuffleMode;
                    mergeIntoService(playlist);
                    refreshPlaylistView();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());
                    // A loaded playlist is saved again, then the controls are refreshed and the
                    // blink restarted if playback is paused.
                    savePlaylistState();
                    if(isSame) {
                        audioService.setPlaylist(playlist);
                        audioService.resumePosition = 0;
                    }

                    updateControls();
                    if(audioService != null && isPlayingPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused && blinker != null) {
                        blinker.start();
                    }
                }
            } else if("com.mivorio.dev661033.app997082.Audio554121.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                expandPlaylist();
            } else if("com.mivorio.dev661033.app997082.Audio554121.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean isSame = true;
                if(audioService == null || audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist)) {
                    isSame = false;
                }

                Playlist.RepeatMode lastRepeatMode = getRepeatMode();
                Playlist.ShuffleMode lastShuffleMode = getShuffleMode();
                Playlist expandedPlaylist = Audio554121_PlaylistManager.getCurrentPlaylist();
                if(expandedPlaylist != null) {
                    playlist = expandedPlaylist;
                    playlist.repeatMode = lastRepeatMode;
                    playlist.shuffleMode = lastShuffleMode;
                    mergeIntoService(playlist);
                    refreshPlaylistView();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());
                    // An expansion is not saved here, because the EXPAND request already asked the
                    // manager to save after expanding.
                    if(isSame) {
                        audioService.setPlaylist(playlist);
                        audioService.resumePosition = 0;
                    }
                }

                stopRefresh();
            } else if(!"com.mivorio.dev661033.app997082.Audio554121.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action) && "com.mivorio.dev661033.app997082.Audio554121.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusString = intent.getStringExtra("com.mivorio.dev661033.app997082.PlaylistManager.extra.STATUS");
                if(statusString != null) {
                    // valueOf throws if the status extra names no PlaylistStatus constant. Only
                    // ERROR_EXPANDING has an effect: it collapses the busy indicator.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusString);
                    switch(status) {
                    case ERROR_SAVING:
                        return;
                    case ERROR_LOADING:
                        return;
                    case ERROR_EXPANDING:
                        stopRefresh();
                        break;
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
            if(!"com.mivorio.dev661033.app997082.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.mivorio.dev661033.app997082.SetRingtoneService.ERROR".equals(action);
            }

        }
    }
}
