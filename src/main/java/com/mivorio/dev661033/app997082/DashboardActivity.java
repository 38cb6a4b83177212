/*
 * Abstract base for dashboard screens; subclasses decide whether the up arrow is hidden and
 * whether a content ad is shown. When up stays visible, onCreate finds this activity's position
 * among getActivityClasses() by comparing the runtime class name with the package name plus "."
 * plus each entry, so entries must be relative to the package. The options menu inflates the
 * dashboard menu and adds a share item. Share starts the share intent; other items go first to
 * AppInfo.handleOptionsItem, then to the superclass.
 */
package com.mivorio.dev661033.app997082;

import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.widget.ImageView;
import android.widget.LinearLayout;

public abstract class DashboardActivity extends MivorioRecyclerActivity {
    private ImageView headerImage;
    /**
     * Stays -1 when the up arrow is hidden or no entry matches this class.
     */
    int selectedIndex = -1;

    protected abstract boolean shouldHideHomeUp();
    protected abstract boolean shouldShowContentAd();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (shouldHideHomeUp()) {
            final ActionBar actionBar = getSupportActionBar();
            if (actionBar != null) {
                actionBar.setDisplayHomeAsUpEnabled(false);
            }
        }
        else if (selectedIndex == -1) {
            // For example, entry "sub.Foo" matches only if this class is named package name +
            // ".sub.Foo".
            final String[] itemClasses = getActivityClasses();

            final String className = getClass().getName();
            final String classNamePrefix = getPackageName() + ".";

            int position = -1;
            int count = itemClasses.length;

            // find this activity among the dashboard's items
            for (int i = 0; i < count; i++) {
                String itemClass = itemClasses[i];
                final String fullClassName = classNamePrefix + itemClass;
                if (className.equals(fullClassName)) {
                    position = i;
                    break;
                }
            }

            selectedIndex = position;
        }

        if (shouldShowContentAd()) {
            // The cast requires the view with id contentAdLayout to be a LinearLayout.
            AdHelper.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
        }

        // Runs on every create, whether or not a content ad was loaded.
        AdHelper.refresh();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // Drawables are dropped before the reference is released.
        if (headerImage != null) {
            headerImage.setImageDrawable(null);
            headerImage.setBackgroundDrawable(null);
            headerImage = null;
        }
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        if (inflater != null) {
            inflater.inflate(R.menu.dashboard_options_menu, menu);
        }

        // The share item is added in code rather than from the menu resource, and always shows as
        // an action.
        MenuItem shareItem = menu.add(0, R.id.share, 0, R.string.options_menu_share);
        if (shareItem != null) {
            shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                shareItem.setIcon(R.drawable.ic_share_black_24dp);
            }
        }
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.share:
                startActivity(IntentHelper.createShareIntent(this));
                return true;
        }

        // Because of the short-circuit, the superclass handles an item only when
        // AppInfo.handleOptionsItem returns false.
        return AppInfo.handleOptionsItem(this, item) || super.onOptionsItemSelected(item);
    }
}
