/*
 * Converts between dp, sp and pixels and reads the screen size, using display metrics from the
 * application-wide AppContext. isKeyboardShown instead measures the window of the Activity it is
 * given.
 */
package club.cynotor.base.util;

import android.app.Activity;
import android.content.Context;
import android.graphics.Rect;
import android.view.WindowManager;

import club.cynotor.base.AppContext;

public class ScreenUtils {
    public static int dpToPx(float dp) {
        float scale = AppContext.getContext().getResources().getDisplayMetrics().density;
        // Adding 0.5 before the int cast rounds to nearest; for example, 10dp at density 2.75
        // gives 27.5 + 0.5, so 28 px.
        return (int) (dp * scale + 0.5F);
    }

    public static int pxToDp(float px) {
        float scale = AppContext.getContext().getResources().getDisplayMetrics().density;
        return (int) (px / scale + 0.5F);
    }

    public static int spToPx(float sp) {
        // scaledDensity also includes the user's font-size setting.
        float scale = AppContext.getContext().getResources().getDisplayMetrics().scaledDensity;
        return (int) (sp * scale + 0.5F);
    }

    /**
     * Reports shown whenever the visible frame's bottom falls short of the decor view height by
     * more than the navigation bar height.
     */
    public static boolean isKeyboardShown(Activity act) {
        int heightDiff = act.getWindow().getDecorView().getHeight();
        Rect rect = new Rect();
        act.getWindow().getDecorView().getWindowVisibleDisplayFrame(rect);
        heightDiff = heightDiff - rect.bottom;
        // Example: a decor height of 2000, a visible bottom of 1200 and a 130 px navigation bar
        // give a gap of 800, which is more than 130, so shown. Without the dimen resource, the bar
        // counts as 0.
        int navId = act.getResources().getIdentifier("navigation_bar_height", "dimen", "android");
        int navHeight = navId > 0 ? act.getResources().getDimensionPixelSize(navId) : 0;
        return heightDiff > navHeight;
    }

    public static int[] getScreenSize() {
        int[] size = new int[2];
        WindowManager wm = (WindowManager) AppContext.getContext().getSystemService(Context.WINDOW_SERVICE);
        size[0] = wm.getDefaultDisplay().getWidth();
        size[1] = wm.getDefaultDisplay().getHeight();
        // Index 0 is the width and index 1 the height, in pixels.
        return size;
    }

    public static int getScreenWidth() {
        return getScreenSize()[0];
    }

    public static int getScreenHeight() {
        return getScreenSize()[1];
    }
}
