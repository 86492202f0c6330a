package com.mivorio.dev5592.app255971;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

import java.util.Arrays;

/**
 * Base of the module screens. onCreate lets the subclass set its layout, installs the layout's
 * toolbar as the action bar and offers Up to the home screen when the parent is reachable.
 */
public abstract class MivorioActivity extends AppCompatActivity {

    /**
     * Answers whether the app's navigation style, a string resource, is the one named.
     */
    public static class ThemeChecker {
        public boolean matchesTheme(Activity activity, String theme) {
            return theme.equals(activity.getString(R.string.navigation_style));
        }
    }

    /**
     * Sets the screen's layout; called from onCreate before the toolbar is looked up.
     */
    protected abstract void setContentView();

    /**
     * Class names of the screens that the home screen lists; Up leads home from those.
     */
    public abstract String[] getParentClassNamesArray();

    protected abstract boolean isParentReachable();

    protected abstract boolean getHandleCustomWindowColor();

    protected abstract boolean isToolbarEnabled();

    protected abstract boolean isDetailActivity();

    protected abstract String getActivityTitleForAnalytics();

    protected abstract String getActivityTypeForAnalytics();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView();
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        if (isToolbarEnabled() && toolbar != null) {
            setSupportActionBar(toolbar);
            getSupportActionBar().setDisplayHomeAsUpEnabled(isParentReachable());
        }
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // No image gives the toolbar a colour here, so the swatch reports none (white).
        onToolbarSwatchReady(Color.WHITE, Color.WHITE);
    }

    protected void setToolbarTitle(int resId) {
        if (getSupportActionBar() != null) {
            getSupportActionBar().setTitle(resId);
        }
        setTitle(resId);
    }

    /**
     * Called once the toolbar's colours are known; Color.WHITE (-1) means none.
     */
    protected void onToolbarSwatchReady(int headerColor, int textColor) {
    }

    /**
     * Called when the screen comes back, so that subclasses may load their ads again.
     */
    public void onDelayedAdLoad() {
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        onDelayedAdLoad();
    }

    /**
     * Lets the base handle the menu that the subclass has inflated; returns whether it shows.
     */
    public boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean show) {
        super.onCreateOptionsMenu(menu);
        return show;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home && isParentReachable()) {
            if (Arrays.asList(getParentClassNamesArray()).contains(getClass().getName())) {
                Intent home = new Intent(this, Activity000.class);
                home.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                startActivity(home);
            }
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onStart() {
        super.onStart();
        Analytics.startScreen(this, getActivityTypeForAnalytics() + ": " + getActivityTitleForAnalytics());
    }

    @Override
    protected void onStop() {
        super.onStop();
        Analytics.stopScreen(this);
        AdLoader.onActivityStop(this);
    }
}
