/*
 * Posts Runnables to the main thread's Looper through one shared Handler. The two postDelayed
 * overloads differ only in argument order, and removeCallbacks cancels any still-pending posts of
 * that Runnable.
 */
package club.cynotor.base.util;

import android.os.Handler;
import android.os.Looper;

public class ThreadUtils {
    public static final Handler mainHandler = new Handler(Looper.getMainLooper());

    public static void postDelayed(long delay, Runnable run) {
        mainHandler.postDelayed(run, delay);
    }

    public static void post(Runnable run) {
        mainHandler.post(run);
    }

    public static void postDelayed(Runnable run, long delay) {
        mainHandler.postDelayed(run, delay);
    }

    public static void removeCallbacks(Runnable run) {
        mainHandler.removeCallbacks(run);
    }
}
