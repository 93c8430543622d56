/*
 * Runs under Robolectric. It seeds the test server with two users and four photo posts, signs in
 * as the first user, and launches whichever activity the manifest declares for MAIN and LAUNCHER.
 * It then advances the main looper until the feed's photos have loaded and writes the window to a
 * PNG. photosShown walks the view tree, counting visible photo views and those that hold an image;
 * the wait ends when the counts match or after 200 rounds. Native graphics mode makes decor.draw
 * produce real pixels.
 */
package club.cynotor;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;

import com.facebook.drawee.view.SimpleDraweeView;

import club.cynotor.testing.Screens;
import club.cynotor.testing.TestServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.List;

import stubserver.StubServer;

/**
 * The program's start, run by hand: the server stand-in with a couple of users and posts, the manifest's launcher
 * activity signed in as one of them, and a PNG of its screen (target/start-screen.png, or -Dstart.png=PATH).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

    @Test
    public void start() throws Exception {
        StubServer server = TestServer.get();
        long anna = server.addUser("Anna");
        long ben = server.addUser("Ben");
        int[] colors = {0xFF4A90D9, 0xFFF5A623, 0xFF50C878, 0xFFD0021B};
        // Posts alternate authors: even i goes to the first user and odd i to the second, each
        // with its own colour from colors.
        for (int i = 0; i < 4; i++) {
            server.addPhotoPost(i % 2 == 0 ? anna : ben, "Trip day " + (i + 1), image(colors[i]));
        }
        Screens.signIn(anna);

        // The launcher activity is looked up through the package manager, so no class is named
        // here. setPackage limits the query to this app.
        Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(RuntimeEnvironment.getApplication().getPackageName());
        List<ResolveInfo> launchers = RuntimeEnvironment.getApplication().getPackageManager()
                .queryIntentActivities(main, 0);
        // The first match both names the intent's component and is loaded as the class that
        // buildActivity needs.
        main.setClassName(launchers.get(0).activityInfo.packageName, launchers.get(0).activityInfo.name);
        @SuppressWarnings("unchecked")
        Class<? extends Activity> cls = (Class<? extends Activity>) Class.forName(launchers.get(0).activityInfo.name);
        // setup drives the activity through its lifecycle until it is resumed and visible, so its
        // views are laid out.
        Activity activity = Robolectric.buildActivity(cls, main).setup().get();

        View decor = activity.getWindow().getDecorView();
        // The id is resolved by name at run time rather than through a compiled R constant.
        int photo = activity.getResources().getIdentifier("fresco_img", "id", activity.getPackageName());
        // Each round idles 100 ms of looper time and sleeps 50 ms of real time so image loading
        // can progress. The 200 rounds cap the wait at about 10 s of real time, after which the
        // shot is taken anyway.
        for (int i = 0; i < 200 && !photosShown(decor, photo); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(50);
        }
        // the "N new" banner slides back after a second
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        // The bitmap takes the decor view's laid-out size, which the setup and idling above
        // provide.
        Bitmap shot = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(shot));
        File out = new File(System.getProperty("start.png", "target/start-screen.png"));
        // getAbsoluteFile gives a relative path, such as the default, a parent directory that can
        // be created.
        out.getAbsoluteFile().getParentFile().mkdirs();
        try (FileOutputStream os = new FileOutputStream(out)) {
            shot.compress(Bitmap.CompressFormat.PNG, 100, os);
        }
        System.out.println("start screen: " + out.getAbsolutePath());
    }

    /** True once the feed shows photos and every shown photo view has its image. */
    private static boolean photosShown(View root, int id) {
        // photos[0] counts visible photo views and photos[1] counts those with an image. Zero
        // views means no photos are shown yet, so the result is false.
        int[] photos = {0, 0};
        count(root, id, photos);
        return photos[0] > 0 && photos[0] == photos[1];
    }

    private static void count(View v, int id, int[] photos) {
        // Hidden views and their whole subtrees are skipped, so they do not hold up the wait.
        if (!v.isShown()) return;
        if (v.getId() == id) {
            photos[0]++;
            // The cast assumes every view with this id is a SimpleDraweeView.
            if (((SimpleDraweeView) v).getHierarchy().hasImage()) photos[1]++;
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) count(((ViewGroup) v).getChildAt(i), id, photos);
        }
    }

    /**
     * Produces a 240x300 JPEG of the colour with a translucent white wash (alpha 60) drawn over
     * it.
     */
    private static byte[] image(int color) {
        Bitmap b = Bitmap.createBitmap(240, 300, Bitmap.Config.ARGB_8888);
        b.eraseColor(color);
        new Canvas(b).drawColor(Color.argb(60, 255, 255, 255), android.graphics.PorterDuff.Mode.SRC_OVER);
        ByteArrayOutputStream os = new ByteArrayOutputStream();
        b.compress(Bitmap.CompressFormat.JPEG, 90, os);
        return os.toByteArray();
    }
}
