/*
 * Lays the first item of a content list out as a video in a player cell and relays the cell's
 * back, more and like-animation events to a BrowserStateListener. The constructor wires the player
 * and buttons and makes this player the VideoPlayerManager's current one, so each newly built
 * holder replaces the previous holder's player there. bindVideo then sizes the player from the
 * screen width and the video's aspect ratio, and sets the cover, play URI and render mode. The
 * listener may be unset, so every relay checks it for null.
 */
package club.cynotor.app.ui.content_show.news;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import club.cynotor.app.R;
import club.cynotor.app.content_creator.controllers.StoragePaths;
import club.cynotor.app.core.comment.ContentItem;
import club.cynotor.app.core.ui.widget.LikeAnimatorContainer;
import club.cynotor.app.core.ui.widget.videoplayer.STVideoPlayer;
import club.cynotor.app.core.ui.widget.videoplayer.VideoPlayerManager;
import club.cynotor.app.travel.note.VideoMedia;
import club.cynotor.base.util.ScreenUtils;

import java.util.List;

/**
 * 新闻视频
 */

public class NewsVideoViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener, LikeAnimatorContainer.FinishListener {

    private STVideoPlayer videoPlayer;
    /**
     * Optional receiver of back, more and double-tap-like events; set through setListener, may
     * stay null.
     */
    private BrowserStateListener listener;

    public NewsVideoViewHolder(View view) {
        super(view);
        videoPlayer = (STVideoPlayer) view.findViewById(R.id.st_video_player);
        videoPlayer.setLikeClickEnable(true);
        // The player reports the end of its like animation to onFinish on this holder.
        videoPlayer.setOnLikeClickListener(this);
        videoPlayer.setPlayCacheDir(StoragePaths.getPlayCacheDir());
        view.findViewById(R.id.iv_back).setOnClickListener(this);
        view.findViewById(R.id.iv_more).setOnClickListener(this);
        VideoPlayerManager.getInstance().setCurrentPlayer(videoPlayer);
    }

    public static NewsVideoViewHolder create(ViewGroup parent, LayoutInflater inflater) {
        View itemView = inflater.inflate(R.layout.cell_content_news_video, parent, false);
        return new NewsVideoViewHolder(itemView);
    }

    public void setListener(BrowserStateListener listener) {
        this.listener = listener;
    }

    /**
     * 绑定video
     * @param videoData
     */
    public void bindVideo(List<ContentItem> videoData) {
        if (videoData != null) {
            // The list must hold at least one item and its first item must be a VideoMedia, or
            // this line throws; a null list leaves the cell untouched.
            VideoMedia video = (VideoMedia) videoData.get(0);
            // Height follows the screen width and the video's ratio: a 1080 px wide screen and a
            // 16:9 video give 1080 / 1.777 = 607 px.
            int height = (int) (ScreenUtils.getScreenWidth() / video.getVideoAspectRatio());
            // A tall video can overflow the screen: a 0.45 ratio on a 1080x1920 screen gives 2400
            // px, cut here to 1920.
            if (height > ScreenUtils.getScreenHeight()) {
                height = ScreenUtils.getScreenHeight();
            }
            ViewGroup.LayoutParams params = videoPlayer.getLayoutParams();
            params.height = height;
            videoPlayer.setLayoutParams(params);
            // The full-screen control shows only when the ratio equals exactly 16/9 as a float.
            videoPlayer.setFullScreenVisible(video.getVideoAspectRatio() == 16 * 1.0f / 9);
            videoPlayer.setCoverUri(video.getTitle());
            videoPlayer.setPlayUri(video.getVideoUrl());

            int w = ScreenUtils.getScreenWidth();
            int h = ScreenUtils.getScreenHeight();
            float screenAspectRatio = w * 1.0f / h;
            // resetRenderMode runs only when the screen is at least as wide for its height as the video.
            // A 1080x1920 screen (0.5625) qualifies for a 9:16 video but not for a 16:9 one.
            if (screenAspectRatio >= video.getVideoAspectRatio()) {
                videoPlayer.resetRenderMode();
            }
        }
    }

    @Override
    public void onFinish() {
        if (listener != null) {
            // The finished like animation is reported to the listener as a double-tap like.
            listener.onDoubleTapLike();
        }
    }

    @Override
    public void onClick(View v) {
        // Clicks from views other than back and more are ignored.
        switch (v.getId()) {
            case R.id.iv_back:
                if (listener != null) {
                    listener.onBackClick();
                }
                break;
            case R.id.iv_more:
                if (listener != null) {
                    listener.onMoreClick();
                }
                break;
        }
    }

}
