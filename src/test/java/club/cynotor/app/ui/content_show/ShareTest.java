/*
 * Tests sharing a photo or video post: the share dialog's copy-link and platform entries, the
 * share-image activity that draws a QR code of the share URL, and the ShareTask chain that walks
 * through platforms one after another. setUp resets the stub server, adds an author, a viewer and
 * one liked photo post, and signs in the viewer. The share-image tests launch ActivityShareImage
 * for a result, wait for it to finish, and read the image path from its result intent. ZXing
 * decodes that image to check that the QR code matches the copied link.
 */
package club.cynotor.app.ui.content_show;

import static club.cynotor.app.ui.content_show.ShowTests.*;
import static club.cynotor.testing.Screens.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;

import club.cynotor.app.R;
import club.cynotor.app.core.config.StorageDirs;
import club.cynotor.app.core.content.share.ShareTask;
import club.cynotor.app.travel.note.NoteDetail;
import club.cynotor.base.net.Response;
import club.cynotor.app.ui.widget.content_show.ShareDialog;
import club.cynotor.open.ShareContent;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import stubserver.StubServer;

/** Sharing a post: the generated share image and the share chain. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h1600dp")
public class ShareTest {
    private StubServer s;
    private long post;

    @Before
    public void setUp() throws Exception {
        // Unlike the post detail tests, this class builds its own users, so it resets the shared
        // stub server first.
        s = server();
        s.reset();
        long author = s.addUser("Ann");
        long viewer = s.addUser("Vic");
        post = s.addPhotoPost(author, "湖边", png(0xFFFF8800), png(0xFF0088FF));
        s.addLike(viewer, post);
        signIn(viewer);
    }

    @Test
    public void shareImageCarriesQrOfShareUrlAndGoesToQq() throws Exception {
        final ActivityNews a = openPost(post, "湖边");
        a.findViewById(R.id.bar_comment).findViewById(R.id.bn_share).performClick();
        ShareDialog d = (ShareDialog) ShadowDialog.getLatestDialog();
        d.findViewById(R.id.tv_copy_link).performClick();
        // The copied share URL is read back from the clipboard and is used later as the value the
        // QR code must decode to.
        String shareUrl = ((ClipboardManager) a.getSystemService(Context.CLIPBOARD_SERVICE)).getPrimaryClip()
                .getItemAt(0).getText().toString();
        assertTrue(shareUrl, shareUrl.startsWith(s.baseUrl()));

        // Choosing the image option before a platform makes the QQ share go through the
        // share-image activity rather than a plain link.
        d.findViewById(R.id.ll_select_image).performClick();
        d.findViewById(R.id.tv_share_to_qq).performClick();
        // Peeks at the launch intent without consuming it, so follow can still start the activity
        // and the intent can later be handed back with receiveResult.
        Intent launch = shadowOf(a).peekNextStartedActivityForResult().intent;
        final ActivityShareImage maker = follow(a, ActivityShareImage.class);
        // The maker finishes once it has drawn and saved the image, and its result intent then
        // carries the file path.
        waitFor("the share image", maker::isFinishing);
        Intent result = shadowOf(maker).getResultIntent();
        String path = result.getStringExtra("share_image_path");
        Bitmap image = BitmapFactory.decodeFile(path);
        assertNotNull(path, image);
        assertEquals(shareUrl, qr(image));

        // Delivering the maker's result back to the detail screen completes the QQ share, which
        // shows the success toast and copies the file into the shell directory under the same
        // name.
        shadowOf(a).receiveResult(launch, Activity.RESULT_OK, result);
        idle(100);
        assertEquals(a.getString(R.string.toast_share_success), ShadowToast.getTextOfLatestToast());
        File saved = new File(StorageDirs.getShellDir(), new File(path).getName());
        assertTrue(saved.exists());

        // the thumbnail opens the saved image full screen
        d.findViewById(R.id.iv_share_image).performClick();
        ActivityLongImagePreview preview = follow(a, ActivityLongImagePreview.class);
        assertEquals(saved.getAbsolutePath(), preview.getIntent().getStringExtra("image_path"));
        android.graphics.drawable.BitmapDrawable shown = (android.graphics.drawable.BitmapDrawable)
                ((android.widget.ImageView) preview.findViewById(R.id.iv_long_image)).getDrawable();
        // The preview must keep the share image's proportions: height over width may differ by at
        // most 0.02 from the source file's.
        assertEquals(image.getHeight() * 1f / image.getWidth(),
                shown.getBitmap().getHeight() * 1f / shown.getBitmap().getWidth(), 0.02f);
    }

    /** A video post's share image carries its cover, which loads on its own. */
    @Test
    public void videoShareImageCarriesTheCover() throws Exception {
        // The cover png is pure green, which is the colour the pixel count below looks for in the
        // drawn image.
        long video = s.addVideoPost(s.addUser("Zoe"), "江边", new byte[]{0, 0, 0, 24, 'f', 't', 'y', 'p', 'm', 'p', '4', '2'}, png(0xFF00AA00));
        NoteDetail detail = new NoteDetail(video);
        // A one-element array holds the response, because the lambda can only assign through an
        // effectively final reference.
        final Response[] loaded = new Response[1];
        detail.load(r -> loaded[0] = r);
        waitFor("the post", () -> loaded[0] != null);
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        // Launches the maker directly from a bare host activity; 2222 is the request code, and the
        // false argument is passed as shown.
        ActivityShareImage.launch(host, detail, false, 2222);
        final ActivityShareImage maker = follow(host, ActivityShareImage.class);
        waitFor("the share image", maker::isFinishing);
        Bitmap image = BitmapFactory.decodeFile(shadowOf(maker).getResultIntent().getStringExtra("share_image_path"));
        int green = 0;
        for (int y = 0; y < image.getHeight(); y++) {
            for (int x = 0; x < image.getWidth(); x++) {
                int c = image.getPixel(x, y);
                // A pixel counts as cover green when green is above 140 while red and blue both
                // stay below 60.
                if (Color.green(c) > 140 && Color.red(c) < 60 && Color.blue(c) < 60) green++;
            }
        }
        // More than half a square of the image's width must be green; for a width of 720 that
        // means more than 259200 pixels.
        assertTrue(green > image.getWidth() * image.getWidth() / 2);
    }

    @Test
    public void linkShareGoesToEachPlatform() throws Exception {
        final ActivityNews a = openPost(post, "湖边");
        menu(a, R.id.action_share);
        final ShareDialog d = (ShareDialog) ShadowDialog.getLatestDialog();
        int[] ok = {R.id.tv_share_to_qq, R.id.tv_share_to_qzone, R.id.tv_share_to_sina};
        for (int id : ok) {
            ShadowToast.reset();
            // Each share dismisses the dialog, so it is shown again before every platform and
            // ShadowToast is reset to keep the toasts apart.
            d.show();
            d.findViewById(id).performClick();
            // Waiting for the dismissal means the share has come back before its toast is checked.
            waitFor("the share", () -> !d.isShowing());
            assertEquals(a.getString(R.string.toast_share_success), ShadowToast.getTextOfLatestToast());
        }
        // no WeChat app here: the SDK's refusal is shown
        d.show();
        // WeChat sharing is refused without the app, and the refusal surfaces as the not-installed
        // error toast rather than the success toast.
        d.findViewById(R.id.tv_share_to_wechat).performClick();
        idle(100);
        assertEquals(a.getString(R.string.error_wechat_un_install), ShadowToast.getTextOfLatestToast());
    }

    private static String qr(Bitmap b) throws Exception {
        // Copies the bitmap's ARGB pixels row by row into one array for the luminance source;
        // decode throws when no QR code is found, which fails the test.
        int[] px = new int[b.getWidth() * b.getHeight()];
        b.getPixels(px, 0, b.getWidth(), 0, 0, b.getWidth(), b.getHeight());
        return new QRCodeReader().decode(new BinaryBitmap(new HybridBinarizer(
                new RGBLuminanceSource(b.getWidth(), b.getHeight(), px)))).getText();
    }

    @Test
    public void qqShareGoesThroughAndTheNextPlatformFollows() {
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        final List<String> events = new ArrayList<>();
        final ShareTask[] task = new ShareTask[1];
        // Two platforms run in order: QQ, then WeChat.
        ArrayList<String> platforms = new ArrayList<>(List.of("qq", "wechat"));
        // The task is held in an array so that the callbacks, created in the same expression, can
        // call shareNext on it; each callback records its event and then advances.
        task[0] = new ShareTask(host, platforms, new ShareTask.ShareCallback() {
            public void onCancel(String pname) { events.add("cancel " + pname); task[0].shareNext(false); }
            public void onError(String pname, String msg) { events.add("error " + pname); task[0].shareNext(false); }
            public void onSuccess(String pname) { events.add("ok " + pname); task[0].shareNext(false); }
        });
        ShareContent content = new ShareContent();
        content.targetUrl = s.baseUrl() + "/share/travel_foot/" + post;
        content.title = "湖边";
        content.summary = "湖边";
        task[0].startShare(content, false);
        idle(100);
        // Events carry the platforms' display names rather than the keys passed in: QQ succeeds
        // and WeChat fails for lack of the app.
        assertEquals(List.of("ok QQ", "error 微信"), events);
        // After the last platform's callback has advanced the task, no platform is left current.
        assertEquals(null, task[0].getCurrentPlatform());
    }
}
