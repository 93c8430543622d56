package club.cynotor.app.core.runtime.util;

import club.cynotor.base.util.DateUtil;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

/**
 * Time texts of the app. Times are epoch milliseconds, as the server's created_at.
 */
public class TimeFormats {

    public static final DateFormat DATE_FORMAT = new SimpleDateFormat("yyyy-MM-dd", Locale.CHINA);

    public static final DateFormat FileNameFormat = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US);

    private static final long MINUTE = 60 * 1000L;
    private static final long HOUR = 60 * MINUTE;
    private static final long DAY = 24 * HOUR;

    /**
     * How long ago: "刚刚" within a minute, "N分钟前", "N小时前", "N天前" within a week,
     * then "MM-dd" in this year and "yyyy-MM-dd" before it.
     */
    public static String format(long millis) {
        long diff = System.currentTimeMillis() - millis;
        if (diff < MINUTE) {
            return "刚刚";
        }
        if (diff < HOUR) {
            return diff / MINUTE + "分钟前";
        }
        if (diff < DAY) {
            return diff / HOUR + "小时前";
        }
        if (diff < 7 * DAY) {
            return diff / DAY + "天前";
        }
        Calendar now = Calendar.getInstance();
        Calendar then = Calendar.getInstance();
        then.setTimeInMillis(millis);
        String pattern = now.get(Calendar.YEAR) == then.get(Calendar.YEAR) ? "MM-dd" : "yyyy-MM-dd";
        return new SimpleDateFormat(pattern, Locale.CHINA).format(new Date(millis));
    }

    /**
     * Clock time for today ("HH:mm"), "MM-dd HH:mm" for other days.
     */
    public static String formatTime(long millis) {
        boolean today = DateUtil.isSameDay(System.currentTimeMillis(), millis);
        return new SimpleDateFormat(today ? "HH:mm" : "MM-dd HH:mm", Locale.CHINA).format(new Date(millis));
    }
}
