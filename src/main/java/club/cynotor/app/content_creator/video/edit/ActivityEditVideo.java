/*
 * Lets the user trim a recorded clip, pick a filter, add or adjust background music and choose a
 * cover, then generates the edited video and moves on to the publish screen. A shared
 * TXVideoEditer from VideoEditManager drives both preview and generation. A background
 * HandlerThread reads the file info and hands it to a main-thread handler, which binds the preview
 * and requests the trim thumbnails. controlPlayback keeps playState consistent across play, pause,
 * restart, generate and close. The next button runs generateVideo, then onGenerateComplete,
 * saveThumbnail, the WebP cover capture in startPreview and finally onResult, which publishes; the
 * tabs share one panel and selectTab swaps their views.
 */
package club.cynotor.app.content_creator.video.edit;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Matrix;
import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.util.Log;
import android.view.TextureView;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.TranslateAnimation;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import club.cynotor.app.content_creator.R;
import club.cynotor.app.content_creator.controllers.StoragePaths;
import club.cynotor.app.content_creator.controllers.crop.CropHelper;
import club.cynotor.app.content_creator.controllers.filter.FilterConfig;
import club.cynotor.app.content_creator.controllers.filter.FilterPreset;
import club.cynotor.app.content_creator.controllers.filter.FilterProcessor;
import club.cynotor.app.content_creator.controllers.filter.STProgressBar;
import club.cynotor.app.content_creator.photos.PhotoEditIndicator;
import club.cynotor.app.content_creator.photos.PhotoFilterAdapter;
import club.cynotor.app.content_creator.publish.ActivityPublishContent;
import club.cynotor.app.content_creator.video.edit.listener.EditCallbacks;
import club.cynotor.app.content_creator.video.edit.util.FrameExtractor;
import club.cynotor.app.content_creator.video.edit.view.ChooseCoverSlider;
import club.cynotor.app.content_creator.video.edit.view.EditPannel;
import club.cynotor.app.content_creator.video.edit.view.EditVideoFrameLayout;
import club.cynotor.app.content_creator.video.edit.view.MusicChooseTintView;
import club.cynotor.app.content_creator.video.edit.view.RangeSlider;
import club.cynotor.app.content_creator.video.music.ActivityMusicSelector;
import club.cynotor.app.core.config.StorageDirs;
import club.cynotor.app.core.content.model.PublishData;
import club.cynotor.app.core.content.model.VideoClip;
import club.cynotor.app.core.content.video.model.MusicList;
import club.cynotor.app.core.runtime.AppContext;
import club.cynotor.app.core.comment.MediaType;
import club.cynotor.app.core.ui.base.ToolbarActivity;
import club.cynotor.app.core.ui.callback.ResultCallback;
import club.cynotor.base.db.preference.Preferences;
import club.cynotor.base.log.DebugLog;
import club.cynotor.base.util.BitmapUtils;
import club.cynotor.base.util.ScreenUtils;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.tencent.liteav.basic.log.TXCLog;
import com.tencent.ugc.TXVideoEditConstants;
import com.tencent.ugc.TXVideoEditer;
import com.tencent.ugc.TXVideoInfoReader;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 视频分段截取
 */
public class ActivityEditVideo extends ToolbarActivity implements View.OnClickListener, STProgressBar.OnProgressChangedListener, PhotoFilterAdapter.OnFilterSelectListener, VideoEditManager.PreviewCallback, EditCallbacks.TrimListener, EditCallbacks.EmptyCallback, EditCallbacks.OnDoneListener, FrameExtractor.FrameCallback, MusicChooseTintView.PercentageSelectedListener, MusicChooseTintView.RangeSelectedListener, ResultCallback, TXVideoEditer.TXVideoGenerateListener, TXVideoEditer.TXVideoPreviewListener, TXVideoInfoReader.OnSampleProgrocess {
    /**
     * Tab indexes are static and reassigned by initViews, so they keep their last values across
     * instances. With the filter tab hidden, music becomes 1, cover becomes 2 and filter becomes
     * -1.
     */
    private static int TAB_CROP = 0x00;//剪辑
    private static int TAB_FILTER = 0x01;//滤镜
    private static int TAB_MUSIC = 0x02;//音乐
    private static int TAB_COVER = 0x03;//首页

    private static SimpleDateFormat FILE_NAME_FORMAT = new SimpleDateFormat("yyyyMMdd_HHmmssSSS");//重命名格式

    private LinearLayout tabSelectLayout;
    private LinearLayout filterPercentLayout;

    private TextView cropTab;//剪辑
    private TextView filterTab;//滤镜
    private TextView musicTab;//音乐
    private TextView coverTab;//首页
    private PhotoEditIndicator photoIndicator;//标签指示器
    private FrameLayout videoView;
    private EditVideoFrameLayout editLayout;
    private EditPannel editPannel;
    private TXVideoEditer videoEditer;//视频编辑器
    private TXVideoInfoReader infoReader;
    /**
     * Handler on a background HandlerThread; it reads video file info away from the main thread
     * and relays results to uiHandler.
     */
    private LoadDataHandler loadHandler;
    private HandlerThread loadThread;

    /**
     * Clip parsed from the video_info extra in initData; it holds the source path, duration,
     * filter name and percent, cover and aspect ratio, and receives the output path after
     * generation. initViews and later code read it, so initData must run first.
     */
    private VideoClip videoContent;

    private String outputPath;//视频截取的输出路径
    /**
     * Read from the resolution extra, -1 when absent; generateVideo maps it to the editor's
     * generate argument.
     */
    private int resolution;
    /**
     * Trim length captured when generation starts, then written to videoContent as the new
     * duration once generation succeeds.
     */
    private long segmentDuration;

    //滤镜参数
    private FilterPreset currentFilter;
    private PhotoFilterAdapter filterAdapter;
    private RecyclerView filterList;
    private ArrayList<FilterPreset> filterItems = new ArrayList<>();
    /**
     * Name-to-position and name-to-preset lookups filled together by loadFilters; when two presets
     * share a name, the later one wins in both maps.
     */
    private HashMap<String, Integer> filterIndexByName = new HashMap<>();
    private HashMap<String, FilterPreset> filterByName = new HashMap<>();
    private STProgressBar filterProgressBar;//滤镜强度
    private FrameLayout filterContainer;
    /**
     * Set once a clip has been generated and its thumbnail saved; the next button then skips
     * regeneration and goes straight to startPreview.
     */
    private boolean videoReady = false;
    private boolean filterChanged = false;
    /**
     * Set when the trim strip receives sample 7, the last of the eight requested; until then each
     * onResume asks the loader for the video info again.
     */
    private boolean sampleDone = false;

    /**
     * Committed music window passed to the editor in generateVideo; musicStart and musicEnd hold
     * the pending choice until the confirm button copies them here.
     */
    private long bgmStartMs = 0, bgmDurationMs = 0;//设置BGM的开始和结束时间
    private long musicStart = 0L, musicEnd = 0L;
    /**
     * True when the clip arrived with its own music item with a path; several paths then set the
     * music to full volume and mute the video sound.
     */
    private boolean hasPresetMusic = false;

