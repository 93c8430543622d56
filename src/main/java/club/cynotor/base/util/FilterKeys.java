package club.cynotor.base.util;

public class FilterKeys {
    /**
     * Concatenates the parts' String.valueOf, e.g. ("bytes=", 400L, '-') gives "bytes=400-".
     */
    public static String join(Object... parts) {
        StringBuilder sb = new StringBuilder();
        for (Object part : parts) {
            sb.append(part);
        }
        return sb.toString();
    }

    /**
     * The key of one parameter of the index-th filter of a preset, e.g. ("Haze", 1, "_p2") gives "Haze1_p2".
     */
    public static String buildKey(String filterName, int index, String suffix) {
        return join(filterName, index, suffix);
    }
}
