/*
 * Finds the host Activity behind a Context and toggles full-screen window mode. getActivity
 * unwraps any chain of ContextWrapper layers, findAppCompatActivity unwraps only appcompat
 * ContextThemeWrapper layers, and both return null when they reach a context of another kind. The
 * show and hide methods do nothing unless an AppCompatActivity is found, and then switch both the
 * support action bar and the window's FLAG_FULLSCREEN.
 */
package club.cynotor.app.core.ui.widget.videoplayer;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.view.ContextThemeWrapper;
import android.view.WindowManager;

public class WindowUtils {
    /**
     * Recurses through base contexts until an Activity is reached; null if the chain ends without
     * one.
     */
    public static Activity getActivity(Context context) {
        if (context == null) {
            return null;
        } else if (context instanceof Activity) {
            return (Activity) context;
        } else if (context instanceof ContextWrapper) {
            return getActivity(((ContextWrapper) context).getBaseContext());
        }

        return null;
    }

    public static void showStatusBar(Context context) {
        AppCompatActivity appCompatActivity = findAppCompatActivity(context);
        if (appCompatActivity != null) {
            ActionBar actionBar = appCompatActivity.getSupportActionBar();
            if (actionBar != null) {
                // Turning off the show/hide animation makes the bar change at once, together with
                // the window flag.
                actionBar.setShowHideAnimationEnabled(false);
                actionBar.show();
            }
            // An AppCompatActivity found above is itself an Activity on the same wrapper chain, so
            // getActivity finds it too here.
            getActivity(context).getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        }
    }

    public static void hideStatusBar(Context context) {
        AppCompatActivity appCompatActivity = findAppCompatActivity(context);
        if (appCompatActivity != null) {
            ActionBar actionBar = appCompatActivity.getSupportActionBar();
            if (actionBar != null) {
                actionBar.setShowHideAnimationEnabled(false);
                actionBar.hide();
            }
            getActivity(context).getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        }
    }

    /**
     * Only appcompat ContextThemeWrapper layers are unwrapped; other wrapper types end the search
     * with null.
     */
    private static AppCompatActivity findAppCompatActivity(Context context) {
        if (context == null) {
            return null;
        } else if (context instanceof AppCompatActivity) {
            return (AppCompatActivity) context;
        } else if (context instanceof ContextThemeWrapper) {
            return findAppCompatActivity(((ContextThemeWrapper) context).getBaseContext());
        }
        return null;
    }
}
