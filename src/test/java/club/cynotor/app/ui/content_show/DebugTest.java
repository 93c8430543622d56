package club.cynotor.app.ui.content_show;

import static club.cynotor.app.ui.content_show.ShowTests.*;

import club.cynotor.app.R;
import club.cynotor.app.ui.widget.content_show.ShareDialog;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h1600dp")
public class DebugTest {
    @Test
    public void t() throws Exception {
        stubserver.StubServer s = server();
        s.reset();
        long author = s.addUser("Ann");
        long viewer = s.addUser("Vic");
        long post = s.addPhotoPost(author, "x", png(0xFFFF0000));
        long vpost = s.addVideoPost(author, "vid", new byte[]{1,2,3}, png(0xFF00FF00));
        signIn(viewer);
        final String[] res = {null};
        String url = s.posts().get(1).optJSONArray("media").optJSONObject(0).optString("file_url");
        System.out.println("url=" + url);
        club.cynotor.app.core.ui.image.FrescoImageLoader.loadBitmap(url, 200, 200, new club.cynotor.app.core.ui.image.FrescoImageLoader.ImageLoadCallback() {
            public void onBitmapLoaded(android.graphics.Bitmap b) { res[0] = "ok " + b.getWidth(); }
            public void onLoadFailed(com.facebook.datasource.DataSource ds) { res[0] = "fail " + ds.getFailureCause(); }
        });
        try { waitFor("fresco", () -> res[0] != null); } catch (AssertionError e) { System.out.println("fresco timeout"); }
        System.out.println("fresco=" + res[0]);
        final ActivityNews a = openLink("bklx://app.example/content/travel_foot?id=" + post);
        waitFor("post", () -> texts(root(a), R.id.label_content).contains("x"));
        a.findViewById(R.id.bar_comment).findViewById(R.id.bn_share).performClick();
        ShareDialog d = (ShareDialog) ShadowDialog.getLatestDialog();
        int[] ids = {R.id.tv_share_to_qq, R.id.tv_share_to_qzone, R.id.tv_share_to_sina, R.id.tv_share_to_wechat, R.id.tv_share_to_time_line};
        for (int id : ids) {
            d.findViewById(id).performClick();
            for (int i = 0; i < 20; i++) idle(100);
            System.out.println("share " + a.getResources().getResourceEntryName(id) + " toast=" + ShadowToast.getTextOfLatestToast() + " showing=" + d.isShowing());
            ShadowToast.reset();
        }
        final ActivityNews v = openLink("bklx://app.example/content/travel_foot?id=" + vpost);
        for (int i = 0; i < 40; i++) idle(100);
        System.out.println("video texts=" + texts(root(v), R.id.label_content) + " finishing=" + v.isFinishing() + " toast=" + ShadowToast.getTextOfLatestToast());
        d.findViewById(R.id.iv_share_image).performClick();
        System.out.println("preview started " + org.robolectric.Shadows.shadowOf(a).peekNextStartedActivity());
    }
}
