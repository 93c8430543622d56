package club.cynotor.app.content_creator.video;

import static club.cynotor.testing.Screens.waitFor;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import org.robolectric.Robolectric;

/** Helpers of the video tests: the next screen. */
final class VideoTests {
    private VideoTests() {
    }

    /** Waits until `from` starts an activity of cls, then starts that activity as the system would. */
    static <T extends Activity> T next(Activity from, Class<T> cls) {
        return Robolectric.buildActivity(cls, nextIntent(from, cls)).setup().get();
    }

    /** Waits until `from` starts an activity of cls; its intent. */
    static Intent nextIntent(Activity from, Class<? extends Activity> cls) {
        Intent[] found = new Intent[1];
        waitFor(cls.getSimpleName(), () -> {
            Intent i = shadowOf(from).getNextStartedActivity();
            if (i != null && cls.getName().equals(i.getComponent().getClassName())) found[0] = i;
            return found[0] != null;
        });
        return found[0];
    }
}
