/*
 * Turns a count of seconds into zero-padded "HH:MM:SS" text.
 */
package club.cynotor.app.content_creator.video.edit.util;

public class TimeFormatter {
    public static String format(long time) {
        long hour = time / 3600;
        long min = time % 3600 / 60;
        // For example, 3725 gives 1 hour, 125 / 60 = 2 minutes and 5 seconds, shown as "01:02:05";
        // hours of 100 or more print with all their digits.
        long sec = time % 3600 % 60;
        String hourString = (hour < 10 ? "0" + hour : hour + "");
        String minString = (min < 10 ? "0" + min : min + "");
        String secString = (sec < 10 ? "0" + sec : sec + "");
        return hourString + ":" + minString + ":" + secString;
    }
}
