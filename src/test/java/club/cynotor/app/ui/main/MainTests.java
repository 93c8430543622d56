package club.cynotor.app.ui.main;

import android.content.Intent;
import android.net.Uri;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

/** Helpers of the main-screen tests: the main screen, started plainly or by a link to one of its tabs. */
final class MainTests {
    private MainTests() {
    }

    static ActivityController<ActivityMain> launch(String tag) {
        Intent intent = new Intent(Intent.ACTION_MAIN);
        if (tag != null) intent = link(tag);
        return Robolectric.buildActivity(ActivityMain.class, intent).setup();
    }

    /** The link that opens the main screen on the tab of this tag. */
    static Intent link(String tag) {
        return new Intent(Intent.ACTION_VIEW, Uri.parse("bklx://app.example/main?tag=" + tag));
    }
}
