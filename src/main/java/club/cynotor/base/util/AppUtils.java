/*
 * Small Android helpers: writing to the clipboard, checking the debuggable flag, finding the
 * running-process record for this process, and opening a URL in whatever activity handles a VIEW
 * intent. Each method works directly through a system service or the passed Context and keeps no
 * state.
 */
package club.cynotor.base.util;

import android.app.ActivityManager.RunningAppProcessInfo;
import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.net.Uri;
import android.os.Process;
import android.text.TextUtils;
import android.widget.Toast;

import java.util.List;

public class AppUtils {
    public static void copyToClipboard(Context context, String text) {
        ClipboardManager clipboard = (ClipboardManager) context
                .getSystemService(Context.CLIPBOARD_SERVICE);
        // The clip is plain text labelled "text" and replaces the current primary clip.
        ClipData clip = ClipData.newPlainText("text", text);
        clipboard.setPrimaryClip(clip);
    }

    /**
     * Tells you if your app is built with debuggable flag true, hence can run
     * in debug mode.
     */
    public static boolean isDebuggable(Context context) {
        return 0 != (context.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE);
    }

    /**
     * Gets the running process info of the current app process.
     *
     * @param context Context to use.
     * @return Process info on success, {@code null} otherwise.
     */
    public static RunningAppProcessInfo getCurrentProcessInfo(Context context) {
        android.app.ActivityManager activityManager = (android.app.ActivityManager) context
                .getSystemService(Context.ACTIVITY_SERVICE);
        // A null service, a null process list, or no entry whose pid matches this process all lead
        // to the null result.
        if (null != activityManager) {
            List<RunningAppProcessInfo> processes = activityManager.getRunningAppProcesses();
            if (null != processes) {
                int myPid = Process.myPid();
                for (RunningAppProcessInfo info : processes) {
                    if (info.pid == myPid) {
                        return info;
                    }
                }
            }
        }

        return null;
    }

    public static void openUrl(Context context, String url) {
        // A null or empty URL shows a short toast and starts nothing.
        if (TextUtils.isEmpty(url)) {
            Toast.makeText(context, "error url", Toast.LENGTH_SHORT).show();
            return;
        } else {
            Intent intent = new Intent();
            intent.setAction("android.intent.action.VIEW");
            intent.setData(Uri.parse(url));
            // Needed because the Context may not be an Activity, and starting an activity from
            // outside one requires a new task.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            try {
                // If no app handles the URL, the exception is dropped and the user sees nothing.
                context.startActivity(intent);
            } catch (ActivityNotFoundException e) {
            }
        }
    }
}
