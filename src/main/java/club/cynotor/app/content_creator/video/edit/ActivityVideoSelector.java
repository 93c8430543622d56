/*
 * Lets the user pick a local video from a four-column grid grouped by folder, then hands the pick
 * to TCVideoPreprocessActivity. onCreate reads the type extra, builds the views and loads videos
 * through VideoListLoader once read-storage permission is granted; otherwise it asks for
 * permission and loads again when it is granted. The first folder fills the grid, and tapping the
 * title or the arrow opens a folder popup whose choice refills the grid and the title. The adapter
 * reports the selection through onSelectionChanged, which turns the next button on or off.
 * onNextClicked then checks the first selected clip before preprocessing.
 */
package club.cynotor.app.content_creator.video.edit;

import android.Manifest;
import android.content.pm.PackageManager;
import android.media.MediaMetadataRetriever;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.TextView;

import club.cynotor.app.content_creator.R;
import club.cynotor.app.content_creator.video.edit.adapter.MediaFolderAdapter;
import club.cynotor.app.content_creator.video.edit.adapter.VideoPreviewAdapter;
import club.cynotor.app.core.content.model.VideoClip;
import club.cynotor.app.core.ui.base.ToolbarActivity;
import club.cynotor.app.core.ui.image.FrescoImageLoader;
import club.cynotor.app.core.ui.widget.FolderPopupWindow;
import club.cynotor.imagepicker.util.DimenUtils;
import club.cynotor.imagepicker.view.GridSpacingDecoration;

import java.io.File;
import java.util.ArrayList;