    private ImageView firstPageViewer;//封面展示
    private RangeSlider rangeSlider;//视频裁剪控制条
    private ChooseCoverSlider coverSlider;//封面选择
    private RecyclerView wholeSegmentList;//视频裁剪缩略图列表
    private RecyclerView partSegmentList;//封面选择列表
    private FrameExtractor segmentPlayer;
    private MediaMetadataRetriever metadataRetriever;

    private View backButton;
    private View nextButton;

    /**
     * Last frame fetched by getFrameAt; saveThumbnail prefers it as the cover and does not recycle
     * it.
     */
    private Bitmap currentFrame;

    /**
     * Holds one of the PREVIEW_STATE values; only controlPlayback, startPreview and
     * onGenerateComplete change it, and it decides which editor calls each action makes.
     */
    private int playState = PREVIEW_STATE_COLSED; //默认为关闭状态

    private boolean pendingGenerate = false; //下一次加载数据完成后，进行视频生成

    /**
     * Message ids shared by both handlers; MSG_PREVIEW is used by each, once as the request to the
     * loader and once as the relay to the UI thread.
     */
    private final int MSG_START_GENERATE = 1000;
    private final int MSG_VIDEO_INFO = 1001;
    private final int MSG_PREVIEW = 1002;
    private final int MSG_EXTRA = 1003;

    /**
     * Last confirmed filter strength from the progress bar; the cancel button resets the bar to
     * it.
     */
    private int filterPercent = 100;

    /**
     * Set on the UI thread when MSG_VIDEO_INFO arrives. While it is null, controlPlayback does
     * nothing and returns false, and onGenerateComplete saves no thumbnail.
     */
    private TXVideoEditConstants.TXVideoInfo videoInfo;

    private MusicList.MusicTrack selectedMusic;//选择的背景音乐
    private MusicChooseTintView musicChooseTint;
    /**
     * Path last handed to setBGM; onActivityResult compares against it, so picking the same track
     * again does nothing.
     */
    private String bgmPath;

    /**
     * Starts the editor with the serialized clip JSON and a resolution code; initData reads both
     * extras back.
     */
    public static void launch(Activity activity, int resolution, String videoInfo) {
        Intent intent = new Intent(activity, ActivityEditVideo.class);
        intent.putExtra("video_info", videoInfo);
        intent.putExtra("resolution", resolution);
        activity.startActivity(intent);
    }

