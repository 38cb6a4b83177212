package com.mivorio.dev661033.app997082;

import android.app.Activity;
import android.view.View;
import android.widget.LinearLayout;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Fills the screens' ad containers. Every screen names the ad network "none" and no network is
 * built in, so a container is emptied and hidden; {@link #refresh()} does the same again for the
 * containers still on screen.
 */
public final class AdHelper {
    private static final List<WeakReference<LinearLayout>> containers = new ArrayList<WeakReference<LinearLayout>>();

    private AdHelper() {
    }

    /** Loads the ad for a screen's container. */
    public static void loadAd(Activity activity, LinearLayout container) {
        if (container == null) {
            return;
        }
        synchronized (containers) {
            containers.add(new WeakReference<LinearLayout>(container));
        }
        clear(container);
    }

    /** Loads the ad for a screen's container at the given placement. */
    public static void loadAd(Activity activity, LinearLayout container, MivorioActivity.AdConfig.AdPlacement placement) {
        loadAd(activity, container);
    }

    /** Refreshes every container handed in so far that still exists. */
    public static void refresh() {
        synchronized (containers) {
            for (Iterator<WeakReference<LinearLayout>> it = containers.iterator(); it.hasNext();) {
                LinearLayout container = it.next().get();
                if (container == null) {
                    it.remove();
                } else {
                    clear(container);
                }
            }
        }
    }

    private static void clear(LinearLayout container) {
        container.removeAllViews();
        container.setVisibility(View.GONE);
    }
}
