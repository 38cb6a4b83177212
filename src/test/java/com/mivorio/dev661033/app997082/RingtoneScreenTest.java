/*
 * Walks Audio556016's ringtone context-menu entry through three gates in one test: the
 * write-settings app-op, the storage permission, and finally the start of SetRingtoneService. The
 * app-op mode is set on the shadow AppOpsManager and the storage grant on the shadow Application.
 * The screen is stepped by hand through its dialog, its activity result and its permission result,
 * and after each gate the test checks that no service has started yet. The SetRingtoneService
 * intent that is finally started is run with Robolectric's intent-service controller. Its
 * broadcast reply, the default ringtone uri and the stored bytes are then checked against the
 * asset.
 */
package com.mivorio.dev661033.app997082;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AppOpsManager;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.os.Process;
import android.provider.Settings;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.MenuItem;
import android.widget.TextView;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;

/**
 * Audio556016, the one screen with the ringtone entries switched on: the context menu's ringtone
 * entry of a row sets that track through SetRingtoneService, asking first for the leave to write
 * system settings (the settings screen) and for the storage permission when they are missing.
 */
@RunWith(RobolectricTestRunner.class)
public class RingtoneScreenTest {

    private final Application app = RuntimeEnvironment.getApplication();

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Sets OPSTR_WRITE_SETTINGS for this app's uid and package; MODE_ERRORED makes the screen ask
     * for the leave, and MODE_ALLOWED lets it move on.
     */
    private void setWriteSettingsMode(int mode) {
        AppOpsManager appOps = (AppOpsManager) app.getSystemService(Context.APP_OPS_SERVICE);
        shadowOf(appOps).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), app.getPackageName(), mode);
    }

    /** The row's context menu, built the way a long press builds it. */
    private static ContextMenu contextMenuOfRow(Audio556016 screen, int position) throws Exception {
        RecyclerView list = (RecyclerView) screen.findViewById(R.id.recycler);
        // Specs of 0 mean UNSPECIFIED in both directions, and the 2000-pixel-high layout then
        // gives the rows view holders that findViewHolderForAdapterPosition can return.
        list.measure(0, 0);
        list.layout(0, 0, 480, 2000);
        // ContextMenuBuilder is internal and reached by reflection; createContextMenu lets the row
        // fill it through its own context-menu callbacks, so the items carry the ids and groups
        // the screen expects.
        ContextMenu menu = (ContextMenu) Class.forName("com.android.internal.view.menu.ContextMenuBuilder")
                .getConstructor(Context.class).newInstance(screen);
        list.findViewHolderForAdapterPosition(position).itemView.createContextMenu(menu);
        return menu;
    }

    private static MenuItem entry(ContextMenu menu, String title) {
        // contentEquals compares against the CharSequence title whatever its concrete type.
        for (int i = 0; i < menu.size(); i++)
            if (title.contentEquals(menu.getItem(i).getTitle()))
                return menu.getItem(i);
        throw new AssertionError("no context menu entry " + title);
    }

    @Test
    public void ringtoneEntryAsksForThePermissionsThenSetsTheTrackThroughSetRingtoneService() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        setWriteSettingsMode(AppOpsManager.MODE_ERRORED);
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AudioService.class),
                Robolectric.buildService(AudioService.class).create().get().onBind(null));
        // Each reply reads "<last action segment> <type> <uri>", where -1 and null stand for a
        // missing extra, e.g. "RINGTONE_SET", then TYPE_RINGTONE, then the stored uri.
        final List<String> replies = new ArrayList<>();
        IntentFilter filter = new IntentFilter(SetRingtoneService.BROADCAST_RINGTONE_SET);
        filter.addAction(SetRingtoneService.BROADCAST_ERROR);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                replies.add(intent.getAction().substring(intent.getAction().lastIndexOf('.') + 1) + " "
                        + intent.getIntExtra(SetRingtoneService.EXTRA_RINGTONE_TYPE, -1) + " "
                        + intent.getStringExtra(SetRingtoneService.EXTRA_URI));
            }
        }, filter);
        Audio556016 screen = Robolectric.buildActivity(Audio556016.class).setup().get();
        idle();
        // Drains the services the screen started during setup, so the null checks below see only
        // what the ringtone entry starts.
        while (shadowOf(app).getNextStartedService() != null) { }
        ShadowActivity shadowScreen = shadowOf(screen);

        // Without the leave to write settings, the entry asks for it and opens the settings screen.
        screen.onContextItemSelected(entry(contextMenuOfRow(screen, 0), screen.getString(R.string.audio_context_menu_ringtone)));
        AlertDialog ask = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(screen.getString(R.string.write_settings_permission_request),
                ((TextView) ask.findViewById(android.R.id.message)).getText().toString());
        // Confirming the dialog makes the screen start the system write-settings screen for a
        // result, with a "package:" uri naming this app.
        ask.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        ShadowActivity.IntentForResult settings = shadowScreen.getNextStartedActivityForResult();
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.intent.getAction());
        assertEquals(Uri.parse("package:" + app.getPackageName()), settings.intent.getData());
        assertNull(shadowOf(app).getNextStartedService());

        // Leave given there: back on the screen, the storage permission is asked for next.
        setWriteSettingsMode(AppOpsManager.MODE_ALLOWED);
        // The app-op is allowed before the result arrives, and RESULT_CANCELED still leads on, so
        // the screen decides by checking the app-op again rather than by the result code.
        shadowScreen.receiveResult(settings.intent, android.app.Activity.RESULT_CANCELED, null);
        ShadowActivity.PermissionsRequest request = shadowScreen.getLastRequestedPermission();
        assertArrayEquals(new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, request.requestedPermissions);
        assertNull(shadowOf(app).getNextStartedService());

        // Once granted, the first track goes to SetRingtoneService as the ringtone.
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // With the permission granted, the result makes the screen start SetRingtoneService for
        // row 0's track.
        screen.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[] {PackageManager.PERMISSION_GRANTED});
        Intent set = shadowOf(app).getNextStartedService();
        assertEquals(SetRingtoneService.class.getName(), set.getComponent().getClassName());
        // handleIntent runs the service's work on this thread, and the idle then delivers its
        // local broadcast.
        Robolectric.buildIntentService(SetRingtoneService.class, set).create().handleIntent();
        idle();

        Uri ringtone = RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_RINGTONE);
        // Exactly one reply is expected, RINGTONE_SET with TYPE_RINGTONE and the uri that is now
        // the default ringtone.
        assertEquals("[RINGTONE_SET " + RingtoneManager.TYPE_RINGTONE + " " + ringtone + "]", replies.toString());
        // The stored copy must equal, byte for byte, the asset a.mp3 of playlist_20, which is the
        // first row's track.
        try (InputStream asset = app.getAssets().open("Audio556016/playlist_20/a.mp3");
             InputStream stored = app.getContentResolver().openInputStream(ringtone)) {
            assertArrayEquals(asset.readAllBytes(), stored.readAllBytes());
        }
    }
}
