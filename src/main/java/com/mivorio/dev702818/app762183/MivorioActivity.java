package com.mivorio.dev702818.app762183;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

/**
 * Base of the app's pages: sets the page's content and toolbar, reports the toolbar's colours,
 * logs page views and offers Up navigation to the first reachable parent page.
 */
public abstract class MivorioActivity extends AppCompatActivity {

    /** Tells which theme family an activity uses. */
    static class ThemeHelper {
        /** True when the activity's theme name contains themeName, such as "material". */
        boolean isParentReachable(Context context, String themeName) {
            int theme = context.getApplicationInfo().theme;
            if (context instanceof MivorioActivity) {
                try {
                    MivorioActivity activity = (MivorioActivity) context;
                    int activityTheme = activity.getPackageManager().getActivityInfo(activity.getComponentName(), 0).theme;
                    theme = activityTheme != 0 ? activityTheme : theme;
                } catch (PackageManager.NameNotFoundException e) {
                    // the application's theme stands
                }
            }
            return theme != 0 && context.getResources().getResourceEntryName(theme).toLowerCase().contains(themeName.toLowerCase());
        }
    }

    /** Sets the page's layout; called from onCreate. */
    protected abstract void setContentView();

    protected abstract String getActivityTitleForAnalytics();

    protected abstract String getActivityTypeForAnalytics();

    protected abstract boolean getHandleCustomWindowColor();

    public abstract String[] getParentClassNamesArray();

    protected abstract boolean isDetailActivity();

    protected abstract boolean isParentReachable();

    protected abstract boolean isToolbarEnabled();

    /** Called once the page is built, with the toolbar colour and the accent colour of the theme. */
    protected abstract void onToolbarSwatchReady(int toolbarColor, int vibrantColor);

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ConnectivityUtils.context = getApplicationContext();
        // The app's analytics session starts with its first page.
        if (!AnalyticsTracker.isAnalyticsEnabled()) {
            com.flurry.android.FlurryAgent.onStartSession(new AppLaunchCallback());
        }
        setContentView();
        ActionBar toolbar = getSupportActionBar();
        if (toolbar != null) {
            if (isToolbarEnabled()) {
                toolbar.setDisplayHomeAsUpEnabled(getParentClass() != null);
            } else {
                toolbar.hide();
            }
        }
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        onToolbarSwatchReady(ThemeUtils.resolveColor(this, R.attr.colorPrimary), ThemeUtils.resolveColor(this, R.attr.colorAccent));
    }

    @Override
    protected void onStart() {
        super.onStart();
        AnalyticsTracker.logPageView(getActivityTypeForAnalytics());
    }

    void setToolbarTitle(int titleId) {
        setTitle(titleId);
    }

    /** Finishes a page's menu; the base adds no items of its own. */
    public boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean addItems) {
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        Class<?> parent = getParentClass();
        if (item.getItemId() == android.R.id.home && parent != null) {
            startActivity(new Intent(this, parent).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /** The first parent page that exists, when the theme lets parents be reached. */
    private Class<?> getParentClass() {
        if (isParentReachable()) {
            for (String name : getParentClassNamesArray()) {
                try {
                    return Class.forName(name);
                } catch (ClassNotFoundException e) {
                    // try the next parent
                }
            }
        }
        return null;
    }
}
