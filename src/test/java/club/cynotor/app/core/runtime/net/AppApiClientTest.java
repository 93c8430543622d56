/*
 * Robolectric tests of the API client's failure codes and reply rules, run against the StubServer
 * and a local HttpServer. The offline test switches the shadow connectivity manager and sends
 * NetStatusReceiver a connectivity broadcast before each call, so the client sees each network
 * state. The reply test steers the local server through a shared array of body, token header and
 * status, changing it between requests. The helpers call and get turn the client's callbacks into
 * blocking calls by waiting until a reply arrives.
 */
package club.cynotor.app.core.runtime.net;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import club.cynotor.app.R;
import club.cynotor.app.core.api.UserApi;
import club.cynotor.app.core.network.NetStatusReceiver;
import club.cynotor.app.core.runtime.AppContext;
import club.cynotor.app.core.runtime.event.NotifyMarker;
import club.cynotor.base.net.ApiCallbacks;
import club.cynotor.base.net.Response;
import club.cynotor.testing.Screens;
import club.cynotor.testing.TestServer;

import com.sun.net.httpserver.HttpServer;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import stubserver.StubServer;

@RunWith(RobolectricTestRunner.class)
public class AppApiClientTest {
    /**
     * Collects each NotifyMarker event while the test is registered on the EventBus.
     */
    public final List<Object> markers = new ArrayList<>();

    @Subscribe
    public void onEvent(NotifyMarker marker) {
        markers.add(marker);
    }

    /** Without a network no request goes out and the caller gets the not-connected text; a dead server gives its own. */
    @Test
    public void requestFailsOfflineWithItsMessage() {
        Application app = RuntimeEnvironment.getApplication();
        long uid = TestServer.get().addUser("Ann");
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setActiveNetworkInfo(null);
        shadowOf(cm).clearAllNetworks();
        // The receiver is told of the change by hand, since clearing the shadow network sends no
        // broadcast.
        NetStatusReceiver.getInstance().onReceive(app, new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        Response offline = call(uid);
        // With no network the client answers -102 and the not-connected text from resources,
        // without reaching the server.
        assertEquals(-102, offline.getCode());
        assertEquals(app.getString(R.string.net_error_net_un_connect), offline.getMessage());

        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        NetStatusReceiver.getInstance().onReceive(app, new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        // The server is restored in finally, so a failed assertion cannot leave it down for later
        // tests.
        TestServer.down();
        try {
            Response refused = call(uid);
            assertEquals(-52, refused.getCode());
            assertEquals("链接服务器失败", refused.getMessage());
        } finally {
            TestServer.up();
        }
        // A call after the server is back succeeds, so neither failure state persists in the
        // client.
        assertTrue(call(uid).isSuccess());
    }

    /** The client's rules: no "code" is success, other HTTP statuses fail, a token header replaces the token, 4004 posts a marker. */
    @Test
    public void envelopeTokenAnd4004Rules() throws Exception {
        StubServer server = TestServer.get();
        long uid = server.addUser("Ann");
        String first = server.login(uid);
        AppContext.getAccount().setToken(first);
        // The server now sends a new token with its next reply, which the client must take in
        // place of the first.
        server.renewToken(uid);
        assertTrue(call(uid).isSuccess());
        String renewed = AppContext.getToken();
        assertFalse(first.equals(renewed) || renewed.isEmpty());
        // The new token is also saved in preferences under "user_token".
        assertEquals(renewed, AppContext.getDefaultPreference().getString("user_token", null));

        // Body, token header (null sends none) and HTTP status; the handler reads them on each
        // request, so changing an entry changes the next reply.
        String[] reply = {"{\"items\":[1]}", null, "200"};
        // Port 0 lets the system pick a free port, which the URL below reads back.
        HttpServer http = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        http.createContext("/", ex -> {
            byte[] body = reply[0].getBytes(StandardCharsets.UTF_8);
            if (reply[1] != null) ex.getResponseHeaders().add("token", reply[1]);
            ex.sendResponseHeaders(Integer.parseInt(reply[2]), body.length);
            ex.getResponseBody().write(body);
            ex.close();
        });
        http.start();
        String url = "http://127.0.0.1:" + http.getAddress().getPort() + "/x";
        try {
            Response plain = get(url);
            assertTrue(plain.isSuccess());
            assertEquals(1, plain.getJson().optJSONArray("items").length());

            reply[2] = "503";
            // A non-200 status comes back as the response code.
            assertEquals(503, get(url).getCode());

            reply[0] = "{\"code\":4004,\"message\":\"kicked\"}";
            reply[1] = "other-token";
            reply[2] = "200";
            // Registered only around the 4004 request, so the single marker counted below must
            // come from that reply.
            EventBus.getDefault().register(this);
            Response kicked = get(url);
            EventBus.getDefault().unregister(this);
            assertEquals(4004, kicked.getCode());
            assertEquals(1, markers.size());
            // The "other-token" header of the 4004 reply does not replace the stored token.
            assertEquals("a 4004 reply leaves the token", renewed, AppContext.getToken());
            assertFalse(kicked.isSuccess());
        } finally {
            http.stop(0);
        }
    }

    private static Response call(long uid) {
        Response[] out = new Response[1];
        // The reply arrives on a callback, so it is kept in a one-slot array and the helper waits
        // until that slot is set.
        UserApi.getUser(uid, r -> out[0] = r);
        Screens.until("reply", () -> out[0] != null);
        return out[0];
    }

    private static Response get(String url) {
        Response[] out = new Response[1];
        ApiCallbacks.getInstance().get(url, null, r -> out[0] = r);
        Screens.until("reply", () -> out[0] != null);
        return out[0];
    }
}
