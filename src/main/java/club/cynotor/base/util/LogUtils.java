/*
 * Wraps android.util.Log so each message is tagged "shell " plus the calling class's simple name
 * and method. With enabled false, verbose and debug are dropped, while warn and error still log
 * under the fixed tag "shell".
 */
package club.cynotor.base.util;

import android.util.Log;

public class LogUtils {
    private static boolean enabled = true;

    /**
     * 把调用者的类名和方法名加进日志
     */
    private static String getCallerTag() {
        final StringBuilder sb = new StringBuilder();
        sb.append("shell ");
        final StackTraceElement[] stackArray = new Exception().getStackTrace();
        if (null != stackArray && 2 < stackArray.length) {
            // Index 2 skips getCallerTag and the public log method to reach their caller. For
            // example, club.x.Foo.bar gives "shell Foo.bar".
            StackTraceElement caller = stackArray[2];
            String tag = caller.getClassName();
            int index = tag.lastIndexOf('.');
            if (0 < index) {
                tag = tag.substring(index + 1);
            }
            sb.append(tag).append('.').append(caller.getMethodName());
        }
        return sb.toString();
    }

    public static void verbose(String msg) {
        if (enabled) {
            Log.v(getCallerTag(), msg);
        }
    }

    public static void debug(String msg) {
        if (enabled) {
            Log.d(getCallerTag(), msg);
        }
    }

    public static void warn(String msg) {
        if (enabled) {
            Log.w(getCallerTag(), msg);
        } else {
            Log.w("shell", msg);
        }
    }

    public static void error(String msg) {
        if (enabled) {
            Log.e(getCallerTag(), msg);
        } else {
            Log.e("shell", msg);
        }
    }
}