public class ActivityVideoSelector extends ToolbarActivity implements ActivityCompat.OnRequestPermissionsResultCallback,
        View.OnClickListener, VideoPreviewAdapter.SelectionListener {

    /**
     * Read from the "type" extra with a default of 0. The adapter is told whether it equals 1, and
     * onNextClicked only acts when it is 0.
     */
    private int type;
    private TextView backButton;
    private TextView nextButton;
    private TextView descText;
    private ImageView arrowView;
    private VideoPreviewAdapter videoAdapter;
    private MediaFolderAdapter folderAdapter;
    private FolderPopupWindow folderPopup;
    /**
     * Folders from the last load; index 0 is the folder shown first.
     */
    private ArrayList<VideoFolder> videos = new ArrayList<>();
    /**
     * Holds whatever list the adapter last reported, not a copy.
     */
    private ArrayList<VideoClip> selectedVideos = new ArrayList<>();

    private void rotateArrow(int resId) {
        Animation animation = AnimationUtils.loadAnimation(this, resId);
        // setFillAfter keeps the arrow in its rotated end state until the reverse animation runs.
        animation.setFillAfter(true);
        arrowView.startAnimation(animation);
    }

    /**
     * Only clips whose stored duration is 0 are probed; any other clip counts as sound. A probed
     * clip is corrupted if its path cannot be opened, or if its metadata duration is missing or 0.
     */
    private static boolean isCorrupted(VideoClip video) {
        if (video.getDuration() == 0) {
            MediaMetadataRetriever mmr = new MediaMetadataRetriever();
            try {
                try {
                    mmr.setDataSource(video.getVideoPath());
                } catch (Exception e) {
                    // The finally block still releases the retriever after this early return.
                    return true;
                }
                String duration = mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
                if (TextUtils.isEmpty(duration) || Integer.valueOf(duration) == 0) return true;
            } finally {
                try {
                    // Failures from release are swallowed so they cannot replace the result
                    // already decided.
                    mmr.release();
                } catch (Exception ignored) {
                }
            }
        }
        return false;
    }

    private void initViews() {
        backButton = (TextView) findViewById(R.id.btn_back);
        nextButton = (TextView) findViewById(R.id.btn_next);
        descText = (TextView) findViewById(R.id.tv_des);
        descText.setText(getString(R.string.ip_all_images));
        arrowView = (ImageView) findViewById(R.id.iv_arrow);
        RecyclerView videoSelector = (RecyclerView) findViewById(R.id.rv_video);
        videoSelector.setLayoutManager(new GridLayoutManager(this, 4));
        // The span count 4 matches the grid's four columns.
        videoSelector.addItemDecoration(new GridSpacingDecoration(4, DimenUtils.dpToPx(this, 2.0F), false));
        videoAdapter = new VideoPreviewAdapter(this, (type == 1));
        videoAdapter.setListener(this);
        videoSelector.setAdapter(videoAdapter);
        // Next stays unclickable until onSelectionChanged reports a selection.
        nextButton.setClickable(false);
        backButton.setOnClickListener(this);
        nextButton.setOnClickListener(this);
        descText.setOnClickListener(this);
        arrowView.setOnClickListener(this);
    }

    private void loadVideos() {
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE)
                == PackageManager.PERMISSION_GRANTED) {
            new VideoListLoader(new VideoListLoader.LoadCallback() {
                @Override
                public void onVideosLoaded(ArrayList<VideoFolder> result) {
                    videos = result;
                    // With no folders a toast appears and the grid stays empty.
                    if (videos.isEmpty()) {
                        showToast("本地无视频文件");
                    } else {
                        videoAdapter.setItems(videos.get(0).videos);
                    }
                }
            });
        } else {
            // Below Android M no request is made, so nothing loads on this branch.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                // Request code 1. onRequestPermissionsResult does not check the code and reloads
                // on any grant.
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.READ_EXTERNAL_STORAGE},
                        1);
            }
        }
    }

    private void showFolderPopup() {
        // The buttons are hidden while the popup is open, and the dismiss listener shows them
        // again.
        backButton.setVisibility(View.INVISIBLE);
        nextButton.setVisibility(View.INVISIBLE);
        rotateArrow(R.anim.anim_rotate_clockwise_180);
        // The folder adapter is created once and reused, so its selected position carries over to
        // later popups even though each call builds a new popup.
        if (folderAdapter == null) {
            folderAdapter = new MediaFolderAdapter(this);
        }
        folderPopup = new FolderPopupWindow(this, folderAdapter);
        folderPopup.setOnItemClickListener(new FolderPopupWindow.ItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                folderAdapter.setSelectedPosition(position);
                folderPopup.dismiss();
                // The folder is read from the clicked list's adapter and skipped if null.
                VideoFolder folder = (VideoFolder) parent.getAdapter().getItem(position);
                if (null != folder) {
                    videoAdapter.setItems(folder.videos);
                    descText.setText(folder.name);
                }
            }
        });
        folderPopup.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
                backButton.setVisibility(View.VISIBLE);
                nextButton.setVisibility(View.VISIBLE);
                rotateArrow(R.anim.anim_rotate_anticlockwise_180);
            }
        });
    }

    private void onNextClicked() {
        // Only type 0 with a selection proceeds, and only the first selected clip is used.
        if (type == 0 && !selectedVideos.isEmpty()) {
            VideoClip video = selectedVideos.get(0);
            if (isCorrupted(video)) {
                showToast("该视频文件已经损坏");
            } else {
                // Existence is checked on getOriVideoPath, while isCorrupted probes getVideoPath.
                File file = new File(video.getOriVideoPath());
                if (file.exists()) {
                    // The clip is passed as a JSON string along with -1.
                    TCVideoPreprocessActivity.startPreprocess(this, -1, VideoClip.toJson(video).toString());
                } else {
                    showToast("选择的文件不存在");
                }
            }
        }
    }

    @Override
    protected boolean shouldShowToolbar() {
        return false;
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.btn_back) {
            finish();
        } else if (id == R.id.btn_next) {
            onNextClicked();
        } else if (id == R.id.tv_des || id == R.id.iv_arrow) {
            showFolderPopup();
            // The folders are passed each time the popup opens, so it shows the most recent load.
            folderAdapter.setVideos(videos);
            if (folderPopup.isShowing()) {
                folderPopup.dismiss();
            } else {
                folderPopup.showAtLocation(descText, Gravity.NO_GRAVITY, 0, 0);
                int index = folderAdapter.getSelectedPosition();
                // The selected index is lowered by one unless it is 0: a selected position of 3
                // highlights item 2.
                index = index == 0 ? index : index - 1;
                folderPopup.selectItem(index);
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        // type must be read before initViews, which passes it to the adapter.
        type = getIntent().getIntExtra("type", 0);
        setContentView(R.layout.activity_video_selector);
        initViews();
        loadVideos();
    }

    @Override
    protected void onDestroy() {
        // The image cache is cleared when leaving, before the superclass teardown.
        FrescoImageLoader.getInstance().clearCache();
        super.onDestroy();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions,
                                           int[] grantResults) {
        // Only the first result is checked. A denial does nothing, so the grid stays empty.
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            loadVideos();
        }
    }

    @Override
    public void onThumbClicked(VideoClip video, int position) {
    }

    @Override
    public void onSelectionChanged(ArrayList<VideoClip> selected) {
        selectedVideos = selected;
        // The button's colour shows whether it is enabled: red with a selection, grey without.
        if (selectedVideos.size() > 0) {
            nextButton.setClickable(true);
            nextButton.setTextColor(getResources().getColor(R.color.main_red));
        } else {
            nextButton.setClickable(false);
            nextButton.setTextColor(getResources().getColor(R.color.black_cc));
        }
    }

}
