/*
 * Base screen for the audio activities, setting up the toolbar, Up navigation and a delayed ad
 * load. onCreate asks the subclass for its layout, then installs the layout's toolbar as the
 * action bar when enabled, showing the Up arrow as isParentReachable says. onPostCreate reads the
 * theme's colorPrimary, passes it to onToolbarSwatchReady, and schedules onDelayedAdLoad on the
 * handler; onDestroy cancels that call if it is still pending. Pressing Up starts the first parent
 * class from getParentClassNamesArray that ParentChecker.load can load, then finishes this screen.
 */
package com.alvera;

import android.content.Intent;
import android.content.res.TypedArray;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

/**
 * The base of the audio screens: it sets the screen's content, puts up the toolbar, delivers the toolbar colours
 * and takes Up to the parent screen named by getParentClassNamesArray().
 */
public abstract class AndromoActivity extends AppCompatActivity {

    /**
     * Delay in milliseconds, as postDelayed takes it, between onPostCreate and the call to
     * onDelayedAdLoad.
     */
    private static final long AD_LOAD_DELAY = 500;

    /**
     * Created with the activity, so it posts to the thread that built the activity; it holds the
     * pending ad-load Runnable until it runs or onDestroy clears it.
     */
    private final Handler handler = new Handler();

    /** Sets the screen's layout; called by onCreate before the toolbar is put up. */
    protected abstract void setContentView();

    protected abstract String getActivityTitleForAnalytics();

    protected abstract String getActivityTypeForAnalytics();

    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * An empty array means Up only finishes this screen, and ParentChecker reports no reachable
     * parent.
     */
    public String[] getParentClassNamesArray() {
        return new String[0];
    }

    protected boolean isDetailActivity() {
        return false;
    }

    /**
     * False by default, so the Up arrow stays hidden unless a subclass overrides this.
     */
    protected boolean isParentReachable() {
        return false;
    }

    protected boolean isToolbarEnabled() {
        return true;
    }

    /** Gives the toolbar's background and text colours; -1 means none. */
    protected void onToolbarSwatchReady(int backgroundColor, int foregroundColor) {
    }

    /** Loads the screen's ad, a moment after it is shown. */
    public void onDelayedAdLoad() {
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must run before findViewById, because the toolbar is part of the layout set here; called
        // earlier, the lookup would return null and no action bar would be set.
        setContentView();
        Toolbar toolbar = findViewById(R.id.toolbar);
        if (isToolbarEnabled() && toolbar != null) {
            setSupportActionBar(toolbar);
            ActionBar actionBar = getSupportActionBar();
            if (actionBar != null) {
                // Only shows or hides the arrow; the press itself is handled in
                // onOptionsItemSelected.
                actionBar.setDisplayHomeAsUpEnabled(isParentReachable());
            }
        }
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        TypedArray colors = obtainStyledAttributes(new int[] {R.attr.colorPrimary});
        // If the theme has no colorPrimary, -1 is passed, the same "none" value always sent as the
        // foreground colour.
        int background = colors.getColor(0, -1);
        // The TypedArray is returned to the system here and must not be read after this line.
        colors.recycle();
        onToolbarSwatchReady(background, -1);
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                onDelayedAdLoad();
            }
        }, AD_LOAD_DELAY);
    }

    @Override
    protected void onDestroy() {
        // A null token removes every callback and message, so an ad load still waiting when the
        // screen closes never runs.
        handler.removeCallbacksAndMessages(null);
        super.onDestroy();
    }

    /**
     * With no action bar (toolbar disabled or absent from the layout) the activity title is set
     * instead.
     */
    protected void setToolbarTitle(int resId) {
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setTitle(resId);
        } else {
            setTitle(resId);
        }
    }

    protected boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean show) {
        return super.onCreateOptionsMenu(menu) && show;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            // Names are tried in order and the first that loads wins; for example, with a first
            // name of null and a second that names a real class, the second is started.
            for (String className : getParentClassNamesArray()) {
                Class<?> parent = ParentChecker.load(this, className);
                if (parent != null) {
                    // With CLEAR_TOP, if the parent is already in the task, the screens above it
                    // are closed instead of stacking a new copy.
                    startActivity(new Intent(this, parent).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
                    break;
                }
            }
            // Runs whether or not a parent loaded, so Up with no loadable parent simply closes
            // this screen.
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /** Answers, once per checker, whether the screen's Up parent can be reached. */
    public static class ParentChecker {

        /**
         * Null until the first isReachable call; after that the answer is fixed for this checker,
         * so later changes to the parent list are not seen.
         */
        private Boolean reachable;

        /** The navigation style ("material") takes Up through the toolbar. */
        public boolean isReachable(AndromoActivity activity, String navigationStyle) {
            if (reachable == null) {
                boolean found = false;
                for (String className : activity.getParentClassNamesArray()) {
                    // The loop goes through every name rather than stopping at the first hit; one
                    // loadable name is enough to make the result true.
                    found |= load(activity, className) != null;
                }
                reachable = found;
            }
            return reachable;
        }

        static Class<?> load(AndromoActivity activity, String className) {
            // Null, empty, or the activity's own class name give null, so a screen never counts as
            // its own parent.
            if (className == null || className.isEmpty() || className.equals(activity.getClass().getName())) {
                return null;
            }
            try {
                // Needs a fully qualified class name; a name with no matching class yields null
                // instead of an exception.
                return Class.forName(className);
            } catch (ClassNotFoundException e) {
                return null;
            }
        }
    }
}
