package club.cynotor.testing;

import java.lang.reflect.Field;

/**
 * The host's part: on a device each run is a new process, so the app's process-wide singletons start empty. Tests
 * share one JVM within a test class; TestApplication calls this at each app start, before the real start-up.
 */
public final class NewProcess {
    private NewProcess() {
    }

    public static void reset() throws Exception {
        clear("club.cynotor.open.OpenManager", "instance");
        clear("club.cynotor.open_wechat.WeChatManager", "instance");
        clear("club.cynotor.open_qq.QqSession", "instance");
        clear("club.cynotor.base.db.preference.DbPreferences", "instance");
        reloadAccount();
    }

    /** Drops the account AppContext holds, so that its next read loads it from the preferences, as a new process. */
    public static void reloadAccount() throws Exception {
        clear("club.cynotor.app.core.runtime.AppContext", "account");
    }

    private static void clear(String cls, String field) throws Exception {
        Field f = Class.forName(cls).getDeclaredField(field);
        f.setAccessible(true);
        f.set(null, null);
    }
}
