package club.cynotor.base;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import org.robolectric.RuntimeEnvironment;

import club.cynotor.app.core.runtime.net.AppApiClient;
import club.cynotor.base.net.ApiCallbacks;
import club.cynotor.base.net.Response;
import club.cynotor.open_qq.QqSession;
import club.cynotor.open_wechat.WeChatManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class BaseApplicationTest {
    /** The manifest's Application does the start-up the rest of the code takes as given. */
    @Test
    public void bootRegistersClientFillsContextAndSetsUpOpenPlatforms() {
        Application app = RuntimeEnvironment.getApplication();
        assertTrue(app instanceof BaseApplication);
        assertSame(app, AppContext.getApplication());
        assertTrue(ApiCallbacks.getInstance() instanceof AppApiClient);
        assertEquals("local", AppApiClient.channel);
        // error texts come from the Application's resources
        assertEquals(app.getString(R.string.net_error_net_un_connect), Response.notConnected().getMessage());
        // both platforms construct from what start-up set (OpenManager.init and their credentials)
        assertNotNull(WeChatManager.getInstance());
        assertNotNull(QqSession.getInstance());
    }
}
