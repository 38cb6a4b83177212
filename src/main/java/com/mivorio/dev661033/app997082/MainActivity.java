package com.mivorio.dev661033.app997082;

/** The launcher: the dashboard of every screen of the app. */
public class MainActivity extends DashboardActivity {
    private static MivorioActivity.AdConfig adConfig = new MivorioActivity.AdConfig();

    @Override
    protected boolean isAdEnabled() {
        return adConfig.isEnabled(this, "none");
    }

    @Override
    public String[] getActivityClasses() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected String getActivityTitle() {
        return AppInfo.getAppName(this, AppInfo.getAppNameResId(this));
    }

    @Override
    protected String getActivityType() {
        return "Dashboard";
    }

    /** Home-up is hidden where there is nothing to go up to. */
    @Override
    protected boolean shouldHideHomeUp() {
        return isTaskRoot();
    }

    @Override
    protected boolean shouldShowContentAd() {
        return isAdEnabled();
    }
}
