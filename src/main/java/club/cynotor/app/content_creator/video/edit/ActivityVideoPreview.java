/*
 * Plays one video full screen. Callers open it through start, passing the video URI, the cover URI
 * and a width-to-height ratio as intent extras. onCreate reads those extras before building the
 * layout, sizes the player from the ratio and registers it with the shared VideoPlayerManager,
 * which pauses and resumes it with the activity and is destroyed with it. Between onResume and
 * onStop it listens for connectivity broadcasts. Through EventBus it receives TimedFlags events
 * and pauses a remote stream when the event's wifi flag is false. A blurred background is applied
 * on create and released on destroy.
 */
package club.cynotor.app.content_creator.video.edit;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.Toast;

import club.cynotor.app.content_creator.R;
import club.cynotor.app.content_creator.controllers.blur.ActivityBlurManager;
import club.cynotor.app.core.network.NetStatusReceiver;
import club.cynotor.app.core.runtime.event.TimedFlags;
import club.cynotor.app.core.ui.widget.videoplayer.STVideoPlayer;
import club.cynotor.app.core.ui.widget.videoplayer.VideoPlayerManager;
import club.cynotor.base.util.ScreenUtils;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

public class ActivityVideoPreview extends FragmentActivity {

    private String videoUri;
    private String coverUri;
    /**
     * Width divided by height; it defaults to 1.0 when the extra is missing, which gives a square
     * player.
     */
    private float ratio;
    private VideoPlayerManager playerController;
    private STVideoPlayer videoPlayer;
    private NetStatusReceiver networkReceiver;

    private void readIntentExtras() {
        videoUri = getIntent().getStringExtra("video_uri");
        coverUri = getIntent().getStringExtra("cover_uri");
        ratio = getIntent().getFloatExtra("video_wh_ratio", 1.0f);
    }

    /**
     * The extra keys must match the ones readIntentExtras reads.
     */
    public static void start(Context context, String videoUri, String coverUri, float ratio) {
        Intent starter = new Intent(context, ActivityVideoPreview.class);
        starter.putExtra("video_uri", videoUri);
        starter.putExtra("cover_uri", coverUri);
        starter.putExtra("video_wh_ratio", ratio);
        context.startActivity(starter);
    }

    private void setupPlayer() {
        videoPlayer = (STVideoPlayer) findViewById(R.id.st_video_player);
        // This is an exact float comparison, so the full-screen button only shows for a ratio
        // equal to 16f / 9f.
        videoPlayer.setFullScreenVisible(ratio == 16f / 9f);
        videoPlayer.setCoverUri(coverUri);
        videoPlayer.setPlayUri(videoUri);
        // Pause, resume and destroy later go through this shared manager, so the player must be
        // set as its current player here.
        playerController = VideoPlayerManager.getInstance();
        playerController.setCurrentPlayer(videoPlayer);
        findViewById(R.id.iv_close).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) videoPlayer.getLayoutParams();
        // Wide videos take the screen width: 1080 px at 16/9 gives a height of 1080 / 1.778 = 607
        // px.
        if (ratio > 1) {
            params.width = ScreenUtils.getScreenWidth();
            params.height = (int) (1f * params.width / ratio);
        } else if (ratio == 1) {
            params.width = ScreenUtils.getScreenWidth();
            params.height = params.width;
        } else {
            // Tall videos fill the screen height, or the screen width if they would be wider: 1920
            // px at ratio 0.5625 gives a width of 1080 px.
            params.height = Math.min(ScreenUtils.getScreenHeight(), (int) (ScreenUtils.getScreenWidth() / ratio));
            // The width comes from the height chosen above, so the ratio holds either way.
            params.width = (int) (ratio * params.height);
        }
        videoPlayer.setLayoutParams(params);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        // The extras must be read before setupPlayer, which uses the ratio and both URIs.
        readIntentExtras();
        setContentView(R.layout.activity_video_preview);
        setupPlayer();
        ActivityBlurManager.getInstance().applyBlurBackground(this);
        // Registering lets onMessageEvent receive events; onDestroy unregisters to match.
        EventBus.getDefault().register(this);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        EventBus.getDefault().unregister(this);
        ActivityBlurManager.getInstance().release();
        // Destroying the shared manager releases the player that setupPlayer made current.
        playerController.destroy();
    }

    @Subscribe
    public void onMessageEvent(TimedFlags event) {
        // When the event's wifi flag is false, a remote (http) source is paused with a non-wifi
        // notice; local files keep playing.
        if (!event.wifi && videoUri.startsWith("http")) {
            videoPlayer.pausePlayback();
            Toast.makeText(ActivityVideoPreview.this, "您正处于非wifi环境下", Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Playback stops whenever the activity leaves the foreground.
        playerController.pauseCurrent();
    }

    @Override
    protected void onResume() {
        // The receiver is a shared instance, fetched once and reused on later resumes.
        if (networkReceiver == null) {
            networkReceiver = NetStatusReceiver.getInstance();
        }
        IntentFilter filter = new IntentFilter();
        filter.addAction("android.net.conn.CONNECTIVITY_CHANGE");
        // The receiver is registered on every resume and unregistered in onStop.
        registerReceiver(networkReceiver, filter);
        NetStatusReceiver.getInstance();
        playerController.resumeCurrent();
        super.onResume();
    }

    @Override
    protected void onStop() {
        // This undoes the registration made in onResume.
        unregisterReceiver(networkReceiver);
        super.onStop();
    }
}
