/*
 * Checks the video player view inside a plain activity. Setting a local path starts playback at
 * once, and the seek bar moves as Robolectric time passes. A tap on the status icon pauses
 * playback, freezes the progress, and shows the icon again.
 */
package club.cynotor.app.core.ui;

import static club.cynotor.testing.Screens.idle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import club.cynotor.app.core.R;
import club.cynotor.app.core.ui.widget.videoplayer.STVideoPlayer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class VideoPlayerTest {

    /** A local video starts on setPlayUri: the player plays, its progress moves, a tap pauses it. */
    @Test
    public void localVideoPlaysAndPauses() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // The player is built in code and set as the whole content view, with no layout file.
        STVideoPlayer player = new STVideoPlayer(activity);
        activity.setContentView(player);

        // Playback is expected to start straight from setPlayUri, with no separate play call.
        player.setPlayUri(activity.getCacheDir() + "/clip.mp4");
        assertTrue(player.isPlaying());
        // 3.5 seconds of looper time should move the seek bar at least one step.
        idle(3500);
        SeekBar progress = player.findViewById(R.id.sb_video_progress);
        assertTrue("progress " + progress.getProgress(), progress.getProgress() >= 1);
        assertEquals(View.INVISIBLE, player.findViewById(R.id.iv_video_play_status).getVisibility());
        // Duration is shown as two digits, a colon, and two digits.
        assertTrue(((TextView) player.findViewById(R.id.tv_video_duration)).getText().toString().matches("\\d\\d:\\d\\d"));

        player.findViewById(R.id.iv_video_play_status).performClick();
        assertFalse(player.isPlaying());
        // The position at pause is kept so it can be compared after more time has passed.
        int at = progress.getProgress();
        idle(3000);
        // After 3 more seconds the progress is unchanged, so the player really stopped.
        assertEquals(at, progress.getProgress());
        assertEquals(View.VISIBLE, player.findViewById(R.id.iv_video_play_status).getVisibility());
    }
}
