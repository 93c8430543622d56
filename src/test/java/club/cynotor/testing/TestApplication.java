package club.cynotor.testing;

import com.facebook.soloader.SoLoader;

import club.cynotor.base.BaseApplication;

/**
 * The host's part: a device gives every app a native library dir, Robolectric does not, so SoLoader is put in test
 * mode before the real start-up runs. The app's base-URL settings point at the server stand-in (started once) before any
 * app class reads them.
 */
public class TestApplication extends BaseApplication {
    @Override
    public void onCreate() {
        TestServer.get();
        SoLoader.setInTestMode();
        super.onCreate();
    }
}
