/*
 * Holds stateless static helpers for the time picker covering colour, animation, calendar
 * handling, accessibility and theme lookup. The helpers are independent, except that announce
 * first checks the platform level through isJellyBeanOrLater.
 */
package club.cynotor.app.core.ui.widget.timepicker;

import android.animation.Keyframe;
import android.animation.ObjectAnimator;
import android.animation.PropertyValuesHolder;
import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.os.Build;
import android.view.View;

import club.cynotor.app.core.R;

import java.util.Calendar;

public class TimePickerUtils {
    public TimePickerUtils() {
    }

    public static int darken(int color) {
        float[] hsv = new float[3];
        Color.colorToHSV(color, hsv);
        // Scales only the HSV value by 0.8, so hue and saturation are kept and a value of 1.0
        // becomes 0.8.
        hsv[2] *= 0.8F;
        return Color.HSVToColor(hsv);
    }

    public static ObjectAnimator createPulseAnimator(View labelToAnimate, float pulseScaleFactor, float decreaseRatio) {
        // Scale goes from 1 up to pulseScaleFactor by 27.5% of the run, to decreaseRatio by 69%,
        // and back to 1 at the end; over 544 ms these points fall near 150 ms and 375 ms.
        Keyframe kf0 = Keyframe.ofFloat(0.0F, 1.0F);
        Keyframe kf1 = Keyframe.ofFloat(0.275F, pulseScaleFactor);
        Keyframe kf2 = Keyframe.ofFloat(0.69F, decreaseRatio);
        Keyframe kf3 = Keyframe.ofFloat(1.0F, 1.0F);
        PropertyValuesHolder pvhScaleX = PropertyValuesHolder.ofKeyframe("scaleX", kf0, kf1, kf2, kf3);
        PropertyValuesHolder pvhScaleY = PropertyValuesHolder.ofKeyframe("scaleY", kf0, kf1, kf2, kf3);
        ObjectAnimator pulseAnimator = ObjectAnimator.ofPropertyValuesHolder(labelToAnimate, pvhScaleX, pvhScaleY);
        pulseAnimator.setDuration(544L);
        return pulseAnimator;
    }

    /**
     * Changes and returns the same calendar, leaving it at midnight of its day.
     */
    public static Calendar clearTime(Calendar calendar) {
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        return calendar;
    }

    @SuppressLint({"NewApi"})
    public static void announce(View view, CharSequence text) {
        // announceForAccessibility exists from API 16, so older devices and null arguments skip
        // the call.
        if (isJellyBeanOrLater() && view != null && text != null) {
            view.announceForAccessibility(text);
        }

    }

    public static boolean isJellyBeanOrLater() {
        return Build.VERSION.SDK_INT >= 16;
    }

    private static boolean getThemeBoolean(Context context, int attribute, boolean defaultValue) {
        // The TypedArray is recycled in finally so it is released even if reading throws, and
        // defaultValue is used when the theme lacks the attribute.
        TypedArray typedArray = context.getTheme().obtainStyledAttributes(new int[]{attribute});
        try {
            return typedArray.getBoolean(0, defaultValue);
        } finally {
            typedArray.recycle();
        }
    }

    public static boolean isDarkTheme(Context context, boolean defaultValue) {

        return getThemeBoolean(context, R.attr.mdtp_theme_dark, defaultValue);

    }
}
