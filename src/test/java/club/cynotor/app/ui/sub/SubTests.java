package club.cynotor.app.ui.sub;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import club.cynotor.app.core.runtime.AppContext;
import club.cynotor.testing.TestServer;

import org.robolectric.Robolectric;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import stubserver.StubServer;

/** Helpers of the sub-screen tests: sign-in on the server stand-in, starting screens, reading views. */
final class SubTests {
    private SubTests() {
    }

    static StubServer server() {
        return TestServer.get();
    }

    /** Stores the user's account and a session token where AccountManager reads them, and reloads it. */
    static void signIn(long uid) throws Exception {
        AppContext.getDefaultPreference().putString("user_token", server().login(uid))
                .putString("account_info", server().user(uid).toString());
        java.lang.reflect.Field f = AppContext.class.getDeclaredField("account");
        f.setAccessible(true);
        f.set(null, null);
    }

    static <T extends Activity> T start(Class<T> cls, Intent intent) {
        return Robolectric.buildActivity(cls, intent).setup().get();
    }

    /** The activity a click or a callback of this one started, launched for real. */
    static <T extends Activity> T follow(Activity from, Class<T> cls) {
        Intent next = shadowOf(from).getNextStartedActivity();
        if (next == null) throw new AssertionError("nothing started from " + from);
        return start(cls, next);
    }

    /** Texts of every visible view with this id under root, in layout order. */
    static List<String> texts(View root, int id) {
        List<String> out = new ArrayList<>();
        collect(root, id, out);
        return out;
    }

    private static void collect(View v, int id, List<String> out) {
        if (v.getVisibility() != View.VISIBLE) return;
        if (v.getId() == id && v instanceof TextView) out.add(((TextView) v).getText().toString());
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) collect(g.getChildAt(i), id, out);
        }
    }

    static void idle(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    /** Picks a menu item of the screen's toolbar, as a tap on it does. */
    static void menu(Activity a, int itemId) {
        idle(100);
        Toolbar bar = find(a.getWindow().getDecorView(), Toolbar.class);
        if (!bar.getMenu().performIdentifierAction(itemId, 0)) throw new AssertionError("menu item not handled");
    }

    static <V extends View> V find(View v, Class<V> cls) {
        if (cls.isInstance(v)) return cls.cast(v);
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                V found = find(((ViewGroup) v).getChildAt(i), cls);
                if (found != null) return found;
            }
        }
        return null;
    }

    /** The list row (a RecyclerView child) holding the view with this id. */
    static View row(Activity a, int id) {
        View v = a.findViewById(id);
        while (!(v.getParent() instanceof android.support.v7.widget.RecyclerView)) v = (View) v.getParent();
        return v;
    }

    static String text(Activity a, int id) {
        View v = a.getWindow().getDecorView().findViewById(id);
        return v == null ? null : ((TextView) v).getText().toString();
    }
}
