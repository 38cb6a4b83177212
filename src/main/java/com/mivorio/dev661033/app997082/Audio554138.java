/*
 * Runs a playlist screen for audio: a RecyclerView of tracks above a control bar whose buttons,
 * seek bar and title mirror a bound AudioService. The activity drives that service by sending it
 * action intents through startService. The playlist either comes straight from resource arrays or,
 * when Playlist.isExpandable says so, is loaded, expanded and saved in the background by
 * Audio554138_PlaylistManager, whose result arrives as a local broadcast and replaces the playlist
 * field. onStart binds the service and registers three LocalBroadcastManager receivers, and onStop
 * undoes both, so service broadcasts reach the screen only between those two calls. Shuffle and
 * repeat modes persist in SharedPreferences and are pushed into both the local and the service
 * playlist. The context menu adds track-info dialogs fed by background tasks, sound assignment
 * gated by write-settings and storage permissions, sharing, and cache download actions.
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
import android.graphics.Color;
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
 * The activity is the click listener for the control-bar buttons and also the PlaylistAdapter's
 * item-click and context-menu listener, so list rows and buttons all route back into the methods
 * below. Most of its state lives in fields declared near the end of the class, and several of them
 * are written to and read back from the saved-instance bundle so that dialogs and flags survive
 * recreation.
 */
@SuppressWarnings("ALL")
public class Audio554138  extends MivorioActivity  implements View.OnClickListener, PlaylistAdapter.ContextMenuListener, PlaylistAdapter.ItemClickListener {
    @Override
    protected final boolean isAdEnabled() {
        // Delegates to the shared static AdConfig, passing this activity and the key "none".
        return activityHelper.isEnabled(this, "none");
    }

    @Override
    public final String[] getActivityClasses() {
        return getResources().getStringArray(com.mivorio.dev661033.app997082.R.array.activity_000_classes);
    }

    @Override
    protected final String getActivityTitle() {
        return getString(com.mivorio.dev661033.app997082.R.string.Audio554138_activity_title);
    }

    @Override
    protected final void setContentLayout() {
        setContentView(com.mivorio.dev661033.app997082.R.layout.audio_main);
    }

    @Override
    protected final String getActivityType() {
        return "Audio";
    }

