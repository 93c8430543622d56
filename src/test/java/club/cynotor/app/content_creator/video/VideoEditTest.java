/*
 * Robolectric tests of the video import, edit, publish and preview screens, using the test server
 * and a stubbed media store and metadata retriever. deviceClip writes an .mp4 to a device folder,
 * registers its metadata or a failure with ShadowMediaMetadataRetriever, and adds its row to
 * MediaProvider.videos. The main test walks the chain selector, preprocess, editor, publish screen
 * and publish service, passing from one screen to the next through the helpers next and
 * nextIntent, and checks the post the server receives. Slider and cover picks are made by
 * dispatching raw touch events through drag.
 */
package club.cynotor.app.content_creator.video;

import static club.cynotor.app.content_creator.video.VideoTests.*;
import static club.cynotor.testing.Screens.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.media.MediaMetadataRetriever;
import android.os.Environment;
import android.os.SystemClock;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import club.cynotor.app.content_creator.R;
import club.cynotor.app.content_creator.controllers.StoragePaths;
import club.cynotor.app.content_creator.publish.ActivityPublishContent;
import club.cynotor.app.content_creator.video.edit.ActivityEditVideo;
import club.cynotor.app.content_creator.video.edit.ActivityVideoPreview;
import club.cynotor.app.content_creator.video.edit.ActivityVideoSelector;
import club.cynotor.app.content_creator.video.edit.TCVideoPreprocessActivity;
import club.cynotor.app.content_creator.video.edit.view.EditPannel;
import club.cynotor.app.core.content.model.PublishData;
import club.cynotor.app.core.content.publish.PublishContentService;
import club.cynotor.app.core.content.video.model.MusicList;
import club.cynotor.app.core.runtime.AppContext;
import club.cynotor.app.core.runtime.event.TimedFlags;
import club.cynotor.app.core.runtime.model.ItemList;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class VideoEditTest {
    /**
     * The clip from setUp in the camera folder; the publish test compares the uploaded video with
     * its bytes.
     */
    private File clip;
    /**
     * Id of the signed-in user, checked against the uid of the published post.
     */
    private long uid;

    @Before
    public void setUp() throws Exception {
        // A name made unique by the nanosecond clock gives each test its own user.
        uid = server().addUser("video" + System.nanoTime());
        signIn(uid);
        MediaProvider.install(android.Manifest.permission.READ_EXTERNAL_STORAGE);
        // Every test starts with this one readable clip, so the other tests' counts include it.
        clip = deviceClip(Environment.DIRECTORY_DCIM + "/Camera", "trip.mp4", true);
    }

    /** A 12 s 1280 x 720 .mp4 in a folder of the device, listed in its media store; one that cannot be opened if not opens. */
    private static File deviceClip(String folder, String name, boolean opens) throws Exception {
        File f = new File(Environment.getExternalStoragePublicDirectory(folder), name);
        f.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(f)) {
            // write(int) keeps only the low byte, so the file is 4096 bytes of 0 to 255 repeated
            // 16 times.
            for (int i = 0; i < 4096; i++) out.write(i);
        }
        String path = f.getPath();
        if (opens) {
            // Duration 12000 ms and a 1280 x 720 frame size, matching the 12 s clip the editor
            // tests expect.
            ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_DURATION, "12000");
            ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH, "1280");
            ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT, "720");
        } else {
            // Any retriever opening this path throws, which is how a clip the device cannot open
            // is modelled.
            ShadowMediaMetadataRetriever.addException(DataSource.toDataSource(path), new IllegalArgumentException("unreadable " + name));
        }
        Map<String, Object> row = new HashMap<>();
        // Ids follow the list size, so clips added in one test get 1, 2, 3 and never repeat.
        row.put(android.provider.MediaStore.Video.Media._ID, MediaProvider.videos.size() + 1);
        row.put(android.provider.MediaStore.Video.Media.DATA, path);
        row.put(android.provider.MediaStore.Video.Media.DISPLAY_NAME, name);
        row.put(android.provider.MediaStore.Video.Media.DURATION, 12000L);
        MediaProvider.videos.add(row);
        return f;
    }

    /**
     * One down, one move and one up event along the view's vertical middle, 10 ms apart, enough
     * for a single drag gesture.
     */
    private static void drag(View v, float fromX, float toX) {
        long t = SystemClock.uptimeMillis();
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, fromX, v.getHeight() / 2f, 0));
        v.dispatchTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_MOVE, toX, v.getHeight() / 2f, 0));
        v.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_UP, toX, v.getHeight() / 2f, 0));
    }

    /**
     * A device clip is picked, cut to its last three quarters, given a downloaded track and the last frame as
     * cover, generated, and published: the server holds a type=video post with the video, cover and cover gif.
     */
    @Test
    public void importedClipIsEditedAndPublished() throws Exception {
        ActivityVideoSelector selector = Robolectric.buildActivity(ActivityVideoSelector.class).setup().get();
        RecyclerView grid = selector.findViewById(R.id.rv_video);
        waitFor("device clips", () -> grid.getAdapter().getItemCount() == 1);
        idle(100);
        // Clicking the check area selects the only clip, which the next button needs.
        grid.getChildAt(0).findViewById(R.id.fl_check).performClick();
        selector.findViewById(R.id.btn_next).performClick();
        ActivityEditVideo editor = next(next(selector, TCVideoPreprocessActivity.class), ActivityEditVideo.class);

        EditPannel panel = editor.findViewById(R.id.edit_pannel);
        RecyclerView strip = editor.findViewById(R.id.whole_video_segment);
        // The strip fills with 8 thumbnails of the 12 s clip, and the segment starts out covering
        // the whole clip.
        waitFor("clip thumbnails", () -> strip.getAdapter().getItemCount() == 8);
        assertEquals(12000, panel.getSegmentTo());
        View slider = editor.findViewById(R.id.range_slider);
        // Dragging the left handle a quarter of the slider's width moves the start a quarter into
        // the clip: 12000 / 4 = 3000 ms.
        drag(slider, 0, slider.getWidth() / 4f);
        assertEquals(3000, panel.getSegmentFrom());

        File song = new File(StoragePaths.getMusicDir(), "Road-Band.mp3");
        // The track's file is written into the music folder first, so its path exists when the
        // editor uses it.
        Files.write(song.toPath(), new byte[2048]);
        MusicList.MusicTrack track = new MusicList.MusicTrack();
        track.title = "Road";
        track.author = "Band";
        track.path = song.getPath();
        track.time = 30;
        editor.findViewById(R.id.addMusic).performClick();
        editor.findViewById(R.id.clickToAddMusic).performClick();
        Intent pick = shadowOf(editor).getNextStartedActivityForResult().intent;
        // Stands in for the music picker: the editor receives the track as the JSON "music" extra,
        // as the picker returns it.
        shadowOf(editor).receiveResult(pick, Activity.RESULT_OK,
                new Intent().putExtra("music", MusicList.MusicTrack.toJson(track).toString()));
        assertEquals("Road", ((android.widget.TextView) editor.findViewById(R.id.music_name)).getText().toString());

        Bitmap last = Bitmap.createBitmap(64, 36, Bitmap.Config.ARGB_8888);
        // Frame times are in microseconds, so 12000 ms times 1000 places this frame at the clip's
        // end.
        ShadowMediaMetadataRetriever.addFrame(clip.getPath(), 12000L * 1000, last);
        editor.findViewById(R.id.first_page).performClick();
        View cover = editor.findViewById(R.id.chooseCover);
        idle(100);
        // Dragging from the middle to the right edge picks the last frame registered above as the
        // cover.
        drag(cover, cover.getWidth() / 2f, cover.getWidth());

        editor.findViewById(R.id.tv_next).performClick();
        Intent publish = nextIntent(editor, ActivityPublishContent.class);

        // The publish screen stores the draft with its site; the publish service takes it from there.
        PublishData draft = new PublishData(new JSONObject(publish.getStringExtra("publish_content")));
        // 12000 ms minus the cut of 3000 ms leaves 9000 ms.
        assertEquals(9000, draft.getVideo().getDuration());
        draft.setSite(new ItemList.Item("West Lake", "1"));
        AppContext.getDefaultPreference().putString("publish_content", PublishData.toJson(draft).toString());
        // Counting posts first lets the wait below notice the new post whatever the server held
        // before.
        int before = server().posts().size();
        Robolectric.buildService(PublishContentService.class).create().get().restoreState();
        waitFor("the post", () -> server().posts().size() > before);
        JSONObject post = server().posts().get(0);
        assertEquals(2, post.optInt("media_type"));
        assertEquals(uid, post.optLong("uid"));
        JSONObject media = post.optJSONArray("media").optJSONObject(0);
        assertEquals(9000, media.optInt("video_time"));
        // Each URL is reduced to the text after "/files/", the key under which the server stores
        // the file.
        String videoKey = media.optString("video_url").replaceAll(".*/files/", "");
        // The uploaded video must equal the clip's bytes exactly.
        assertArrayEquals(Files.readAllBytes(clip.toPath()), server().file(videoKey));
        assertNotNull(server().file(media.optString("video_cover_url").replaceAll(".*/files/", "")));
        byte[] gif = server().file(media.optString("cover_gif_url").replaceAll(".*/files/", ""));
        // The cover gif must start as a WebP file: a RIFF header, then WEBP and an extended-format
        // VP8X chunk at byte 8.
        assertEquals("RIFF", new String(gif, 0, 4, "US-ASCII"));
        assertEquals("WEBPVP8X", new String(gif, 8, 8, "US-ASCII"));
    }

    /**
     * A clip checked under all videos, then the one clip of another folder: that clip is the only one checked. An .mp4
     * the device cannot open is left out of the list.
     */
    @Test
    public void theClipCheckedInAnotherFolderIsTheOnlyOneChecked() throws Exception {
        // The unreadable clip sits beside trip.mp4 in the camera folder, yet the grid below only
        // counts two clips.
        deviceClip(Environment.DIRECTORY_DCIM + "/Camera", "broken.mp4", false);
        deviceClip(Environment.DIRECTORY_MOVIES, "sea.mp4", true);
        ActivityVideoSelector selector = Robolectric.buildActivity(ActivityVideoSelector.class).setup().get();
        RecyclerView grid = selector.findViewById(R.id.rv_video);
        waitFor("device clips", () -> grid.getAdapter().getItemCount() == 2);
        idle(100);
        touch(grid.getLayoutManager().findViewByPosition(1).findViewById(R.id.fl_check)); // trip, the older clip
        // Tapping the folder title opens a popup listing the folders; the Movies row is then found
        // by its name.
        touch(selector.findViewById(R.id.tv_des));
        ListView folders = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView().findViewById(R.id.listView);
        idle(500);
        for (int i = 0; i < folders.getChildCount(); i++) {
            TextView name = folders.getChildAt(i).findViewById(R.id.tv_folder_name);
            if (name.getText().toString().equals(Environment.DIRECTORY_MOVIES)) touch(folders.getChildAt(i));
        }
        idle(100);
        // Only sea.mp4 lives in the Movies folder.
        assertEquals(1, grid.getAdapter().getItemCount());
        touch(grid.getLayoutManager().findViewByPosition(0).findViewById(R.id.fl_check));
        TextView check = grid.getLayoutManager().findViewByPosition(0).findViewById(R.id.cb_check);
        assertTrue(check.isSelected());
        // A count of "1" shows sea.mp4 is first in the selection, so trip.mp4's earlier check no
        // longer counts.
        assertEquals("1", check.getText().toString());
    }

    /** The preview of a posted video pauses a remote source off wifi, and stops listening once closed. */
    @Test
    public void previewPausesRemoteVideoOffWifi() {
        String url = server().uploadHost() + "/files/none.mp4";
        Activity caller = Robolectric.buildActivity(Activity.class).setup().get();
        // The same server URL, which has no file behind it, serves as both source and cover, with
        // a 16:9 ratio.
        ActivityVideoPreview.start(caller, url, url, 16f / 9f);
        Intent start = shadowOf(caller).getNextStartedActivity();
        org.robolectric.android.controller.ActivityController<ActivityVideoPreview> preview =
                Robolectric.buildActivity(ActivityVideoPreview.class, start).setup();
        // The preview gets a TimedFlags event posted on the EventBus as a network change and
        // answers with the toast checked next.
        EventBus.getDefault().post(new TimedFlags(true, false));
        assertEquals("您正处于非wifi环境下", ShadowToast.getTextOfLatestToast());
        preview.pause().stop().destroy();
        // After destroy the preview is no longer a subscriber, so later network events cannot
        // reach the closed screen.
        assertFalse(EventBus.getDefault().isRegistered(preview.get()));
    }
}
