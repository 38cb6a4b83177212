package com.mivorio.dev661033.app997082;

import android.content.Context;
import android.graphics.PorterDuff;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.widget.LinearLayout;

/**
 * Base of every screen. onCreate sets the screen's layout through {@link #setContentLayout()},
 * sets up the action bar (home-up on, title from {@link #getActivityTitle()}) and hides the ad
 * container when {@link #isAdEnabled()} says no. Once the screen's own onCreate has run, the
 * toolbar colours of the theme are handed to {@link #onToolbarColorsChanged(int, int)}.
 */
public abstract class MivorioActivity extends AppCompatActivity {

    /**
     * Decides from the ad network a screen names whether ads are on. No network is built in, so
     * only a named network other than "none" would turn them on.
     */
    public static class AdConfig {
        /** Where a screen's ad container sits; passed along to {@link AdHelper}. */
        public enum AdPlacement { DEFAULT, CONTENT, CONTENT_AD, BANNER }

        public boolean isEnabled(Context context, String adNetwork) {
            return adNetwork != null && !"none".equals(adNetwork);
        }
    }

    /** true when this screen shows ads. */
    protected abstract boolean isAdEnabled();

    /** The screens of the app, as class names relative to the package. */
    public abstract String[] getActivityClasses();

    /** The screen's title. */
    protected abstract String getActivityTitle();

    /** The kind of screen, e.g. "Audio"; the title shown when the title string is empty. */
    protected abstract String getActivityType();

    /** Sets the screen's content view; called first in onCreate. */
    protected abstract void setContentLayout();

    /**
     * Reloads the ad container. Screens call super first and then load their ad; the base
     * empties the container so the new load starts clean.
     */
    public void reloadAds() {
        LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        if (adLayout != null) {
            adLayout.removeAllViews();
        }
    }

    /**
     * The theme's toolbar colours: the toolbar background colour, and the toolbar text colour
     * or -1 when the theme names no toolbar style. The base paints the action bar with the
     * background colour; player screens colour their controls with both instead.
     */
    protected void onToolbarColorsChanged(int toolbarColor, int toolbarTextColor) {
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null && toolbarColor != -1) {
            actionBar.setBackgroundDrawable(new ColorDrawable(toolbarColor));
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentLayout();
        setTitle(getActivityTitle());
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setTitle(getTitle());
        }
        if (!isAdEnabled()) {
            View adLayout = findViewById(R.id.contentAdLayout);
            if (adLayout != null) {
                adLayout.setVisibility(View.GONE);
            }
        }
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        int toolbarStyle = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
        int toolbarTextColor = -1;
        if (toolbarStyle != 0) {
            toolbarTextColor = ThemeUtils.getControlColor(ThemeUtils.getTextColor(this, toolbarStyle));
        }
        onToolbarColorsChanged(ThemeUtils.getAttrColor(this, R.attr.colorPrimary), toolbarTextColor);
    }

    /** Ads that were on are loaded again when the screen comes back. */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (isAdEnabled()) {
            reloadAds();
        }
    }

    /** Home-up goes back to the screen that opened this one. */
    @Override
    public boolean onSupportNavigateUp() {
        finish();
        return true;
    }

    /**
     * Sets the action-bar title from a string resource; an empty string shows
     * {@link #getActivityType()} instead.
     */
    protected void setActivityTitle(int titleRes) {
        CharSequence title = getText(titleRes);
        if (TextUtils.isEmpty(title)) {
            title = getActivityType();
        }
        setTitle(title);
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setTitle(title);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        tintMenuIcons(menu);
        return super.onCreateOptionsMenu(menu);
    }

    /**
     * Finishes a screen's options menu once the screen has inflated its items: their icons take
     * the toolbar text colour, so dark icons show on the action bar.
     */
    protected boolean createOptionsMenu(MenuInflater inflater, Menu menu) {
        tintMenuIcons(menu);
        return super.onCreateOptionsMenu(menu);
    }

    private void tintMenuIcons(Menu menu) {
        int toolbarStyle = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
        if (toolbarStyle == 0) {
            return;
        }
        int color = ThemeUtils.getControlColor(ThemeUtils.getTextColor(this, toolbarStyle));
        for (int i = 0; i < menu.size(); i++) {
            Drawable icon = menu.getItem(i).getIcon();
            if (icon != null) {
                icon.mutate().setColorFilter(color, PorterDuff.Mode.SRC_IN);
            }
        }
    }
}