    /**
     * Order matters here. The broadcast manager is fetched before onStart needs it to register
     * receivers, and the control-bar stub is inflated before any findViewById for the play, pause,
     * prev, next, shuffle and repeat buttons, because those views come from the inflated layout.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        broadcastManager = LocalBroadcastManager.getInstance(this);

        setActivityTitle(R.string.Audio554138_activity_title);
        ViewStub controlBar = (ViewStub)findViewById(R.id.music_controls);
        if (controlBar != null) {
            controlBar.setLayoutResource(R.layout.music_controls);
            // With View.NO_ID the inflated root keeps the id from its own layout instead of
            // receiving an id from the stub.
            controlBar.setInflatedId(View.NO_ID);
            View view = controlBar.inflate();
            // If inflation yields no view, the stub slot is collapsed with GONE; the null checks
            // on each button lookup below cover views that are then absent.
            if (view == null) {
                controlBar.setVisibility(View.GONE);
            }
        }

        // The play and pause buttons are cached in fields, which setPlayButtonsVisible also fills
        // lazily, so both places share one lookup.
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

        ImageButton prevButton = (ImageButton)findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }

        ImageButton nextButton = (ImageButton)findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }

        ImageButton shuffleButton = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            shuffleButton.setOnClickListener(this);
        }

        ImageButton repeatButton = (ImageButton)findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            repeatButton.setOnClickListener(this);
        }

        // audio_main must contain a view with id recycler. It is used here without a null check,
        // and playTrack and updateControls later call getAdapter on it directly.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // -1 marks the theme id as not yet resolved; the resolved id is used when the share text
        // falls back to the application name.
        if (themeId == -1) {
            themeId = AppInfo.getAppNameResId(this);
        }
        // The local flag, not the field, decides the playlist max age further down. It also turns
        // true when a pending track-info item was restored, for example after a rotation while the
        // progress dialog was up, so the reload then uses a max age of 0.
        boolean showingTrackInfo = false;
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            this.showingTrackInfo = showingTrackInfo;
            // Bundle keys here must match the ones written in onSaveInstanceState, including the
            // literal "LastBad7Html".
            this.lastBadHtml = savedInstanceState.getString("LastBad7Html");
            this.pendingItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (this.pendingItem != null) {
                showingTrackInfo = true;
            }
            this.trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            this.trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            this.trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            this.trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            this.trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            this.trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            this.trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            // Restoring statusText through setTrackTitle repaints the title view and keeps
            // statusText set, since updateControls compares it against the no_track string.
            this.statusText = savedInstanceState.getString("StatusText");
            if (this.statusText != null) {
                setTrackTitle(this.statusText);
            }

            this.startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            this.needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            this.playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        // Deal with intent parameters
        Intent intent = getIntent();
        // Intent extras are read only on a fresh creation, so a recreated activity does not replay
        // the auto-play request; -1 means no track was asked for.
        if (intent != null && savedInstanceState == null) {
            autoPlayTrackIndex = intent.getIntExtra("AutoPlayTrack", -1);
            boolean fromNotification = intent.getBooleanExtra("fromNotification", false);
        }
        // autoPlayPending requests track 0. Together with autoPlayTrackIndex it is consumed in
        // refreshPlaylistView or in onServiceConnected, whichever first sees both a playlist and a
        // connected service.
        autoPlayPending = false;

        // When the manager is already loading or expanding, no new request is started and the
        // activity waits for the manager's broadcast. The flags are recomputed only on a fresh
        // start, because a restored bundle already carried them. The spinner is shown only for an
        // expansion, not for a plain load.
        if (Audio554138_PlaylistManager.isLoadingOrExpanding(this)) {
            if (savedInstanceState == null) {
                needRefreshAction = playlistExpandable = Playlist.isExpandable(this,
                    R.array.Audio554138_track_types, R.array.Audio554138_track_files);
            }

            if (Audio554138_PlaylistManager.isExpanding(this)) {
                startRefreshSpinner();
            }
        } else {
            // Not loading or expanding the playlist: load a saved one if it can be expanded,
            // otherwise build it from the XML resources
            playlistExpandable = Playlist.isExpandable(this,
                R.array.Audio554138_track_types, R.array.Audio554138_track_files);
            // An expandable playlist keeps the refresh menu action and is loaded from the saved
            // JSON file. The result comes back as PLAYLIST_LOADED, or as PLAYLIST_NOT_LOADED,
            // which triggers expandPlaylist.
            if (playlistExpandable) {
                needRefreshAction = true;
                // 24 * 60 * 60 * 1000 = 86,400,000 ms, passed to the manager as MAX_AGE_MILLISECS.
                long maxPlaylistAge = 24 * 60 * 60 * 1000; // 24 hours (in ms) for playlist before refreshing
                if (showingTrackInfo) {
                    maxPlaylistAge = 0;
                }
                loadPlaylist(maxPlaylistAge);
            } else {
                // A non-expandable playlist is built synchronously from four parallel resource
                // arrays of files, titles, descriptions and types. The folder is the asset prefix
                // later used to open asset tracks for track info and handed to the ringtone
                // service. The id equals the one expandPlaylist sets, so both paths produce
                // playlists with the same id.
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.folder = "Audio554138/playlist_64";
                Playlist.PlaylistBuilder resourceBuilder = builder.addTracks(this,
                    R.array.Audio554138_track_files, R.array.Audio554138_track_titles,
                    R.array.Audio554138_track_descriptions, R.array.Audio554138_track_types);
                resourceBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
                // getShuffleMode and getRepeatMode read the saved preferences first, so the new
                // playlist starts in the modes the user last chose.
                resourceBuilder.shuffleMode = getShuffleMode();
                resourceBuilder.repeatMode = getRepeatMode();
                resourceBuilder.id = this.getClass().getName();
                playlist = resourceBuilder.build();
                // refreshPlaylistView installs the adapter and can auto-play, but only if the
                // service is already connected; otherwise onServiceConnected serves the auto-play
                // request.
                refreshPlaylistView();
            }
        }

        // Makes the hardware volume keys adjust the music stream while this activity is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdHelper.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        // The current rotation is kept in the rotation field, which stays -1 when no display is
        // available.
        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            rotation = display.getRotation();
        }

        // Color.WHITE here is not a literal colour choice; applyButtonColors reads it as the
        // signal to take its colours from the toolbar theme.
        applyButtonColors(Color.WHITE);
    }

    /**
     * Computes primaryColor and accentColor and tints the control bar with them. Play, pause,
     * prev, next and the title and time texts get the primary colour, while the shuffle and repeat
     * indicators get the accent colour. When bgColor is white and the theme has no toolbar_theme
     * attribute, primaryColor keeps its earlier value. updateShuffleButton and updateRepeatButton
     * reuse the same two fields to show on and off states.
     */
    private void applyButtonColors(int bgColor) {
        if (bgColor == Color.WHITE) {
            int attrToolbarTheme = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
            if (attrToolbarTheme != 0) {
                primaryColor = ThemeUtils.getControlColor(ThemeUtils.getTextColor(this, attrToolbarTheme));
            }
        } else {
            primaryColor = bgColor;
        }
        accentColor = primaryColor;
        // The accent is derived from the toolbar text colour and the primary colour; without a
        // toolbar theme it stays equal to the primary colour.
        int attrToolbarTheme = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
        if (attrToolbarTheme != 0) {
            accentColor = ThemeUtils.getSecondaryColor(ThemeUtils.getTextColor(this, attrToolbarTheme), primaryColor);
        }
        ImageView play = (ImageView)findViewById(R.id.play);
        if (play != null) {
            // SRC_IN keeps the icon's alpha shape and replaces its pixels with the tint colour.
            play.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pause = (ImageView)findViewById(R.id.pause);
        if (pause != null) {
            pause.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        TextView title = (TextView)findViewById(R.id.track_title);
        if (title != null) {
            title.setTextColor(primaryColor);
        }
        TextView current = (TextView)findViewById(R.id.time_current);
        if (current != null) {
            current.setTextColor(primaryColor);
        }
        ImageView prev = (ImageView)findViewById(R.id.prev);
        if (prev != null) {
            prev.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView next = (ImageView)findViewById(R.id.next);
        if (next != null) {
            next.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView shuffle = (ImageView)findViewById(R.id.indicator_shuffle);
        if (shuffle != null) {
            shuffle.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView repeat = (ImageView)findViewById(R.id.indicator_repeat);
        if (repeat != null) {
            repeat.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        TextView total = (TextView)findViewById(R.id.time_total);
        if (total != null) {
            total.setTextColor(primaryColor);
        }
    }

    /**
     * Last non-white toolbar background, painted onto the control bar.
     */
    private int toolbarColor;
    /**
     * A white background is ignored, so the control bar keeps its previous colour. The foreground
     * colour is then passed on, which means a white foreground does not make the buttons white:
     * applyButtonColors reads white as "use the theme colours".
     */
    @Override
    protected final void onToolbarColorsChanged(int bgColor, int fgColor) {
        if (bgColor != Color.WHITE) {
            toolbarColor = bgColor;
            LinearLayout controlBar = (LinearLayout) findViewById(R.id.music_controls);
            if (controlBar != null) {
                controlBar.setBackgroundColor(toolbarColor);
            }
        }
        applyButtonColors(fgColor);
    }

    /**
     * Binding and receiver registration happen here and are reversed in onStop.
     * serviceBindRequested stops a second bindService while the first is still waiting for
     * onServiceConnected. Each receiver is created only when its field is null, and onStop resets
     * those fields.
     */
    @Override
    public void onStart() {
        super.onStart();
        // playbackType is refreshed from PodcastPreferences on every start.
        playbackType = PodcastPreferences.getPlayerType(this);

        if (! serviceBound && ! serviceBindRequested) {
            serviceBindRequested = true;
            // The bind intent carries the START action and player type 0; BIND_AUTO_CREATE creates
            // the service if it is not already running.
            Intent playIntent = new Intent("com.mivorio.dev661033.app997082.audio.action.START", null, this, AudioService.class);
            playIntent.putExtra("com.mivorio.dev661033.app997082.extra.PLAYER_TYPE", 0);
            bindService(playIntent, playerConnection, Context.BIND_AUTO_CREATE);
        }

        // STATE_CHANGED, NOW_PLAYING_TEXT_CHANGED, POSITION_CHANGED, TRACK_CHANGED and ERROR from
        // the service all go to AudioServiceReceiver, which ignores them unless this activity's
        // playlist is the one being played.
        if (this.audioServiceReceiver == null) {
            IntentFilter filter;
            filter = new IntentFilter("com.mivorio.dev661033.app997082.broadcast.STATE_CHANGED");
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

        // Outcomes of SetRingtoneService, which setRingtone starts.
        if (this.ringtoneReceiver == null) {
            IntentFilter filter;
            filter = new IntentFilter("com.mivorio.dev661033.app997082.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev661033.app997082.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }

        // Results of the load, expand and save requests sent to Audio554138_PlaylistManager.
        if (this.playlistManagerReceiver == null) {
            IntentFilter filter;
            filter = new IntentFilter("com.mivorio.dev661033.app997082.Audio554138.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev661033.app997082.Audio554138.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev661033.app997082.Audio554138.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev661033.app997082.Audio554138.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev661033.app997082.Audio554138.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                broadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }

        // audioService is cleared only in onDestroy. After a stop and restart, this call can
        // therefore still use the previous service reference until onServiceConnected replaces it;
        // with no reference it shows the idle no_track state.
        updateControls();
    }

    /**
     * Runs only when returning from a stop. For an expandable playlist the ad is refreshed and the
     * manager's last status decides the next step: EXPANDED triggers a fresh expansion, SAVED a
     * load with a 24-hour max age, and any other status does nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        if (playlistExpandable) {
            AdHelper.refresh();
            PlaylistStatus status = Audio554138_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                long longAge = 24 * 60 * 60 * 1000; // 24 hours
                loadPlaylist(longAge);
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
     * Saves the first fully visible row, the playlist's player state and its current index each
     * time the activity leaves the foreground, so restoreListPosition can scroll back there.
     */
    @Override
    public void onPause() {
        super.onPause();
        savePlaylistPosition();
        retainingInstance = false;
    }

    @Override
    public final void reloadAds() {
        super.reloadAds();
        AdHelper.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * Tears down what onStart set up, in this order: save the playlist, cancel the sync task,
     * unbind, unregister the receivers, then drop the cached views and stop the blink and the
     * spinner.
     */
    @Override
    public void onStop() {
        super.onStop();
        if (playlistExpandable) {
            // The save is skipped while the manager is saving or expanding, so two writes are not
            // started at once; an expansion started by expandPlaylist asks the manager to save
            // afterwards anyway.
            if (! Audio554138_PlaylistManager.isSavingOrExpanding(this)) {
                savePlaylist();
            }
        }

        // cancel(true) may interrupt the worker thread; doInBackground also checks isCancelled on
        // each loop step.
        if (syncTask != null) {
            syncTask.cancel(true);
            syncTask = null;
        }

        // A bind still in progress is undone as well, because bindService has already been called.
        // Both flags are reset so the next onStart binds again.
        if (serviceBound || serviceBindRequested) {
            unbindService(playerConnection);
            serviceBound = false;
            serviceBindRequested = false;
        }

        // Receivers are nulled after unregistering so onStart creates and registers fresh ones.
        if (audioServiceReceiver != null) {
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (ringtoneReceiver != null) {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        if (playlistManagerReceiver != null) {
            broadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        // Nulling these forces the next lookups to find the views again; progressUpdater also
        // stops reposting itself once seekBar is null.
        titleView = null;
        seekBar = null;
        hideTitleBlink();
        stopRefreshSpinner();
    }

    @Override
    public void onDestroy() {
        // The running metadata task is cancelled, and pendingItem and audioService are cleared,
        // before super.onDestroy, so later null checks on them treat the fetch and the service as
        // gone.
        if (metadataTask != null) {
            metadataTask.cancel(true);
            metadataTask = null;
        }
        pendingItem = null;
        audioService = null;

        super.onDestroy();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks that a configuration change is retaining an instance; onPause resets the flag.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Writes the keys that onCreate reads back. The track-info scroll offset is stored only while
     * the info dialog is showing and its view exists; otherwise the key is absent and onCreate
     * restores 0.
     */
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);

        // A non-null pending item means a track-info fetch was under way; onCreate treats its
        // presence as showing track info.
        if (this.pendingItem != null) {
            savedInstanceState.putParcelable("GettingTrackInfo", this.pendingItem);
        }
        savedInstanceState.putString("LastBad7Html", this.lastBadHtml);
        savedInstanceState.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
        if (this.showingTrackInfo && this.trackInfoView != null) {
            View scrollView = this.trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                this.trackInfoScrollY = scrollView.getScrollY();
                savedInstanceState.putInt("TrackInfoScrollY", this.trackInfoScrollY);
            }
        }
        savedInstanceState.putString("TrackInfoTitle", this.trackInfoTitle);
        savedInstanceState.putString("TrackInfoAlbum", this.trackInfoAlbum);
        savedInstanceState.putString("TrackInfoArtist", this.trackInfoArtist);
        savedInstanceState.putString("TrackInfoYear", this.trackInfoYear);
        savedInstanceState.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
        savedInstanceState.putString("TrackInfoDescription", this.trackInfoDescription);

        savedInstanceState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        savedInstanceState.putBoolean("NeedRefreshAction", needRefreshAction);
        savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        savedInstanceState.putString("StatusText", statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Sets a playlist built without tracks, but with the current folder, modes and id, as the
     * manager's current playlist. It then asks the manager to fill that playlist from the four
     * resource arrays and save it to Audio554138_playlist.json. The result arrives as
     * PLAYLIST_EXPANDED or as an ERROR broadcast with ERROR_EXPANDING, and both stop the spinner
     * started here.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.mivorio.dev661033.app997082.Audio554138.PlaylistManager.action.EXPAND", null, this.getApplicationContext(), Audio554138_PlaylistManager.class);
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.folder = "Audio554138/playlist_64";
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.id = this.getClass().getName();
        // The manager's static current playlist must be set before startService, because the
        // intent carries only resource ids and flags, not the playlist.
        Audio554138_PlaylistManager.setCurrentPlaylist(builder.build());

        intent.putExtra("com.mivorio.dev661033.app997082.PlaylistManager.extra.FILES_RES_ID", R.array.Audio554138_track_files);
        intent.putExtra("com.mivorio.dev661033.app997082.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio554138_track_titles);
        intent.putExtra("com.mivorio.dev661033.app997082.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio554138_track_descriptions);
        intent.putExtra("com.mivorio.dev661033.app997082.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio554138_track_types);
        intent.putExtra("com.mivorio.dev661033.app997082.PlaylistManager.extra.FILENAME", "Audio554138_playlist.json");
        intent.putExtra("com.mivorio.dev661033.app997082.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        this.startService(intent);
        startRefreshSpinner();
    }

    // *** Playlist and Playlist event handling
    private void refreshPlaylistView() {
        if (recyclerView == null) {
            return;
        }
        if (recyclerView.getAdapter() == null) {
            // The activity is passed three times: as the context and in the two listener roles it
            // implements.
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, this.playlist, R.layout.audio_list_row_audio554138));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(this.playlist);
            }
        }
        restoreListPosition();

        if (this.playlist != null && this.audioService != null) {
            // The requests are cleared whether or not a track was started, so each is acted on at
            // most once.
            if (autoPlayTrackIndex >= 0) {
                Playlist servicePlaylist = audioService.getPlaylist();
                boolean isServicePlaylist = this.playlist.isSamePlaylist(servicePlaylist);
                if (audioService.isStopped() || (audioService.isPaused() && !isServicePlaylist)) {
                    playTrack(autoPlayTrackIndex);
                }
                autoPlayTrackIndex = -1;
                autoPlayPending = false;
            } else if (autoPlayPending) {
                Playlist servicePlaylist = audioService.getPlaylist();
                boolean isServicePlaylist = this.playlist.isSamePlaylist(servicePlaylist);
                if (audioService.isStopped() || (audioService.isPaused() && !isServicePlaylist)) {
                    playTrack(0);
                }
                autoPlayPending = false;
            }
        }
    }

    @Override
    public final void onItemClick(int position) {
        if (position < 0) {
            return;
        }

        playTrack(position);
        getEventName();
        getString(R.string.Audio554138_activity_title);
    }

    /**
     * Moves the local playlist's cursor to the position, gives the playlist to the service with
     * auto-resume off, and sends the play action with the track index. Nothing plays when the
     * adapter has no item at that position or the service is not connected, but the cursor is
     * still moved.
     */
    private void playTrack(int position) {
        if (this.playlist != null) {
            this.playlist.setCurrentIndex(position);
        }

        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item;
        if (adapter != null) {
            item = adapter.getItem(position);
        } else {
            item = null;
        }
        if (item != null && this.audioService != null) {
            this.audioService.setPlaylist(this.playlist);
            this.audioService.resumePosition = 0;
            this.audioService.setAutoResume(false);
            Intent intent = new Intent(this.audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.mivorio.dev661033.app997082.extra.TRACK_INDEX", position);
            startService(intent);
            // Update the control bar to remove any blink from the previous status
            this.titleView = null;
            // If the binding was lost, the play intent is reused as the bind intent and
            // updateControls then runs from onServiceConnected; otherwise the controls are
            // refreshed now.
            if (! this.serviceBound) {
                this.serviceBindRequested = true;
                bindService(intent, this.playerConnection, Context.BIND_AUTO_CREATE);
            } else {
                updateControls();
            }
        }
    }

    /**
     * Named preferences for the shuffle and repeat modes, separate from the activity-private
     * preferences that hold the list position.
     */
    private SharedPreferences getPrefs() {
        SharedPreferences prefs = this.getSharedPreferences(
            "com.mivorio.dev661033.app997082.AudioActivity", Context.MODE_PRIVATE);
        return prefs;
    }

    /**
     * Applies the repeat mode to the service, the local playlist and the indicator, then stores
     * its enum name under REPEAT_MODE with commit, which writes synchronously. A null or empty
     * toast message shows nothing, which keeps the menu path silent.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastMsg) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        updateRepeatButton(repeatMode);
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }
        if (toastMsg != null && toastMsg.length() > 0) {
            showStatusToast(toastMsg);
        }
    }

    /**
     * Applies the shuffle mode to the local playlist and to the service's playlist and persists it
     * under PLAYLIST_MODE. Switching to SHUFFLE reshuffles the local playlist. The service
     * playlist is reshuffled only when hasSameOrder does not report it already matching the local
     * one, so a playlist the two share is not shuffled twice.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String toastMsg) {
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist servicePlaylist = null;
        if (audioService != null) {
            servicePlaylist = this.audioService.getPlaylist();
        }
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                boolean isServicePlaylist = false;
                if (playlist != null) {
                    isServicePlaylist = servicePlaylist.hasSameOrder(playlist);
                }
                if (! isServicePlaylist) {
                    servicePlaylist.shuffle();
                }
            }
        }
        updateShuffleButton(shuffleMode);
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }
        if (toastMsg != null && toastMsg.length() > 0) {
            showStatusToast(toastMsg);
        }
    }

    /**
     * The saved preference takes priority. Because loadSavedRepeatMode supplies OFF as its
     * default, it returns null only when no preferences object exists, and only then do the
     * playlist, the service and finally OFF serve as fallbacks. An unknown stored name makes
     * valueOf throw IllegalArgumentException.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode repeatMode = loadSavedRepeatMode();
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
     * Same precedence as getRepeatMode, with SEQUENTIAL as the stored default, so a fresh install
     * reads SEQUENTIAL from the preference rather than the playlist's own mode.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode shuffleMode = loadSavedShuffleMode();
        if (shuffleMode == null) {
            if (playlist != null) {
                shuffleMode = playlist.shuffleMode;
            } else if (audioService != null) {
                shuffleMode = audioService.getShuffleMode();
            } else {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return shuffleMode;
    }

    private Playlist.RepeatMode loadSavedRepeatMode() {
        Playlist.RepeatMode repeatMode = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            repeatMode = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        }
        return repeatMode;
    }

    private Playlist.ShuffleMode loadSavedShuffleMode() {
        Playlist.ShuffleMode shuffleMode = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            shuffleMode = Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
        }
        return shuffleMode;
    }

    /**
     * Scrolls to the row saved as listIndex by savePlaylistPosition, or to row 0 when nothing was
     * saved.
     */
    private void restoreListPosition() {
        SharedPreferences prefs = this.getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            int lastItem = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(lastItem);
            }
        }
    }

    /**
     * findFirstCompletelyVisibleItemPosition returns NO_POSITION (-1) when no row is fully
     * visible, for example with an empty list; that case is stored as 0.
     */
    private void savePlaylistPosition() {
        if (layoutManager != null) {
            int firstItem = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstItem == RecyclerView.NO_POSITION) {
                firstItem = 0;
            }
            SharedPreferences prefs = this.getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", firstItem);
                    if (playlist != null) {
                        // The state is stored by enum name; getCurrentIndex may be -1 when the
                        // playlist has no current track.
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    // *** Menus
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        if (shareMenuEnabled) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        if (needRefreshAction) {
            this.refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                startRefreshSpinner();
            }
        } else {
            this.refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        // Hands the inflater and menu to the base class's createOptionsMenu for its own items.
        return super.createOptionsMenu(inflater, menu);
    }

    /**
     * Runs before each display of the menu, so the checked sub-items follow the current modes. Any
     * shuffle mode other than SEQUENTIAL checks the "on" item, and the repeat modes OFF,
     * ALL_TRACKS and ONE_TRACK map to their three items.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem shuffleModeItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleModeItem != null) {
            SubMenu extraMenu = shuffleModeItem.getSubMenu();
            if (extraMenu != null) {
                int menuId = R.id.shuffle_mode_off;
                Playlist.ShuffleMode mode = getShuffleMode();
                if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
                    menuId = R.id.shuffle_mode_off;
                } else {
                    menuId = R.id.shuffle_mode_on;
                }
                MenuItem extraItem = extraMenu.findItem(menuId);
                if (extraItem != null) {
                    extraItem.setChecked(true);
                }
            }
        }

        MenuItem repeatModeItem = menu.findItem(R.id.repeat_mode);
        if (repeatModeItem != null) {
            SubMenu extraMenu = repeatModeItem.getSubMenu();
            if (extraMenu != null) {
                int menuId = R.id.repeat_mode_off;
                Playlist.RepeatMode mode = getRepeatMode();
                switch (mode) {
                    case OFF: menuId = R.id.repeat_mode_off; break;
                    case ALL_TRACKS: menuId = R.id.repeat_mode_all; break;
                    case ONE_TRACK: menuId = R.id.repeat_mode_single; break;
                }
                MenuItem extraItem = extraMenu.findItem(menuId);
                if (extraItem != null) {
                    extraItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Returns true for handled items and otherwise defers to the superclass. The shuffle cases
     * leave isHandled false, so those items also reach the superclass after the mode is set. The
     * repeat cases count as handled only when a playlist exists.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean isHandled = false;

        switch (item.getItemId()) {
            case R.id.goto_current_track:
                // An index of -1 means the playlist has no current track.
                if (this.playlist != null && this.playlist.getCurrentIndex() != -1) {
                    this.layoutManager.scrollToPosition(this.playlist.getCurrentIndex());
                } else {
                    Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                }
                isHandled = true;
                break;
            case R.id.refresh:
                // The scroll position is saved before expansion replaces the playlist, so
                // refreshPlaylistView can restore it afterwards.
                savePlaylistPosition();
                expandPlaylist();

                getEventName();
                getString(R.string.Audio554138_activity_title);

                isHandled = true;
                break;
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            case R.id.repeat_mode_single:
                if (this.playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    isHandled = true;
                }
                break;
            case R.id.repeat_mode_all:
                if (this.playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    isHandled = true;
                }
                break;
            case R.id.repeat_mode_off:
                if (this.playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    isHandled = true;
                }
                break;
            case R.id.stop:
                if (this.audioService != null) {
                    Intent intent = new Intent(this.audioService.getStopAction(), null, this, audioService.getClass());
                    this.startService(intent);
                }
                isHandled = true;
                break;
            // When the service has a current track, the share text is its now-playing text wrapped
            // in listening_to, unless that text is the no_track string, followed by the item's uri
            // for remote items. Without a current track, the local playlist's current item is
            // described instead. If every source is empty, the text names the app, as
            // listening_to(app name).
            case R.id.share:
                String listeningTo = "";
                if (this.audioService != null && this.audioService.hasCurrentTrack()) {
                    String title = this.audioService.getNowPlayingText();
                    if (title != null && title.length() > 0) {
                        if (! title.equals(getString(R.string.no_track))) {
                            listeningTo = getString(R.string.listening_to, title);
                        }
                    }
                    // Remote items add their uri, so the shared text also carries the item's
                    // address.
                    AudioItem currentItem = this.audioService.getCurrentItem();
                    if (currentItem != null) {
                        if (currentItem.isRemote()) {
                            if (listeningTo.length() > 0) {
                                listeningTo += " ";
                            }
                            listeningTo += currentItem.uri;
                        }
                    }
                } else {
                    if (this.playlist != null) {
                        if (this.playlist.getCurrentIndex() != -1) {
                            listeningTo = buildNowPlayingText(this.playlist.getCurrentItem());
                        }
                    }
                }
                // Reached when, for example, the service's title is the no_track string and its
                // item is local, which leaves the text empty.
                if (listeningTo.length() == 0) {
                    listeningTo = getString(R.string.listening_to, AppInfo.getAppName(this, themeId));
                }
                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, listeningTo);
                startActivity(shareIntent);
                isHandled = true;
                break;
        }
        return isHandled || super.onOptionsItemSelected(item);
    }

    /**
     * True only when the service is connected, a local playlist exists and isSamePlaylist matches
     * it with the service's playlist. The service receiver, updateControls and the prev and next
     * buttons are gated on this, so a service playing another playlist leaves this screen idle.
     */
    private boolean isPlayingPlaylist() {
        boolean isPlayingPlaylist = false;
        if (this.audioService != null) {
            if (this.playlist != null) {
                Playlist servicePlaylist = this.audioService.getPlaylist();
                isPlayingPlaylist = this.playlist.isSamePlaylist(servicePlaylist);
            }
        }
        return isPlayingPlaylist;
    }

    /**
     * The group id encodes the action and the item id carries the list position, which
     * onContextItemSelected reads back. The groups added here are 6 track info, 1 ringtone, 2
     * notification sound, 3 alarm sound and 4 share. An invalid position adds nothing, and a null
     * item gets the generic header but no info entry.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int position) {
        if (this.playlist == null || ! this.playlist.isValidIndex(position)) {
            return;
        }

        AudioItem item = this.playlist.getItem(position);
        if (item != null) {
            menu.setHeaderTitle(item.title);
            menu.add(6, position, Menu.NONE, R.string.audio_context_menu_track_info);
        } else {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }
        // The ringtone entry also needs a device with a phone radio, as isPhoneCapable reports.
        if (this.ringtoneAllowed) {
            if (isPhoneCapable()) {
                menu.add(1, position, Menu.NONE, R.string.audio_context_menu_ringtone);
            }
        }
        if (this.notificationSoundAllowed) {
            menu.add(2, position, Menu.NONE, R.string.audio_context_menu_notification_sound);
        }
        if (this.alarmSoundAllowed) {
            menu.add(3, position, Menu.NONE, R.string.audio_context_menu_alarm_sound);
        }
        if (this.shareAllowed) {
            menu.add(4, position, Menu.NONE, R.string.audio_context_menu_share);
        }
    }

    /**
     * Dispatches on the group id set in onCreateItemContextMenu, taking the row position from the
     * item id. Handled groups return true even when their permission flag makes them do nothing;
     * unknown groups go to the superclass.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int position = item.getItemId();
        // NO_POSITION (-1) cannot be a row, so such an item belongs to another menu.
        if (position == RecyclerView.NO_POSITION) {
            return super.onContextItemSelected(item);
        }

        int id = item.getGroupId();
        switch (id) {
            // Sound assignment needs two grants in sequence: write-settings first, through the
            // system screen and resumed in onActivityResult, and then storage, through the runtime
            // prompt, after which setRingtone runs. The group numbers double as the permission
            // request codes.
            case 1:
                if (this.ringtoneAllowed) {
                    if (canWriteSettings()) {
                        requestStoragePermission(1, position);
                    } else {
                        requestSettingsPermission(1, position);
                    }
                }
                break;

            case 3:
                if (this.alarmSoundAllowed) {
                    if (canWriteSettings()) {
                        requestStoragePermission(3, position);
                    } else {
                        requestSettingsPermission(3, position);
                    }
                }
                break;

            case 2:
                if (this.notificationSoundAllowed) {
                    if (canWriteSettings()) {
                        requestStoragePermission(2, position);
                    } else {
                        requestSettingsPermission(2, position);
                    }
                }
                break;

            // Shares the chosen row rather than the currently playing one; an item whose text
            // comes out empty falls back to the app name.
            case 4:
                if (this.shareAllowed) {
                    String listeningTo = "";

                    Intent shareIntent = null;

                    if (this.playlist != null) {
                        AudioItem selectedItem = this.playlist.getItem(position);
                        if (selectedItem != null) {
                            String songTitle = buildNowPlayingText(selectedItem);
                            listeningTo = songTitle;

                            if (listeningTo.length() == 0) {
                                listeningTo = getString(R.string.listening_to, AppInfo.getAppName(this, themeId));
                            }

                            shareIntent = new Intent(Intent.ACTION_SEND);
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra(Intent.EXTRA_TEXT, listeningTo);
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
                break;

            // Only records the item and shows the progress dialog. The actual fetch starts in
            // onPrepareDialog, which also runs again if the dialog is restored after recreation.
            case 6:
                if (this.playlist != null) {
                    AudioItem selectedItem = this.playlist.getItem(position);
                    if (selectedItem != null) {
                        this.pendingItem = selectedItem;
                        showDialog(DIALOG_GETTING_TRACK_INFO);
                    }
                }
                break;
            // Groups 14 and 15 both start the selected row.
            case 14:
                playTrack(position);
                getEventName();
                getString(R.string.Audio554138_activity_title);
                break;
            case 15:
                playTrack(position);
                getEventName();
                getString(R.string.Audio554138_activity_title);
                break;
            // Pause applies only when the row is the current track of the playlist the service is
            // playing; for any other row nothing happens.
            case 16:
                if (this.audioService != null && this.playlist != null) {
                    Playlist servicePlaylist = this.audioService.getPlaylist();
                    boolean isServicePlaylist = this.playlist.isSamePlaylist(servicePlaylist);
                    boolean isCurrentTrack = isServicePlaylist && this.playlist.isCurrentIndex(position);
                    if (isServicePlaylist && isCurrentTrack) {
                        this.audioService.resumePosition = 0;
                        this.audioService.setAutoResume(false);
                        Intent intent = new Intent(this.audioService.getPauseAction(), null, this, audioService.getClass());
                        this.startService(intent);
                    }
                }
                break;
            // Same condition as pause, sending the stop action instead.
            case 17:
                if (this.audioService != null && this.playlist != null) {
                    Playlist servicePlaylist = this.audioService.getPlaylist();
                    boolean isServicePlaylist = this.playlist.isSamePlaylist(servicePlaylist);
                    boolean isCurrentTrack = isServicePlaylist && this.playlist.isCurrentIndex(position);
                    if (isServicePlaylist && isCurrentTrack) {
                        this.audioService.resumePosition = 0;
                        this.audioService.setAutoResume(false);
                        Intent intent = new Intent(this.audioService.getStopAction(), null, this, audioService.getClass());
                        this.startService(intent);
                    }
                }
                break;
            // For the playing row the service seeks to 0 and the cached progress resets. For other
            // rows only the cached progress resets, and only if the cache service is bound. The
            // list is redrawn when either happened.
            case 18:
                if (this.audioService != null && this.playlist != null) {
                    Playlist servicePlaylist = this.audioService.getPlaylist();
                    boolean isServicePlaylist = this.playlist.isSamePlaylist(servicePlaylist);
                    boolean isCurrentTrack = isServicePlaylist && this.playlist.isCurrentIndex(position);
                    boolean restart = false;
                    if (isServicePlaylist && isCurrentTrack) {
                        this.audioService.resumePosition = 0;
                        this.audioService.setAutoResume(false);
                        // Seeking to 0 restarts the current track from its beginning.
                        this.audioService.seekTo(0);
                        if (cacheService != null) {
                            String uri = this.playlist.getUri(position);
                            cacheService.setItemProgress(uri, 0);
                        }
                        restart = true;
                    } else if (cacheService != null) {
                        String uri = this.playlist.getUri(position);
                        cacheService.setItemProgress(uri, 0);
                        restart = true;
                    }
                    if (restart) {
                        RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;

            // Download-then-play for remote, non-live items. A PLAY intent carries the track
            // index, playlist id, manager prefix, title and a PendingIntent that reloads the
            // playlist file. It is wrapped in a PendingIntent and handed to the cache service,
            // either through the bound service or through a DOWNLOAD intent with AUTOPLAY set, so
            // playback can start when the download finishes.
            case 11:
                if (this.playlist != null) {
                    AudioItem selectedItem = this.playlist.getItem(position);
                    if (selectedItem != null) {
                        if (selectedItem.isRemote()) {
                            if (! selectedItem.type.isLiveStream()) {
                                // Fresh request codes keep these PendingIntents distinct. With
                                // flags 0, two PendingIntents whose intents differ only in extras
                                // and that share a request code resolve to the same one, which
                                // keeps the first extras.
                                int requestCode = IdGenerator.next();
                                Playlist currentPlaylist = this.playlist;
                                String title = selectedItem.title;
                                Intent playPendingIntent = new Intent("com.mivorio.dev661033.app997082.audio.action.PLAY", null, this, AudioService.class);
                                playPendingIntent.putExtra("com.mivorio.dev661033.app997082.extra.TRACK_INDEX", position);
                                playPendingIntent.putExtra("com.mivorio.dev661033.app997082.extra.PLAYER_TYPE", 0);
                                if (currentPlaylist != null) {
                                    playPendingIntent.putExtra("com.mivorio.dev661033.app997082.extra.PLAYLIST_ID", currentPlaylist.id);
                                }
                                playPendingIntent.putExtra("com.mivorio.dev661033.app997082.extra.PLAYLIST_MANAGER_PREFIX", Audio554138_PlaylistManager.getActionPrefix());
                                if (title != null && ! title.isEmpty()) {
                                    playPendingIntent.putExtra("com.mivorio.dev661033.app997082.extra.TITLE", title);
                                }
                                // The load PendingIntent points the service at
                                // Audio554138_playlist.json through the manager.
                                Intent loadIntent = Audio554138_PlaylistManager.createLoadIntent(this, "Audio554138_playlist.json");
                                PendingIntent loadPendingIntent = PendingIntent.getService(this,
                                    IdGenerator.next(), loadIntent, 0);
                                playPendingIntent.putExtra("com.mivorio.dev661033.app997082.extra.PLAYLIST_LOAD_INTENT", loadPendingIntent);

                                PendingIntent pendingIntent = PendingIntent.getService(this, requestCode, playPendingIntent, 0);
                                if (pendingIntent != null) {
                                    if (cacheService != null) {
                                        cacheService.startDownload(selectedItem.uri,
                                            false, true, pendingIntent);
                                    } else {
                                        Intent intent = new Intent("com.mivorio.dev661033.app997082.AudioCache.action.DOWNLOAD",
                                            null, this.getApplicationContext(),
                                            AudioCacheService.class);
                                        intent.putExtra("com.mivorio.dev661033.app997082.extra.FROM_URI", selectedItem.uri);
                                        intent.putExtra("com.mivorio.dev661033.app997082.extra.AUTOPLAY", true);
                                        intent.putExtra("com.mivorio.dev661033.app997082.extra.AUTOPLAY_INTENT", pendingIntent);
                                        startService(intent);
                                    }
                                    getEventName();
                                    getString(R.string.Audio554138_activity_title);
                                } else {
                                    Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                                }
                            }
                        }
                    }
                }
                break;
            // A plain download of a remote, non-live item, with AUTOPLAY false.
            case 12:
                if (this.playlist != null) {
                    AudioItem selectedItem = this.playlist.getItem(position);
                    if (selectedItem != null) {
                        if (selectedItem.isRemote()) {
                            if (!selectedItem.type.isLiveStream()) {
                                if (cacheService != null) {
                                    cacheService.download(selectedItem.uri);
                                } else {
                                    Intent intent = new Intent("com.mivorio.dev661033.app997082.AudioCache.action.DOWNLOAD",
                                        null, this.getApplicationContext(), AudioCacheService.class);
                                    intent.putExtra("com.mivorio.dev661033.app997082.extra.FROM_URI", selectedItem.uri);
                                    intent.putExtra("com.mivorio.dev661033.app997082.extra.AUTOPLAY", false);
                                    startService(intent);
                                }
                            }
                        }
                    }
                }
                break;
            // Cancelling needs the bound cache service; without it nothing is sent.
            case 13:
                if (this.playlist != null) {
                    if (this.cacheService != null) {
                        AudioItem selectedItem = this.playlist.getItem(position);
                        if (selectedItem != null) {
                            cacheService.cancelDownload(selectedItem.uri);
                        }
                    }
                }
                break;
            // Deletes the cached file through the bound service, or otherwise through a DELETE
            // intent to AudioCacheService.
            case 19:
                if (this.playlist != null) {
                    AudioItem selectedItem = this.playlist.getItem(position);
                    if (selectedItem != null) {
                        if (cacheService != null) {
                            cacheService.deleteCacheFile(selectedItem.uri);
                        } else {
                            Intent intent = new Intent("com.mivorio.dev661033.app997082.AudioCache.action.DELETE",
                                null, this.getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.mivorio.dev661033.app997082.extra.FROM_URI", selectedItem.uri);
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

    // ***  permission dialogs
    private void requestStoragePermission(int id, int position) {
        pendingPermissionCode = id;
        pendingPermissionArg = position;
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showPermissionDialog(getString(R.string.file_save_permission_request),
                    new DialogInterface.OnClickListener() {
                        @Override
                        public final void onClick(DialogInterface dialog, int which) {
                            switch (which) {
                                case DialogInterface.BUTTON_POSITIVE:
                                    ActivityCompat.requestPermissions(Audio554138.this,
                                        new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
                                        pendingPermissionCode);
                                    break;
                                // default sits on the negative case, so any button other than OK
                                // drops the pending request.
                                default:
                                case DialogInterface.BUTTON_NEGATIVE:
                                    pendingPermissionCode = -1;
                                    pendingPermissionArg = -1;
                                    break;
                            }
                        }
                    },
                    new DialogInterface.OnCancelListener() {
                        @Override
                        public final void onCancel(DialogInterface dialog) {
                            pendingPermissionCode = -1;
                            pendingPermissionArg = -1;
                        }
                    });
            } else {
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, id);
            }
        } else {
            // Codes map 1 to ringtone, 2 to notification and 3 to alarm, the same mapping
            // onRequestPermissionsResult uses.
            switch (id) {
                case 1:
                    setRingtone(position, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setRingtone(position, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setRingtone(position, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }
            pendingPermissionCode = -1;
            pendingPermissionArg = -1;
        }
    }

    /**
     * -1 in both fields means no sound assignment is waiting for a permission answer.
     */
    private int pendingPermissionCode = -1;
    private int pendingPermissionArg = -1;

    /**
     * One listener serves both buttons and tells them apart by the which argument; cancelling the
     * dialog with back or an outside touch goes to the cancel listener instead.
     */
    private void showPermissionDialog(String message, DialogInterface.OnClickListener listener,
        DialogInterface.OnCancelListener cancelListener) {
        Dialog dialog = new AlertDialog.Builder(this)
            .setMessage(message)
            .setPositiveButton(android.R.string.ok, listener)
            .setNegativeButton(android.R.string.cancel, listener)
            .setOnCancelListener(cancelListener)
            .create();
        dialog.show();
    }

    /**
     * The request code is the group id passed to requestStoragePermission, and the position comes
     * from pendingPermissionArg rather than from the callback. An empty grantResults, which the
     * platform returns when the request is interrupted, counts as denied. The pending values are
     * cleared after any result, including codes passed to the superclass.
     */
    @Override
    public void onRequestPermissionsResult(int reqCode, String[] permissions, int[] grantResults) {
        switch (reqCode) {
            // default is listed first but matches only codes other than 1, 2 and 3, and those go
            // to the superclass.
            default: super.onRequestPermissionsResult(reqCode, permissions, grantResults); break;
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingPermissionArg, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingPermissionArg, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingPermissionArg, RingtoneManager.TYPE_ALARM);
                }
                break;
        }
        pendingPermissionCode = -1;
        pendingPermissionArg = -1;
    }

    /**
     * Identifies the return from the system write-settings screen in onActivityResult.
     */
    private static final int SETTINGS_REQUEST_CODE = 50;
    /**
     * First step of sound assignment when the app may not write system settings. After the
     * explanation dialog, OK opens the system write-settings screen for this package. The answer
     * comes back in onActivityResult under SETTINGS_REQUEST_CODE, where the storage step resumes
     * with the stored code and position.
     */
    private void requestSettingsPermission(int id, int position) {
        pendingPermissionCode = id;
        pendingPermissionArg = position;
        showPermissionDialog(getString(R.string.write_settings_permission_request),
            new DialogInterface.OnClickListener() {
                @Override
                public final void onClick(DialogInterface dialog, int which) {
                    switch (which) {
                        case DialogInterface.BUTTON_POSITIVE: {
                            Intent permissionIntent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                            // The package: uri narrows the settings screen to this app's own
                            // entry.
                            permissionIntent.setData(Uri.parse("package:" + "com.mivorio.dev661033.app997082"));
                            startActivityForResult(permissionIntent, SETTINGS_REQUEST_CODE);
                        }
                        break;
                        default:
                        case DialogInterface.BUTTON_NEGATIVE:
                            pendingPermissionCode = -1;
                            pendingPermissionArg = -1;
                    }
                }
            },
            new DialogInterface.OnCancelListener() {
                @Override
                public final void onCancel(DialogInterface dialog) {
                    pendingPermissionCode = -1;
                    pendingPermissionArg = -1;
                }
            });
    }

    /**
     * Before API level 23, writing system settings needs no runtime grant, so it counts as
     * allowed; from 23 on, Settings.System.canWrite decides.
     */
    private boolean canWriteSettings() {
        boolean canWrite = true;
        int SDK_INT = Build.VERSION.SDK_INT;
        if (SDK_INT >= 23) {
            canWrite = Settings.System.canWrite(this);
        }
        return canWrite;
    }

    // *** Track info retrieval and UI display
    private void showTrackInfo(final AudioItem item, final ShoutcastInfo info) {
        this.metadataTask = null;
        this.pendingItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(DIALOG_GETTING_TRACK_INFO);
                    String lineSeparator = System.getProperty("line.separator");
                    // The object returned by ShoutcastInfo.empty() is compared by reference, so
                    // only that instance counts as no info.
                    if (info != null && info != ShoutcastInfo.empty()) {
                        String itemPrefix;
                        if (info.getSongTitle().length() > 0) {
                            itemPrefix = item.title + lineSeparator + lineSeparator + info.getSongTitle();
                        } else {
                            itemPrefix = item.title;
                        }
                        trackInfoTitle = itemPrefix;
                        // A non-zero status selects the online text, and zero selects the offline
                        // text.
                        String statusText = getString(info.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline);
                        statusText += lineSeparator + getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners);
                        statusText += lineSeparator + getString(R.string.metadata_peak_listeners, info.peakListeners);
                        statusText += lineSeparator + getString(R.string.metadata_max_listeners, info.maxListeners);
                        statusText += lineSeparator + getString(R.string.metadata_bitrate, info.bitrate);
                        trackInfoShoutcast = statusText;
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
                    showDialog(DIALOG_TRACK_INFO);
                    isStatusChanged(item.uri);
                }
            });
        }
    }

    /**
     * Returns true when the url is non-null and differs from lastBadHtml, the url whose last
     * metadata request failed with code -3 or -1. A repeated request for that url, say U after
     * lastBadHtml = U, returns false, and the track info is then shown without contacting the
     * stream again. A null url returns false.
     */
    private boolean isStatusChanged(String html) {
        boolean changed = false;

        if (html != null) {
            if (!html.equals(this.lastBadHtml)) {
                changed = true;
            }
        }
        return changed;
    }

    /**
     * These are managed dialogs: each id is created once here and reused until removeDialog, and
     * onPrepareDialog refreshes the contents on every showDialog. The track-info view is inflated
     * once and kept in trackInfoView, so onPrepareDialog can fill it and onSaveInstanceState can
     * read its scroll offset.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {

            case DIALOG_TRACK_INFO:
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this)
                    .setTitle(R.string.track_info_dialog_title)
                    .setView(trackInfoView)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public final void onClick(DialogInterface dialog, int which) {
                            // Closing the dialog with OK or by cancelling clears showingTrackInfo,
                            // so onSaveInstanceState stops storing the scroll offset and a later
                            // onCreate does not force a max age of 0.
                            showingTrackInfo = false;
                        }
                    })
                    .setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override
                        public final void onCancel(DialogInterface dialog) {
                            showingTrackInfo = false;
                        }
                    })
                    .create();
                break;
            case DIALOG_GETTING_TRACK_INFO:
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        // Cancelling removes the dialog and drops the pending item only while a
                        // task exists.
                        if (metadataTask != null) {
                            metadataTask.cancel(true);
                            metadataTask = null;
                            pendingItem = null;
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                });
                break;
            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

    /**
     * Called on every showDialog and when a managed dialog is restored after recreation. That is
     * why the fetch for DIALOG_GETTING_TRACK_INFO starts here: a pendingItem restored from the
     * bundle restarts its fetch.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch (id) {

            case DIALOG_TRACK_INFO:
                // Each section (artist, album, year, stream status, description) has a heading, a
                // divider line and a text view. All three are shown only when the matching field
                // is non-empty and are hidden with GONE otherwise, so no blank headings remain.
                if (this.showingTrackInfo && this.trackInfoView != null) {
                    TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (titleText != null) {
                        if (this.trackInfoTitle != null && this.trackInfoTitle.length() > 0) {
                            titleText.setText(this.trackInfoTitle);
                        } else {
                            titleText.setText(getString(R.string.track_has_no_title));
                        }
                    }

                    View view = trackInfoView.findViewById(R.id.artist_heading);
                    View hline = trackInfoView.findViewById(R.id.artist_line);
                    TextView textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    if (this.trackInfoArtist != null && this.trackInfoArtist.length() > 0) {
                        if (view != null) {
                            view.setVisibility(View.VISIBLE);
                        }
                        if (hline != null) {
                            hline.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(this.trackInfoArtist);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (view != null) {
                            view.setVisibility(View.GONE);
                        }
                        if (hline != null) {
                            hline.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }

                    view = trackInfoView.findViewById(R.id.album_heading);
                    hline = trackInfoView.findViewById(R.id.album_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.album_text);
                    if (this.trackInfoAlbum != null && this.trackInfoAlbum.length() > 0) {
                        if (view != null) {
                            view.setVisibility(View.VISIBLE);
                        }
                        if (hline != null) {
                            hline.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(this.trackInfoAlbum);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (view != null) {
                            view.setVisibility(View.GONE);
                        }
                        if (hline != null) {
                            hline.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }

                    view = trackInfoView.findViewById(R.id.year_heading);
                    hline = trackInfoView.findViewById(R.id.year_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.year_text);
                    if (this.trackInfoYear != null && this.trackInfoYear.length() > 0) {
                        if (view != null) {
                            view.setVisibility(View.VISIBLE);
                        }
                        if (hline != null) {
                            hline.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(this.trackInfoYear);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (view != null) {
                            view.setVisibility(View.GONE);
                        }
                        if (hline != null) {
                            hline.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }

                    view = trackInfoView.findViewById(R.id.shoutcast_heading);
                    hline = trackInfoView.findViewById(R.id.shoutcast_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    if (this.trackInfoShoutcast != null && this.trackInfoShoutcast.length() > 0) {
                        if (view != null) {
                            view.setVisibility(View.VISIBLE);
                        }
                        if (hline != null) {
                            hline.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(this.trackInfoShoutcast);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (view != null) {
                            view.setVisibility(View.GONE);
                        }
                        if (hline != null) {
                            hline.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }

                    View heading = trackInfoView.findViewById(R.id.description_heading);
                    hline = trackInfoView.findViewById(R.id.description_line);
                    TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
                    if (this.trackInfoDescription != null && this.trackInfoDescription.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (hline != null) {
                            hline.setVisibility(View.VISIBLE);
                        }
                        if (descriptionText != null) {
                            descriptionText.setText(this.trackInfoDescription);
                            descriptionText.setVisibility(View.VISIBLE);
                            final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                // Posting delays the scroll until the new text has been laid out,
                                // since the scroll range depends on the text height.
                                scrollView.post(new Runnable() {
                                    public void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (hline != null) {
                            hline.setVisibility(View.GONE);
                        }
                        if (descriptionText != null) {
                            descriptionText.setVisibility(View.GONE);
                        }
                    }
                }
                break;
            // Starts the fetch for pendingItem. Live streams query stream metadata unless their
            // url failed before, in which case empty info is shown at once. Other items read tags
            // from an asset or a file through a background task. With no pending item, the
            // progress dialog is removed by a posted runnable after the current dialog handling.
            case DIALOG_GETTING_TRACK_INFO:
                final AudioItem trackItem = this.pendingItem;
                if (trackItem != null) {
                    if (trackItem.type.isLiveStream()) {
                        if (isStatusChanged(trackItem.uri)) {
                            this.pendingItem = trackItem;
                            MetadataTask.LoadCallback metadataCallback = new MetadataTask.LoadCallback() {
                                @Override
                                public final void onLoaded(final ShoutcastInfo info) {
                                    showTrackInfo(trackItem, info);
                                }

                                @Override
                                public final void onError(String url, int code) {
                                    // Only codes -3 and -1 record the url in lastBadHtml, which
                                    // makes isStatusChanged skip that url next time; other error
                                    // codes leave it open for another attempt.
                                    if (code == -3 || code == -1) {
                                        lastBadHtml = url;
                                    }
                                }
                            };
                            final MetadataTask streamTask = new MetadataTask(metadataCallback);
                            this.metadataTask = streamTask;
                            // The stream url is the task's single argument; the callback either
                            // shows the info or records a failing url.
                            streamTask.execute(new String[] {trackItem.uri});
                        } else {
                            showTrackInfo(trackItem, ShoutcastInfo.empty());
                        }
                    } else {
                        this.pendingItem = trackItem;
                        // Shared by the asset and file tasks. When no tag info is found, the title
                        // falls back to the item's title, album and artist stay null, and year and
                        // description stay empty. When info is found, the description comes from
                        // the playlist item, not from the file.
                        final TrackInfoCallback fileCallback = new TrackInfoCallback() {
                            @Override
                            public final void onTrackInfo(final TrackInfo trackInfo) {
                                metadataTask = null;
                                pendingItem = null;
                                if (handler != null) {
                                    handler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            String title = null;
                                            String album = null;
                                            String artist = null;
                                            String year = "";
                                            String description = "";
                                            if (trackInfo != null) {
                                                title = trackInfo.title;
                                                album = trackInfo.album;
                                                artist = trackInfo.artist;
                                                year = trackInfo.year;
                                                description = trackItem.description;
                                            }

                                            if (title == null || title.length() <= 0) {
                                                title = trackItem.title;
                                            }
                                            trackInfoTitle = title;

                                            trackInfoAlbum = album;
                                            trackInfoArtist = artist;
                                            trackInfoYear = year;
                                            trackInfoShoutcast = "";
                                            trackInfoDescription = description;
                                            trackInfoScrollY = 0;

                                            showingTrackInfo = true;
                                            // The result dialog is shown before the progress
                                            // dialog is removed.
                                            showDialog(DIALOG_TRACK_INFO);
                                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                                        }
                                    });
                                }
                            }
                        };

                        // Asset path example: folder "Audio554138/playlist_64" and uri "a.mp3"
                        // give "Audio554138/playlist_64/a.mp3"; a null or empty folder leaves the
                        // uri alone. If openFd throws, the task is dropped and the progress dialog
                        // is removed.
                        if (trackItem.isAsset()) {
                            final AssetInfoTask task = new AssetInfoTask(fileCallback);
                            this.metadataTask = task;
                            try {
                                // For assets, the item's uri is treated as a path relative to the
                                // playlist folder.
                                String filePath = trackItem.uri;
                                String mediaFolder = this.playlist != null ? this.playlist.folder : "Audio554138/playlist_64";
                                if (mediaFolder != null && ! "".equals(mediaFolder)) {
                                    filePath = mediaFolder + "/" + filePath;
                                }
                                // openFd hands the task a descriptor into the packaged asset data
                                // rather than a file path.
                                task.execute(new AssetFileDescriptor[] {getAssets().openFd(filePath)});
                            } catch (IOException e) {
                                e.printStackTrace();
                                metadataTask = null;
                                this.pendingItem = null;
                                if (handler != null) {
                                    handler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                                        }
                                    });
                                }
                            }
                        } else {
                            // Non-asset items are read by the path in the item's uri.
                            final FileInfoTask task = new FileInfoTask(fileCallback);
                            this.metadataTask = task;
                            task.execute(new String[] {trackItem.uri});
                        }
                    }
                } else if (handler != null) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    });
                }
                break;
            default:
                break;
        }
    }

    /**
     * On return from the write-settings screen the grant is checked again. If it is granted and a
     * sound request is waiting, the storage step resumes with the stored code and position; if
     * not, the request is dropped.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case SETTINGS_REQUEST_CODE:
                if (canWriteSettings()) {
                    if (pendingPermissionCode != -1 && pendingPermissionArg != -1) {
                        requestStoragePermission(pendingPermissionCode, pendingPermissionArg);
                    }
                } else {
                    pendingPermissionCode = -1;
                    pendingPermissionArg = -1;
                }
                break;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    // *** Ringtone stuff
    private boolean isPhoneCapable() {
        boolean result = true;
        TelephonyManager manager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        if (manager != null) {
            if (manager.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE) {
                result = false;
            }
        }
        return result;
    }

    /**
     * Checks, in order, that external storage is mounted, a playlist exists, the position is
     * valid, the item is not a live stream and, for TYPE_RINGTONE, that the device has a phone
     * radio; each failed check shows its own toast. On success SetRingtoneService receives the
     * item, the playlist folder and the type, and reports back by broadcast. For example, on a
     * device without telephony a notification sound is accepted, while a ringtone shows
     * unable_to_set_ringtone_on_wifi.
     */
    private void setRingtone(int position, int type) {
        if (isExternalStorageMounted()) {
            if (this.playlist != null) {
                AudioItem item = null;
                if (this.playlist.isValidIndex(position)) {
                    item = this.playlist.getItem(position);
                }
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        // Live streams are not passed to the ringtone service; the message names
                        // the requested sound type through getTypeLabel.
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getTypeLabel(type)), Toast.LENGTH_LONG).show();
                    } else if (isPhoneCapable() || type != RingtoneManager.TYPE_RINGTONE) {
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.mivorio.dev661033.app997082.SetRingtoneService.AUDIO_ITEM", item);
                        String basePath = this.playlist.folder;
                        intent.putExtra("com.mivorio.dev661033.app997082.SetRingtoneService.AUDIO_FOLDER", basePath);
                        intent.putExtra("com.mivorio.dev661033.app997082.SetRingtoneService.RINGTONE_TYPE", type);
                        startService(intent);
                    } else {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getTypeLabel(type)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Only the three RingtoneManager types that setRingtone passes have labels; any other value
     * throws IllegalArgumentException.
     */
    private String getTypeLabel(int type) {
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
     * True only for MEDIA_MOUNTED, so read-only media (MEDIA_MOUNTED_READ_ONLY) counts as not
     * mounted.
     */
    private static boolean isExternalStorageMounted() {
        String state = Environment.getExternalStorageState();
        return (Environment.MEDIA_MOUNTED.equals(state));
    }

    // ****  Set Ringtone receiver
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev661033.app997082.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.mivorio.dev661033.app997082.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;

    // *** Play buttons and seek bar
    private String buildNowPlayingText(AudioItem item) {
        // Builds "title (album, artist, track)" and leaves out missing parts, then adds the uri
        // for link items. "Song" with album "A", artist "B" and track "3" gives "Song (A, B, 3)";
        // with only an artist it gives "Song (B)". With no title the uri is used. A non-empty
        // result is wrapped in listening_to.
        String text = "";
        if (item != null) {
            String songTitle = item.title;
            if (songTitle != null && songTitle.length() > 0) {
                String album = item.album;
                String artist = item.artist;
                // The third part inside the parentheses comes from item.year.
                String track = item.year;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasTrack = track != null && track.length() > 0;
                if (hasAlbum || hasArtist || hasTrack) {
                    songTitle += " (";
                    if (hasAlbum) {
                        songTitle += album;
                        if (hasArtist) {
                            songTitle += ", " + artist;
                        }
                        if (hasTrack) {
                            songTitle += ", " + track;
                        }
                    } else if (hasArtist) {
                        songTitle += artist;
                        if (hasTrack) {
                            songTitle += ", " + track;
                        }
                    } else if (hasTrack) {
                        songTitle += track;
                    }
                    songTitle += ")";
                }
                if (item.isRemote()) {
                    if (songTitle.length() > 0) {
                        songTitle += " ";
                    }
                    songTitle += item.uri;
                }
                text = songTitle;
            } else {
                // A track with no title is described by its uri alone, or by nothing when the uri
                // is empty too.
                String link = item.uri;
                if (link != null && link.length() > 0) {
                    text = item.uri;
                }
            }
        }
        String nowPlaying = text.length() > 0 ? getString(R.string.listening_to, text) : text;

        return nowPlaying;
    }

    /**
     * Handles the control-bar buttons. Play sends the local playlist's current index, which may be
     * -1 when it has none, and unlike playTrack leaves the service's auto-resume setting
     * unchanged. Prev and next go to the service only when it plays this playlist; otherwise they
     * just move the local cursor and redraw the list without starting playback. Shuffle toggles,
     * and repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF.
     */
    @Override
    public void onClick(View view) {
        if (view == null) {
            return;
        }

        int id = view.getId();
        if (id == R.id.play) {
            if (audioService != null) {
                this.audioService.setPlaylist(this.playlist);
                this.audioService.resumePosition = 0;
                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                int index = 0;
                if (this.playlist != null) {
                    index = this.playlist.getCurrentIndex();
                }
                intent.putExtra("com.mivorio.dev661033.app997082.extra.TRACK_INDEX", index);
                intent.putExtra("com.mivorio.dev661033.app997082.extra.PLAYER_TYPE", 0);
                startService(intent);

                getEventName();
                getString(R.string.Audio554138_activity_title);
            }
        } else if (id == R.id.pause) {
            if (audioService != null) {
                Intent intent = new Intent(this.audioService.getPauseAction(), null, this, audioService.getClass());
                this.startService(intent);
            }
        } else if (id == R.id.stop) {
            if (audioService != null) {
                Intent intent = new Intent(this.audioService.getStopAction(), null, this, audioService.getClass());
                this.startService(intent);
            }
        } else if (id == R.id.prev) {
            if (isPlayingPlaylist()) {
                Intent intent = new Intent(this.audioService.getPreviousAction(), null, this, audioService.getClass());
                this.startService(intent);
            } else {
                if (this.playlist != null) {
                    this.playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
        } else if (id == R.id.next) {
            if (isPlayingPlaylist()) {
                Intent intent = new Intent(this.audioService.getNextAction(), null, this, audioService.getClass());
                this.startService(intent);
            } else {
                if (this.playlist != null) {
                    this.playlist.next(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
        } else if (id == R.id.indicator_shuffle) {
            // The toggle reads the saved mode, so it follows the preference even when the
            // service's playlist holds another mode.
            if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            } else {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
        } else if (id == R.id.indicator_repeat) {
            Playlist.RepeatMode repeatMode = getRepeatMode();
            switch (repeatMode) {
                case OFF: {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                }
                break;
                case ONE_TRACK: {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                }
                break;
                case ALL_TRACKS: {
                    setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                }
                break;
            }
        }
    }

    /**
     * When the menu does not exist yet, the request is stored in startProgressWhenReady, which
     * onCreateOptionsMenu honours and the bundle preserves across recreation.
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
     * Clears the stored request too, so a later menu creation does not start a spinner.
     */
    private void stopRefreshSpinner() {
        if (refreshMenuItem != null) {
            MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        startProgressWhenReady = false;
    }

    /**
     * Rebuilds the control bar from the service. With no service, or a service on another
     * playlist, everything resets to 0:00 and the no_track title. Otherwise the seek bar spans the
     * duration, and the title is replaced only when no title view is cached or the status is null
     * or no_track, so a title set by broadcasts is kept. While the service plays, progressUpdater
     * is scheduled one second later.
     */
    private void updateControls() {
        seekBar = (SeekBar)findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (this.audioService == null || !isPlayingPlaylist()) {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                setPlayButtonsVisible(false);
                setCurrentTimeText("0:00");
                setTotalTimeText("0:00");
                setTrackTitle(getString(R.string.no_track));
                hideTitleBlink();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                seekBar.setEnabled(true);
                if (this.audioService.hasCurrentTrack()) {
                    seekBar.setMax(audioService.getDuration());
                    // playTrack nulls titleView to force this branch for a newly started track.
                    if (titleView == null || statusText == null ||  statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(this.audioService.getNowPlayingText());
                    }
                    int currentPosition = this.audioService.getPosition();
                    // -1 from getPosition means no position is known, which is shown as 0:00.
                    if (currentPosition != -1) {
                        seekBar.setProgress(currentPosition);
                        setCurrentTimeText(TimeFormatter.format(currentPosition));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }
                    int totalTime = this.audioService.getDuration();
                    if (totalTime != -1) {
                        setTotalTimeText(TimeFormatter.format(totalTime));
                    } else {
                        setTotalTimeText("0:00");
                    }
                    if (this.audioService.isPlaying()) {
                        // Polling starts only for a playing service; a paused or stopped one keeps
                        // the static position.
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    seekBar.setProgress(0);
                }

                // A fresh listener is set on each call. Only user drags seek, and only while this
                // playlist is playing; the time text follows the drag either way.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        if (fromUser && audioService != null) {
                            if (isPlayingPlaylist()) {
                                audioService.seekTo(progress);
                            }
                            setCurrentTimeText(TimeFormatter.format(progress));
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                    }
                });

                setPlayButtonsVisible(this.audioService.isPlaying());
            }
        }
    }

    /**
     * Polls the service once a second: it updates the bar and the time text and reposts itself
     * only while the service reports playing. Polling ends on pause or stop, when audioService is
     * null, or once onStop has nulled seekBar.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int currentPosition = audioService.getPosition();
                    if (currentPosition != -1) {
                        seekBar.setProgress(currentPosition);
                        setCurrentTimeText(TimeFormatter.format(currentPosition));
                    } else {
                        seekBar.setProgress(currentPosition);
                        setCurrentTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };

    /**
     * Asks the manager to load Audio554138_playlist.json if it is no older than maxAge; the answer
     * arrives in PlaylistManagerReceiver as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
     */
    private void loadPlaylist(long maxAge) {
        Intent intent = new Intent("com.mivorio.dev661033.app997082.Audio554138.PlaylistManager.action.LOAD", null, this, Audio554138_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev661033.app997082.PlaylistManager.extra.FILENAME", "Audio554138_playlist.json");
        intent.putExtra("com.mivorio.dev661033.app997082.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(intent);
    }

    /**
     * The playlist reaches the manager through its static current playlist, which is set before
     * startService because the SAVE intent carries only the file name.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.mivorio.dev661033.app997082.Audio554138.PlaylistManager.action.SAVE", null, this, Audio554138_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev661033.app997082.PlaylistManager.extra.FILENAME", "Audio554138_playlist.json");
        Audio554138_PlaylistManager.setCurrentPlaylist(this.playlist);
        startService(intent);
    }

    /**
     * When both buttons exist, exactly one is visible: pause only when the service is playing this
     * playlist, and play in every other case. For example, a service playing another playlist
     * still leaves play showing here.
     */
    private void setPlayButtonsVisible(boolean isPlaying) {
        boolean visible = false;
        if (isPlaying && isPlayingPlaylist()) {
            visible = true;
        }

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
     * Shuffle on tints the icon with primaryColor and leaves the drawable as it is; off and any
     * other value restore the shuffle icon tinted with accentColor.
     */
    private void updateShuffleButton(Playlist.ShuffleMode mode) {
        ImageButton button = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (button != null) {
            switch (mode) {
                case SEQUENTIAL: {
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    button.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                }
                break;
                case SHUFFLE: {
                    button.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                }
                break;
                default:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    button.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * ONE_TRACK switches to the repeat-one icon and ALL_TRACKS keeps the plain repeat icon, both
     * tinted primaryColor to mark them active; OFF and any other value use accentColor.
     */
    private void updateRepeatButton(Playlist.RepeatMode mode) {
        ImageView button = (ImageView)findViewById(R.id.indicator_repeat);
        if (button != null) {
            switch(mode) {
                case OFF: {
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    button.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                }
                break;
                case ONE_TRACK: {
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    button.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                }
                break;
                case ALL_TRACKS: {
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    button.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
                    button.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                }
                break;
                default:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    button.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    // Refresh the shuffle and repeat indicators from the current modes
    private void updateModeIndicators() {
        // Called after the service connects and after each playlist load or expansion, so the
        // icons follow the saved modes.
        updateShuffleButton(getShuffleMode());
        updateRepeatButton(getRepeatMode());
    }

    /**
     * One Toast object is reused, so rapid mode changes update the text of a single toast.
     */
    private void showStatusToast(String message) {
        if (message != null && message.length() > 0) {
            if (statusToast == null) {
                statusToast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (statusToast != null) {
                statusToast.setText(message);
                statusToast.show();
            }
        }
    }

    /**
     * True when a spinner was requested before the refresh menu item existed; saved in the bundle.
     */
    private boolean startProgressWhenReady;
    /**
     * When false, onCreateOptionsMenu removes the refresh item; it is set for expandable playlists
     * and saved in the bundle.
     */
    private boolean needRefreshAction;
    /**
     * Whether the playlist comes from the manager (load, expand, save) rather than from resource
     * arrays; saved in the bundle.
     */
    private boolean playlistExpandable;
    /**
     * Track-info dialog contents, kept in fields and in the bundle so onPrepareDialog can refill
     * the dialog after recreation.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose info is being fetched; non-null while the progress dialog's work is outstanding,
     * and saved in the bundle so the fetch restarts.
     */
    AudioItem pendingItem;
    boolean showingTrackInfo;
    /**
     * Url of the last stream whose metadata request failed with code -3 or -1. It is volatile, so
     * a write from whatever thread runs the task's error callback becomes visible to the main
     * thread.
     */
    volatile String lastBadHtml;
    private boolean retainingInstance;
    private AudioService audioService;
    /**
     * The running asset, file or stream metadata task, cancelled by the progress dialog's cancel
     * listener and in onDestroy.
     */
    TrackInfoTask metadataTask;

    /**
     * Managed dialog ids for showDialog, onCreateDialog and onPrepareDialog.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_GETTING_TRACK_INFO = 3;

    private static boolean activeFlag = true;

    /**
     * Bound cache service, or null; several context actions fall back to intents to
     * AudioCacheService without it.
     */
    private AudioCacheService cacheService;
    private AudioServiceReceiver audioServiceReceiver;
    private LocalBroadcastManager broadcastManager;
    private boolean cacheBound;
    /**
     * Request to play track 0 once both a playlist and a connected service exist.
     */
    private boolean autoPlayPending;
    /**
     * Refresh item from the options menu; null before the menu is created or when the refresh
     * action is removed.
     */
    private MenuItem refreshMenuItem;
    private static MivorioActivity.AdConfig activityHelper = new MivorioActivity.AdConfig();
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * The displayed playlist. After onServiceConnected finds the same playlist in the service,
     * this field refers to the service's own playlist object, so both share order and current
     * index.
     */
    private Playlist playlist;

    int themeId = -1;
    /**
     * Text last set as the track title, including the no_track string, which updateControls and
     * the receivers compare against.
     */
    private String statusText;

    private Toast statusToast = null;
    private PlaylistLoadTask pendingTask;
    private int primaryColor = 0xDFFFFFFF;
    private int accentColor = 0xDFFFFFFF;

    private View trackInfoView;

    /**
     * serviceBound turns true in onServiceConnected, while serviceBindRequested marks a
     * bindService call not yet undone; either one makes onStop unbind.
     */
    private boolean serviceBound = false;
    private boolean serviceBindRequested = false;
    /**
     * Track index from the launching intent, -1 when none.
     */
    private int autoPlayTrackIndex = -1;
    private PlayerType playbackType = PlayerType.STREAM;

    /**
     * Flags for the context menu entries; ringtone, notification and alarm start disabled and
     * sharing starts enabled.
     */
    private boolean ringtoneAllowed = false;
    private boolean notificationSoundAllowed = false;
    private boolean alarmSoundAllowed = false;

    private boolean shareAllowed = true;
    private boolean shareMenuEnabled = true;

    /**
     * Visibility phase of the blinking current-time text.
     */
    private boolean titleBlinkState = false;
    /**
     * Views looked up lazily by the setters below and cached; titleView is reset in playTrack and
     * onStop, and seekBar in onStop.
     */
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView titleView;
    private SeekBar seekBar;
    private ImageButton playButton;
    private ImageButton pauseButton;

    /**
     * Created on the main thread when the activity is constructed, so runnables posted to it run
     * on the main thread.
     */
    private final Handler handler = new Handler();
    private int rotation = -1;

    private PlaylistSyncTask syncTask;

    /**
     * Connects the bound AudioService to this screen. After updating the controls and starting the
     * blink for a paused playlist, it reconciles playlists. An empty or null service playlist
     * receives the local one; the same playlist makes the activity adopt the service's object and
     * rebind the adapter to it; a different non-empty playlist leaves both untouched. Pending
     * auto-play requests run last, because playTrack needs the service.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {

        @Override
        public final void onServiceConnected(ComponentName name, IBinder service) {
            // The service instance comes from the binder's serviceReference; later steps still
            // check audioService for null.
            audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
            serviceBound = true;
            updateControls();
            if (audioService != null && isPlayingPlaylist()) {
                if (audioService.getState() == AudioService.PlaybackState.Paused) {
                    if (titleBlinker != null) {
                        titleBlinker.start();
                    }
                }
            }
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist == null || servicePlaylist.size() == 0) {
                    // An empty service receives the local playlist with auto-resume off, ready for
                    // playTrack.
                    audioService.setPlaylist(playlist);
                    audioService.resumePosition = 0;
                    audioService.setAutoResume(false);
                } else if (playlist.isSamePlaylist(servicePlaylist)) {
                    // Sharing one object lets the list show the service's current track and order.
                    playlist = servicePlaylist;
                    audioService.resumePosition = 0;
                    audioService.setAutoResume(false);
                    PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(servicePlaylist);
                    }
                }
                // Auto-play runs here only when a local playlist exists; otherwise
                // refreshPlaylistView serves it once the playlist arrives.
                if (autoPlayTrackIndex >= 0) {
                    playTrack(autoPlayTrackIndex);
                    autoPlayTrackIndex = -1;
                    autoPlayPending = false;
                } else if (autoPlayPending) {
                    playTrack(0);
                    autoPlayPending = false;
                }
            }
            // Refreshes both indicators now that the service's modes can serve as fallbacks.
            updateModeIndicators();
        }

        // Called when the service's process is lost, not on unbindService; audioService is left
        // set.
        @Override
        public final void onServiceDisconnected(ComponentName name) {
            serviceBound = false;
        }
    };

    /**
     * On connect, the cache service is pointed at audio_cache.dat and Audio554138_cache.dat is
     * merged into it; on disconnect, the pending task reference is dropped.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {

        @Override
        public final void onServiceConnected(ComponentName name, IBinder service) {
            cacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
            cacheBound = true;
            cacheService.setCurrentCache("audio_cache.dat");
            cacheService.mergeCache("Audio554138_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            pendingTask = null;
        }
    };

    /**
     * Each tick flips the current-time text between visible and invisible, so a paused track
     * blinks its time rather than its title. hideTitleBlink stops it and makes the text visible
     * again.
     */
    private BlinkTimer titleBlinker = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                if (titleBlinkState) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                titleBlinkState = ! titleBlinkState;
            }
        }
    });

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Background pass that reconciles the cache service's per-item state with the files on disk
     * and with what the service is playing, and returns whether the list needs redrawing. The
     * activity field must be set before execute, and the work reads the activity's playlist and
     * services directly from the worker thread.
     */
    final class PlaylistSyncTask extends AsyncTask {
        Audio554138 activity;
        @Override
        protected final void onPostExecute(Object result) {
            Boolean refresh = (Boolean) result;
            if (! isCancelled()) {
                if (refresh) {
                    if (activity.recyclerView != null) {
                        RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
            }
        }

        @Override
        protected final void onCancelled() {
        }

        /**
         * A cached item keeps its flag only when caching is enabled and its file exists, and a
         * DOWNLOADED item becomes cached under the same test or goes back to NONE. With
         * auto-download on, QUEUED remote non-live items start downloading, and PLAYING or
         * STREAMING marks on items the service is not playing become STOPPED. For example, a
         * DOWNLOADED item whose file exists, with caching on, is flagged cached and sets refresh
         * to true.
         */
        @Override
        protected final Object doInBackground(Object[] params) {
            boolean refresh = false;

            if (activity.playlist != null && activity.cacheService != null) {
                // Caching being enabled is the condition for keeping cached files; with it off,
                // every cached flag on this playlist is cleared.
                boolean autoDelete = CacheSettings.isCacheEnabled();
                boolean autoDownload = CacheSettings.isAutoDownloadEnabled();
                if (activity.audioService != null) {
                    Playlist servicePlaylist = activity.audioService.getPlaylist();
                    boolean isServicePlaylist = activity.playlist.isSamePlaylist(servicePlaylist);
                    // For a playlist the service is not playing, currentItem is AudioItem.empty(),
                    // and trackPlaying is then only read behind isServicePlaylist checks.
                    AudioItem currentItem = isServicePlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();

                    int count = activity.playlist.size();
                    for (int j = 0; j < count && ! isCancelled(); j++) {
                        AudioItem item = activity.playlist.getItem(j);
                        if (item != null) {
                            String uri = item.uri;
                            boolean trackPlaying = item.matches(currentItem);
                            // Items unknown to the cache service skip the file checks but can
                            // still be marked with a playback state below.
                            if (activity.cacheService.containsItem(uri)) {
                                CacheItem cacheItem = activity.cacheService.getCacheItem(uri);
                                if (cacheItem.cached) {
                                    boolean keepFile =
                                        autoDelete &&
                                            activity.cacheService != null &&
                                            cacheItem.fileName != null &&
                                            cacheItem.fileName.length() > 0 &&
                                            new File(activity.cacheService.getItemPath(cacheItem.fileName)).exists();
                                    if (! keepFile) {
                                        activity.cacheService.setItemFlag(uri, false);
                                        refresh = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean keepFile =
                                        autoDelete &&
                                            activity.cacheService != null &&
                                            cacheItem.fileName != null &&
                                            cacheItem.fileName.length() > 0 &&
                                            new File(activity.cacheService.getItemPath(cacheItem.fileName)).exists();
                                    if (keepFile) {
                                        activity.cacheService.setItemFlag(uri, true);
                                    } else {
                                        activity.cacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                    refresh = true;
                                }
                                CacheItem.CacheState status = cacheItem.state;
                                if (autoDownload && status == CacheItem.CacheState.QUEUED) {
                                    if (item.isRemote()) {
                                        if (! item.type.isLiveStream()) {
                                            activity.cacheService.download(item.uri);
                                        }
                                    }
                                } else if (status == CacheItem.CacheState.PLAYING || status == CacheItem.CacheState.STREAMING) {
                                    // Only the current item of the playlist the service plays may
                                    // stay PLAYING or STREAMING.
                                    if (! isServicePlaylist || ! trackPlaying) {
                                        activity.cacheService.setItemStatus(uri, CacheItem.CacheState.STOPPED);
                                        refresh = true;
                                    }
                                }
                            }
                            // The service's current item gets STREAMING or PLAYING while playing
                            // and PAUSED while paused; in any other state, continue skips setting
                            // the refresh flag for it.
                            if (isServicePlaylist && trackPlaying) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.cacheService.setItemStatus(uri, CacheItem.CacheState.STREAMING);
                                    } else {
                                        activity.cacheService.setItemStatus(uri, CacheItem.CacheState.PLAYING);
                                    }
                                } else if (activity.audioService.isPaused()) {
                                    activity.cacheService.setItemStatus(uri, CacheItem.CacheState.PAUSED);
                                } else {
                                    continue;
                                }
                                refresh = true;
                            }
                        }
                    }
                } else {
                    // Without a service, only the file checks run and the playback states are left
                    // as they are.
                    int count = activity.playlist.size();
                    for (int j = 0; j < count && ! isCancelled(); j++) {
                        AudioItem item = activity.playlist.getItem(j);
                        if (item != null) {
                            String uri = item.uri;
                            if (activity.cacheService.containsItem(uri)) {
                                CacheItem cacheItem = activity.cacheService.getCacheItem(uri);
                                if (cacheItem.cached) {
                                    boolean keepFile =
                                        autoDelete &&
                                            activity.cacheService != null &&
                                            cacheItem.fileName != null &&
                                            cacheItem.fileName.length() > 0 &&
                                            new File(activity.cacheService.getItemPath(cacheItem.fileName)).exists();
                                    if (! keepFile) {
                                        activity.cacheService.setItemFlag(uri, false);
                                        refresh = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean keepFile =
                                        autoDelete &&
                                            activity.cacheService != null &&
                                            cacheItem.fileName != null &&
                                            cacheItem.fileName.length() > 0 &&
                                            new File(activity.cacheService.getItemPath(cacheItem.fileName)).exists();
                                    if (keepFile) {
                                        activity.cacheService.setItemFlag(uri, true);
                                    } else {
                                        activity.cacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                    refresh = true;
                                }
                            }
                        }
                    }
                }
            }
            return refresh;
        }
    }

    /**
     * Keeps the control bar in step with the service; every broadcast is ignored unless this
     * activity's playlist is the one the service plays.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!isPlayingPlaylist()) {
                return;
            }
            if ("com.mivorio.dev661033.app997082.broadcast.STATE_CHANGED".equals(action)) {
                String stateName = intent.getStringExtra("com.mivorio.dev661033.app997082.extra.STATE");
                int playerType = intent.getIntExtra("com.mivorio.dev661033.app997082.extra.PLAYER_TYPE", 0);
                // The state arrives as an enum constant name; valueOf throws on a null or unknown
                // name.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);
                switch (state) {
                    // Preparing already shows pause and resets the position, so the bar reacts
                    // before playback actually starts.
                    case Preparing: {
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        setPlayButtonsVisible(true);
                        hideTitleBlink();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                    }
                    break;
                    case Playing: {
                        updateControls();
                        setPlayButtonsVisible(true);
                        hideTitleBlink();
                    }
                    break;
                    // Pausing shows play and starts the blinking time text; Playing and Stopped
                    // end the blink through hideTitleBlink.
                    case Paused: {
                        setPlayButtonsVisible(false);
                        if (titleBlinker != null) {
                            titleBlinker.start();
                        }
                    }
                    break;
                    case Stopped: {
                        // The seek bar may have been nulled in onStop, so it is looked up again
                        // before the reset.
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        setPlayButtonsVisible(false);
                        hideTitleBlink();
                        // A leftover track title is blanked, while an existing no_track text
                        // stays.
                        if (statusText != null && ! statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                    }
                    break;
                }

                // Refresh the list so it reflects the new playback state
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.mivorio.dev661033.app997082.broadcast.POSITION_CHANGED".equals(action)) {
                int currentPosition;
                if (seekBar != null) {
                    // Position updates are dropped while the seek bar is unknown, for example
                    // after onStop.
                    currentPosition = intent.getIntExtra("com.mivorio.dev661033.app997082.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(currentPosition);
                    setCurrentTimeText(TimeFormatter.format(currentPosition));
                }
            } else if ("com.mivorio.dev661033.app997082.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // An empty or absent text becomes no_track. A non-empty text arriving while the
                // service is stopped is blanked, unless the title currently reads no_track or is
                // null, in which case the new text is shown.
                String title = intent.getStringExtra("com.mivorio.dev661033.app997082.extra.NOW_PLAYING_TEXT");
                if (title != null && title.length() != 0) {
                    AudioService service = audioService;
                    if (service != null) {
                        boolean clearPlaying = false;
                        if (service.getState() == AudioService.PlaybackState.Stopped) {
                            if (statusText != null) {
                                if (! statusText.equals(getString(R.string.no_track))) {
                                    clearPlaying = true;
                                }
                            }
                        }
                        if (clearPlaying) {
                            title = "";
                        }
                    }
                } else {
                    title = getString(R.string.no_track);
                }
                setTrackTitle(title);
            } else if ("com.mivorio.dev661033.app997082.broadcast.TRACK_CHANGED".equals(action)) {

            } else if ("com.mivorio.dev661033.app997082.broadcast.ERROR".equals(action)) {
                // A service error replaces the track title; with no message the title stays as it
                // is.
                String errorMessage = intent.getStringExtra("com.mivorio.dev661033.app997082.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }

    /**
     * Applies results from the playlist manager. For LOADED and EXPANDED it first notes whether
     * the service is using the current playlist or has none, captures the saved modes, then swaps
     * in the manager's playlist, syncs it with the service and redraws. When the service was on
     * the old playlist, it also hands the service the new one. NOT_LOADED falls back to expansion,
     * and among errors only ERROR_EXPANDING stops the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev661033.app997082.Audio554138.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // True when the service has no playlist or the same playlist as the activity;
                // false when no service is connected.
                boolean isServicePlaylist = true;
                if (audioService == null) {
                    isServicePlaylist = false;
                } else {
                    Playlist servicePlaylist = audioService.getPlaylist();
                    if (servicePlaylist != null && ! servicePlaylist.isSamePlaylist(playlist)) {
                        isServicePlaylist = false;
                    }
                }
                // The saved modes override whatever modes came with the loaded playlist.
                Playlist.RepeatMode savedRepeatMode = getRepeatMode();
                Playlist.ShuffleMode savedShuffleMode = getShuffleMode();

                Playlist newPlaylist = Audio554138_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = savedRepeatMode;
                    playlist.shuffleMode = savedShuffleMode;
                    syncPlaylists(playlist);
                    refreshPlaylistView();
                    updateModeIndicators();
                    // A loaded playlist is written back to the file at once; the EXPANDED branch
                    // skips this because the expand request already asked for a save.
                    savePlaylist();
                    if (isServicePlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.resumePosition = 0;
                    }
                    updateControls();
                    if (audioService != null) {
                        if (isPlayingPlaylist()) {
                            if (audioService.getState() == AudioService.PlaybackState.Paused) {
                                if (titleBlinker != null) {
                                    titleBlinker.start();
                                }
                            }
                        }
                    }
                }
            } else if ("com.mivorio.dev661033.app997082.Audio554138.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // A failed load rebuilds the playlist from the resource arrays through the
                // manager.
                expandPlaylist();
            } else if ("com.mivorio.dev661033.app997082.Audio554138.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean isServicePlaylist = true;
                if (audioService == null) {
                    isServicePlaylist = false;
                } else {
                    Playlist servicePlaylist = audioService.getPlaylist();
                    if (servicePlaylist != null && ! servicePlaylist.isSamePlaylist(playlist)) {
                        isServicePlaylist = false;
                    }
                }
                Playlist.RepeatMode savedRepeatMode = getRepeatMode();
                Playlist.ShuffleMode savedShuffleMode = getShuffleMode();

                Playlist newPlaylist = Audio554138_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = savedRepeatMode;
                    playlist.shuffleMode = savedShuffleMode;
                    syncPlaylists(playlist);
                    refreshPlaylistView();
                    updateModeIndicators();
                    if (isServicePlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.resumePosition = 0;
                    }
                }
                // The spinner stops even when the manager provided no playlist.
                stopRefreshSpinner();
            } else if ("com.mivorio.dev661033.app997082.Audio554138.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {

            } else if ("com.mivorio.dev661033.app997082.Audio554138.PlaylistManager.broadcast.ERROR".equals(action)) {
                // The manager's status name; valueOf throws on an unknown name.
                String statusString = intent.getStringExtra("com.mivorio.dev661033.app997082.PlaylistManager.extra.STATUS");
                if (statusString != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusString);
                    switch (status) {
                        case ERROR_SAVING:
                            break;
                        case ERROR_LOADING:
                            break;
                        case ERROR_EXPANDING: {
                            stopRefreshSpinner();
                        }
                        break;
                    }
                }
            }
        }
    }

    /**
     * Carries the service's position over to a new playlist and hands that playlist to the
     * service. Both callers assign the field before calling, so playlist and newPlaylist are the
     * same object here, and isEqualTo compares the service's playlist with the new one. A service
     * playlist that differs and is not the same playlist by isSamePlaylist makes this return
     * without handing anything over. Otherwise the current index is kept if it still points at the
     * service's current item, or else found again in newPlaylist, first by item and then by uri.
     */
    private void syncPlaylists(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                if (! servicePlaylist.isEqualTo(playlist)) {
                    if (! servicePlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    int currentIndex = servicePlaylist.getCurrentIndex();
                    // Example: the service's index is 4, but row 4 no longer holds its current
                    // item; the item is searched for in the new playlist and, if found at 6, the
                    // new playlist's current index becomes 6. A result of -1 leaves the new index
                    // unchanged.
                    if (currentIndex == -1 || ! AudioItem.same(servicePlaylist.getItem(currentIndex), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            currentIndex = newPlaylist.indexOf(currentItem);
                            if (currentIndex == -1) {
                                currentIndex = newPlaylist.indexOf(currentItem.uri);
                            }
                        } else {
                            currentIndex = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(currentIndex)) {
                        newPlaylist.setCurrentIndex(currentIndex);
                    }
                }
                // The new playlist also records the service's playback state.
                newPlaylist.playerState = audioService.getState();
            }
            // Also reached when the service has no playlist at all, which then receives the new
            // one.
            audioService.setPlaylist(newPlaylist);
            audioService.resumePosition = 0;
        }
    }

    /**
     * Yields "audio_event".
     */
    private static String getEventName() {
        String eventName = "Audio".toLowerCase() + "_event";
        return eventName;
    }

    // *** Track info display
    private void setTotalTimeText(String time) {
        if (totalTimeView == null) {
            totalTimeView = (TextView)Audio554138.this.findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(time);
        }
    }

    private void setCurrentTimeText(String time) {
        if (currentTimeView == null) {
            currentTimeView = (TextView)Audio554138.this.findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(time);
        }
    }

    /**
     * statusText is updated even when the view is absent, so the saved state and the no_track
     * comparisons stay in step with the requested title.
     */
    private void setTrackTitle(String title) {
        this.statusText = title;
        if (titleView == null) {
            titleView = (TextView)Audio554138.this.findViewById(R.id.track_title);
        }
        if (titleView != null) {
            titleView.setText(title);
        }
    }

    /**
     * Stops the blinker and makes the time text visible again, since blinking may have left it
     * invisible; when the time view was never looked up, the blinker is left as it is.
     */
    private void hideTitleBlink() {
        if (titleBlinker != null) {
            if (currentTimeView != null) {
                titleBlinker.stop();
                currentTimeView.setVisibility(View.VISIBLE);
            }
        }
    }
}
