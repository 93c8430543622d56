package club.cynotor.base.util;

public class StringUtils {
    /**
     * null becomes "", any other string is returned as it is.
     */
    public static String nullToEmpty(String s) {
        return s == null ? "" : s;
    }
}
