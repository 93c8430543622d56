package club.cynotor.imagepicker.util;

import android.app.Activity;
import android.content.Context;
import android.util.DisplayMetrics;

import club.cynotor.base.util.ScreenUtils;

/**
 * The picker's size helpers; dp conversion is ScreenUtils'.
 */
public class DimenUtils {

    public static int dpToPx(Context context, float dp) {
        return ScreenUtils.dpToPx(dp);
    }

    public static DisplayMetrics getDisplayMetrics(Activity activity) {
        DisplayMetrics metrics = new DisplayMetrics();
        activity.getWindowManager().getDefaultDisplay().getMetrics(metrics);
        return metrics;
    }

    /**
     * Side of one grid cell: four columns with 2dp between them.
     */
    public static int getItemSize(Activity activity) {
        int screenWidth = getDisplayMetrics(activity).widthPixels;
        return (screenWidth - dpToPx(activity, 2.0f) * 3) / 4;
    }
}
