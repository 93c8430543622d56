/*
 * Static holder for process-wide app services: the account manager, friend manager, current
 * language, online config and per-namespace preferences, each created on first access. Namespaced
 * preferences sit on the single DbPreferences instance with a name prefix and are cached per
 * suffix, so repeated lookups return the same object. User id, token, name and push alias binding
 * all go through getAccount.
 */
package club.cynotor.app.core.runtime;

import club.cynotor.app.core.config.Language;
import club.cynotor.app.core.config.OnlineConfig;
import club.cynotor.app.core.user.AccountManager;
import club.cynotor.app.core.user.FriendManager;
import club.cynotor.base.db.preference.DbPreferences;
import club.cynotor.base.db.preference.PrefixedPreferences;
import club.cynotor.base.db.preference.Preferences;

import com.umeng.message.PushAgent;
import com.umeng.message.UTrack;

import java.util.HashMap;

public class AppContext {

    private static volatile Language language;

    private static volatile AccountManager account;

    private static FriendManager friendManager = null;

    public static FriendManager getFriendManager() {

        if (friendManager == null) {

            friendManager = new FriendManager();

        }

        return friendManager;

    }

    private static HashMap<String, Preferences> preferenceCache = new HashMap<>();

    private static OnlineConfig onlineConfig;


    /**
     * The first call for a suffix creates and caches the wrapper; suffix online_config gets prefix
     * suffix_online_config on the default store.
     */
    public static Preferences getPreference(String suffix) {

        Preferences preference = null;

        if (preferenceCache.containsKey(suffix)) {

            preference = preferenceCache.get(suffix);

        } else {

            preference = new PrefixedPreferences(getDefaultPreference(), "suffix_" + suffix);
            preferenceCache.put(suffix, preference);

        }

        return preference;

    }

    public static Preferences getDefaultPreference() {

        return DbPreferences.getInstance();

    }

    /**
     * Double-checked locking: the volatile field lets the unlocked first check see a fully built
     * manager, and the lock on AccountManager.class lets only one thread construct it.
     */
    public static AccountManager getAccount() {

        if (account == null) {

            synchronized (AccountManager.class) {

                if (account == null) {
                    account = new AccountManager();
                }

            }

        }

        return account;

    }

    /**
     * Read once and then kept, so later writes to cur_language in preferences are not seen through
     * this method.
     */
    public static Language getLanguage() {

        if (language == null) {
            // A missing key yields -1, which fromCode maps to Chinese.
            language = Language.fromCode(getDefaultPreference().getInt("cur_language", -1));
        }

        return language;

    }

    public static OnlineConfig getOnlineConfig() {

        if (onlineConfig == null) {

            onlineConfig = new OnlineConfig();

        }

        return onlineConfig;

    }

    public static long getUserId() {

        return getAccount().getUid();

    }

    public static String getToken() {

        return getAccount().getToken();

    }

    public static String getUserName() {

        // Null when logged out.
        return getAccount().isLoggedIn() ? getAccount().getUser().userName : null;

    }

    public static String getUserIdString() {

        // The numeric id as text, e.g. 42 becomes "42", used as the push alias.
        return String.valueOf(getUserId());

    }

    /**
     * Registers the user id as a push alias of type uid only while logged in; the callback ignores
     * the result.
     */
    public static void bindPushAlias() {

        if (getAccount().isLoggedIn()) {

            PushAgent.getInstance(club.cynotor.base.AppContext.getContext().getApplicationContext()).addAlias(getUserIdString(), "uid", new UTrack.ICallBack() {
                @Override
                public void onMessage(boolean b, String s) {

                }
            });

        }

    }

    /**
     * Removes the same alias, but does nothing once logged out, so it must run before the account
     * logs out.
     */
    public static void unbindPushAlias() {

        if (getAccount().isLoggedIn()) {

            PushAgent.getInstance(club.cynotor.base.AppContext.getContext().getApplicationContext()).deleteAlias(getUserIdString(), "uid", new UTrack.ICallBack() {
                @Override
                public void onMessage(boolean b, String s) {

                }
            });

        }

    }

}
