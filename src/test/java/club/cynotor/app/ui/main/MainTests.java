package club.cynotor.app.ui.main;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import club.cynotor.app.core.runtime.AppContext;
import club.cynotor.testing.TestServer;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import stubserver.StubServer;

/** Helpers of the main-screen tests: sign-in on the server stand-in, the main screen, waiting, reading views. */
final class MainTests {
    private MainTests() {
    }

    static StubServer server() {
        return TestServer.get();
    }

    /** Stores the account and a session where AccountManager reads them (uid 0: signed out) and reloads it. */
    static void signIn(long uid) throws Exception {
        if (uid == 0) {
            AppContext.getDefaultPreference().remove("account_info").putString("user_token", "");
        } else {
            AppContext.getDefaultPreference().putString("user_token", server().login(uid))
                    .putString("account_info", server().user(uid).toString());
        }
        Field f = AppContext.class.getDeclaredField("account");
        f.setAccessible(true);
        f.set(null, null);
    }

    static ActivityController<ActivityMain> launch(String tag) {
        Intent intent = new Intent(Intent.ACTION_MAIN);
        if (tag != null) intent = new Intent(Intent.ACTION_VIEW, Uri.parse("bklx://app.example/main?tag=" + tag));
        return Robolectric.buildActivity(ActivityMain.class, intent).setup();
    }

    static void waitFor(String what, BooleanSupplier done) {
        long end = System.currentTimeMillis() + 15000;
        while (!done.getAsBoolean()) {
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out waiting for " + what);
            idle(50);
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    static void idle(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    /** Every shown view with this id under root, in layout order. */
    static List<View> views(View root, int id) {
        List<View> out = new ArrayList<>();
        collect(root, id, out);
        return out;
    }

    /** The list row (a RecyclerView child) holding the shown view with this id and text. */
    static View row(View root, int id, String text) {
        for (View v : views(root, id)) {
            if (!((TextView) v).getText().toString().equals(text)) continue;
            while (!(v.getParent() instanceof android.support.v7.widget.RecyclerView)) v = (View) v.getParent();
            return v;
        }
        throw new AssertionError("no row shows " + text);
    }

    static List<String> texts(View root, int id) {
        List<String> out = new ArrayList<>();
        for (View v : views(root, id)) out.add(((TextView) v).getText().toString());
        return out;
    }

    private static void collect(View v, int id, List<View> out) {
        if (v.getVisibility() != View.VISIBLE) return;
        if (v.getId() == id) out.add(v);
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) collect(g.getChildAt(i), id, out);
        }
    }
}
