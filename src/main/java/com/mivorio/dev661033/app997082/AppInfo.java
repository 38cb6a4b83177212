package com.mivorio.dev661033.app997082;

import android.app.Activity;
import android.content.Context;
import android.view.MenuItem;

/** The app's name, and the app-level options-menu items. */
public final class AppInfo {
    private AppInfo() {
    }

    /** The string resource of the app's label in the manifest; 0 when the label is a literal. */
    public static int getAppNameResId(Context context) {
        return context.getApplicationInfo().labelRes;
    }

    /** The app's name from a resource of {@link #getAppNameResId}; 0 reads the manifest label. */
    public static String getAppName(Context context, int nameResId) {
        if (nameResId != 0) {
            return context.getString(nameResId);
        }
        return context.getApplicationInfo().loadLabel(context.getPackageManager()).toString();
    }

    /** Handles the app-level items: home-up closes the screen. Returns false for other items. */
    public static boolean handleOptionsItem(Activity activity, MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            activity.finish();
            return true;
        }
        return false;
    }
}
