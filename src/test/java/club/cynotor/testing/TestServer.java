package club.cynotor.testing;

import stubserver.StubServer;

/**
 * The host's part: one stand-in of the app's backend (stubs/java/stubserver) per JVM on a free local port, with the
 * settings that point the app at it. Call get() before the app's classes read ApiUrls (e.g. in a @BeforeClass).
 */
public final class TestServer {
    private static StubServer server;

    private TestServer() {
    }

    public static synchronized StubServer get() {
        if (server == null) {
            server = StubServer.start(0);
        }
        // Set on every call: each Robolectric sandbox loads its own TestServer, and the app of the test now running
        // must talk to the server its test sees.
        System.setProperty("cynotor.api.base", server.baseUrl());
        System.setProperty("cynotor.upload.host", server.uploadHost());
        return server;
    }

    /** The server stops answering (connections refused); its state stays. */
    public static void down() {
        get().stop();
    }

    /** Listens again on the same port, same state. */
    public static void up() {
        get().restart();
    }
}
