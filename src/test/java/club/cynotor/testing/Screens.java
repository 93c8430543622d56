package club.cynotor.testing;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Application;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ConfigurationInfo;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import club.cynotor.app.core.runtime.AppContext;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import stubserver.StubServer;

/**
 * Helpers every area's tests share: sign-in on the server stand-in, starting screens, running the main looper (where
 * replies are delivered) until a condition holds, reading views, the device's media store, permissions and GL ES, and
 * images.
 */
public final class Screens {
    private Screens() {
    }

    public static StubServer server() {
        return TestServer.get();
    }

    /** Stores the account and a session where AccountManager reads them (uid 0: signed out) and reloads it. */
    public static void signIn(long uid) throws Exception {
        if (uid == 0) {
            AppContext.getDefaultPreference().remove("account_info").putString("user_token", "");
        } else {
            AppContext.getDefaultPreference().putString("user_token", server().login(uid))
                    .putString("account_info", server().user(uid).toString());
        }
        NewProcess.reloadAccount();
    }

    public static <T extends Activity> T start(Class<T> cls, Intent intent) {
        return Robolectric.buildActivity(cls, intent).setup().get();
    }

    /** The activity this one started last, launched for real. */
    public static <T extends Activity> T follow(Activity from, Class<T> cls) {
        Intent next = shadowOf(from).getNextStartedActivity();
        if (next == null) throw new AssertionError("nothing started from " + from);
        if (!next.getComponent().getClassName().equals(cls.getName())) throw new AssertionError("started " + next);
        return start(cls, next);
    }

    public static void idle(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    /** Runs the main looper in 20 ms steps until done holds; fails after 15 s. */
    public static void until(String what, BooleanSupplier done) {
        waitFor(what, 15000, 20, done);
    }

    /** Runs the main looper in 50 ms steps until done holds; fails after 20 s. */
    public static void waitFor(String what, BooleanSupplier done) {
        waitFor(what, 20000, 50, done);
    }

    public static void waitFor(String what, long timeoutMillis, long stepMillis, BooleanSupplier done) {
        long end = System.currentTimeMillis() + timeoutMillis;
        while (!done.getAsBoolean()) {
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out waiting for " + what);
            idle(stepMillis);
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** A tap as a finger gives it: down and up through the window's decor view at the centre of v as drawn. */
    public static void touch(View v) {
        int[] at = new int[2];
        v.getLocationInWindow(at);
        float x = at[0] + v.getWidth() / 2f, y = at[1] + v.getHeight() / 2f;
        long t = SystemClock.uptimeMillis();
        v.getRootView().dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        v.getRootView().dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
        idle(100);
    }

    /** A finger's down and up at x, y in v's own coordinates, sent to v itself. */
    public static void touch(View v, float x, float y) {
        long t = SystemClock.uptimeMillis();
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        v.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
    }

    public static View root(Activity a) {
        return a.getWindow().getDecorView();
    }

    /** The first view of this class under v (v itself included), shown or not. */
    public static <V extends View> V find(View v, Class<V> cls) {
        if (cls.isInstance(v)) return cls.cast(v);
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                V found = find(((ViewGroup) v).getChildAt(i), cls);
                if (found != null) return found;
            }
        }
        return null;
    }

    /** Every shown view of this class under v, added to out in layout order. */
    public static <V extends View> List<V> all(View v, Class<V> cls, List<V> out) {
        if (cls.isInstance(v) && v.getVisibility() == View.VISIBLE) out.add(cls.cast(v));
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) all(((ViewGroup) v).getChildAt(i), cls, out);
        }
        return out;
    }

    /** Every shown view with this id under root, in layout order. */
    public static List<View> views(View root, int id) {
        List<View> out = new ArrayList<>();
        collect(root, id, out);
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

    /** Texts of every shown text view with this id under root, in layout order. */
    public static List<String> texts(View root, int id) {
        List<String> out = new ArrayList<>();
        for (View v : views(root, id)) {
            if (v instanceof TextView) out.add(((TextView) v).getText().toString());
        }
        return out;
    }

    public static String text(Activity a, int id) {
        View v = root(a).findViewById(id);
        return v == null ? null : ((TextView) v).getText().toString();
    }

    /** The list row (a RecyclerView child) holding the shown view with this id and text. */
    public static View row(View root, int id, String text) {
        for (View v : views(root, id)) {
            if (!((TextView) v).getText().toString().equals(text)) continue;
            while (!(v.getParent() instanceof RecyclerView)) v = (View) v.getParent();
            return v;
        }
        throw new AssertionError("no row shows " + text);
    }

    /** Picks a menu item of the screen's toolbar, as a tap on it does. */
    public static void menu(Activity a, int itemId) {
        idle(100);
        Toolbar bar = find(root(a), Toolbar.class);
        if (!bar.getMenu().performIdentifierAction(itemId, 0)) throw new AssertionError("menu item not handled");
    }

    /** The device's media store (a provider under "media"): rows of column values per table, newest first. */
    public static class MediaProvider extends ContentProvider {
        public static final List<Map<String, Object>> images = new ArrayList<>();
        public static final List<Map<String, Object>> videos = new ArrayList<>();
        public static final List<Map<String, Object>> audios = new ArrayList<>();

        /** An empty store on a device that granted these permissions and has OpenGL ES 2.0 (the filter engine asks). */
        public static void install(String... permissions) {
            images.clear();
            videos.clear();
            audios.clear();
            Robolectric.setupContentProvider(MediaProvider.class, "media");
            Application app = RuntimeEnvironment.getApplication();
            shadowOf(app).grantPermissions(permissions);
            ConfigurationInfo gl = new ConfigurationInfo();
            gl.reqGlEsVersion = 0x20000;
            shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setDeviceConfigurationInfo(gl);
        }

        private static List<Map<String, Object>> table(Uri uri) {
            return uri.getPath().contains("/video/") ? videos : uri.getPath().contains("/audio/") ? audios : images;
        }

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) {
            MatrixCursor c = new MatrixCursor(projection);
            List<Map<String, Object>> rows = table(uri);
            for (int i = rows.size() - 1; i >= 0; i--) {
                Object[] values = new Object[projection.length];
                for (int j = 0; j < projection.length; j++) values[j] = rows.get(i).get(projection[j]);
                c.addRow(values);
            }
            return c;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            Map<String, Object> row = new HashMap<>();
            for (String column : values.keySet()) row.put(column, values.get(column));
            table(uri).add(row);
            return Uri.withAppendedPath(uri, "" + table(uri).size());
        }

        @Override
        public String getType(Uri uri) {
            return table(uri) == images ? "image/jpeg" : null;
        }

        @Override
        public int delete(Uri uri, String s, String[] a) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues v, String s, String[] a) {
            return 0;
        }
    }

    /** A small solid PNG (40 x 40), as a photo of a post. */
    public static byte[] png(int color) {
        return png(40, color);
    }

    /** A size x size PNG of one colour. */
    public static byte[] png(int size, int color) {
        Bitmap b = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
        b.eraseColor(color);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        b.compress(Bitmap.CompressFormat.PNG, 100, out);
        return out.toByteArray();
    }
}
