/*
 * Robolectric tests of the music picker screen, driven against the test server and a stubbed
 * device media store. Each test builds the activity, picks a page of its view pager, and reads the
 * RecyclerView on that page after a forced measure and layout, because the list's rows and view
 * holders are only checked once it has been laid out. Online tests seed tracks on the server and
 * wait for the adapter count to reach each expected page size. Device tests add a row to
 * MediaProvider.audios before the activity starts. Finished tests read the activity's result
 * intent, whose "music" extra is a JSON track.
 */
package club.cynotor.app.content_creator.video;

import static club.cynotor.app.content_creator.video.VideoTests.*;
import static club.cynotor.testing.Screens.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import club.cynotor.app.content_creator.R;
import club.cynotor.app.content_creator.controllers.StoragePaths;
import club.cynotor.app.content_creator.video.music.ActivityMusicSelector;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class MusicSelectorTest {
    /**
     * Set by openMoreMusic or openMyMusic; the tests read its result code and result intent once a
     * track is chosen.
     */
    private ActivityMusicSelector selector;

    @Before
    public void setUp() throws Exception {
        // Clears the server between tests, so the track counts asserted below depend only on what
        // the current test adds.
        server().reset();
        // A name made unique by the nanosecond clock gives each test its own signed-in user.
        signIn(server().addUser("video" + System.nanoTime()));
        // Sets up the stubbed media store with storage read access; deviceTrack adds its rows to
        // that store.
        MediaProvider.install(android.Manifest.permission.READ_EXTERNAL_STORAGE);
    }

    private RecyclerView openMoreMusic() {
        selector = Robolectric.buildActivity(ActivityMusicSelector.class).setup().get();
        ViewPager pager = selector.findViewById(R.id.vp_music);
        // With no music on the device the selector turns to the online list by itself.
        waitFor("the online page", () -> pager.getCurrentItem() == 1);
        RecyclerView list = (RecyclerView) pager.getChildAt(1).findViewById(R.id.rv_music);
        // With no item animator, rebinds after a click take effect at the next layout instead of
        // leaving animated, stale holders.
        list.setItemAnimator(null);
        relayout(list);
        return list;
    }

    /**
     * A RecyclerView under Robolectric has no size until it is measured and laid out, so it
     * creates no rows; exact 480 x 800 specs give it a fixed viewport to fill.
     */
    private static void relayout(RecyclerView list) {
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 800);
    }

    /**
     * Jumps to the last adapter item, lays out again, then scrolls one pixel so the list reports a
     * real scroll while it sits at its end.
     */
    private static void scrollToEnd(RecyclerView list) {
        list.scrollToPosition(list.getAdapter().getItemCount() - 1);
        relayout(list);
        list.scrollBy(0, 1);
    }

    /** The online list loads 20 tracks, the next page on scrolling, and a chosen track is downloaded and used. */
    @Test
    public void listPagesAndDownloadedTrackIsUsed() throws Exception {
        byte[] mp3 = new byte[30000];
        // Filling the bytes with (i * 7) gives the chosen track content that differs from the 100
        // zero bytes of every other track, so a wrong file fails the comparison below.
        for (int i = 0; i < mp3.length; i++) mp3[i] = (byte) (i * 7);
        // 25 tracks are one full page of 20 plus 5; only track 21 carries the patterned bytes, and
        // it sits on the second page.
        for (int i = 0; i < 25; i++) server().addMusic("Song" + i, "Band", 60, i == 21 ? mp3 : new byte[100]);
        RecyclerView list = openMoreMusic();
        waitFor("the first page", () -> list.getAdapter().getItemCount() == 20);
        scrollToEnd(list);
        waitFor("the second page", () -> list.getAdapter().getItemCount() == 25);

        // Position 21 is beyond the first 20 rows, so it is only reachable after the second page
        // has loaded.
        list.scrollToPosition(21);
        relayout(list);
        View row = list.findViewHolderForAdapterPosition(21).itemView;
        row.findViewById(R.id.holder_item_view).performClick();
        // The holder is fetched again after this layout, so the visibility check reads the row as
        // it was bound after the click.
        relayout(list);
        row = list.findViewHolderForAdapterPosition(21).itemView;
        assertEquals(View.VISIBLE, row.findViewById(R.id.tv_select_music).getVisibility());
        row.findViewById(R.id.tv_select_music).performClick();
        MaterialDialog ask = (MaterialDialog) ShadowDialog.getLatestDialog();
        // Confirming the dialog is what starts the download; the test then waits for the activity
        // to finish with its result.
        ask.getActionButton(DialogAction.POSITIVE).performClick();

        waitFor("the download", () -> selector.isFinishing());
        // The downloaded file is named from the title and author, here "Song21" and "Band".
        File song = new File(StoragePaths.getMusicDir(), "Song21-Band.mp3");
        assertArrayEquals(mp3, Files.readAllBytes(song.toPath()));
        assertEquals(Activity.RESULT_OK, shadowOf(selector).getResultCode());
        JSONObject used = new JSONObject(shadowOf(selector).getResultIntent().getStringExtra("music"));
        assertEquals(song.getPath(), used.optString("path"));
    }

    /** An mp3 of the device's music folder, listed in the media store (artist null: none stored). */
    private static File deviceTrack(String artist) throws Exception {
        // Uses the public Music folder of external storage, where a device track would live.
        File local = new File(android.os.Environment.getExternalStoragePublicDirectory("Music"), "Sea.mp3");
        local.getParentFile().mkdirs();
        Files.write(local.toPath(), new byte[100]);
        java.util.Map<String, Object> row = new java.util.HashMap<>();
        row.put(android.provider.MediaStore.Audio.Media._ID, 7);
        row.put(android.provider.MediaStore.Audio.Media.DATA, local.getPath());
        row.put(android.provider.MediaStore.Audio.Media.DISPLAY_NAME, "Sea.mp3");
        row.put(android.provider.MediaStore.Audio.Media.DURATION, 65000);
        row.put(android.provider.MediaStore.Audio.Media.ARTIST, artist);
        // The size matches the 100 bytes written to the file above.
        row.put(android.provider.MediaStore.Audio.Media.SIZE, 100L);
        MediaProvider.audios.add(row);
        return local;
    }

    /**
     * Unlike openMoreMusic, this stays on the first pager page and waits for the single device
     * track from deviceTrack.
     */
    private RecyclerView openMyMusic() {
        selector = Robolectric.buildActivity(ActivityMusicSelector.class).setup().get();
        ViewPager pager = selector.findViewById(R.id.vp_music);
        RecyclerView list = (RecyclerView) pager.getChildAt(0).findViewById(R.id.rv_music);
        list.setItemAnimator(null);
        waitFor("my music", () -> list.getAdapter().getItemCount() == 1);
        relayout(list);
        return list;
    }

    /** A track on the device is listed under my music and used as it is. */
    @Test
    public void deviceTrackIsUsed() throws Exception {
        File local = deviceTrack("Waves");
        RecyclerView list = openMyMusic();
        ViewPager pager = selector.findViewById(R.id.vp_music);
        list.findViewHolderForAdapterPosition(0).itemView.performClick();
        relayout(list);
        list.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.tv_select_music).performClick();
        // With a device track present, the pager stays on its first page instead of turning to the
        // online list.
        assertEquals(0, pager.getCurrentItem());
        assertEquals(Activity.RESULT_OK, shadowOf(selector).getResultCode());
        JSONObject used = new JSONObject(shadowOf(selector).getResultIntent().getStringExtra("music"));
        assertEquals(local.getPath(), used.optString("path"));
        // The stored duration of 65000 ms comes back as a time of 65, in seconds.
        assertEquals(65, used.optLong("time"));
    }

    /** A device track with no artist stored is listed, its author shown as unknown. */
    @Test
    public void deviceTrackWithoutArtistIsListed() throws Exception {
        deviceTrack(null);
        RecyclerView list = openMyMusic();
        // The row shows the app's fixed text for an unknown author when the artist column is null.
        assertEquals("未知", ((android.widget.TextView) list.getChildAt(0).findViewById(R.id.tv_music_author)).getText().toString());
    }

    /** Play on an online track streams it: it shows loading, then playing once the stream is prepared. */
    @Test
    public void onlineTrackPreviewPlays() throws Exception {
        server().addMusic("Wind", "Band", 60, new byte[100]);
        RecyclerView list = openMoreMusic();
        waitFor("the list", () -> list.getAdapter().getItemCount() == 1);
        relayout(list);
        // Registers the stream URL of the only uploaded file with the shadow player: 60000 ms
        // long, prepared after a 300 ms delay.
        org.robolectric.shadows.ShadowMediaPlayer.addMediaInfo(
                org.robolectric.shadows.util.DataSource.toDataSource(RuntimeEnvironment.getApplication(),
                        android.net.Uri.parse(server().uploadHost() + "/files/" + server().fileKeys().get(0))),
                new org.robolectric.shadows.ShadowMediaPlayer.MediaInfo(60000, 300));
        View play = list.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.iv_music_play_switch);
        play.performClick();
        relayout(list);
        View row = list.findViewHolderForAdapterPosition(0).itemView;
        assertEquals(View.VISIBLE, row.findViewById(R.id.iv_music_loading).getVisibility());
        // 1500 ms of idle time passes the 300 ms preparation delay, so the row has moved from
        // loading to playing.
        idle(1500);
        relayout(list);
        row = list.findViewHolderForAdapterPosition(0).itemView;
        assertTrue(row.findViewById(R.id.iv_music_play_switch).isSelected());
    }

    /** A page shorter than 20 tracks ends paging: scrolling asks for nothing more. */
    @Test
    public void shortPageEndsPaging() throws Exception {
        // 13 tracks is less than a page of 20, which marks the first page as the last.
        for (int i = 0; i < 13; i++) server().addMusic("Song" + i, "Band", 60, new byte[100]);
        RecyclerView list = openMoreMusic();
        waitFor("the first page", () -> list.getAdapter().getItemCount() == 13);
        // Added after the first page loaded, so a further page request would return it and raise
        // the count to 14.
        server().addMusic("Late", "Band", 60, new byte[100]);
        scrollToEnd(list);
        // Idling, sleeping and idling again gives any background request time to finish and post
        // its result before the count is checked.
        idle(500);
        Thread.sleep(500);
        idle(500);
        assertEquals(13, list.getAdapter().getItemCount());
    }
}
