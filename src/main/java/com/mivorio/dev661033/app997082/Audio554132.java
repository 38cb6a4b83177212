/*
 * Shows one playlist of audio tracks in a RecyclerView with play, pause, previous, next, shuffle,
 * repeat and seek controls, and drives playback through a bound AudioService. In onCreate the
 * playlist is either built directly from resource arrays or requested from the
 * Audio554132_PlaylistManager service, which answers through local broadcasts handled by
 * PlaylistManagerReceiver and hands playlists over through its static current-playlist slot.
 * onStart binds the player and registers three local receivers, and onStop saves, unbinds and
 * unregisters them. A row context menu opens a track-info dialog, sets a track as ringtone,
 * notification or alarm sound after a permission flow, shares it, or runs cache actions.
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
 * Serves as the click listener for the control buttons, the row context-menu source and the row
 * tap listener, so the adapter built in refreshPlaylistView receives this activity in all three
 * roles.
 */
public class Audio554132 extends MivorioActivity
    implements View.OnClickListener, PlaylistAdapter.ContextMenuListener,
        PlaylistAdapter.ItemClickListener {
    private static boolean autoPlayEnabled = true;
    /**
     * Static, so every instance of this activity shares one AdConfig; isAdEnabled asks it with the
     * key "none".
     */
    private static AdConfig activityConfig = new AdConfig();

    @Override protected final boolean isAdEnabled() {
        return activityConfig.isEnabled(this, "none");
    }

    /**
     * Returns a string-array resource as is; the caller decides what the entries mean.
     */
    @Override public final String[] getActivityClasses() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override protected final String getActivityType() {
        return "Audio";
    }

    @Override protected final String getActivityTitle() {
        return getString(R.string.Audio554132_activity_title);
    }

    /**
     * Inflates audio_main; every findViewById in onCreate, applyThemeColor and the control helpers
     * looks in this hierarchy, so it must run before those lookups.
     */
    @Override protected final void setContentLayout() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Set in onCreate and used by onStart and onStop to register and unregister the three
     * receivers, so onCreate has to run before either of them.
     */
    private LocalBroadcastManager localBroadcastManager;

    @Override public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setActivityTitle(R.string.Audio554132_activity_title);

        // The music controls are inflated from a stub; with NO_ID the inflated root keeps the id
        // from its own layout instead of taking one from the stub.
        ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(ViewStub.NO_ID);
            // If inflation produced nothing, the stub is hidden so no empty space is left for the
            // controls.
            if (stub.inflate() == null)
                stub.setVisibility(View.GONE);
        }

        // playButton and pauseButton are cached fields and are only looked up while still null;
        // setPlayControlsVisible uses the same lazy lookup, so either method may find them first.
        if (playButton == null)
            playButton = (ImageButton)findViewById(R.id.play);
        if (playButton != null)
            playButton.setOnClickListener(this);

        if (pauseButton == null)
            pauseButton = (ImageButton)findViewById(R.id.pause);
        if (pauseButton != null)
            pauseButton.setOnClickListener(this);

        // The prev, next, shuffle and repeat buttons are optional in the layout; each found one
        // routes to onClick, which branches on the view id.
        ImageButton button = (ImageButton)findViewById(R.id.prev);
        if (button != null)
            button.setOnClickListener(this);

        button = (ImageButton)findViewById(R.id.next);
        if (button != null)
            button.setOnClickListener(this);

        button = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (button != null)
            button.setOnClickListener(this);

        button = (ImageButton)findViewById(R.id.indicator_repeat);
        if (button != null)
            button.setOnClickListener(this);

        // The RecyclerView is used without a null check here and in playTrack and the receivers,
        // so audio_main must contain R.id.recycler.
        recyclerView = (RecyclerView)findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // accentColor starts at -1 and is filled once per instance; it is later passed to
        // AppInfo.getAppName when share text falls back to the app name.
        if (accentColor == -1)
            accentColor = AppInfo.getAppNameResId(this);

        // True when the activity is being recreated while the track-info dialog was open or a
        // lookup was running; it makes the playlist load below use a max age of 0 instead of one
        // day.
        boolean restoringTrackInfo;

        // These keys must match the ones written in onSaveInstanceState; a missing string key
        // comes back as null and TrackInfoScrollY defaults to 0.
        if (savedInstanceState != null) {
            restoringTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = restoringTrackInfo;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            // A saved in-progress lookup item counts as restoring track info, even when the dialog
            // itself was not yet showing.
            trackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (trackInfoItem != null)
                restoringTrackInfo = true;
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            statusText = savedInstanceState.getString("StatusText");
            // The restored title text is pushed straight to the title view, which also stores it
            // back into statusText.
            if (statusText != null)
                setTrackTitle(statusText);

            refreshProgressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            refreshActionNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        else {
            restoringTrackInfo = false;
        }

        Intent intent = getIntent();
        // The autoplay index is read only on a fresh launch, so recreating the activity after
        // rotation does not start the track a second time; -1 means no autoplay.
        if (intent != null && savedInstanceState == null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        // pendingAutoPlay is cleared on every create; refreshPlaylistView and onServiceConnected
        // consume it only when set elsewhere.
        pendingAutoPlay = false;

        // When the manager is idle the playlist source is decided now; when it is already loading
        // or expanding, the result arrives later through PlaylistManagerReceiver.
        if (!Audio554132_PlaylistManager.isLoadingOrExpanding(this)) {
            // An expandable playlist is built by the manager service from the same resource
            // arrays; a non-expandable one is built right here.
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Audio554132_track_types,
                    R.array.Audio554132_track_files);

            if (playlistExpandable) {
                // Expandable playlists get a refresh action in the options menu, which
                // onCreateOptionsMenu keeps only while this flag is set.
                refreshActionNeeded  = true;

                // 1440 × 1000 × 60 = 86,400,000 ms, one day, on a normal start; when track info is
                // showing or being restored the max age is 0, and the value goes out as the
                // max-age extra of the load request.
                long expiryMillis = !showingTrackInfo && !restoringTrackInfo ? 1440l * 1000l * 60l : 0L;
                loadPlaylist(expiryMillis);
            }
            else {
                // The folder "Audio554132/playlist_58" is the same one expandPlaylist uses and the
                // default in onPrepareDialog, where it prefixes asset paths.
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.folder = "Audio554132/playlist_58";

                Playlist.PlaylistBuilder trackBuilder = builder.addTracks(this,
                        R.array.Audio554132_track_files,
                        R.array.Audio554132_track_titles,
                        R.array.Audio554132_track_descriptions,
                        R.array.Audio554132_track_types);
                // Modes come from getShuffleMode and getRepeatMode, so the values the user saved
                // in preferences win over anything in the arrays.
                trackBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
                trackBuilder.shuffleMode = getShuffleMode();
                trackBuilder.repeatMode = getRepeatMode();
                // The id is the activity's class name, the same value expandPlaylist sets, so both
                // paths yield playlists with one id for isSamePlaylist checks.
                trackBuilder.id = getClass().getName();
                playlist = trackBuilder.build();

                // Creates or updates the adapter, restores the scroll position and may start
                // autoplay if the service is already bound.
                refreshPlaylistView();
            }
        }
        else {
            // On a fresh start while the manager is busy, expandability is worked out here; after
            // recreation the restored flags already hold it.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this,
                        R.array.Audio554132_track_types,
                        R.array.Audio554132_track_files);
                refreshActionNeeded = playlistExpandable;
            }
            // If the menu does not exist yet, startRefreshAnimation only records a pending flag
            // that onCreateOptionsMenu applies.
            if (Audio554132_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }

        // Hardware volume keys then adjust the music stream while this activity is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        LinearLayout layout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdHelper.loadAd(this, layout);

        WindowManager wm = (WindowManager)getSystemService(WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        // Stores the current rotation value; getRotation returns one of the Surface rotation
        // constants.
        if (display != null)
            displayRotation = display.getRotation();

        // -1 asks applyThemeColor for the colors from the toolbar theme.
        applyThemeColor(-1);
    }

    /**
     * ARGB literals: white with alpha 0xdf, used until applyThemeColor derives colors from the
     * theme.
     */
    private int primaryColor = 0xdfffffff;
    private int secondaryColor = 0xdfffffff;

    /**
     * -1 means "use the theme default", so opaque white, which is also -1 as an int, cannot be
     * passed as an explicit color and is read as the default.
     */
    private void applyThemeColor(int newColor) {
        if (newColor == -1) {
            // default
            int attrId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
            // A zero attribute id means the theme defines no toolbar_theme, and primaryColor keeps
            // its previous value.
            if (attrId != 0) {
                primaryColor = ThemeUtils.getControlColor(ThemeUtils.getTextColor(this, attrId));
            }
        }
        else {
            primaryColor = newColor;
        }

        // secondaryColor starts equal to primaryColor and is replaced only when the theme
        // attribute exists.
        secondaryColor = primaryColor;
        int attrId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
        if (attrId != 0) {
            secondaryColor = ThemeUtils.getSecondaryColor(ThemeUtils.getTextColor(this, attrId), primaryColor);
        }

        // Play, pause, prev, next, title and time texts take primaryColor; the shuffle and repeat
        // indicators take secondaryColor until updateShuffleIcon or updateRepeatIcon switch an
        // active mode to primary.
        ImageView img = (ImageView)findViewById(R.id.play);
        if (img != null)
            img.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);

        img = (ImageView)findViewById(R.id.pause);
        if (img != null)
            img.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);

        TextView textView= (TextView)findViewById(R.id.track_title);
        if (textView != null)
            textView.setTextColor(primaryColor);

        textView= (TextView)findViewById(R.id.time_current);
        if (textView != null)
            textView.setTextColor(primaryColor);

        img = (ImageView)findViewById(R.id.prev);
        if (img != null)
            img.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);

        img = (ImageView)findViewById(R.id.next);
        if (img != null)
            img.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);

        img = (ImageView)findViewById(R.id.indicator_shuffle);
        if (img != null)
            img.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);

        img = (ImageView)findViewById(R.id.indicator_repeat);
        if (img != null)
            img.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);

        textView= (TextView)findViewById(R.id.time_total);
        if (textView != null)
            textView.setTextColor(primaryColor);
    }

    /**
     * A contentColor of -1 leaves the controls background as it is; titleContentColor is
     * forwarded, where -1 again means the theme default.
     */
    @Override
    protected  final void onToolbarColorsChanged(int contentColor, int titleContentColor) {
        if (contentColor != -1) {
            controlsBackgroundColor = contentColor;

            // The controls are looked up by the stub's id as a LinearLayout, so the inflated root
            // must carry that id and be a LinearLayout for the background to change.
            LinearLayout layout = (LinearLayout)findViewById(R.id.music_controls);
            if (layout != null)
                layout.setBackgroundColor(controlsBackgroundColor);
        }

        applyThemeColor(titleContentColor);
    }

    /**
     * Returns "audio_event", built by lower-casing the type string.
     */
    private static String getEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    @Override public void onStart() {
        super.onStart();

        // Reads the player type again on every start, overwriting the STREAM default.
        playerType = PodcastPreferences.getPlayerType(this);

        // Both flags keep onStart and playTrack from binding a second time; they are reset
        // together only in onStop.
        if (!serviceBound && !bindRequested) {
            bindRequested = true;
            Intent i = new Intent("com.mivorio.dev661033.app997082.audio.action.START", null,
                    this, AudioService.class);
            // Binds with a START action and player type 0; BIND_AUTO_CREATE creates the service if
            // it is not running.
            i.putExtra("com.mivorio.dev661033.app997082.extra.PLAYER_TYPE", 0);
            bindService(i, playerConnection, BIND_AUTO_CREATE);
        }

        // Each receiver is created only while its field is null and onStop nulls it after
        // unregistering, so each start and stop pair registers it once.
        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev661033.app997082.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev661033.app997082.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev661033.app997082.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev661033.app997082.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev661033.app997082.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null)
                localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
        }

        if (setRingtoneReceiver == null) {
            // Only the ringtone service's RINGTONE_SET and ERROR results are delivered to
            // SetRingtoneReceiver.
            IntentFilter filter = new IntentFilter("com.mivorio.dev661033.app997082.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev661033.app997082.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null)
                localBroadcastManager.registerReceiver(setRingtoneReceiver, filter);
        }

        if (playlistManagerReceiver == null) {
            // Covers every manager result: loaded, not loaded, saved, expanded and error.
            IntentFilter filter = new IntentFilter("com.mivorio.dev661033.app997082.Audio554132.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev661033.app997082.Audio554132.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev661033.app997082.Audio554132.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev661033.app997082.Audio554132.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev661033.app997082.Audio554132.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null)
                localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
        }

        // audioService is cleared only in onDestroy, so after a restart this can draw from the
        // earlier reference until onServiceConnected replaces it; with no service it shows the
        // disabled "no track" state.
        refreshPlayerUi();
    }

    @Override protected void onRestart() {
        super.onRestart();

        // Only expandable playlists resync with the manager on restart: an EXPANDED status
        // triggers another expansion, SAVED triggers a load with a one-day max age, and any other
        // status does nothing.
        if (playlistExpandable) {
            AdHelper.refresh();
            PlaylistStatus status = Audio554132_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED)
                expandPlaylist();
            else if (status == PlaylistStatus.SAVED)
                loadPlaylist(1440l * 1000l * 60l);
        }
    }

    @Override public void onResume() {
        super.onResume();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override public void onPause() {
        super.onPause();

        // Stores the scroll position and the playlist's player state and index in the activity
        // preferences each time the activity leaves the foreground.
        saveListState();
        // Cleared here after onRetainCustomNonConfigurationInstance set it during a configuration
        // change.
        configurationChanging = false;
    }

    @Override public final void reloadAds() {
        super.reloadAds();
        LinearLayout layout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdHelper.loadAd(this, layout);
    }

    @Override public void onStop() {
        super.onStop();

        // No save is requested while the manager is already saving or expanding; the expansion
        // request itself asks for a save afterwards.
        if (playlistExpandable && !Audio554132_PlaylistManager.isSavingOrExpanding(this))
            savePlaylist();

        // Cancels a running cache-state task with interruption and drops it, so its onPostExecute
        // is skipped.
        if (loadTask != null) {
            loadTask.cancel(true);
            loadTask = null;
        }

        // unbindService also applies when a bind was requested but the service has not connected
        // yet, because bindService already registered the connection.
        if (serviceBound || bindRequested) {
            unbindService(playerConnection);
            serviceBound = false;
            bindRequested = false;
        }

        if (audioServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (setRingtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }

        if (playlistManagerReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        // Nulling the title view and seek bar makes setTrackTitle, refreshPlayerUi and
        // resetSeekBar look them up again after the next start; with seekBar null the progress
        // runnable stops rescheduling itself.
        titleView = null;
        seekBar = null;

        // Leaves the time text visible and collapses the refresh action so neither animation keeps
        // running while stopped.
        stopBlinking();
        stopRefreshAnimation();
    }

    @Override
    public void onDestroy() {
        // Cancels a running track-info lookup; onSaveInstanceState has already run, so clearing
        // trackInfoItem here does not change the saved bundle.
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        trackInfoItem = null;

        audioService = null;
        super.onDestroy();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks that the activity is being destroyed for a configuration change; onPause clears
        // the flag again.
        configurationChanging = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // The lookup item is saved only while a lookup is running, and onCreate treats its
        // presence as a restore of track info.
        if (trackInfoItem != null)
            outState.putParcelable("GettingTrackInfo", trackInfoItem);
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is read from the live dialog view only while the info dialog is
        // showing; otherwise the last stored trackInfoScrollY value is not written.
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
        outState.putBoolean("StartProgressWhenActionReady", refreshProgressPending);
        outState.putBoolean("NeedRefreshAction", refreshActionNeeded);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        // Always call the superclass so it can restore the view hierarchy
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * The manager receives an empty playlist carrying folder, source, modes and id through its
     * static slot, plus resource ids for files, titles, descriptions and types; the filled
     * playlist comes back through PlaylistManagerReceiver's PLAYLIST_EXPANDED branch, which reads
     * the same slot.
     */
    private void expandPlaylist() {
        // The application context is used for the request so it is not tied to this activity
        // instance.
        Intent i = new Intent("com.mivorio.dev661033.app997082.Audio554132.PlaylistManager.action.EXPAND",
                null, getApplicationContext(), Audio554132_PlaylistManager.class);

        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.folder = "Audio554132/playlist_58";
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.id = getClass().getName();
        Audio554132_PlaylistManager.setCurrentPlaylist(builder.build());

        i.putExtra("com.mivorio.dev661033.app997082.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio554132_track_files);
        i.putExtra("com.mivorio.dev661033.app997082.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio554132_track_titles);
        i.putExtra("com.mivorio.dev661033.app997082.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio554132_track_descriptions);
        i.putExtra("com.mivorio.dev661033.app997082.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio554132_track_types);
        i.putExtra("com.mivorio.dev661033.app997082.PlaylistManager.extra.FILENAME",
                "Audio554132_playlist.json");
        // Asks the manager to also write the expanded playlist to Audio554132_playlist.json, which
        // is why onStop skips its own save while expanding.
        i.putExtra("com.mivorio.dev661033.app997082.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(i);

        // The spinner is stopped by the EXPANDED broadcast, by an ERROR_EXPANDING status, or by
        // onStop.
        startRefreshAnimation();
    }

    /**
     * Creates the adapter on first call and afterwards only swaps the playlist into it, restores
     * the saved scroll position, then handles pending autoplay when both playlist and service
     * exist.
     */
    private void refreshPlaylistView() {
        if (recyclerView == null)
            return;

        if (recyclerView.getAdapter() == null) {
            PlaylistAdapter adapter = new PlaylistAdapter(this, this, this, playlist,
                    R.layout.audio_list_row_audio554132);
            recyclerView.setAdapter(adapter);
        }
        else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null)
                adapter.setPlaylist(playlist);
        }

        restoreListPosition();

        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean playerIsCurrent = playlist.isSamePlaylist(audioService.getPlaylist());
                // && binds tighter than ||, so this plays when the service is stopped, or paused
                // on a different playlist; a track of this playlist that is paused stays paused.
                if (audioService.isStopped() || audioService.isPaused() && !playerIsCurrent) {
                    playTrack(autoPlayTrack);
                }
                // The autoplay index is consumed even when playback was not started, so it is
                // tried only once.
                autoPlayTrack = -1;
            }
            else if (pendingAutoPlay) {
                boolean playerIsCurrent = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || audioService.isPaused() && !playerIsCurrent) {
                    playTrack(0);
                }
            }
            // Without a service both autoplay values survive, and onServiceConnected consumes them
            // once binding completes.
            pendingAutoPlay = false;
       }
    }

    @Override public final void onItemClick(int position) {
        // Negative positions such as RecyclerView.NO_POSITION (-1) are ignored.
        if (position < 0)
            return;

        playTrack(position);

        getEventName();
        getString(R.string.Audio554132_activity_title);
    }

     /**
      * Moves the local cursor, then hands the whole playlist to the service with resume position 0
      * and auto-resume off, and sends a play request with the track index; nothing happens without
      * an adapter item or a service reference.
      */
     private void playTrack(int trackPosition) {
        if (playlist != null)
            playlist.setCurrentIndex(trackPosition);
        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
        AudioItem item = adapter != null ? adapter.getItem(trackPosition) : null;
        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.resumePosition = 0;
            audioService.setAutoResume(false);

            Intent i = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            i.putExtra("com.mivorio.dev661033.app997082.extra.TRACK_INDEX", trackPosition);
            startService(i);
            // Clearing titleView makes the next refreshPlayerUi overwrite the title with the
            // service's now-playing text.
            titleView = null;
            // When unbound, the play intent is reused for binding and onServiceConnected redraws
            // the UI; when bound, the UI is redrawn right away.
            if (!serviceBound) {
                bindRequested = true;
                bindService(i, playerConnection, BIND_AUTO_CREATE);
            }
            else
                refreshPlayerUi();
        }
    }

    /**
     * serviceBound is true from onServiceConnected until disconnect or onStop; bindRequested is
     * true from any bindService call until onStop.
     */
    private boolean serviceBound = false;
    private boolean bindRequested = false;
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * On connect, this reconciles the activity's playlist with the player's, refreshes the
     * controls and runs any autoplay that waited for the service.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            // The service is reached through the binder's serviceReference and the result may be
            // null, which the checks below allow for.
            audioService = (AudioService) ((ServiceBinder) binder).serviceReference.get();
            serviceBound = true;

            refreshPlayerUi();

            // A paused track of this playlist makes the elapsed time blink.
            if (audioService != null && isCurrentPlaylistPlaying() &&
                    audioService.getState() == AudioService.PlaybackState.Paused)
                startBlinking();

            if (playlist != null && audioService != null) {
                Playlist ap = audioService.getPlaylist();
                // If the player holds a non-empty playlist with the same id, the activity adopts
                // that object so both share one current index and order; if the player's playlist
                // is empty or missing, it gets the activity's; a different non-empty playlist is
                // left alone.
                if (ap != null && ap.size() != 0) {
                    if (playlist.isSamePlaylist(ap)) {
                        playlist = ap;
                        audioService.resumePosition = 0;
                        audioService.setAutoResume(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null)
                            adapter.setPlaylist(ap);
                    }
                } else {
                    audioService.setPlaylist(playlist);
                    audioService.resumePosition = 0;
                    audioService.setAutoResume(false);
                }
                // Autoplay that refreshPlaylistView could not run before binding is done here,
                // explicit index first, else track 0.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    pendingAutoPlay = false;
                } else if (pendingAutoPlay) {
                    playTrack(0);
                    pendingAutoPlay = false;
                }
            }
            // Icons are redrawn because getShuffleMode and getRepeatMode can now fall back to the
            // service.
            updateShuffleIcon(getShuffleMode());
            updateRepeatIcon(getRepeatMode());
        }
        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Only the flag is cleared; audioService keeps its reference until onDestroy.
            serviceBound = false;
        }
    };

    /**
     * A separate preferences file holding REPEAT_MODE and PLAYLIST_MODE, distinct from the
     * activity preferences used for the list position.
     */
    private SharedPreferences getPlayerPreferences() {
        return getSharedPreferences("com.mivorio.dev661033.app997082.AudioActivity",
                Context.MODE_PRIVATE);
    }

    /**
     * Applies the mode to the service and the local playlist, redraws the icon, and stores the
     * enum name, which getSavedRepeatMode reads back with valueOf, so renaming a constant
     * invalidates saved values.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String statusMessage) {
        if (audioService != null)
            audioService.setRepeatMode(repeatMode);
        if (playlist != null)
            playlist.repeatMode = repeatMode;

        updateRepeatIcon(repeatMode);

        SharedPreferences playerPreferences = getPlayerPreferences();
        if (playerPreferences != null) {
            SharedPreferences.Editor editor = playerPreferences.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                // commit writes synchronously, so the new value is read back at once by
                // getRepeatMode.
                editor.commit();
            }
        }

        // The options menu passes null and gets no toast; the indicator button passes a message.
        if (statusMessage != null && statusMessage.length() > 0)
            showToast(statusMessage);
    }

    /**
     * Shuffles the local playlist, then reshuffles the player's playlist only if hasSameOrder
     * reports a different order from the local one, or there is no local playlist, and finally
     * saves PLAYLIST_MODE.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String statusMessage) {
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE)
                playlist.shuffle();
        }
        Playlist ap = audioService != null ? audioService.getPlaylist() : null;
        if (ap != null) {
            ap.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE &&
                    (playlist != null ? !ap.hasSameOrder(playlist) : true))
                ap.shuffle();
        }
        updateShuffleIcon(shuffleMode);

        SharedPreferences playerPreferences = getPlayerPreferences();
        if (playerPreferences != null) {
            SharedPreferences.Editor editor = playerPreferences.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }

        if (statusMessage != null && statusMessage.length() > 0)
            showToast(statusMessage);
    }

    /**
     * The saved preference wins; getSavedRepeatMode returns null only when there is no preferences
     * object, since a missing key yields OFF, so the playlist and service fallbacks are reached
     * only in that case.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode savedMode = getSavedRepeatMode();
        if (savedMode == null) {
            if (playlist != null)
                savedMode = playlist.repeatMode;
            else if (audioService != null)
                savedMode = audioService.getRepeatMode();
            else
                savedMode = Playlist.RepeatMode.OFF;
        }
        return savedMode;
    }

    /**
     * Same order as getRepeatMode: with no stored key the result is SEQUENTIAL even if the
     * playlist or service is shuffling.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode savedMode = getSavedShuffleMode();
        if (savedMode == null) {
            if (playlist != null)
                savedMode = playlist.shuffleMode;
            else if (audioService != null)
                savedMode = audioService.getShuffleMode();
            else
                savedMode = Playlist.ShuffleMode.SEQUENTIAL;
        }
        return savedMode;
    }

    private Playlist.RepeatMode getSavedRepeatMode() {
        Playlist.RepeatMode savedMode = null;
        SharedPreferences playerPreferences = getPlayerPreferences();
        if (playerPreferences != null) {
            String defVal = Playlist.RepeatMode.OFF.name();
            String modeName = playerPreferences.getString("REPEAT_MODE", defVal);
            // valueOf throws IllegalArgumentException if the stored name is not a RepeatMode
            // constant.
            savedMode = Playlist.RepeatMode.valueOf(modeName);
        }
        return savedMode;
    }

    private Playlist.ShuffleMode getSavedShuffleMode() {
        Playlist.ShuffleMode savedMode = null;
        SharedPreferences playerPreferences = getPlayerPreferences();
        if (playerPreferences != null) {
            String defVal = Playlist.ShuffleMode.SEQUENTIAL.name();
            String modeName = playerPreferences.getString("PLAYLIST_MODE", defVal);
            // valueOf throws IllegalArgumentException if the stored name is not a ShuffleMode
            // constant.
            savedMode = Playlist.ShuffleMode.valueOf(modeName);
        }
        return savedMode;
    }

    /**
     * Scrolls to the stored first visible row; without a stored value the list scrolls to row 0.
     */
    private void restoreListPosition() {
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            int index = prefs.getInt("listIndex", 0);
            if (layoutManager != null)
                layoutManager.scrollToPosition(index);
        }
    }

    private void saveListState() {
        if (layoutManager == null)
            return;
        // -1 comes back when no row is completely visible, such as an empty list or a row taller
        // than the screen, and is stored as 0.
        int offset = layoutManager.findFirstCompletelyVisibleItemPosition();
        if (offset == -1)
            offset = 0;
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putInt("listIndex", offset);
                if (playlist != null) {
                    // Requires playerState to be non-null whenever a playlist exists, since name()
                    // is called on it.
                    String stateName = playlist.playerState.name();
                    editor.putString("playerState", stateName);
                    editor.putInt("currentTrack", playlist.getCurrentIndex());
                }
                editor.commit();
            }
        }
    }

    /**
     * The share item is forced into the action bar with an icon when enabled, and the refresh item
     * is kept only for expandable playlists; a spinner requested before the menu existed is
     * started here.
     */
    @Override public boolean onCreateOptionsMenu(Menu menu) {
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
        }
        else {
            menu.removeItem(R.id.share);
        }

        if (refreshActionNeeded) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (refreshProgressPending)
                startRefreshAnimation();
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        // The result comes from the base class's createOptionsMenu, which receives the inflater
        // and the built menu.
        return super.createOptionsMenu(inflater, menu);
    }

    /**
     * Checks the submenu entries that match the current modes; any shuffle mode other than
     * SEQUENTIAL checks "on", and any repeat mode other than the two named cases checks "off".
     */
    @Override public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem menuItem = menu.findItem(R.id.shuffle_mode);
        if (menuItem != null) {
            SubMenu subMenu = menuItem.getSubMenu();
            if (subMenu != null) {
                Playlist.ShuffleMode savedMode = getShuffleMode();
                menuItem = subMenu.findItem(savedMode == Playlist.ShuffleMode.SEQUENTIAL ?
                        R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (menuItem != null)
                    menuItem.setChecked(true);
            }
        }

        menuItem = menu.findItem(R.id.repeat_mode);
        if (menuItem != null) {
            SubMenu subMenu = menuItem.getSubMenu();
            if (subMenu != null) {
                Playlist.RepeatMode savedMode = getRepeatMode();
                int menuId = R.id.repeat_mode_off;
                switch (savedMode) {
                    case ONE_TRACK:
                        menuId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        menuId = R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                }
                menuItem = subMenu.findItem(menuId);
                if (menuItem != null)
                    menuItem.setChecked(true);
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Cases that set handled return true; the rest, including the shuffle cases, also go to
        // super.
        boolean handled = false;

        switch (item.getItemId()) {
            case R.id.refresh:
                // Saves the scroll position first so refreshPlaylistView restores it once the
                // expanded playlist arrives.
                saveListState();
                expandPlaylist();
                getEventName();
                getString(R.string.Audio554132_activity_title);
                handled = true;
                break;
            case R.id.repeat_mode_single:
                // Repeat changes from the menu apply only when a playlist exists.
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
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            case R.id.share:
                String sendText = "";

                // Share text comes from the player when it has a current track, skipping the "no
                // track" placeholder; for a remote item the URI is appended after a space, giving
                // "<formatted listening_to text> <uri>".
                if (audioService != null && audioService.hasCurrentTrack()) {
                    String trackTitle = audioService.getNowPlayingText();
                    if (trackTitle != null && trackTitle.length() > 0 &&
                            !trackTitle.equals(getString(R.string.no_track))) {
                        sendText = getString(R.string.listening_to, trackTitle);
                    }
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.isRemote()) {
                        if (sendText.length() > 0)
                            sendText = sendText + " ";
                        sendText = sendText + currentItem.uri;
                    }
                }
                else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    sendText = getNowPlayingText(playlist.getCurrentItem());
                }

                // With nothing else to say, the text names the app through listening_to.
                if (sendText.length() == 0)
                    sendText = getString(R.string.listening_to, AppInfo.getAppName(this, accentColor));

                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, sendText);
                startActivity(shareIntent);
                handled = true;
                break;
            case R.id.stop:
                if (audioService != null) {
                    // Sends the service's own stop action to its class.
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                handled = true;
                break;
            case R.id.goto_current_track:
                // Scrolls only when the playlist has a current index; otherwise a long toast
                // reports there is none.
                if (playlist != null && playlist.getCurrentIndex() != -1) {
                    layoutManager.scrollToPosition(playlist.getCurrentIndex());
                } else {
                    Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                }
                handled = true;
                break;
            default:
                break;
        }

        return handled || super.onOptionsItemSelected(item);
    }

    /**
     * True whenever the service holds a playlist that isSamePlaylist matches, whether or not it is
     * playing; callers check playback state separately.
     */
    private boolean isCurrentPlaylistPlaying() {
        return audioService != null && playlist != null &&
                playlist.isSamePlaylist(audioService.getPlaylist());
    }

    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int position) {
        // Each menu entry uses the row position as its item id and the action as its group id,
        // which onContextItemSelected decodes; the ringtone entry also needs telephony.
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(MENU_GROUP_TRACK_INFO, position, 0, R.string.audio_context_menu_track_info);
            } else
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            if (ringtoneEnabled && isTelephonyAvailable())
                menu.add(RINGTONE_CATEGORY, position, 0, R.string.audio_context_menu_ringtone);
            if (notificationSoundEnabled)
                menu.add(NOTIFICATION_SOUND_CATEGORY, position, 0, R.string.audio_context_menu_notification_sound);
            if (alarmSoundEnabled)
                menu.add(ALARM_SOUND_CATEGORY, position, 0, R.string.audio_context_menu_alarm_sound);
            if (shareEnabled)
                menu.add(SHARE_CATEGORY, position, 0, R.string.audio_context_menu_share);
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem menuItem) {
        // The position is carried in the item id; -1 skips every action and goes to super.
        int position = menuItem.getItemId();
        if (position != -1) {
            Intent serviceIntent;
            switch (menuItem.getGroupId()) {
                case MENU_GROUP_TRACK_INFO:
                    if (playlist != null) {
                        AudioItem item = playlist.getItem(position);
                        if (item != null) {
                            // The item is stored before showDialog, because onPrepareDialog for
                            // this dialog reads trackInfoItem to start the lookup.
                            trackInfoItem = item;
                            showDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                    break;
                case RINGTONE_CATEGORY:
                    // Write-settings access is checked first; with it, the storage permission
                    // check follows, and without it the user is sent to the settings screen and
                    // onActivityResult resumes the action.
                    if (ringtoneEnabled) {
                        if (canWriteSettings())
                            checkSoundPermission(RINGTONE_CATEGORY, position);
                        else
                            checkSettingsPermission(RINGTONE_CATEGORY, position);
                    }
                    break;
                case NOTIFICATION_SOUND_CATEGORY:
                    if (notificationSoundEnabled) {
                        if (canWriteSettings())
                            checkSoundPermission(NOTIFICATION_SOUND_CATEGORY, position);
                        else
                            checkSettingsPermission(NOTIFICATION_SOUND_CATEGORY, position);
                    }
                    break;
                case ALARM_SOUND_CATEGORY:
                    if (alarmSoundEnabled) {
                        if (canWriteSettings())
                            checkSoundPermission(ALARM_SOUND_CATEGORY, position);
                        else
                            checkSettingsPermission(ALARM_SOUND_CATEGORY, position);
                    }
                    break;
                case SHARE_CATEGORY:
                    if (shareEnabled) {
                        serviceIntent = null;

                        // Builds a plain-text share of the chosen row, falling back to the app
                        // name when the row formats to empty text.
                        if (playlist != null) {
                            AudioItem item = playlist.getItem(position);
                            if (item != null) {
                                String sendText = getNowPlayingText(item);

                                if (sendText.length() == 0)
                                    sendText = getString(R.string.listening_to, AppInfo.getAppName(this, accentColor));

                                serviceIntent = new Intent(Intent.ACTION_SEND);
                                serviceIntent.setType("text/plain");
                                serviceIntent.putExtra(Intent.EXTRA_TEXT, sendText);
                            } else
                                Toast.makeText(this, R.string.error_could_not_get_selected_item,
                                        Toast.LENGTH_LONG).show();
                        } else
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();

                        if (serviceIntent != null)
                            startActivity(serviceIntent);
                    }
                    break;
                case 11:
                    // For a remote, non-live row this builds a play request for AudioService,
                    // wraps it and a playlist-load request in PendingIntents, and asks the cache
                    // service to download and then fire the play request.
                    if (playlist != null) {
                        AudioItem item = playlist.getItem(position);
                        if (item != null && item.isRemote() && !item.type.isLiveStream()) {
                            // Distinct request codes from IdGenerator keep the two PendingIntents
                            // apart, since getService returns one shared PendingIntent for equal
                            // intents with the same request code.
                            int cancelId = IdGenerator.next();
                            Playlist ap = playlist;
                            String title = item.title;
                            Intent playIntent = new Intent("com.mivorio.dev661033.app997082.audio.action.PLAY",
                                    null, this, AudioService.class);
                            playIntent.putExtra("com.mivorio.dev661033.app997082.extra.TRACK_INDEX", position);
                            playIntent.putExtra("com.mivorio.dev661033.app997082.extra.PLAYER_TYPE", 0);
                            if (ap != null)
                                playIntent.putExtra("com.mivorio.dev661033.app997082.extra.PLAYLIST_ID", ap.id);
                            playIntent.putExtra("com.mivorio.dev661033.app997082.extra.PLAYLIST_MANAGER_PREFIX",
                                    Audio554132_PlaylistManager.getActionPrefix());
                            if (title != null && !title.isEmpty())
                                playIntent.putExtra("com.mivorio.dev661033.app997082.extra.TITLE", title);
                            Intent loadIntent = Audio554132_PlaylistManager.createLoadIntent(this,
                                    "Audio554132_playlist.json");
                            // The player is given a PendingIntent that reloads
                            // Audio554132_playlist.json through the manager.
                            playIntent.putExtra("com.mivorio.dev661033.app997082.extra.PLAYLIST_LOAD_INTENT",
                                    PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
                            PendingIntent playPi = PendingIntent.getService(this, cancelId, playIntent, 0);
                            if (playPi != null) {
                                // With no bound cache service, the same download-and-autoplay
                                // request is sent as a DOWNLOAD intent to AudioCacheService.
                                if (cacheService != null)
                                    cacheService.startDownload(item.uri, false, true, playPi);
                                else {
                                    Intent cacheIntent = new Intent("com.mivorio.dev661033.app997082.AudioCache.action.DOWNLOAD",
                                            null, getApplicationContext(), AudioCacheService.class);
                                    cacheIntent.putExtra("com.mivorio.dev661033.app997082.extra.FROM_URI", item.uri);
                                    cacheIntent.putExtra("com.mivorio.dev661033.app997082.extra.AUTOPLAY", true);
                                    cacheIntent.putExtra("com.mivorio.dev661033.app997082.extra.AUTOPLAY_INTENT", playPi);
                                    startService(cacheIntent);
                                }
                                getEventName();
                                getString(R.string.Audio554132_activity_title);
                            } else
                                Toast.makeText(this, R.string.error_unable_to_start_audio_service,
                                        Toast.LENGTH_LONG).show();
                        }
                    }
                    break;
                case 12:
                    // Downloads a remote, non-live row without autoplay, through the bound service
                    // or a DOWNLOAD intent.
                    if (playlist != null) {
                        AudioItem item = playlist.getItem(position);
                        if (item != null && item.isRemote() && !item.type.isLiveStream()) {
                            if (cacheService != null)
                                cacheService.download(item.uri);
                            else {
                                Intent cacheIntent = new Intent("com.mivorio.dev661033.app997082.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                cacheIntent.putExtra("com.mivorio.dev661033.app997082.extra.FROM_URI", item.uri);
                                cacheIntent.putExtra("com.mivorio.dev661033.app997082.extra.AUTOPLAY", false);
                                startService(cacheIntent);
                            }
                        }
                    }
                    break;
                case 13:
                    // Cancelling needs the bound cache service; there is no intent path for it.
                    if (playlist != null && cacheService != null) {
                        AudioItem item = playlist.getItem(position);
                        if (item != null) {
                            cacheService.cancelDownload(item.uri);
                        }
                    }
                    break;
                case 14:
                // Both groups simply play the row.
                case 15:
                    playTrack(position);
                    getEventName();
                    getString(R.string.Audio554132_activity_title);
                    break;
                case 16:
                    // Pauses only when the row is the current track of the playlist the service
                    // holds.
                    if (audioService != null && playlist != null &&
                            playlist.isSamePlaylist(audioService.getPlaylist()) &&
                            playlist.isCurrentIndex(position)) {
                        audioService.resumePosition = 0;
                        audioService.setAutoResume(false);
                        startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                    }
                    break;
                case 17:
                    // Stops only when the row is the current track of the playlist the service
                    // holds.
                    if (audioService != null && playlist != null &&
                            playlist.isSamePlaylist(audioService.getPlaylist()) &&
                            playlist.isCurrentIndex(position)) {
                        audioService.resumePosition = 0;
                        audioService.setAutoResume(false);
                        startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                    }
                    break;
                case 18:
                    // For the current track this seeks to 0 and clears cached progress; for any
                    // other row it clears cached progress only with a bound cache service; the
                    // list is redrawn only if something was reset.
                    if (audioService != null && playlist != null) {
                        boolean itemReset = false;
                        if (playlist.isSamePlaylist(audioService.getPlaylist()) &&
                                playlist.isCurrentIndex(position)) {
                            audioService.resumePosition = 0;
                            audioService.setAutoResume(false);
                            audioService.seekTo(0);
                            if (cacheService != null)
                                cacheService.setItemProgress(playlist.getUri(position), 0);
                            itemReset = true;
                        } else if (cacheService != null) {
                            cacheService.setItemProgress(playlist.getUri(position), 0);
                            itemReset = true;
                        }

                        if (itemReset) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null)
                                adapter.notifyDataSetChanged();
                        }
                    }
                    break;
                case 19:
                    // Deletes the row's cached file through the bound service or a DELETE intent.
                    if (playlist != null) {
                        AudioItem item = playlist.getItem(position);
                        if (item != null) {
                            if (cacheService != null) {
                                cacheService.deleteCacheFile(item.uri);
                            }
                            else {
                                Intent cacheIntent = new Intent("com.mivorio.dev661033.app997082.AudioCache.action.DELETE",
                                        null, getApplicationContext(), AudioCacheService.class);
                                cacheIntent.putExtra("com.mivorio.dev661033.app997082.extra.FROM_URI", item.uri);
                                startService(cacheIntent);
                            }
                        }
                    }
                    break;
                default:
                    // Unknown groups return super's result instead of true.
                    return super.onContextItemSelected(menuItem);
            }
            return true;
        }
        return super.onContextItemSelected(menuItem);
    }

    /**
     * Group ids 1 to 3 also serve as permission request codes, so onRequestPermissionsResult maps
     * a code back to the sound type; none of these may clash with the numeric groups 11 to 19.
     */
    private static final int RINGTONE_CATEGORY = 1;
    private static final int NOTIFICATION_SOUND_CATEGORY = 2;
    private static final int ALARM_SOUND_CATEGORY = 3;
    private static final int SHARE_CATEGORY = 4;
    private static final int MENU_GROUP_TRACK_INFO = 6;

    /**
     * -1 means nothing pending; these hold the chosen action and row across the permission dialog
     * and the settings screen.
     */
    private int pendingRequestCode = -1;
    private int pendingTrackIndex = -1;

    /**
     * Stores the action, then either runs it at once when storage permission is already granted,
     * shows a rationale dialog whose OK button requests permission, or requests it directly;
     * results arrive in onRequestPermissionsResult.
     */
    private void checkSoundPermission(int requestCode, int contextItemId) {
        pendingRequestCode = requestCode;
        pendingTrackIndex = contextItemId;

        if (ContextCompat.checkSelfPermission(this,
                        Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {

            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                DialogInterface.OnClickListener okHandler =
                        new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // Uses the stored pendingRequestCode, which equals
                                        // requestCode here because it was set on entry.
                                        ActivityCompat.requestPermissions(Audio554132.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingRequestCode);
                                        break;
                                    default:
                                        // Reached for the negative button too, because
                                        // showConfirmDialog attaches this same listener to both
                                        // buttons.
                                        pendingRequestCode = -1;
                                        pendingTrackIndex = -1;
                                        break;
                                }
                            }
                        };

                DialogInterface.OnCancelListener cancelHandler =
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                            }
                        };

                showConfirmDialog(getString(R.string.file_save_permission_request),
                        okHandler, cancelHandler);
            } else {
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        requestCode);

            }
        } else {
            // Only the three sound groups do anything; pending state is cleared afterwards in
            // every case.
            switch (requestCode) {
                case RINGTONE_CATEGORY:
                    setAsSound(contextItemId, RingtoneManager.TYPE_RINGTONE);
                    break;
                case NOTIFICATION_SOUND_CATEGORY:
                    setAsSound(contextItemId, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case ALARM_SOUND_CATEGORY:
                    setAsSound(contextItemId, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }
            pendingRequestCode = -1;
            pendingTrackIndex = -1;
        }
    }

    private void showConfirmDialog(String message,
                                   DialogInterface.OnClickListener okHandler,
                                   DialogInterface.OnCancelListener cancelHandler) {
        // Both buttons share okHandler, whose switch tells BUTTON_POSITIVE apart from the rest;
        // back or an outside touch goes to cancelHandler.
        new AlertDialog.Builder(this).
                setMessage(message).
                setPositiveButton(android.R.string.ok, okHandler).
                setNegativeButton(android.R.string.cancel, okHandler).
                setOnCancelListener(cancelHandler).
                create().
                show();
    }

    /**
     * Checks only the first grant result and uses the stored row, not anything in the callback;
     * pending state is cleared for every request code, including codes passed to super.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions,
                                           int[] grantResults) {
        switch (requestCode) {
            case RINGTONE_CATEGORY: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                break;
            }
            case NOTIFICATION_SOUND_CATEGORY: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                break;
            }
            case ALARM_SOUND_CATEGORY: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                break;
            }
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

    /**
     * Stores the action, then asks the user to open the system write-settings screen; the result
     * returns to onActivityResult with request code 50.
     */
    private void checkSettingsPermission(int requestCode, final int trackIndex) {
        pendingRequestCode = requestCode;
        pendingTrackIndex = trackIndex;

        DialogInterface.OnClickListener okHandler =
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent i = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                // The package URI is a fixed string and must match the application
                                // id, or the settings screen opens for another package.
                                i.setData(Uri.parse("package:com.mivorio.dev661033.app997082"));
                                startActivityForResult(i, 50);
                                break;
                            default:
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                };

        DialogInterface.OnCancelListener cancelHandler =
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                    }
                };

        showConfirmDialog(getString(R.string.write_settings_permission_request),
                okHandler, cancelHandler);
    }

    private boolean canWriteSettings() {
        boolean result;

        // From API 23 write access is a user setting checked with Settings.System.canWrite;
        // earlier releases have no such check, so true is returned.
        if (Build.VERSION.SDK_INT >= 23) {
            result = Settings.System.canWrite(this);
        }
        else {
            result = true;
        }

        return result;
    }

    /**
     * Callback end of a lookup: clears the task and item at once, then posts the dialog switch to
     * the handler, which belongs to the thread that built the activity.
     */
    void displayTrackInfo(final AudioItem item, final ShoutcastInfo si) {
        trackInfoTask = null;
        trackInfoItem = null;
        if (handler != null)
            handler.post(new Runnable() {
                @Override
                public void run() {
                    // The progress dialog is removed before the info is applied so both are not
                    // shown together.
                    removeDialog(DIALOG_GETTING_TRACK_INFO);
                    applyTrackInfo(item, si);
                    // A new lookup starts its info at the top; only a recreated dialog restores a
                    // saved scroll offset.
                    trackInfoScrollY = 0;
                    // Must be set before showDialog, because onPrepareDialog fills the info views
                    // only while showingTrackInfo is true.
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);
                    isNewStatus(item.uri);
                }
            });
    }

    /**
     * True when the URL is non-null and differs from the last URL whose metadata request failed;
     * for example, after onError records URL U, a later request for U is answered with empty info.
     */
    private boolean isNewStatus(String urlText) {
        boolean needsReport = urlText != null && !urlText.equals(lastBadHtml);
        return needsReport;
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch(id) {
            // The info view is kept in trackInfoView so onPrepareDialog can fill it and
            // onSaveInstanceState can read its scroll offset.
            case DIALOG_TRACK_INFO:
                trackInfoView = LayoutInflater.from(this)
                        .inflate(R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // OK and cancel both clear the flag, so a recreated activity does
                                // not reopen the dialog.
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        }).create();
                break;

            case DIALOG_GETTING_TRACK_INFO:
                dialog = new ProgressDialog(this);
                ((ProgressDialog)dialog).setMessage(getString(R.string.getting_track_info));
                ((ProgressDialog)dialog).setIndeterminate(true);

                // Cancelling mid-lookup cancels the task and removes the dialog, so the next
                // showDialog builds a fresh one; with no task running nothing happens.
                dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            trackInfoItem = null;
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
     * For DIALOG_GETTING_TRACK_INFO this starts the lookup. Each time the progress dialog is shown, a task
     * runs for trackInfoItem, and its callback replaces the progress dialog with the info dialog.
     */
    @Override protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        TextView textView;
        // Each section's heading, divider and text are shown together when the value is non-empty
        // and all hidden otherwise, so applyTrackInfo's empty artist, album and year hide those
        // sections.
        if (id == DIALOG_TRACK_INFO) {
            if (showingTrackInfo && trackInfoView != null) {
                textView = (TextView)trackInfoView.findViewById(R.id.title_text);
                // An empty title shows the track_has_no_title text instead.
                if (textView != null)
                    if (trackInfoTitle != null && trackInfoTitle.length() > 0)
                        textView.setText(trackInfoTitle);
                    else
                        textView.setText(getString(R.string.track_has_no_title));

                View header = trackInfoView.findViewById(R.id.artist_heading);
                View line = trackInfoView.findViewById(R.id.artist_line);
                textView = (TextView)trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (header != null)
                        header.setVisibility(View.VISIBLE);
                    if (line != null)
                        line.setVisibility(View.VISIBLE);
                    if (textView != null) {
                        textView.setText(trackInfoArtist);
                        textView.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (header != null)
                        header.setVisibility(View.GONE);
                    if (line != null)
                        line.setVisibility(View.GONE);
                    if (textView != null)
                        textView.setVisibility(View.GONE);
                }

                header = trackInfoView.findViewById(R.id.album_heading);
                line = trackInfoView.findViewById(R.id.album_line);
                textView = (TextView)trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (header != null)
                        header.setVisibility(View.VISIBLE);
                    if (line != null)
                        line.setVisibility(View.VISIBLE);
                    if (textView != null) {
                        textView.setText(trackInfoAlbum);
                        textView.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (header != null)
                        header.setVisibility(View.GONE);
                    if (line != null)
                        line.setVisibility(View.GONE);
                    if (textView != null)
                        textView.setVisibility(View.GONE);
                }

                header = trackInfoView.findViewById(R.id.year_heading);
                line = trackInfoView.findViewById(R.id.year_line);
                textView = (TextView)trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (header != null)
                        header.setVisibility(View.VISIBLE);
                    if (line != null)
                        line.setVisibility(View.VISIBLE);
                    if (textView != null) {
                        textView.setText(trackInfoYear);
                        textView.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (header != null)
                        header.setVisibility(View.GONE);
                    if (line != null)
                        line.setVisibility(View.GONE);
                    if (textView != null)
                        textView.setVisibility(View.GONE);
                }

                header = trackInfoView.findViewById(R.id.shoutcast_heading);
                line = trackInfoView.findViewById(R.id.shoutcast_line);
                textView = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (header != null)
                        header.setVisibility(View.VISIBLE);
                    if (line != null)
                        line.setVisibility(View.VISIBLE);
                    if (textView != null) {
                        textView.setText(trackInfoShoutcast);
                        textView.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (header != null)
                        header.setVisibility(View.GONE);
                    if (line != null)
                        line.setVisibility(View.GONE);
                    if (textView != null)
                        textView.setVisibility(View.GONE);
                }

                header = trackInfoView.findViewById(R.id.description_heading);
                line = trackInfoView.findViewById(R.id.description_line);
                textView = (TextView)trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (header != null)
                        header.setVisibility(View.VISIBLE);
                    if (line != null)
                        line.setVisibility(View.VISIBLE);
                    if (textView != null) {
                        textView.setText(trackInfoDescription);
                        textView.setVisibility(View.VISIBLE);
                        // Scroll restore is posted so it runs after the dialog's views are laid
                        // out and the content height is known; it is set up only when a
                        // description is present.
                        final ScrollView scrollV = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                        if (scrollV != null)
                            scrollV.post(new Runnable() {
                                @Override
                                public void run() {
                                    scrollV.scrollTo(0, trackInfoScrollY);
                                }
                            });
                    }
                }
                else {
                    if (header != null)
                        header.setVisibility(View.GONE);
                    if (line != null)
                        line.setVisibility(View.GONE);
                    if (textView != null)
                        textView.setVisibility(View.GONE);
                }
            }
        } else if (id == DIALOG_GETTING_TRACK_INFO) {
            // A local final copy is captured by the callbacks, since trackInfoItem may change
            // before they run.
            final AudioItem item = trackInfoItem;
            if (item != null) {
                // Live streams fetch stream metadata, unless the URL failed before, in which case
                // empty info is shown at once.
                if (item.type.isLiveStream()) {
                    if (isNewStatus(item.uri)) {
                        trackInfoItem = item;
                        MetadataTask.LoadCallback streamCallback = new MetadataTask.LoadCallback() {
                            @Override
                            public void onLoaded(ShoutcastInfo si) {
                                displayTrackInfo(item, si);
                            }

                            @Override
                            public void onError(String url, int code) {
                                // Only codes -3 and -1 record the URL, so later requests for that
                                // URL skip the metadata fetch.
                                if (code == -3 || code == -1)
                                    lastBadHtml = url;
                            }
                        };
                        MetadataTask task = new MetadataTask(streamCallback);
                        trackInfoTask = task;
                        task.execute(new String[]{item.uri});
                        // Returns so the progress dialog is not removed at the end of this method
                        // while the task runs.
                        return;
                    }
                    displayTrackInfo(item, ShoutcastInfo.empty());
                    return;
                }

                trackInfoItem = item;

                // Asset and file lookups share one callback built with this activity and the item.
                TrackInfoCallback callback = new Audio554132TrackInfoCallback(this, item);

                if (item.isAsset()) {
                    AssetInfoTask task = new AssetInfoTask(callback);
                    trackInfoTask = task;
                    try {
                        String path = item.uri;
                        // Assets live under the playlist folder: folder "Audio554132/playlist_58"
                        // with uri "a.mp3" gives "Audio554132/playlist_58/a.mp3"; a null or empty
                        // folder leaves the uri alone.
                        String folder = playlist != null ? playlist.folder : "Audio554132/playlist_58";
                        String assetPath = folder != null && !"".equals(folder) ? folder + "/" + path : path;
                        // openFd throws IOException when the asset is missing or stored
                        // compressed.
                        task.execute(getAssets().openFd(assetPath));
                        return;
                    }
                    catch (IOException e) {
                        e.printStackTrace();
                        trackInfoTask = null;
                        trackInfoItem = null;
                        // The failure path clears the lookup and removes the progress dialog
                        // through a handler post rather than from inside onPrepareDialog.
                        if (handler != null)
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    removeDialog(DIALOG_GETTING_TRACK_INFO);
                                }
                            });
                        return;
                    }
                }

                // Any other item is looked up by its uri as a file.
                FileInfoTask task = new FileInfoTask(callback);
                trackInfoTask = task;
                task.execute(new String[]{item.uri});
                return;
            }
            // With no item, for instance after recreation once the lookup had ended, the progress
            // dialog is dismissed.
            if (handler != null)
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        removeDialog(DIALOG_GETTING_TRACK_INFO);
                    }
                });
        }
    }

    /**
     * Filled by applyTrackInfo, written to and read from the instance state, and shown by
     * onPrepareDialog.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // 50 is the request code from checkSettingsPermission; resultCode is ignored and write
        // access is checked again instead.
        if (requestCode == 50) {
            if (canWriteSettings()) {
                // With access now granted, the stored action goes on to the storage permission
                // check; without it the pending action is dropped.
                if (pendingRequestCode != -1 && pendingTrackIndex != -1) {
                    checkSoundPermission(pendingRequestCode, pendingTrackIndex);
                }
            }
            else {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    private boolean isTelephonyAvailable() {
        TelephonyManager telephonyManager =
                (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        // No TelephonyManager counts as available; only PHONE_TYPE_NONE makes this false.
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Checks in order that external storage is mounted, a playlist exists, the index is valid, the
     * item is not a live stream, and a ringtone has telephony; then sends item, folder and type to
     * SetRingtoneService, whose result comes back to SetRingtoneReceiver.
     */
    private void setAsSound(int position, int soundType) {
        if (isExternalStorageMounted()) {
            if (playlist != null) {
                AudioItem item = playlist.isValidIndex(position) ? playlist.getItem(position) : null;
                if (item != null) {
                    if (item.type.isLiveStream())
                        Toast.makeText(this,
                                getString(R.string.unable_to_set_live_stream,
                                        getSoundTypeName(soundType)),
                                Toast.LENGTH_LONG).show();
                    else if (isTelephonyAvailable() ||
                            soundType != RingtoneManager.TYPE_RINGTONE) {
                        Intent i = new Intent(this, SetRingtoneService.class);
                        i.putExtra("com.mivorio.dev661033.app997082.SetRingtoneService.AUDIO_ITEM", item);
                        i.putExtra("com.mivorio.dev661033.app997082.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        i.putExtra("com.mivorio.dev661033.app997082.SetRingtoneService.RINGTONE_TYPE", soundType);
                        startService(i);
                    } else
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
                                Toast.LENGTH_LONG).show();
                } else
                    Toast.makeText(this, R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG).show();
            } else
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        } else
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage,
                    getSoundTypeName(soundType)), Toast.LENGTH_LONG).show();
    }

    /**
     * Callers pass only the three RingtoneManager types here; any other value throws
     * IllegalArgumentException.
     */
    private String getSoundTypeName(int soundType) {
        switch (soundType) {
            case RingtoneManager.TYPE_RINGTONE:
                return getString(R.string.ringtone);
            case RingtoneManager.TYPE_NOTIFICATION:
                return getString(R.string.notification_sound);
            case RingtoneManager.TYPE_ALARM:
                return getString(R.string.alarm_sound);
            default:
                throw new IllegalArgumentException("Invalid type: " + String.valueOf(soundType));
        }
    }

    private static boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * Builds "title (album, artist, year)" from whichever parts exist, appends the uri for remote
     * items, and wraps the result in listening_to; with album A and year Y only it gives "Title
     * (A, Y)", and without a title the bare uri is used.
     */
    private String getNowPlayingText(AudioItem item) {
        String nowPlayingText = "";
        if (item != null) {
            String trackTitle = item.title;
            if (trackTitle != null && trackTitle.length() > 0) {
                boolean haveAlbum, haveArtist, haveYear;
                String album = item.album;
                haveAlbum = album != null && album.length() > 0;
                String artist = item.artist;
                haveArtist = artist != null && artist.length() > 0;
                String year = item.year;
                haveYear = year != null && year.length() > 0;
                if (haveAlbum || haveArtist || haveYear) {
                    trackTitle += " (";
                    if (haveAlbum) {
                        trackTitle += album;
                        if (haveArtist) {
                            trackTitle += ", ";
                            trackTitle += artist;
                        }
                        if (haveYear) {
                            trackTitle += ", ";
                            trackTitle += year;
                        }
                    } else if (haveArtist) {
                        trackTitle += artist;
                        if (haveYear) {
                            trackTitle += ", ";
                            trackTitle += year;
                        }
                    } else if (haveYear) {
                        trackTitle += year;
                    }
                    trackTitle += ")";
                }
                nowPlayingText = trackTitle;
                if (item.isRemote()) {
                    if (nowPlayingText.length() > 0)
                        nowPlayingText += " ";
                    nowPlayingText += item.uri;
                }
            } else {
                trackTitle = item.uri;
                if (trackTitle != null && trackTitle.length() > 0)
                    nowPlayingText = item.uri;
            }
        }
        // Empty text stays empty so callers can test its length and substitute the app name.
        String text = nowPlayingText.length() > 0 ? getString(R.string.listening_to, nowPlayingText) : nowPlayingText;
        return text;
    }

    private int displayRotation = -1;

    /**
     * -1 means no autoplay index; pendingAutoPlay asks for track 0 once the service and playlist
     * are both ready.
     */
    private int autoPlayTrack = -1;
    private boolean pendingAutoPlay = false;

    private ImageButton playButton;
    private ImageButton pauseButton;

    @Override public void onClick(View v) {
        if (v == null)
            return;

        int id = v.getId();
        // Play hands the local playlist to the service and plays its current index, or 0 with no
        // playlist, with player type 0.
        if (id == R.id.play) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.resumePosition = 0;
                Intent i = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                int trackIndex = playlist != null ? playlist.getCurrentIndex() : 0;
                i.putExtra("com.mivorio.dev661033.app997082.extra.TRACK_INDEX", trackIndex);
                i.putExtra("com.mivorio.dev661033.app997082.extra.PLAYER_TYPE", 0);
                startService(i);
                getEventName();
                getString(R.string.Audio554132_activity_title);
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
            // If the service holds this playlist it changes track; otherwise only the local cursor
            // moves and the rows are redrawn, with nothing played.
            if (isCurrentPlaylistPlaying()) {
                startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
            }
            else {
                if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                } else
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if (id == R.id.next) {
            if (isCurrentPlaylistPlaying()) {
                startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
            }
            else {
                if (playlist != null) {
                    playlist.next(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                } else
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if (id == R.id.indicator_shuffle) {
            Playlist.ShuffleMode shuffleMode = getShuffleMode();
            // Toggles between SEQUENTIAL and SHUFFLE and shows a toast with the new state.
            if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL)
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            else
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
        } else if (id == R.id.indicator_repeat) {
            Playlist.RepeatMode repeatMode = getRepeatMode();
            // Cycles OFF → ONE_TRACK → ALL_TRACKS → OFF and shows a toast for each step.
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

    /**
     * Expands the refresh item's action view; before the menu exists it sets
     * refreshProgressPending, which onCreateOptionsMenu and the instance state carry forward.
     */
    private void startRefreshAnimation() {
        if (refreshMenuItem != null) {
            MenuItemCompat.expandActionView(refreshMenuItem);
            refreshProgressPending = false;
        }
        else
            refreshProgressPending = true;
    }

    private void stopRefreshAnimation() {
        if (refreshMenuItem != null) {
            MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        // The pending flag is cleared even without a menu item, so a spinner that never started is
        // not started later.
        refreshProgressPending = false;
    }

    /**
     * Updates the seek bar once a second while the player plays, rescheduling itself on the seek
     * bar; it stops when the service or seek bar is gone or playback ends.
     */
    private Runnable progressRunnable = new Runnable() {
        @Override
        public void run() {
            if (audioService == null)
                return;

            if (seekBar != null) {
                int pos = audioService.getPosition();
                if (pos != -1) {
                    seekBar.setProgress(pos);
                    setCurrentTimeText(TimeFormatter.format(pos));
                } else {
                    // A -1 position is passed on, and SeekBar clamps it to 0, while the time text
                    // reads "0:00".
                    seekBar.setProgress(pos);
                    setCurrentTimeText("0:00");
                }
                if (audioService.isPlaying())
                    seekBar.postDelayed(this, 1000L);
            }
        }
    };

    /**
     * Looks up the seek bar again and enables the controls only when the service holds this
     * playlist; otherwise everything is reset to the "no track" state.
     */
    private void refreshPlayerUi() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar == null )
            return;

        if (audioService != null && isCurrentPlaylistPlaying()) {
            seekBar.setEnabled(true);
            if (audioService.hasCurrentTrack()) {
                seekBar.setMax(audioService.getDuration());
                // The title is replaced only when there is no cached title view, no text yet, or
                // the placeholder, so a stream title or error text set by the receiver is kept.
                if (titleView == null || statusText == null ||
                        statusText.equals(getString(R.string.no_track)))
                    setTrackTitle(audioService.getNowPlayingText());
                int pos = audioService.getPosition();
                if (pos != -1) {
                    seekBar.setProgress(pos);
                    setCurrentTimeText(TimeFormatter.format(pos));
                } else {
                    seekBar.setProgress(0);
                    setCurrentTimeText("0:00");
                }
                int duration = audioService.getDuration();
                if (duration != -1)
                    setTotalTimeText(TimeFormatter.format(duration));
                else
                    setTotalTimeText("0:00");
                // Starts the once-a-second progress updates while audio is playing.
                if (audioService.isPlaying())
                    seekBar.postDelayed(progressRunnable, 1000L);
            } else {
                seekBar.setProgress(0);
            }

            // The listener is replaced on each refresh; it seeks only for user drags while this
            // playlist is current.
            seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

                @Override
                public void onStopTrackingTouch(SeekBar bar) {
                }

                @Override
                public void onStartTrackingTouch(SeekBar bar) {
                }

                @Override
                public void onProgressChanged(SeekBar bar, int progress,
                                              boolean fromUser) {
                    if (fromUser) {
                        if (audioService != null) {
                            if (isCurrentPlaylistPlaying())
                                audioService.seekTo(progress);
                            setCurrentTimeText(TimeFormatter.format(progress));
                        }
                    }
                }
            });

            // Shows pause instead of play only while the service is playing this playlist.
            setPlayControlsVisible(audioService.isPlaying());
        } else {
            seekBar.setEnabled(false);
            seekBar.setProgress(0);
            setPlayControlsVisible(false);
            setCurrentTimeText("0:00");
            setTotalTimeText("0:00");
            setTrackTitle(getString(R.string.no_track));

            stopBlinking();

            // Rows are redrawn so their play-state marks clear.
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null)
                adapter.notifyDataSetChanged();
        }
    }

    /**
     * Set in onServiceConnected, cleared only in onDestroy.
     */
    private AudioService audioService;

    /**
     * On connect, sets the active cache file to "audio_cache.dat" and merges
     * "Audio554132_cache.dat" into it; disconnect also drops any pending playlist loader.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            cacheService = (AudioCacheService) ((ServiceBinder) binder).serviceReference.get();
            cacheServiceBound = true;
            cacheService.setCurrentCache("audio_cache.dat");
            cacheService.mergeCache("Audio554132_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheServiceBound = false;
            pendingPlaylistLoader = null;
        }
    };

    /**
     * Asks the manager to load Audio554132_playlist.json if it is no older than maxAge; the result
     * arrives as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
     */
    private void loadPlaylist(long maxAge) {
        Intent i = new Intent("com.mivorio.dev661033.app997082.Audio554132.PlaylistManager.action.LOAD",
                null, this, Audio554132_PlaylistManager.class);
        i.putExtra("com.mivorio.dev661033.app997082.PlaylistManager.extra.FILENAME",
                "Audio554132_playlist.json");
        i.putExtra("com.mivorio.dev661033.app997082.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(i);
    }

    /**
     * The playlist is placed in the manager's static slot before startService, so it is in place
     * before the SAVE request is handed to the service.
     */
    private void savePlaylist() {
        Intent i = new Intent("com.mivorio.dev661033.app997082.Audio554132.PlaylistManager.action.SAVE",
                null, this, Audio554132_PlaylistManager.class);
        i.putExtra("com.mivorio.dev661033.app997082.PlaylistManager.extra.FILENAME",
                "Audio554132_playlist.json");
        Audio554132_PlaylistManager.setCurrentPlaylist(playlist);
        startService(i);
    }

    /**
     * Play and pause are swapped: pause shows only when playing is true and the service holds this
     * playlist.
     */
    private void setPlayControlsVisible(boolean playing) {
        boolean playingThis = false;
        if (playing && isCurrentPlaylistPlaying())
            playingThis = true;
        if (playButton == null)
            playButton = (ImageButton)findViewById(R.id.play);
        if (playButton != null) {
            if (playingThis)
                playButton.setVisibility(View.GONE);
            else
                playButton.setVisibility(View.VISIBLE);
        }

        if (pauseButton == null)
            pauseButton = (ImageButton)findViewById(R.id.pause);
        if (pauseButton != null) {
            if (playingThis)
                pauseButton.setVisibility(View.VISIBLE);
            else
                pauseButton.setVisibility(View.GONE);
        }
    }

    private PlaylistManagerReceiver playlistManagerReceiver;

    private SetRingtoneReceiver setRingtoneReceiver;
    private AudioServiceReceiver audioServiceReceiver;
    private int controlsBackgroundColor;

    /**
     * SHUFFLE keeps the current drawable and tints it primary; SEQUENTIAL and any other value
     * reset the drawable and tint it secondary.
     */
    private void updateShuffleIcon(Playlist.ShuffleMode shuffleMode) {
        ImageButton button = (ImageButton)findViewById(
                R.id.indicator_shuffle);
        if (button == null)
            return;

        switch (shuffleMode) {
            case SEQUENTIAL:
                button.setImageDrawable(getResources().
                        getDrawable(R.drawable.ic_shuffle_black_24dp));
                button.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                   break;
            case SHUFFLE:
                button.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                break;
            default:
                button.setImageDrawable(getResources().
                        getDrawable(R.drawable.ic_shuffle_black_24dp));
                button.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                break;
        }
    }

    /**
     * ONE_TRACK gets the repeat-one drawable; OFF and ALL_TRACKS share the plain repeat drawable
     * and differ only in tint.
     */
    private void updateRepeatIcon(Playlist.RepeatMode repeatMode) {
        ImageView indicator = (ImageView)findViewById(
                R.id.indicator_repeat);
        if (indicator == null)
            return;

        switch (repeatMode) {
            case OFF:
                indicator.setImageDrawable(getResources().
                        getDrawable(R.drawable.ic_repeat_black_24dp));
                indicator.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                break;
            case ONE_TRACK:
                indicator.setImageDrawable(getResources().
                        getDrawable(R.drawable.ic_repeat_one_black_24dp));
                indicator.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                break;
            case ALL_TRACKS:
                indicator.setImageDrawable(getResources().
                        getDrawable(R.drawable.ic_repeat_black_24dp));
                indicator.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
                indicator.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                break;
            default:
                indicator.setImageDrawable(getResources().
                        getDrawable(R.drawable.ic_repeat_black_24dp));
                indicator.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                break;
        }
    }

    /**
     * One Toast is reused so quick toggles replace its text instead of queueing several toasts.
     */
    private Toast statusToast = null;

    private void showToast(String toastText) {
        if (toastText == null || toastText.length() <= 0)
            return;

        if (statusToast == null)
            statusToast = Toast.makeText(this, "", Toast.LENGTH_SHORT);

        if (statusToast != null) {
            statusToast.setText(toastText);
            statusToast.show();
        }
    }

    private TextView totalTimeView;

    private void setTotalTimeText(String text) {
        if (totalTimeView == null)
            totalTimeView = (TextView)findViewById(R.id.time_total);
        if (totalTimeView != null)
            totalTimeView.setText(text);
    }

    private TextView currentTimeView;

    private void setCurrentTimeText(String text) {
        if (currentTimeView == null)
            currentTimeView = (TextView)findViewById(R.id.time_current);
        if (currentTimeView != null)
            currentTimeView.setText(text);
    }

    /**
     * The last title text shown; saved across recreation and compared with the no_track
     * placeholder by the receiver and refreshPlayerUi.
     */
    private String statusText;

    private void setTrackTitle(String text) {
        // The text is stored even when no title view exists, so it can be restored or compared
        // later.
        statusText = text;
        if (titleView == null)
            titleView = (TextView)findViewById(R.id.track_title);
        if (titleView != null)
            titleView.setText(text);
    }

    private TextView titleView;

    /**
     * Stops the timer and forces the time text visible so it is not left hidden mid-blink; this
     * does nothing until currentTimeView has been looked up.
     */
    private void stopBlinking() {
        if (blinkTimer != null && currentTimeView != null) {
            blinkTimer.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    private void startBlinking() {
        if (blinkTimer != null)
            blinkTimer.start();
    }

    /**
     * Needs a bound cache service and a non-empty name, and checks the file at the path the
     * service reports.
     */
    private boolean cacheFileExists(String fileName) {
        return cacheService != null && fileName != null && fileName.length() > 0 &&
                new File(cacheService.getItemPath(fileName)).exists();
    }

    /**
     * ShoutcastInfo.empty() is compared by reference as a sentinel; with real info the song title
     * is added after a blank line, so "Station" and "Tune" give "Station", two line separators,
     * then "Tune", and a five-line status block is built.
     */
    private void applyTrackInfo(AudioItem item, ShoutcastInfo info) {
        if (info != null && info != ShoutcastInfo.empty()) {
            String lineSeparator = System.getProperty("line.separator");
            if (info.getSongTitle().length() > 0)
                trackInfoTitle = item.title + lineSeparator + lineSeparator + info.getSongTitle();
            else
                trackInfoTitle = item.title;
            trackInfoShoutcast = new StringBuilder()
                    .append(getString(info.status != 0 ? R.string.metadata_status_online
                            : R.string.metadata_status_offline)).append(lineSeparator)
                    .append(getString(R.string.metadata_current_listeners,
                            Integer.valueOf(info.currentListeners), Integer.valueOf(info.uniqueListeners)))
                    .append(lineSeparator)
                    .append(getString(R.string.metadata_peak_listeners,
                            Integer.valueOf(info.peakListeners))).append(lineSeparator)
                    .append(getString(R.string.metadata_max_listeners,
                            Integer.valueOf(info.maxListeners))).append(lineSeparator)
                    .append(getString(R.string.metadata_bitrate,
                            Integer.valueOf(info.bitrate))).toString();
        } else {
            trackInfoTitle = item.title;
            trackInfoShoutcast = "";
        }
        // Artist, album and year are always blanked, so those dialog sections stay hidden; the
        // description comes from the item.
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    private PlaylistLoadTask pendingPlaylistLoader;
    private AudioCacheService cacheService;
    private boolean cacheServiceBound;

    /**
     * Null when the menu has no refresh item or has not been built; startRefreshAnimation then
     * only records a pending flag.
     */
    private MenuItem refreshMenuItem;
    private boolean refreshProgressPending;
    private boolean refreshActionNeeded;
    /**
     * Set in displayTrackInfo, cleared by the dialog's OK and cancel, and saved so a recreated
     * activity knows to refill the dialog.
     */
    boolean showingTrackInfo;

    private SeekBar seekBar;

    /**
     * Each tick flips the elapsed-time text between visible and invisible; blinkVisible starts
     * false, so the first tick hides it.
     */
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                if (blinkVisible)
                    currentTimeView.setVisibility(View.VISIBLE);
                else
                    currentTimeView.setVisibility(View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Ignores every player broadcast unless the service holds this playlist, so another playlist's
     * playback leaves these controls untouched.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (!isCurrentPlaylistPlaying())
                return;

            if ("com.mivorio.dev661033.app997082.broadcast.STATE_CHANGED".equals(action)) {
                // The STATE extra must name a PlaybackState constant, since valueOf throws for a
                // missing or unknown name.
                String stateName = intent.getStringExtra("com.mivorio.dev661033.app997082.extra.STATE");
                intent.getIntExtra("com.mivorio.dev661033.app997082.extra.PLAYER_TYPE", 0);
                switch (AudioService.PlaybackState.valueOf(stateName)) {
                    // Preparing shows the new title and pause button and resets progress to
                    // "0:00".
                    case Preparing:
                        if (audioService != null)
                            setTrackTitle(audioService.getNowPlayingText());
                        setPlayControlsVisible(true);
                        stopBlinking();
                        if (seekBar != null)
                            seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                   break;
                    case Stopped:
                        resetSeekBar();
                        setPlayControlsVisible(false);
                        stopBlinking();
                        // Stopping blanks the title unless it already shows the no_track
                        // placeholder.
                        if (statusText != null &&
                                !statusText.equals(getString(R.string.no_track)))
                            setTrackTitle("");
                        break;
                    case Playing:
                        // Playing runs a full refresh, which also restarts the once-a-second
                        // progress updates.
                        refreshPlayerUi();
                        setPlayControlsVisible(true);
                        stopBlinking();
                        break;
                    case Paused:
                        setPlayControlsVisible(false);
                        // Paused shows play and blinks the elapsed time.
                        startBlinking();
                        break;
                    default:
                        break;
                }

                // Rows are redrawn after any state change so each row's state mark matches.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
            else if ("com.mivorio.dev661033.app997082.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    // A missing SEEK_POSITION extra moves the bar to 0.
                    int position = intent.getIntExtra("com.mivorio.dev661033.app997082.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormatter.format(position));
                }
            }
            else if ("com.mivorio.dev661033.app997082.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String text = intent.getStringExtra("com.mivorio.dev661033.app997082.extra.NOW_PLAYING_TEXT");
                // Empty text becomes the placeholder; while stopped, new text is blanked unless
                // the title already shows the placeholder.
                if (text != null && text.length() != 0) {
                    if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped &&
                            statusText != null && !statusText.equals(getString(R.string.no_track)))
                        text = "";
                } else {
                    text = getString(R.string.no_track);
                }
                setTrackTitle(text);
            }
            else if (!"com.mivorio.dev661033.app997082.broadcast.TRACK_CHANGED".equals(action)
                    && "com.mivorio.dev661033.app997082.broadcast.ERROR".equals(action)) {
                String msg = intent.getStringExtra("com.mivorio.dev661033.app997082.extra.ERROR_MESSAGE");
                if (msg != null) {
                    setTrackTitle(msg);
                }
            }
        }
    }

    /**
     * Looks up the seek bar again when onStop cleared it.
     */
    private void resetSeekBar() {
        if (seekBar == null)
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null)
            seekBar.setProgress(0);
        setCurrentTimeText("0:00");
    }

    /**
     * When the player's playlist differs from the new one's content but has the same id, its
     * current track is carried over: the player's index is kept if it still names the playing
     * item, else the item is searched by value then by uri; a different id aborts before
     * setPlaylist.
     */
    private void applyLoadedPlaylist(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist ap = audioService.getPlaylist();
            if (ap != null) {
                if (!ap.isEqualTo(playlist)) {
                    if (!ap.isSamePlaylist(newPlaylist))
                        return;
                    int id = ap.getCurrentIndex();
                    // For example, if the player's index 3 still names its playing item, index 3
                    // is set on the new playlist; if it does not and the item sits at 5 there, 5
                    // is used.
                    if (id == -1 || !AudioItem.same(ap.getItem(id),
                            audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            id = newPlaylist.indexOf(currentItem);
                            if (id == -1)
                                id = newPlaylist.indexOf(currentItem.uri);
                        } else
                            id = -1;
                    }
                    if (newPlaylist.isValidIndex(id))
                        newPlaylist.setCurrentIndex(id);
                }
                // The new playlist takes the player's current state before it replaces the
                // player's playlist.
                newPlaylist.playerState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.resumePosition = 0;
        }
    }

    private boolean blinkVisible = false;
    /**
     * These flags are set only here: share actions on, ringtone, notification and alarm entries
     * off.
     */
    private boolean shareEnabled = true;
    private boolean shareMenuEnabled = true;
    private boolean ringtoneEnabled = false;
    private boolean notificationSoundEnabled = false;
    private boolean alarmSoundEnabled = false;
    private boolean configurationChanging;
    /**
     * Created with the activity, so posted runnables run on the thread that built it, which the
     * dialog calls need.
     */
    private final Handler handler = new Handler();
    /**
     * -1 until onCreate fills it from AppInfo.getAppNameResId.
     */
    int accentColor = -1;

    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev661033.app997082.SetRingtoneService.RINGTONE_SET".equals(action)) {
            }
            else if ("com.mivorio.dev661033.app997082.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    /**
     * Applies manager results: a loaded or expanded playlist replaces the local one, a failed load
     * triggers expansion, and an expansion error stops the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev661033.app997082.Audio554132.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before the playlist is replaced, so it compares with the old local
                // playlist; a service with no playlist also counts.
                boolean isPlayerPlaylist = audioService != null &&
                        (audioService.getPlaylist() == null ||
                                audioService.getPlaylist().isSamePlaylist(playlist));
                // Modes are read before the swap so the user's saved modes override whatever the
                // loaded playlist carried.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist newPlaylist = Audio554132_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    applyLoadedPlaylist(playlist);
                    refreshPlaylistView();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());
                    // The loaded playlist is written back through the manager right away.
                    savePlaylist();
                    if (isPlayerPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.resumePosition = 0;
                    }
                    refreshPlayerUi();
                    if (audioService != null && isCurrentPlaylistPlaying() &&
                            audioService.getState() == AudioService.PlaybackState.Paused)
                        startBlinking();
                }
            } else if ("com.mivorio.dev661033.app997082.Audio554132.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // A load that produced no playlist falls back to expanding it from resources.
                expandPlaylist();
            } else if ("com.mivorio.dev661033.app997082.Audio554132.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean isPlayerPlaylist = audioService != null &&
                        (audioService.getPlaylist() == null ||
                                audioService.getPlaylist().isSamePlaylist(playlist));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist newPlaylist = Audio554132_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    applyLoadedPlaylist(playlist);
                    refreshPlaylistView();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());
                    if (isPlayerPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.resumePosition = 0;
                    }
                }
                stopRefreshAnimation();
            } else if ("com.mivorio.dev661033.app997082.Audio554132.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.mivorio.dev661033.app997082.Audio554132.PlaylistManager.broadcast.ERROR".equals(action)) {
                // STATUS must name a PlaylistStatus constant or valueOf throws; only an expansion
                // failure has an effect here.
                String name = intent.getStringExtra("com.mivorio.dev661033.app997082.PlaylistManager.extra.STATUS");
                if (name != null) {
                    PlaylistStatus failureStatus = PlaylistStatus.valueOf(name);
                    switch (failureStatus) {
                        case ERROR_SAVING:
                            break;
                        case ERROR_LOADING:
                            break;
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

    /**
     * May be the very object the service holds after onServiceConnected adopts it, so changes to
     * its index or modes reach the player too.
     */
    private Playlist playlist;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    /**
     * Cancelled and cleared in onStop.
     */
    private CacheStateTask loadTask;
    /**
     * The running lookup; cancelled by the progress dialog's cancel and in onDestroy, and cleared
     * by displayTrackInfo.
     */
    TrackInfoTask trackInfoTask;
    private View trackInfoView;
    int trackInfoScrollY;
    /**
     * The last URL whose metadata request failed with code -1 or -3; volatile so the callback's
     * write is visible to whichever thread next reads it in isNewStatus.
     */
    volatile String lastBadHtml;
    AudioItem trackInfoItem;

    private boolean playlistExpandable;

    /**
     * Distinct ids for showDialog and removeDialog; onCreateDialog and onPrepareDialog branch on
     * them.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_GETTING_TRACK_INFO = 3;

    // Brings the playlist's cache states in line with the cached files and the player state.
    final class CacheStateTask extends AsyncTask {
        /**
         * Must be set before execute, because doInBackground and onPostExecute dereference it
         * without a check.
         */
        Audio554132 activity;

        @Override
        protected final void onPostExecute(Object result) {
            Boolean changed = (Boolean) result;
            // AsyncTask skips onPostExecute after cancellation, and isCancelled guards again; the
            // list is redrawn only when some cache state changed.
            if (!isCancelled() && changed && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
        }

        @Override
        protected final Object doInBackground(Object[] params) {
            Playlist currentPlaylist = activity.playlist;
            boolean changed = false;
            if (currentPlaylist != null && activity.cacheService != null) {
                // Both cache settings are read once, so a change during the pass takes effect on
                // the next run.
                boolean canReadCache = CacheSettings.isCacheEnabled();
                boolean canDownload = CacheSettings.isAutoDownloadEnabled();
                if (activity.audioService != null) {
                    boolean isCurrent = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    // When the player holds another playlist, the empty item is used so no row
                    // counts as current.
                    AudioItem currentItem = isCurrent ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int size = activity.playlist.size();
                    changed = false;
                    for (int i = 0; i < size && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String url = item.uri;
                            boolean isCurrentItem = item.matches(currentItem);
                            if (activity.cacheService.containsItem(url)) {
                                CacheItem cacheItem = activity.cacheService.getCacheItem(url);
                                if (cacheItem.cached) {
                                    // A row flagged cached loses the flag if caching is off or its
                                    // file is gone.
                                    if (!(canReadCache && activity.cacheFileExists(cacheItem.fileName))) {
                                        activity.cacheService.setItemFlag(url, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    // A DOWNLOADED row is flagged cached when its file exists and
                                    // caching is on; otherwise it drops back to NONE.
                                    if (canReadCache && activity.cacheFileExists(cacheItem.fileName)) {
                                        activity.cacheService.setItemFlag(url, true);
                                    } else {
                                        activity.cacheService.setItemStatus(url, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                                CacheItem.CacheState state = cacheItem.state;
                                // With auto-download on, a QUEUED remote non-live row starts
                                // downloading; a PLAYING or STREAMING row that is not the player's
                                // current one is marked STOPPED.
                                if (canDownload && state == CacheItem.CacheState.QUEUED) {
                                    if (item.isRemote() && !item.type.isLiveStream()) {
                                        activity.cacheService.download(item.uri);
                                    }
                                } else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING)
                                        && (!isCurrent || !isCurrentItem)) {
                                    activity.cacheService.setItemStatus(url, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                            // The player's current row becomes STREAMING or PLAYING while playing
                            // and PAUSED while paused; when stopped it is skipped and does not
                            // count as a change.
                            if (isCurrent && isCurrentItem) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.cacheService.setItemStatus(url, CacheItem.CacheState.STREAMING);
                                    } else {
                                        activity.cacheService.setItemStatus(url, CacheItem.CacheState.PLAYING);
                                    }
                                } else {
                                    if (!activity.audioService.isPaused()) {
                                        continue;
                                    }
                                    activity.cacheService.setItemStatus(url, CacheItem.CacheState.PAUSED);
                                }
                                changed = true;
                            }
                        }
                    }
                } else {
                    int size = activity.playlist.size();
                    changed = false;
                    for (int i = 0; i < size && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String url = item.uri;
                            if (activity.cacheService.containsItem(url)) {
                                CacheItem cacheItem = activity.cacheService.getCacheItem(url);
                                // Without a player, a cached row whose file exists and caching is
                                // on is skipped, and other rows only change when flagged or
                                // DOWNLOADED.
                                if (cacheItem.cached) {
                                    if (canReadCache && activity.cacheFileExists(cacheItem.fileName)) {
                                        continue;
                                    }
                                    activity.cacheService.setItemFlag(url, false);
                                } else {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (canReadCache && activity.cacheFileExists(cacheItem.fileName)) {
                                        activity.cacheService.setItemFlag(url, true);
                                    } else {
                                        activity.cacheService.setItemStatus(url, CacheItem.CacheState.NONE);
                                    }
                                }
                                changed = true;
                            }
                        }
                    }
                }
            } else if (activity.playlist != null) {
                AudioCacheService service = activity.cacheService;
            }
            return changed;
        }

        @Override
        protected final void onCancelled() {}
    }
}
