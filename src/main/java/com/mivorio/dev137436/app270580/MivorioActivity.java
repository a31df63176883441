package com.mivorio.dev137436.app270580;

import android.content.Intent;
import android.content.res.Resources;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

/**
 * Base of every screen. onCreate applies the theme handed over in the "ThemeResourceId" extra,
 * calls the subclass's setContentView() and then sets R.id.toolbar as the action bar, so that the
 * subclasses find their views right after super.onCreate. Up leads to the launcher (Activity000)
 * from a top-level screen, and back to the calling screen from a detail screen. The base uses no
 * managed dialog ids.
 */
public abstract class MivorioActivity extends AppCompatActivity
{
    private static final String TAG = "MivorioActivity";

    /** How long after resuming the screen asks for its ads again. */
    static final long DELAYED_AD_LOAD_MS = 60000;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable delayedAdLoad = new Runnable() {
        @Override
        public void run() {
            onDelayedAdLoad();
        }
    };

    /**
     * Decides whether a screen has a parent to go Up to: the screens that name parent classes
     * (getParentClassNamesArray) have one.
     */
    public static class ActivityHelper
    {
        public boolean isParentReachable(MivorioActivity activity, String style)
        {
            return activity.getParentClassNamesArray().length > 0;
        }
    }

    /** Sets the layout of the screen; it may include layout/toolbar for R.id.toolbar. */
    protected abstract void setContentView();

    protected String getActivityTitleForAnalytics()
    {
        return String.valueOf(getTitle());
    }

    protected String getActivityTypeForAnalytics()
    {
        return getClass().getSimpleName();
    }

    /** A detail screen goes Up by returning to the screen it came from. */
    protected boolean isDetailActivity()
    {
        return false;
    }

    protected boolean isToolbarEnabled()
    {
        return true;
    }

    /** Whether the toolbar shows the Up arrow. */
    protected boolean isParentReachable()
    {
        return false;
    }

    /** Names (relative to the package) of the classes that the parent screen lists. */
    public String[] getParentClassNamesArray()
    {
        return new String[0];
    }

    /** Whether the base colours the status bar with the toolbar's colour. */
    protected boolean getHandleCustomWindowColor()
    {
        return false;
    }

    /** Called a while after the screen resumes, for the subclasses to load their ads again. */
    public void onDelayedAdLoad()
    {
    }

    /**
     * Called after onCreate with the toolbar theme's background and text colours, each -1 when
     * the theme has none.
     */
    protected void onToolbarSwatchReady(int primary, int textColor)
    {
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        int themeResId = getIntent().getIntExtra("ThemeResourceId", 0);
        if (themeResId != 0) {
            setTheme(themeResId);
        }
        super.onCreate(savedInstanceState);
        setContentView();
        if (isToolbarEnabled()) {
            setSupportActionBar((Toolbar) findViewById(R.id.toolbar));
        }
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null && isParentReachable()) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }
    }

    /** The subclasses' views exist now, so they take the toolbar's colours here. */
    @Override
    protected void onPostCreate(Bundle savedInstanceState)
    {
        super.onPostCreate(savedInstanceState);
        int primary = -1;
        int textColor = -1;
        int toolbarTheme = ThemeUtils.resolveAttribute(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0) {
            Resources.Theme theme = ThemeUtils.obtainTheme(this, toolbarTheme);
            primary = ThemeUtils.getColor(theme, R.attr.colorPrimary, -1);
            textColor = ThemeUtils.getPrimaryColor(theme);
        }
        if (getHandleCustomWindowColor() && primary != -1 && Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            getWindow().setStatusBarColor(primary);
        }
        onToolbarSwatchReady(primary, textColor);
    }

    @Override
    public void onStart()
    {
        super.onStart();
        Log.i(TAG, "screen " + getActivityTypeForAnalytics() + ": " + getActivityTitleForAnalytics());
    }

    @Override
    public void onResume()
    {
        super.onResume();
        handler.postDelayed(delayedAdLoad, DELAYED_AD_LOAD_MS);
    }

    @Override
    public void onPause()
    {
        handler.removeCallbacks(delayedAdLoad);
        super.onPause();
    }

    public void setToolbarTitle(int resId)
    {
        setTitle(resId);
    }

    public void setToolbarTitle(String title)
    {
        setTitle(title);
    }

    /**
     * The menu shared by the screens: the preferences item, where the menu has one, is shown only
     * when showPreferences is true.
     */
    protected boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean showPreferences)
    {
        MenuItem preferences = menu.findItem(R.id.preferences);
        if (preferences != null) {
            preferences.setVisible(showPreferences);
        }
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        if (item.getItemId() == android.R.id.home) {
            if (isDetailActivity()) {
                finish();
            } else {
                Intent intent = new Intent(this, Activity000.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                IntentStarter.start(this, intent);
                finish();
            }
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
