package club.cynotor.app.ui.content_show;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import club.cynotor.app.core.runtime.AppContext;
import club.cynotor.testing.TestServer;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import stubserver.StubServer;

/** Helpers of the post-detail tests: sign-in on the server stand-in, deep links, waiting, reading views. */
final class ShowTests {
    private ShowTests() {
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

    /** A small solid PNG, as a photo of a post. */
    static byte[] png(int color) {
        Bitmap b = Bitmap.createBitmap(40, 40, Bitmap.Config.ARGB_8888);
        b.eraseColor(color);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        b.compress(Bitmap.CompressFormat.PNG, 100, out);
        return out.toByteArray();
    }

    /** The activity the system picks for this link (from the manifest's filters), started with it. */
    @SuppressWarnings("unchecked")
    static <T extends Activity> T openLink(String link) throws Exception {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(link));
        android.content.pm.ResolveInfo info = RuntimeEnvironment.getApplication().getPackageManager()
                .resolveActivity(intent, 0);
        if (info == null) throw new AssertionError("no activity for " + link);
        Class<T> cls = (Class<T>) Class.forName(info.activityInfo.name);
        return Robolectric.buildActivity(cls, intent).setup().get();
    }

    static void waitFor(String what, BooleanSupplier done) {
        long end = System.currentTimeMillis() + 20000;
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

    /** The activity this one started last, launched for real. */
    static <T extends Activity> T follow(Activity from, Class<T> cls) {
        Intent next = shadowOf(from).getNextStartedActivity();
        if (next == null) throw new AssertionError("nothing started from " + from);
        if (!next.getComponent().getClassName().equals(cls.getName())) throw new AssertionError("started " + next);
        return Robolectric.buildActivity(cls, next).setup().get();
    }

    /** Texts of every shown view with this id under root, in layout order. */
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

    static <V extends View> List<V> all(View v, Class<V> cls, List<V> out) {
        if (cls.isInstance(v) && v.getVisibility() == View.VISIBLE) out.add(cls.cast(v));
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) all(((ViewGroup) v).getChildAt(i), cls, out);
        }
        return out;
    }

    static View root(Activity a) {
        return a.getWindow().getDecorView();
    }
}
