package club.cynotor.app.content_creator.video;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;

import club.cynotor.app.core.runtime.AppContext;
import club.cynotor.testing.TestServer;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import stubserver.StubServer;

/** Helpers of the video tests: the server stand-in, sign-in, waiting, the next screen, the device's media store. */
final class VideoTests {
    private VideoTests() {
    }

    static StubServer server() {
        return TestServer.get();
    }

    static long signIn() throws Exception {
        long uid = server().addUser("video" + System.nanoTime());
        AppContext.getDefaultPreference().putString("user_token", server().login(uid))
                .putString("account_info", server().user(uid).toString());
        Field f = AppContext.class.getDeclaredField("account");
        f.setAccessible(true);
        f.set(null, null);
        return uid;
    }

    static void idle(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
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

    /** Waits until `from` starts an activity of cls, then starts that activity as the system would. */
    static <T extends Activity> T next(Activity from, Class<T> cls) {
        Intent[] found = new Intent[1];
        waitFor(cls.getSimpleName(), () -> {
            Intent i = shadowOf(from).getNextStartedActivity();
            if (i != null && cls.getName().equals(i.getComponent().getClassName())) found[0] = i;
            return found[0] != null;
        });
        return Robolectric.buildActivity(cls, found[0]).setup().get();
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

    /** The device's media store: rows of column values, answered for the video and audio tables. */
    public static class MediaStore extends ContentProvider {
        static final List<Map<String, Object>> videos = new ArrayList<>();
        static final List<Map<String, Object>> audios = new ArrayList<>();

        static void install() {
            videos.clear();
            audios.clear();
            Robolectric.buildContentProvider(MediaStore.class).create("media");
            shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                    android.Manifest.permission.READ_EXTERNAL_STORAGE);
            // The device's GPU: OpenGL ES 2.0, which the filter engine asks for.
            android.content.pm.ConfigurationInfo gl = new android.content.pm.ConfigurationInfo();
            gl.reqGlEsVersion = 0x20000;
            shadowOf((android.app.ActivityManager) RuntimeEnvironment.getApplication()
                    .getSystemService(android.content.Context.ACTIVITY_SERVICE)).setDeviceConfigurationInfo(gl);
        }

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) {
            MatrixCursor c = new MatrixCursor(projection);
            for (Map<String, Object> row : uri.getPath().contains("/video/") ? videos : audios) {
                Object[] values = new Object[projection.length];
                for (int i = 0; i < projection.length; i++) values[i] = row.get(projection[i]);
                c.addRow(values);
            }
            return c;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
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
}
