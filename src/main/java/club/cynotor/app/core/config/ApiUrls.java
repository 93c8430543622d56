package club.cynotor.app.core.config;

public class ApiUrls {

    public static String getBaseUrl() {

        // The "cynotor.api.base" setting points the app at another server (e.g. a local one).
        return System.getProperty("cynotor.api.base", "https://server.example/app");

    }

    public static boolean isEnabled() {

        return true;

    }

    /**
     * The action is appended with no separator, so it must begin with a slash, e.g. "/user/users".
     */
    public static String buildUrl(String action) {

        return getBaseUrl() + action;

    }

}
