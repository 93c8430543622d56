package club.cynotor.app.content_creator.video;

import static club.cynotor.app.content_creator.video.VideoTests.*;
import static club.cynotor.testing.Screens.*;
import static org.junit.Assert.*;

import android.view.View;

import club.cynotor.app.content_creator.R;
import club.cynotor.app.content_creator.video.edit.ActivityEditVideo;
import club.cynotor.app.content_creator.video.edit.TCVideoPreprocessActivity;
import club.cynotor.app.content_creator.video.record.ActivityVideoRecorder;
import club.cynotor.app.content_creator.video.record.view.RecorderVideoView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class RecorderTest {
    private org.robolectric.android.controller.ActivityController<ActivityVideoRecorder> screen;
    private ActivityVideoRecorder recorder;
    private RecorderVideoView video;

    @Before
    public void setUp() throws Exception {
        signIn(server().addUser("video" + System.nanoTime()));
        MediaProvider.install(android.Manifest.permission.READ_EXTERNAL_STORAGE);
        screen = Robolectric.buildActivity(ActivityVideoRecorder.class).setup();
        recorder = screen.get();
        video = recorder.findViewById(R.id.rl_recorder_view);
    }

    /** Leaving the screen releases the recorder and its parts, as on a device. */
    @After
    public void tearDown() {
        screen.pause().stop().destroy();
    }

    /** A tap on the record button; taps closer than 200 ms apart are dropped by the button. */
    private void tapRecord() throws InterruptedException {
        Thread.sleep(250);
        recorder.findViewById(R.id.btn_video_controller).performClick();
    }

    private void record(long ms) throws InterruptedException {
        tapRecord();
        idle(ms);
        tapRecord();
    }

    /** Two parts recorded with a pause between them are joined and opened in the editor. */
    @Test
    public void recordedClipReachesEditor() throws Exception {
        record(3000);
        record(3000);
        assertEquals(2, video.getPartsPathList().size());
        View ok = recorder.findViewById(R.id.iv_ok_recorder);
        assertTrue(ok.isEnabled());
        ok.performClick();
        TCVideoPreprocessActivity pre = next(recorder, TCVideoPreprocessActivity.class);
        ActivityEditVideo editor = next(pre, ActivityEditVideo.class);
        assertFalse(editor.isFinishing());
    }

    /** The back-delete button marks the last part on the first tap and deletes it on the second. */
    @Test
    public void backDeleteRemovesLastPart() throws Exception {
        record(3000);
        record(2000);
        List<String> parts = video.getPartsPathList();
        View delete = recorder.findViewById(R.id.tv_video_import_file);
        delete.performClick();
        assertEquals(2, video.getPartsPathList().size());
        delete.performClick();
        assertEquals(1, video.getPartsPathList().size());
        assertFalse(new File(parts.get(1)).exists());
        assertTrue(new File(parts.get(0)).exists());
        assertEquals(3000, video.getDuration(), 200);
        delete.performClick();
        delete.performClick();
        assertTrue(video.getPartsPathList().isEmpty());
        assertFalse(recorder.isRecording());
    }

    /** Recording ends by itself at 20 s and the clip goes on to preprocessing. */
    @Test
    public void recordingStopsAtTwentySeconds() throws Exception {
        tapRecord();
        idle(25000);
        TCVideoPreprocessActivity pre = next(recorder, TCVideoPreprocessActivity.class);
        assertEquals(20000, video.getDuration(), 200);
        assertEquals(1, video.getPartsPathList().size());
        assertEquals(20000, new org.json.JSONObject(pre.getIntent().getStringExtra("video_info")).optLong("duration"), 200);
    }
    /** A ratio picked in the size popup squares the preview; once the masks have moved the progress bar returns. */
    @Test
    public void ratioSwitch() {
        club.cynotor.app.content_creator.video.record.view.RecorderTopControllerLayout top =
                recorder.findViewById(R.id.ll_recorder_top_controller);
        View bar = recorder.findViewById(R.id.pb_recorder);
        top.onAspectRatioChanged(1);
        assertEquals(0f, bar.getAlpha(), 0.01);
        idle(3000);
        android.view.ViewGroup.LayoutParams preview = video.getChildAt(0).getLayoutParams();
        assertEquals(preview.width, preview.height);
        assertEquals(1f, bar.getAlpha(), 0.01);
    }
}