    /**
     * Receives the sample frames requested while handling MSG_VIDEO_INFO, for the trim strip. Each
     * frame is scaled to a fifth of its size, so 720x1280 becomes 144x256. It is filtered unless
     * the first preset is active, then added at its index. Index 0 clears the strip first, so a
     * repeated load does not append to old thumbnails. The full-size source is recycled afterwards
     * because only the small copy is kept.
     */
    @Override
    public void sampleProcess(int number, Bitmap bitmap) {
        if (number == 0) {
            editPannel.clearTrimStrip();
        }
        if (number == 7) {
            sampleDone = true;
        }

        Bitmap smallBmp = null;

        // scaleMatrix is shared with onFrame; setScale replaces any earlier transform, so each
        // call starts from the same 0.2 scale.
        scaleMatrix.setScale(0.2f, 0.2f);

        smallBmp = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), scaleMatrix, true);
        if (currentFilter != filterItems.get(0))
            smallBmp = FilterProcessor.getInstance().applyFilter(currentFilter.getFilter(), smallBmp, true);

        editPannel.addTrimThumbnail(number, smallBmp);

        TXCLog.d("ActivityEditVideo", "number = " + number + ",bmp = " + bitmap);

        if (bitmap != null && !bitmap.isRecycled()) {
            bitmap.recycle();
        }
    }


    /**
     * Runs on loadThread. MSG_START_GENERATE reads the source file's info there and forwards it as
     * MSG_VIDEO_INFO. MSG_PREVIEW is only relayed, so the cover reload on the UI thread runs after
     * any info request already queued on the loader.
     */
    class LoadDataHandler extends Handler {
        public LoadDataHandler(Looper looper) {
            super(looper);
        }

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case MSG_START_GENERATE:
                    // infoReader is created lazily, either here or on the UI thread, whichever
                    // runs first.
                    if (infoReader == null) {
                        infoReader = TXVideoInfoReader.getInstance();
                    }
                    TXVideoEditConstants.TXVideoInfo videoInfo = infoReader.getVideoFileInfo(videoContent.getOriVideoPath());
                    Message message = new Message();
                    message.obj = videoInfo;
                    message.what = MSG_VIDEO_INFO;
                    uiHandler.sendMessage(message);
                    break;
                case MSG_PREVIEW:
                    Message message2 = new Message();
                    message2.what = MSG_PREVIEW;
                    uiHandler.sendMessage(message2);
                    break;
            }
        }
    }

    /**
     * Created without a looper on the activity's thread, so its messages are handled on the main
     * thread, where the views and the editor preview are touched.
     */
    private Handler uiHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case MSG_VIDEO_INFO:
                    // Binds the editor preview to videoView, then requests eight sample frames,
                    // which arrive in sampleProcess. The panel becomes usable only here, after
                    // initViews left it invisible and unclickable.
                    videoInfo = (TXVideoEditConstants.TXVideoInfo) msg.obj;
                    TXVideoEditConstants.TXPreviewParam param = new TXVideoEditConstants.TXPreviewParam();
                    param.videoView = videoView;
                    param.renderMode = 2;
                    videoEditer.initWithPreview(param);
                    if (infoReader == null) {
                        infoReader = TXVideoInfoReader.getInstance();
                    }
                    editPannel.setVisibility(View.VISIBLE);
                    infoReader.getSampleImages(8, videoContent.getOriVideoPath(), ActivityEditVideo.this);
                    editPannel.setOnClickable(true);
                    editPannel.setMediaFileDuration(videoContent.getDuration());
                    break;
                case MSG_PREVIEW:
                    // needsReload means the trim range changed, so the eight cover frames are
                    // extracted again. needsRedraw alone means only the filter changed, so only the
                    // current frame is redrawn. Both flags are cleared so repeat visits do nothing
                    // until the next change.
                    if (segmentPlayer.needsReload() || segmentPlayer.needsRedraw()) {
                        if (segmentPlayer.needsReload()) {
                            segmentPlayer.load(ActivityEditVideo.this, 8, videoContent.getDuration(), editPannel.getSegmentFrom(), editPannel.getSegmentTo(), videoContent.getOriVideoPath());
                        }
                        getFrameAt(-1);
                        segmentPlayer.setNeedsReload(false);
                        segmentPlayer.setNeedsRedraw(false);
                    }
                    break;
            }
        }
    };

    /**
     * Puts a frame into the cover viewer. When avoidGray is true the current filter is applied
     * first; otherwise the bitmap is shown as the caller passed it, filtered or not.
     */
    private void showFrame(Bitmap bp, boolean avoidGray) {
        Bitmap filtered = avoidGray ? FilterProcessor.getInstance().applyFilter(currentFilter.getFilter(), bp, false) : bp;
        firstPageViewer.setImageBitmap(filtered);
    }

    Matrix scaleMatrix = new Matrix();

    /**
     * A percentage of zero or more picks a point inside the trim range: from 2000 ms, to 12000 ms
     * and 0.25 give 4500 ms, passed as 4,500,000 microseconds. The closest sync frame there
     * becomes currentFrame. A negative percentage skips the fetch and redraws currentFrame with
     * the present filter, which is how MSG_PREVIEW refreshes after a filter change.
     */
    public Bitmap getFrameAt(float percentage) {
        if (percentage >= 0) {
            metadataRetriever.setDataSource(videoContent.getOriVideoPath());
            long timeMs = editPannel.getSegmentFrom() + (long) ((editPannel.getSegmentTo() - editPannel.getSegmentFrom()) * percentage);
            currentFrame = metadataRetriever.getFrameAtTime(timeMs * 1000L, MediaMetadataRetriever.OPTION_CLOSEST_SYNC);
        }

        showFrame(currentFrame, true);
        return currentFrame;
    }

    /**
     * Makes a track the background music from its start. The editor window runs from 0 to the
     * track time times 1000, and the same values go into bgmStartMs and bgmDurationMs so
     * generateVideo reuses them. Music and video sound are mixed at half volume each. initData
     * calls it for a preset music item.
     */
    private void applyMusic(final MusicList.MusicTrack music) {
        selectedMusic = music;
        music.isFromVideo = true;
        videoEditer.setBGM(music.path);
        bgmPath = music.path;
        videoEditer.setBGMStartTime(0, selectedMusic.time * 1000L);
        bgmStartMs = 0;
        bgmDurationMs = selectedMusic.time * 1000L;
        videoEditer.setBGMVolume(0.5f);
        videoEditer.setVideoVolume(0.5f);
        musicChooseTint.setVideoDuration(videoContent.getDuration());
    }

    @Override
    public void onPercentChanged(int percentage) {
        // Stores the percentage from the panel on the clip, which carries it into the publish
        // data.
        videoContent.setFilterPercent(percentage);
    }

    //剪辑之后视频时长
    long lastDuration = 0;

    @Override
    public void onTrimRangeChanged(int startPos, int endPos) {
        // When the trim range moves, the extractor is marked for reload with the new bounds, so the
        // next cover tab visit reloads frames for that range instead of reusing old ones.
        if (editPannel.getSegmentFrom() != segmentPlayer.getStartTime() || editPannel.getSegmentTo() != segmentPlayer.getEndTime()) {
            segmentPlayer.setNeedsReload(true);
            segmentPlayer.setStartTime(editPannel.getSegmentFrom());
            segmentPlayer.setEndTime(editPannel.getSegmentTo());
        }
        // Restarts playback over the new range unless a generation is running.
        controlPlayback(PREVIEW_ACTION_RESTART, editPannel.getSegmentFrom(), editPannel.getSegmentTo());
    }

    @Override
    public void onPreviewProgress(final int time) {
        hideLoading();
        // Here time is in units 1000 times finer than getDuration. Example: duration 15000 and
        // time 7,500,000 place the marker at 0.5. onRelayedPreviewProgress takes time in the same units
        // as the duration.
        rangeSlider.setProgressPos(time * 1.0f / (videoContent.getDuration() * 1000L));
    }

    /**
     * Here time is in the same units as the duration: 7500 with a duration of 15000 puts the
     * marker at 0.5.
     */
    @Override
    public void onRelayedPreviewProgress(final int time) {
        hideLoading();
        rangeSlider.setProgressPos(time * 1.0f / videoContent.getDuration());
    }

    /**
     * Previews a music offset chosen in musicChooseTint. musicStart takes the chosen start while
     * musicEnd becomes the track time times 1000. Both are pushed to the editor and playback
     * restarts over the trim range, so the change is heard at once. They reach generation only
     * when the confirm button copies them into bgmStartMs and bgmDurationMs.
     */
    @Override
    public void onRangeSelected(long musicStartTime, long musicEndTime) {
        musicStart = musicStartTime;
        musicEnd = selectedMusic.time * 1000L;

        videoEditer.setBGMStartTime(musicStart, musicEnd);
        videoEditer.startPlayFromTime(editPannel.getSegmentFrom(), editPannel.getSegmentTo());

        // With preset music the mix switches to music only.
        if (hasPresetMusic) {
            videoEditer.setBGMVolume(1f);
            videoEditer.setVideoVolume(0f);
        }
    }

    @Override
    public void onFilterTapped(FilterPreset item) {

    }

    /**
     * Sends the preset's lookup bitmap to the editor for preview and generation, stores its name
     * on the clip and resolves currentFilter from that name, so thumbnails and the cover use the
     * same preset. The redraw flag makes the next cover tab visit repaint the current frame.
     */
    @Override
    public void onFilterSelected(FilterPreset item, int position) {
        applyFilter(item.getLookupBitmap());
        videoContent.setFilterName(item.presetName);
        currentFilter = filterByName.get(videoContent.getFilterName());

        segmentPlayer.setNeedsRedraw(true);
    }

    public void applyFilter(Bitmap filterBmp) {
        videoEditer.setFilter(filterBmp);
    }

    /**
     * Receives cover-strip frames from FrameExtractor. Frame 0 clears the strip, fills the cover
     * viewer and resets the cover slider. Every frame is then scaled to a fifth, filtered with the
     * current preset and added at its index.
     */
    @Override
    public void onFrame(int number, Bitmap bmp) {

        if (number == 0) {
            editPannel.clearCoverStrip();
            showFrame(currentFilter != filterItems.get(0) ? FilterProcessor.getInstance().applyFilter(currentFilter.getFilter(), bmp, false) : bmp, false);
            coverSlider.reset();
        }

        Bitmap smallBmp = null;

        scaleMatrix.setScale(0.2f, 0.2f);

        smallBmp = Bitmap.createBitmap(bmp, 0, 0, bmp.getWidth(), bmp.getHeight(), scaleMatrix, true);
        smallBmp = FilterProcessor.getInstance().applyFilter(currentFilter.getFilter(), smallBmp, false);

        editPannel.addCoverFrame(number, smallBmp);

        if (bmp != null && !bmp.isRecycled()) {
            bmp.recycle();
            bmp = null;
        }
        Log.d("ActivityEditVideo", "number = " + number + ",bmp = " + bmp);
    }

    /**
     * Action codes for controlPlayback; the values are not consecutive and are only compared for
     * equality.
     */
    static final int PREVIEW_ACTION_START = 0;
    static final int PREVIEW_ACTION_PAUSE = 1;
    static final int PREVIEW_ACTION_RESTART = 3;
    static final int PREVIEW_ACTION_GENERATE = 4;
    static final int PREVIEW_ACTION_CLOSE = 6;

    /**
     * Playback states kept in playState; COLSED is the starting state and the one every close and
     * every finished generation returns to.
     */
    static final int PREVIEW_STATE_COLSED = 0;
    static final int PREVIEW_STATE_PREVIEW = 1;
    static final int PREVIEW_STATE_PAUSED = 3;
    static final int PREVIEW_STATE_GENERATING = 4;


    // 根据当前播放状态执行预览/暂停/重播/生成/关闭，返回是否已处理
    private synchronized boolean controlPlayback(int action, long startPreviewMs, long endPreviewMs) {
        if (videoInfo == null) {
            return false;
        }

        boolean handled = false;

        switch (action) {
            case PREVIEW_ACTION_START:
                if (playState == PREVIEW_STATE_COLSED) {
                    videoEditer.startPlayFromTime(startPreviewMs, endPreviewMs);
                    // The music view hears the new clip length only when it differs from
                    // lastDuration; for example, 3000 to 13000 gives 10000.
                    if (lastDuration != endPreviewMs - startPreviewMs) {
                        musicChooseTint.setVideoDuration(endPreviewMs - startPreviewMs);
                        lastDuration = endPreviewMs - startPreviewMs;
                    }
                    playState = PREVIEW_STATE_PREVIEW;
                    handled = true;
                } else if (playState == PREVIEW_STATE_PAUSED) {
                    videoEditer.resumePlay();
                    playState = PREVIEW_STATE_PREVIEW;
                    handled = true;
                }
                break;
            case PREVIEW_ACTION_PAUSE:
                if (playState == PREVIEW_STATE_PREVIEW) {
                    videoEditer.pausePlay();
                    playState = PREVIEW_STATE_PAUSED;
                    handled = true;
                }
                break;
            case PREVIEW_ACTION_RESTART:
                if (playState != PREVIEW_STATE_GENERATING) {
                    if (playState == PREVIEW_STATE_PREVIEW || playState == PREVIEW_STATE_PAUSED) {
                        videoEditer.stopPlay();
                    }
                    videoEditer.startPlayFromTime(startPreviewMs, endPreviewMs);
                    if (lastDuration != endPreviewMs - startPreviewMs) {
                        musicChooseTint.setVideoDuration(endPreviewMs - startPreviewMs);
                        lastDuration = endPreviewMs - startPreviewMs;
                    }
                    playState = PREVIEW_STATE_PREVIEW;
                    handled = true;
                }
                break;
            case PREVIEW_ACTION_GENERATE:
                if (playState == PREVIEW_STATE_PREVIEW || playState == PREVIEW_STATE_PAUSED) {
                    videoEditer.stopPlay();
                }
                playState = PREVIEW_STATE_GENERATING;
                generateVideo(true);
                handled = true;
                break;
            case PREVIEW_ACTION_CLOSE:
                if (playState == PREVIEW_STATE_PREVIEW || playState == PREVIEW_STATE_PAUSED) {
                    videoEditer.stopPlay();
                } else if (playState == PREVIEW_STATE_GENERATING) {
                    videoEditer.cancel();
                }
                playState = PREVIEW_STATE_COLSED;
                handled = true;
                break;
        }
        return handled;
    }

    /**
     * Reads the trim range from the panel at call time, records its length in segmentDuration and
     * writes the result under the publish cache directory, creating it if missing. The output name
     * comes from the current time down to milliseconds. The committed music window is applied
     * again before generating, and the activity becomes the generate listener, so
     * onGenerateComplete receives the result.
     */
    private void generateVideo(boolean isEditClicked) {
        segmentDuration = editPannel.getSegmentTo() - editPannel.getSegmentFrom();
        File folder;
        showLoading();
        try {
            videoEditer.setCutFromTime(editPannel.getSegmentFrom(), editPannel.getSegmentTo());
            folder = new File(StoragePaths.getPublishCacheDir());
            if (!folder.exists()) {
                folder.mkdirs();
            }
            videoEditer.setBGMStartTime(bgmStartMs, bgmDurationMs);
            outputPath = folder.getAbsolutePath() + "/" + FILE_NAME_FORMAT.format(new Date(System.currentTimeMillis())) + ".mp4";
            videoEditer.setVideoGenerateListener(this);


            // Resolution codes map to the editor's generate argument: -1 and 2 give 3, 0 gives 1
            // and 1 gives 2. Any other code starts no generation.
            if (resolution == -1) {
                videoEditer.generateVideo(3, outputPath);
            } else if (resolution == 0) {
                videoEditer.generateVideo(1, outputPath);
            } else if (resolution == 1) {
                videoEditer.generateVideo(2, outputPath);
            } else if (resolution == 2) {
                videoEditer.generateVideo(3, outputPath);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }


    }

    /**
     * Runs on an AsyncTask once generation succeeds. If the output file exists, the cover is
     * currentFrame when one was picked, otherwise the output's frame at time 0. It is written as
     * thumbnail.jpg in the publish cache, and its aspect ratio and path go on the clip. A fetched
     * fallback bitmap is recycled after saving, while currentFrame stays held in its field.
     */
    private void saveThumbnail(final float timeRatio) {
        new AsyncTask<Void, Void, String>() {
            @Override
            protected String doInBackground(Void... params) {
                File file = new File(outputPath);
                if (file != null && file.exists()) {
                    Bitmap bitmap = null;
                    if (currentFrame != null) {
                        bitmap = currentFrame;
                    } else {
                        try {
                            bitmap = infoReader.getSampleImage(0L, outputPath);
                        } catch (Throwable e) {
                            e.printStackTrace();
                        }
                    }
                    if (bitmap != null) {
                        File thumb = new File(StoragePaths.getPublishCacheDir());
                        StorageDirs.ensureDir(thumb);
                        thumb = new File(thumb, "thumbnail.jpg");
                        BitmapUtils.saveBitmap(bitmap, thumb);
                        if (bitmap != currentFrame) {
                            bitmap.recycle();
                        }
                        float ratio = CropHelper.getInstance().getAspectRatio(thumb.getAbsolutePath());
                        videoContent.setCoverAspectRatio(ratio);
                        videoContent.setCoverPath(thumb.getAbsolutePath());
                    }
                }
                return null;
            }

            @Override
            protected void onPostExecute(String path) {
                showToast("视频剪辑成功");
                videoReady = true;
                startPreview();
            }
        }.execute();
    }

    /**
     * Swaps between the tab row with the filter list and the strength bar. One group fades out and
     * the other fades in, while filterPercentLayout slides up or down. Visibility flips only when
     * the slide ends, so the fading views stay laid out during the animation.
     */
    private void switchPanels(final boolean targetToFilterMode) {
        AlphaAnimation tab_alpha_out = (AlphaAnimation) AnimationUtils.loadAnimation(this, R.anim.anim_alpha_out);
        AlphaAnimation progress_alpha_in = (AlphaAnimation) AnimationUtils.loadAnimation(this, R.anim.anim_alpha_in);

        if (targetToFilterMode) {
            tabSelectLayout.startAnimation(tab_alpha_out);
            filterList.startAnimation(tab_alpha_out);

            filterProgressBar.startAnimation(progress_alpha_in);
        } else {
            tabSelectLayout.startAnimation(progress_alpha_in);
            filterList.startAnimation(progress_alpha_in);

            filterProgressBar.startAnimation(tab_alpha_out);
        }

        TranslateAnimation translateAnimation = (TranslateAnimation) AnimationUtils.loadAnimation(this, targetToFilterMode ? R.anim.anim_translate_up : R.anim.anim_translate_down);

        translateAnimation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                if (targetToFilterMode) {
                    filterProgressBar.setVisibility(View.VISIBLE);
                    filterPercentLayout.setVisibility(View.VISIBLE);

                    tabSelectLayout.setVisibility(View.GONE);
                    filterList.setVisibility(View.GONE);
                } else {
                    filterProgressBar.setVisibility(View.GONE);
                    filterPercentLayout.setVisibility(View.GONE);

                    tabSelectLayout.setVisibility(View.VISIBLE);
                    filterList.setVisibility(View.VISIBLE);
                }
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });

        filterPercentLayout.startAnimation(translateAnimation);

    }

    /**
     * Shows the views for one tab, hides the rest and marks only that tab selected. The index is
     * matched against the TAB values set in initViews. The indicator index is clamped to its item
     * count, since the count drops by one when the filter tab is hidden.
     */
    private void selectTab(final int index) {
        photoIndicator.setCurrentIndex(Math.min(index, photoIndicator.getItemCount() - 1));
        if (index == TAB_CROP) {
            filterContainer.setVisibility(View.GONE);
            editPannel.setVisibility(View.VISIBLE);

            cropTab.setSelected(true);
            filterTab.setSelected(false);
            coverTab.setSelected(false);
            musicTab.setSelected(false);

            firstPageViewer.setVisibility(View.GONE);

            rangeSlider.setVisibility(View.VISIBLE);
            coverSlider.setVisibility(View.GONE);

            wholeSegmentList.setVisibility(View.VISIBLE);
            partSegmentList.setVisibility(View.GONE);

            editPannel.getTrimStrip().setVisibility(View.VISIBLE);
            editPannel.getCoverStrip().setVisibility(View.GONE);

            editPannel.setTipMode(2);

            musicChooseTint.setVisibility(View.GONE);
        } else if (index == TAB_FILTER) {
            filterContainer.setVisibility(View.VISIBLE);
            editPannel.setVisibility(View.GONE);

            filterTab.setSelected(true);
            coverTab.setSelected(false);
            musicTab.setSelected(false);
            cropTab.setSelected(false);

            firstPageViewer.setVisibility(View.GONE);

            rangeSlider.setVisibility(View.GONE);
            coverSlider.setVisibility(View.GONE);

            wholeSegmentList.setVisibility(View.GONE);
            partSegmentList.setVisibility(View.GONE);

            editPannel.getTrimStrip().setVisibility(View.GONE);
            editPannel.getCoverStrip().setVisibility(View.GONE);

            editPannel.setTipMode(0);

            musicChooseTint.setVisibility(View.GONE);
        } else if (index == TAB_COVER) {
            filterContainer.setVisibility(View.GONE);

            coverTab.setSelected(true);
            musicTab.setSelected(false);
            filterTab.setSelected(false);
            cropTab.setSelected(false);

            firstPageViewer.setVisibility(View.VISIBLE);
            // Asks the loader to relay MSG_PREVIEW, so the cover frames reload on the UI thread
            // only if the trim range or the filter changed since the last visit.
            loadHandler.sendEmptyMessage(MSG_PREVIEW);
            rangeSlider.setVisibility(View.GONE);
            coverSlider.setVisibility(View.VISIBLE);
            editPannel.setVisibility(View.VISIBLE);
            wholeSegmentList.setVisibility(View.GONE);
            partSegmentList.setVisibility(View.VISIBLE);

            editPannel.getTrimStrip().setVisibility(View.GONE);
            editPannel.getCoverStrip().setVisibility(View.VISIBLE);

            musicChooseTint.setVisibility(View.GONE);

            editPannel.setTipMode(1);

        } else if (index == TAB_MUSIC) {
            firstPageViewer.setVisibility(View.GONE);
            rangeSlider.setVisibility(View.GONE);
            coverSlider.setVisibility(View.GONE);
            wholeSegmentList.setVisibility(View.GONE);
            partSegmentList.setVisibility(View.GONE);
            editPannel.setVisibility(View.GONE);
            editPannel.getTrimStrip().setVisibility(View.GONE);
            editPannel.getCoverStrip().setVisibility(View.GONE);

            musicChooseTint.setVisibility(View.VISIBLE);
            //预设音乐模式选中
            if (hasPresetMusic) {
                musicChooseTint.setMusicInfo(selectedMusic, hasPresetMusic);
                setMusicTab(1);
            }
            musicTab.setSelected(true);
            coverTab.setSelected(false);
            filterTab.setSelected(false);
            cropTab.setSelected(false);

        }
    }

    /**
     * Builds the preset list from the filter configuration, keeping only entries whose isOk
     * returns true, and indexes each by name. The position stored for a name is its place in
     * filterItems, so it matches the adapter built from the same list.
     */
    private void loadFilters() {
        JSONArray filterConfig = FilterConfig.getFilterConfig();
        if (filterConfig != null && filterConfig.length() > 0) {
            for (int i = 0, size = filterConfig.length(); i < size; i++) {
                JSONObject json = filterConfig.optJSONObject(i);
                FilterPreset item = new FilterPreset(json);
                if (item.isOk()) {
                    item.loadImages(null);
                    filterItems.add(item);
                    filterIndexByName.put(item.presetName, filterItems.size() - 1);
                    filterByName.put(item.presetName, item);
                }
            }
        }

        // A stored filter name that is not among the loaded presets, like no name, gives the
        // first preset.
        if (!TextUtils.isEmpty(videoContent.getFilterName())) {
            Integer pos = filterIndexByName.get(videoContent.getFilterName());
            currentFilter = filterItems.get(pos != null ? pos : 0);
        } else {
            // With no presets loaded, get(0) throws, and the catch in onCreate then finishes the
            // activity.
            currentFilter = filterItems.get(0);
        }


    }

    /**
     * Must run after loadFilters, since the adapter shares filterItems. The highlighted preview is
     * found the same way as currentFilter: by name, with position 0 as the fallback.
     */
    private void initFilterList() {
        filterList = (RecyclerView) findViewById(R.id.rv_filters);
        filterList.setLayoutManager(new LinearLayoutManager(this, RecyclerView.HORIZONTAL, false));
        filterAdapter = new PhotoFilterAdapter(this, filterItems);
        filterAdapter.setAdjustEnabled(false);
        filterList.setAdapter(filterAdapter);

        if (!TextUtils.isEmpty(videoContent.getFilterName())) {
            Integer pos = filterIndexByName.get(videoContent.getFilterName());
            filterAdapter.loadPreviews(null, pos != null ? pos : 0);
        } else {
            filterAdapter.loadPreviews(null, 0);
        }
        filterAdapter.setFilterListener(this);
    }

    /**
     * Looks up the views and wires the listeners; videoContent must already be set by initData.
     * The panel stays invisible and unclickable until the video info arrives. Size changes of
     * editLayout reach onFrameSizeChanged, which resizes the preview.
     */
    private void initViews() {
        editPannel = (EditPannel) findViewById(R.id.edit_pannel);
        editPannel.setCutChangeListener(this);
        editPannel.setFilterChangeListener(this);
        editPannel.setOnClickable(false);
        editPannel.setVisibility(View.INVISIBLE);

        tabSelectLayout = (LinearLayout) findViewById(R.id.ll_tab_select);

        videoView = (FrameLayout) findViewById(R.id.video_view);

        filterPercentLayout = (LinearLayout) findViewById(R.id.ll_filter_percent);

        editLayout = (EditVideoFrameLayout) findViewById(R.id.layout_editer);
        editLayout.setOnSizeChangedListener(this);
        editLayout.setEnabled(true);
        cropTab = (TextView) findViewById(R.id.crop);
        photoIndicator = (PhotoEditIndicator) findViewById(R.id.indicator_photo_edit);
        cropTab.setOnClickListener(this);

        filterTab = (TextView) findViewById(R.id.filter);
        filterTab.setOnClickListener(this);

        coverTab = (TextView) findViewById(R.id.first_page);
        coverTab.setOnClickListener(this);

        musicTab = (TextView) findViewById(R.id.addMusic);
        musicTab.setOnClickListener(this);

        firstPageViewer = (ImageView) findViewById(R.id.first_page_viewer);

        filterContainer = (FrameLayout) findViewById(R.id.fl_filter);

        rangeSlider = (RangeSlider) findViewById(R.id.range_slider);
        coverSlider = (ChooseCoverSlider) findViewById(R.id.chooseCover);
        wholeSegmentList = (RecyclerView) findViewById(R.id.whole_video_segment);
        partSegmentList = (RecyclerView) findViewById(R.id.part_video_segment);

        nextButton = findViewById(R.id.tv_next);
        nextButton.setOnClickListener(this);

        backButton = findViewById(R.id.fl_back);
        backButton.setOnClickListener(this);

        filterProgressBar = (STProgressBar) findViewById(R.id.sb_video_filter);

        // 已使用过滤镜时隐藏滤镜标签
        if (videoContent.isHasUseFilter()) {
            filterTab.setVisibility(View.GONE);
            // The indicator loses one item so it matches the visible tabs.
            photoIndicator.setItemCount(photoIndicator.getItemCount() - 1);
            TAB_CROP = 0x00;
            TAB_MUSIC = 0x01;
            TAB_COVER = 0x02;
            // TAB_FILTER becomes -1, a value no branch of selectTab handles.
            TAB_FILTER = -1;
        } else {
            filterTab.setVisibility(View.VISIBLE);
            photoIndicator.setItemCount(photoIndicator.getItemCount());
            TAB_CROP = 0x00;
            TAB_FILTER = 0x01;
            TAB_MUSIC = 0x02;
            TAB_COVER = 0x03;
        }
        musicChooseTint = (MusicChooseTintView) findViewById(R.id.chooseMusicTabContent);
        musicChooseTint.setOnPercentageChangedListener(this);
        musicChooseTint.setOnRangeSelectedListener(this);

        findViewById(R.id.tv_filter_percent_cancel).setOnClickListener(this);
        findViewById(R.id.tv_filter_percent_confirm).setOnClickListener(this);

        filterProgressBar.setOnProgressChangedListener(this);

        // Starts on the trim tab, which relies on the TAB values just assigned.
        selectTab(TAB_CROP);
    }

    /**
     * Creates the loader thread only once, so the call from onNewIntent reuses it. The shared
     * editor comes from VideoEditManager, and the activity registers as its listener; without an
     * editor the activity finishes. Any earlier music is cleared. Then the clip JSON and
     * resolution are read from the intent, and a preset music item with a path is applied at once.
     */
    private void initData() {
        if (loadThread == null) {
            loadThread = new HandlerThread("LoadData");
            loadThread.start();
            loadHandler = new LoadDataHandler(loadThread.getLooper());
        }

        VideoEditManager instance = VideoEditManager.getInstance();
        instance.addListener(this);
        videoEditer = instance.getEditer();

        if (videoEditer == null) {
            finish();
        } else {
            videoEditer.setBGM(null);
            resolution = getIntent().getIntExtra("resolution", -1);
            String content = getIntent().getStringExtra("video_info");

            try {
                // A parse failure is only printed and leaves videoContent as it was.
                JSONObject json = new JSONObject(content);

                videoContent = new VideoClip(json);

                if (videoContent.getMusicItem() != null && !TextUtils.isEmpty(videoContent.getMusicItem().path)) {
                    hasPresetMusic = true;
                    applyMusic(videoContent.getMusicItem());
                }
            } catch (Throwable e) {
                e.printStackTrace();
            }

            // The frame extractor and the metadata retriever are created only when the manager
            // also holds video info.
            if (videoEditer == null || instance.getVideoInfo() == null) {
                showToast("状态异常，结束编辑");
                finish();
            } else {

                segmentPlayer = new FrameExtractor(this);
                metadataRetriever = new MediaMetadataRetriever();
            }
        }
    }

    /**
     * Replays the trim range from the start, then records each TextureView child of videoView into
     * a WebP file named by the current time. onResult receives the file and publishes on success.
     */
    private void startPreview() {
        editLayout.setEnabled(true);

        videoEditer.stopPlay();

        playState = PREVIEW_STATE_PREVIEW;
        videoEditer.startPlayFromTime(editPannel.getSegmentFrom(), editPannel.getSegmentTo());

        int childCount = videoView.getChildCount();
        for (int i = 0; i < childCount; i++) {
            View mChild = videoView.getChildAt(i);
            if (mChild instanceof TextureView) {
                showLoading();
                WebpFrameRecorder.getInstance().startCapture((TextureView) mChild, 50, System.currentTimeMillis() + ".webp", this);
            }
        }
    }

    /**
     * Stops sample reading and disables editLayout before generation; startPreview enables it
     * again. Nothing is generated while videoInfo is still null, since controlPlayback then
     * returns early.
     */
    private void startGenerate() {
        infoReader.cancel();
        editLayout.setEnabled(false);
        controlPlayback(PREVIEW_ACTION_GENERATE, 0, 0);
    }

    /**
     * Next generates the clip the first time and only recaptures the cover afterwards. Back closes
     * playback, detaches both editor listeners and finishes without the confirmation dialog of
     * onBackPressed. The percent cancel and confirm buttons serve both the filter strength bar and
     * the music range view; which one applies depends on whether musicChooseTint is visible.
     */
    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.tv_next) {
            if (videoReady) {
                startPreview();
            } else {
                startGenerate();
            }
        } else if (id == R.id.fl_back) {
            infoReader.cancel();
            controlPlayback(PREVIEW_ACTION_CLOSE, 0, 0);
            videoEditer.setTXVideoPreviewListener(null);
            videoEditer.setVideoGenerateListener(null);
            finish();
        } else if (id == R.id.tv_filter_percent_cancel) {
            if (musicChooseTint.getVisibility() == View.VISIBLE) {
                musicChooseTint.getMusicChooseView().notifyRangeCurrent();
                filterPercentLayout.setVisibility(View.GONE);
                setMusicTab(1);
                if (hasPresetMusic) {
                    // For preset music, a committed start of zero restores video sound only; any
                    // other start keeps music only.
                    if (bgmStartMs == 0) {
                        videoEditer.setBGMVolume(0);
                        videoEditer.setVideoVolume(1);
                    } else {
                        videoEditer.setBGMVolume(1);
                        videoEditer.setVideoVolume(0);
                    }
                }
            } else {
                finishFilterPercent(false);
            }
        } else if (id == R.id.tv_filter_percent_confirm) {
            if (musicChooseTint.getVisibility() == View.VISIBLE) {
                filterPercentLayout.setVisibility(View.GONE);
                setMusicTab(1);
                // Commits the previewed music window so generateVideo uses it.
                bgmStartMs = musicStart;
                bgmDurationMs = musicEnd;
                if (hasPresetMusic) {
                    videoEditer.setBGMVolume(1);
                    videoEditer.setVideoVolume(0);
                }

            } else {
                finishFilterPercent(true);
            }
            // Runs for both the music path and the filter path.
            musicChooseTint.getMusicChooseView().saveScrollOffset();

        } else if (id == R.id.crop) {
            selectTab(TAB_CROP);
        } else if (id == R.id.filter) {
            selectTab(TAB_FILTER);
        } else if (id == R.id.first_page) {
            selectTab(TAB_COVER);
        } else if (id == R.id.addMusic) {
            selectTab(TAB_MUSIC);
        }
    }

    /**
     * Slides the strength bar away. Confirm keeps the bar's value as filterPercent, and cancel
     * puts the bar back to it, so with 100 stored and 60 dragged, cancel reverts to 100.
     */
    public void finishFilterPercent(boolean isConfirm) {
        switchPanels(false);
        if (isConfirm) {
            filterPercent = filterProgressBar.getPercent();
        } else {
            filterProgressBar.setPercent(filterPercent);
        }

    }

    /**
     * Result of the WebP cover capture started in startPreview; on success the file path is stored
     * as the animated cover and the clip moves on to publishing.
     */
    @Override
    public void onResult(boolean isSuccess, final String webpPath) {
        hideLoading();
        if (isSuccess) {
            videoContent.setCoverGifPath(webpPath);
            publish();
        } else {
            showToast("动态封面合成失败，请重试");
        }


    }

    /**
     * Splits volume between music and video so the two sum to 1: 0.3 gives music 0.3 and video
     * 0.7.
     */
    @Override
    public void onPercentageSelected(float percentage) {

        videoEditer.setBGMVolume(percentage);
        videoEditer.setVideoVolume(1 - percentage);

    }

    /**
     * Passes the mode to musicChooseTint; mode 2 also reveals the confirm and cancel bar, which
     * onClick hides again.
     */
    public void setMusicTab(int musicTabMode) {
        if (musicTabMode == 2) {
            filterPercentLayout.setVisibility(View.VISIBLE);
        }
        musicChooseTint.showMode(musicTabMode);

    }


    @Override
    protected void onNavigationBack() {
        onBackPressed();
    }

    /**
     * Lets the content draw under a hidden status bar; from Lollipop on, the bar is also made
     * transparent.
     */
    @Override
    protected void onInitViews() {
        View decorView = getWindow().getDecorView();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            int option = View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_FULLSCREEN;
            decorView.setSystemUiVisibility(option);
            getWindow().setStatusBarColor(Color.TRANSPARENT);
        } else {
            int option = View.SYSTEM_UI_FLAG_FULLSCREEN;
            decorView.setSystemUiVisibility(option);
        }
    }

    /**
     * Called when editLayout changes size; the preview box is refitted to the new bounds.
     */
    @Override
    public void onFrameSizeChanged() {
        refreshPreviewSize();
        DebugLog.error("ActivityEditVideo", "onSizeChanged >>>>>>>>>>>");
    }

    /**
     * Fits videoView and the cover viewer inside editLayout minus 40 dp each way while keeping the
     * clip's aspect ratio. A stored ratio of 0 is first computed from the file's metadata and
     * saved on the clip. If the video is wider than the box it fills the width, otherwise the
     * height: a 1000x1500 box (ratio 0.667) and a 0.5625 video give height 1500 and width 843.
     */
    public void refreshPreviewSize() {
        showLoading();
        videoView.setVisibility(View.INVISIBLE);
        float videoAspectRatio = videoContent.getVideoAspectRatio();
        if (videoAspectRatio == 0) {
            metadataRetriever.setDataSource(videoContent.getOriVideoPath());
            String strVideoWidth = metadataRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH);
            String strVideoHeight = metadataRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT);

            String strRotation = metadataRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_ROTATION);
            // Missing dimensions count as square.
            int videoWidth = TextUtils.isEmpty(strVideoWidth) ? 1 : Integer.valueOf(strVideoWidth);
            int videoHeight = TextUtils.isEmpty(strVideoHeight) ? 1 : Integer.valueOf(strVideoHeight);

            // A missing or unreadable rotation is caught and stays 0.
            int rotation = 0;
            try {
                rotation = Integer.valueOf(strRotation);
            } catch (Throwable e) {
                e.printStackTrace();
            }

            // Rotations of 90 or 270 swap the sides: 1920x1080 rotated 90 gives 1080/1920 =
            // 0.5625.
            if ((rotation / 90) % 2 == 0) {
                videoAspectRatio = 1.0f * videoWidth / videoHeight;
            } else {
                videoAspectRatio = 1.0f * videoHeight / videoWidth;
            }
            DebugLog.error("ActivityEditVideo", "videoAspectRatio_1 = " + videoAspectRatio);
            videoContent.setVideoAspectRatio(videoAspectRatio == 0 ? 1 : videoAspectRatio);
            DebugLog.error("ActivityEditVideo", "videoAspectRatio_2 = " + videoAspectRatio);
        }

        DebugLog.error("ActivityEditVideo", "videoAspectRatio_1 = " + videoAspectRatio);
        videoContent.setVideoAspectRatio(videoAspectRatio == 0 ? 1 : videoAspectRatio);
        DebugLog.error("ActivityEditVideo", "videoAspectRatio_2 = " + videoAspectRatio);

        FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) videoView.getLayoutParams();
        float padding = 40.0f;
        int maxWidth = editLayout.getWidth() - ScreenUtils.dpToPx(padding);
        int maxHeight = editLayout.getHeight() - ScreenUtils.dpToPx(padding);
        float ratio = 1.0f * maxWidth / maxHeight;
        if (videoAspectRatio > ratio) {
            lp.width = maxWidth;
            lp.height = (int) (lp.width / videoAspectRatio);
        } else {
            lp.height = maxHeight;
            lp.width = (int) (lp.height * videoAspectRatio);
        }
        videoView.setLayoutParams(lp);
        // The cover viewer takes the same params, so the cover shows at the preview's size.
        firstPageViewer.setLayoutParams(lp);
        videoView.setVisibility(View.VISIBLE);
    }

    @Override
    public void onComplete() {

    }

    /**
     * Loops the preview by replaying the trim range whenever it ends, except during generation.
     */
    @Override
    public void onPreviewFinished() {
        controlPlayback(PREVIEW_ACTION_RESTART, editPannel.getSegmentFrom(), editPannel.getSegmentTo());
    }

    @Override
    public void onRelayedPreviewFinished() {
        controlPlayback(PREVIEW_ACTION_RESTART, editPannel.getSegmentFrom(), editPannel.getSegmentTo());
    }

    @Override
    protected boolean shouldShowToolbar() {
        return false;
    }

    /**
     * Request code 1001 is the one onActivityResult matches.
     */
    public void openMusicSelector() {
        ActivityMusicSelector.launch(this, selectedMusic, 1001);
    }

    /**
     * With no data the music is removed: the editor BGM is cleared and the view returns to mode 0.
     * Otherwise a track with a new path becomes the BGM. If setBGM returns non-zero, a dialog says
     * the format is unsupported. Otherwise the track plays from 0 over the trim range and its
     * window is committed at once, without the confirm step.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            case 1001:
                if (data == null) {
                    videoEditer.setBGM(null);
                    musicChooseTint.setMusicInfo(null, hasPresetMusic);
                    setMusicTab(0);
                    selectedMusic = null;
                    return;
                }
                String musicText = data.getStringExtra("music");

                if (!TextUtils.isEmpty(musicText)) {
                    try {
                        JSONObject jsonObject = new JSONObject(musicText);
                        selectedMusic = new MusicList.MusicTrack(jsonObject);
                        if (hasPresetMusic) {
                            selectedMusic.isFromVideo = true;
                        }
                        if (!TextUtils.isEmpty(selectedMusic.path) && !selectedMusic.path.equals(bgmPath)) {
                            musicChooseTint.setMusicInfo(selectedMusic, hasPresetMusic);

                            bgmPath = selectedMusic.path;
                            if (videoEditer.setBGM(selectedMusic.path) != 0) {
                                createDialogBuilder(this).content(R.string.music_only_support).positiveText(R.string.confirm).onAny(new MaterialDialog.SingleButtonCallback() {
                                    @Override
                                    public void onClick(MaterialDialog dialog, DialogAction which) {
                                        if (DialogAction.POSITIVE == which) {
                                            dialog.dismiss();
                                        }
                                    }
                                }).show();
                            } else {
                                videoEditer.setBGMStartTime(0, selectedMusic.time * 1000L);
                                videoEditer.startPlayFromTime(editPannel.getSegmentFrom(), editPannel.getSegmentTo());
                                bgmStartMs = 0;
                                bgmDurationMs = selectedMusic.time * 1000L;
                                // In preset music mode the new track plays alone; otherwise music
                                // and video are mixed evenly.
                                if (hasPresetMusic) {
                                    videoEditer.setBGMVolume(1f);
                                    videoEditer.setVideoVolume(0f);
                                } else {
                                    videoEditer.setBGMVolume(0.5f);
                                    videoEditer.setVideoVolume(0.5f);
                                }

                                musicChooseTint.setVideoDuration(editPannel.getSegmentTo() - editPannel.getSegmentFrom());
                            }
                        }
                    } catch (Throwable e) {
                        e.printStackTrace();
                    }
                }
                break;
        }
    }

    /**
     * Asks before leaving. On confirm, the stored publish_content preference is emptied and
     * publish_flag is set to 2 before finishing.
     */
    @Override
    public void onBackPressed() {
        createDialogBuilder(this).content(R.string.video_editor_exit_tip).positiveText(R.string.confirm).negativeText(R.string.cancel).onAny(new MaterialDialog.SingleButtonCallback() {
            @Override
            public void onClick(MaterialDialog dialog, DialogAction which) {
                if (DialogAction.POSITIVE == which) {
                    dialog.dismiss();
                    Preferences defaultPreference = AppContext.getDefaultPreference();
                    defaultPreference.putString("publish_content", "");
                    defaultPreference.putInt("publish_flag", 2);
                    finish();
                } else if (DialogAction.NEGATIVE == which) {
                    dialog.dismiss();
                }

            }
        }).show();
    }

    /**
     * Order matters: initData provides videoContent for initViews, and loadFilters fills the list
     * that initFilterList hands to its adapter. Anything thrown during setup finishes the
     * activity.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_video_editer);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN | WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON, WindowManager.LayoutParams.FLAG_FULLSCREEN | WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        try {
            initData();
            initViews();
            loadFilters();
            initFilterList();
        } catch (Throwable e) {
            finish();
        }
    }

    /**
     * Quits the loader thread first so no further loads run, then closes playback or generation
     * and cancels sample reading. It frees the filter previews, the frame extractor and the
     * retriever, and unregisters from VideoEditManager. The shared manager and the WebP recorder
     * are reset only when an editor was obtained.
     */
    @Override
    protected void onDestroy() {
        loadThread.quit();
        controlPlayback(PREVIEW_ACTION_CLOSE, 0, 0);
        if (playState == PREVIEW_STATE_PREVIEW || playState == PREVIEW_STATE_PAUSED) {
            videoEditer.stopPlay();
        }
        if (infoReader != null) {
            infoReader.cancel();
        }
        if (filterAdapter != null) {
            filterAdapter.recyclePreviews();
            filterAdapter.clearFilters();
        }
        if (segmentPlayer != null) segmentPlayer.release();
        if (metadataRetriever != null) {
            try {
                metadataRetriever.release();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        VideoEditManager.getInstance().removeListener(this);
        if (videoEditer != null) {
            videoEditer.setTXVideoPreviewListener(null);
            videoEditer.setVideoGenerateListener(null);
            WebpFrameRecorder.getInstance().release();
            VideoEditManager.getInstance().reset();
        }
        super.onDestroy();
    }

    /**
     * On success the clip takes the output path and the trim length as its new duration, then the
     * thumbnail is saved, which leads to the cover capture and publishing. A failure shows the
     * editor's message. Either way playState returns to closed, so previews can start again.
     */
    @Override
    public void onGenerateComplete(TXVideoEditConstants.TXGenerateResult result) {
        hideLoading();
        if (result.retCode == TXVideoEditConstants.GENERATE_RESULT_OK) {//合成成功
            videoContent.setVideoPath(outputPath);//设置视频路径
            videoContent.setDuration(segmentDuration);
            if (pendingGenerate) {
                loadHandler.sendEmptyMessage(MSG_START_GENERATE);
                pendingGenerate = false;
            } else {
                if (videoInfo != null) {
                    saveThumbnail(-1);
                }
            }

        } else {//合成失败
            showToast(result.descMsg);
        }
        playState = PREVIEW_STATE_COLSED;
    }

    @Override
    public void onGenerateProgress(float progress) {
        int percent = (int) (progress * 100);

    }

    /**
     * Reloads the editor and clip from the new intent while keeping the existing loader thread.
     */
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        initData();
    }

    /**
     * A running generation is cancelled rather than paused, and its loading indicator is hidden.
     * Otherwise the preview is paused, which only acts while it is playing.
     */
    @Override
    protected void onPause() {
        super.onPause();
        Log.i("ActivityEditVideo", "onPause: ");
        if (playState == PREVIEW_STATE_GENERATING) {
            controlPlayback(PREVIEW_ACTION_CLOSE, 0, 0);
            hideLoading();
        } else {
            controlPlayback(PREVIEW_ACTION_PAUSE, 0, 0);
        }
        musicChooseTint.getMusicChooseView().prepareScroll();

    }

    /**
     * Wraps the clip as video publish data, passes it as JSON to the publish screen and finishes
     * this one.
     */
    private void publish() {
        Intent intent = new Intent(getApplicationContext(), ActivityPublishContent.class);
        PublishData data = new PublishData();
        data.setVideo(videoContent);
        data.setMediaType(MediaType.kVideo);
        intent.putExtra("publish_content", PublishData.toJson(data).toString());
        startActivity(intent);
        finish();

    }

    /**
     * Requests the video info again until all eight trim samples have arrived, then starts or
     * resumes playback over the trim range. Before the info is loaded, that playback call does
     * nothing.
     */
    @Override
    protected void onResume() {
        super.onResume();
        if (!sampleDone) {
            loadHandler.sendEmptyMessage(MSG_START_GENERATE);
        }
        controlPlayback(PREVIEW_ACTION_START, editPannel.getSegmentFrom(), editPannel.getSegmentTo());
    }
}
