package club.cynotor.app.core.ui;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;

import club.cynotor.app.core.runtime.AppContext;
import club.cynotor.testing.TestServer;

import org.robolectric.Robolectric;

import java.time.Duration;
import java.util.function.BooleanSupplier;

import stubserver.StubServer;

/** Helpers of the core-ui tests: the server stand-in, sign-in, waiting, finding views. */
final class CoreUiTests {
    private CoreUiTests() {
    }

    static StubServer server() {
        return TestServer.get();
    }

    /** Stores the user's account and session where AccountManager reads them, and reloads it. */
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

    static void idle(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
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
}
