/*
 * Hosts the four main tabs and the content publishing flow. Tab fragments are built once, kept by
 * radio button id and swapped by hiding the current one and showing or adding the chosen one; tabs
 * 2 and 4 need a login. The center button offers a saved draft or the publish type selector. A
 * PublishMode.publish event from EventBus binds PublishContentService; once connected, its
 * progress and results go to HomeFragment, and a successful publish starts ShareTask, which
 * shareListener walks one platform at a time. onDestroy unregisters from EventBus and unbinds the
 * service.
 */
package club.cynotor.app.ui.main;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.util.SparseArray;
import android.view.View;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import club.cynotor.app.R;
import club.cynotor.app.content_creator.controllers.StoragePaths;
import club.cynotor.app.content_creator.controllers.blur.ActivityBlurManager;
import club.cynotor.app.content_creator.controllers.filter.FilterConfig;
import club.cynotor.app.core.config.StorageDirs;
import club.cynotor.app.core.content.model.ImageItem;
import club.cynotor.app.core.content.model.PhotoEditItem;
import club.cynotor.app.core.content.model.PublishData;
import club.cynotor.app.core.content.publish.PublishContentService;
import club.cynotor.app.core.content.publish.PublishMode;
import club.cynotor.app.core.content.publish.PublishServiceConnection;
import club.cynotor.app.core.content.publish.ShareManager;
import club.cynotor.app.core.content.publish.UploadProgress;
import club.cynotor.app.core.content.share.ShareTask;
import club.cynotor.app.core.runtime.AppContext;
import club.cynotor.app.core.comment.MediaType;
import club.cynotor.app.core.runtime.event.NotifyType;
import club.cynotor.app.core.runtime.notify.NotifyCountManager;
import club.cynotor.app.core.ui.base.ToolbarActivity;
import club.cynotor.app.core.ui.image.FrescoImageLoader;
import club.cynotor.app.core.ui.navigation.Navigator;
import club.cynotor.app.ui.sub.ActivityPublishTypeSelector;
import club.cynotor.base.db.preference.Preferences;
import club.cynotor.base.log.DebugLog;
import club.cynotor.base.net.Response;
import club.cynotor.base.util.FileUtils;
import club.cynotor.open.OpenManager;
import club.cynotor.open_weibo.WeiboManager;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;

import java.io.File;
import java.util.ArrayList;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 首页
 */
public class ActivityMain extends ToolbarActivity implements View.OnClickListener, RadioGroup.OnCheckedChangeListener, UploadProgress.UploadProgressListener, PublishServiceConnection.PublishServiceListener {

    /**
     * Time of the last back press that showed the exit toast; starting at 0 makes the first press
     * always show it.
     */
    private long lastBackPressTime = 0L;
    /**
     * Time of the last single tap on the home tab, used to detect a double tap within 500 ms.
     */
    private long lastTabClickTime;

    /**
     * Tab fragments keyed by their radio button id; filled once in initFragments.
     */
    private SparseArray<Fragment> tabFragments = new SparseArray<Fragment>();
    private BaseTabFragment currentFragment = null;

    private PublishContentService publishService;
    private PublishServiceConnection publishConnection;
    private ShareTask shareTask;
    /**
     * Shared ShareManager that holds the publish response and data used to build each platform's
     * share content.
     */
    private ShareManager publishHelper;

    /**
     * Tab to return to when a login check rejects a tab change.
     */
    private int currentTabId = R.id.rb_main_tb1;
    private TextView newMsgTip;

    @Override
    protected boolean shouldShowToolbar() {
        return false;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        finishOthers(ActivityMain.this);
        setContentView(R.layout.activity_main);
        // Must run before selectTabFromIntent, since checking a radio button calls
        // onCheckedChanged, which reads tabFragments and currentFragment.
        initFragments();

        newMsgTip = (TextView) findViewById(R.id.tv_new_msg_tip);

        findViewById(R.id.bn_main_tab_center).setOnClickListener(this);
        findViewById(R.id.rb_main_tb1).setOnClickListener(this);

        ((RadioGroup) findViewById(R.id.vg_main_tab_rg)).setOnCheckedChangeListener(this);

        // Lets the two onMessageEvent methods receive NotifyType and PublishMode events; onDestroy
        // unregisters.
        EventBus.getDefault().register(this);
        NotifyCountManager.getInstance().load();
        AppContext.getAccount().fetchProfile(null);
        FilterConfig.checkForUpdate();

        selectTabFromIntent(getIntent());
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        WeiboManager.getInstance().handleIntent(intent);

        if (intent != null) {
            selectTabFromIntent(intent);
            // An extra of 1 forces the home tab; when it is absent the default -1 leaves the tab
            // chosen from the URI.
            int frist = intent.getIntExtra("jumpToFrist", -1);
            if (frist == 1) {
                ((RadioGroup) findViewById(R.id.vg_main_tab_rg)).check(R.id.rb_main_tb1);
            }
        }

    }

    private void selectTabFromIntent(Intent intent) {
        if (intent != null) {
            Uri uri = intent.getData();
            if (uri != null) {
                // A URI without a tag means the home feed; a URI such as ?tag=msg selects the
                // third tab, and an unknown tag leaves the tab as it is.
                String tag = uri.getQueryParameter("tag");
                if (tag == null) {
                    tag = "newsfeed";
                }
                if (tag.equals("newsfeed")) {
                    ((RadioGroup) findViewById(R.id.vg_main_tab_rg)).check(R.id.rb_main_tb1);
                } else if (tag.equals("dest")) {
                    ((RadioGroup) findViewById(R.id.vg_main_tab_rg)).check(R.id.rb_main_tb2);
                } else if (tag.equals("msg")) {
                    ((RadioGroup) findViewById(R.id.vg_main_tab_rg)).check(R.id.rb_main_tb3);
                } else if (tag.equals("mine")) {
                    ((RadioGroup) findViewById(R.id.vg_main_tab_rg)).check(R.id.rb_main_tb4);
                }
            }
        }
    }

    private void bindPublishService(PublishMode publishAction) {
        // Only the publish mode binds the service; other modes are ignored.
        if (publishAction != null && publishAction == PublishMode.publish) {
            PublishServiceConnection conn = new PublishServiceConnection();
            conn.setListener(this);
            bindService(new Intent(this, PublishContentService.class), conn, Context.BIND_AUTO_CREATE);
            // The new binding keeps the service alive, so the previous one is let go.
            if (publishConnection != null) {
                unbindService(publishConnection);
            }
            // Kept so a later bind and onDestroy can release it.
            publishConnection = conn;
        }
    }

    void checkPublishDraft() {
        if (isLoggedInOrPrompt()) {  //have login
            Preferences pref = AppContext.getDefaultPreference();
            // A missing flag reads as 2; only a flag of 0 with non-empty saved content offers the
            // draft.
            int publishAction = pref.getInt("publish_flag", 2);
            String publishContent = pref.getString("publish_content", null);
            if (publishAction == 0 && !TextUtils.isEmpty(publishContent)) {  //need publish
                showDraftDialog(publishContent);
            } else {
                showPublishTypeDialog();
            }
        }
    }

    private void showDraftDialog(final String publishContent) {
        JSONObject json = null;
        try {
            // Malformed draft JSON lands in the catch below and falls back to the publish type
            // selector.
            json = new JSONObject(publishContent);
            PublishData publishData = new PublishData(json);
            createDialogBuilder(ActivityMain.this)
                    .title(getString(publishData.getMediaType() == MediaType.kImage ? R.string.publish_draft_dlg_title_photo : R.string.publish_draft_dlg_title_video))
                    .positiveText(R.string.publish_continue_edit_photo)
                    .negativeText(R.string.publish_reselect)
                    .onAny(new MaterialDialog.SingleButtonCallback() {
                        @Override
                        public void onClick(MaterialDialog materialDialog, DialogAction dialogAction) {
                            // Continue reopens the publishing screen with the draft JSON; reselect
                            // goes to the type selector; any other action only closes the dialog.
                            if (DialogAction.POSITIVE == dialogAction) {
                                startActivity(Navigator.getPublishContentIntent(ActivityMain.this, publishContent));
                            } else if (DialogAction.NEGATIVE == dialogAction) {
                                showPublishTypeDialog();
                            }
                            materialDialog.dismiss();
                        }
                    }).show();
        } catch (JSONException e) {
            e.printStackTrace();
            this.showPublishTypeDialog();
        }
    }

    private void showPublishTypeDialog() {
        // The page is blurred first, and the selector starts only once the blur completes.
        ActivityBlurManager.getInstance()
                .setOverlayAlpha(5)
                .setOverlayColor(getResources().getColor(R.color.white90))
                .startBlur(ActivityMain.this, new ActivityBlurManager.BlurCallback() {
                    @Override
                    public void onBlurComplete() {
                        ActivityPublishTypeSelector.start(ActivityMain.this);
                    }
                });
    }

    private void handleSelectedImages(Intent data) {
        // The result must carry a "selected_images" list, as it is iterated without a null check.
        ArrayList<ImageItem> imageItems = data.getParcelableArrayListExtra("selected_images");
        ArrayList<PhotoEditItem> items = new ArrayList<PhotoEditItem>();
        // Each picked image is wrapped in its own PhotoEditItem, in the picker's order.
        for (ImageItem i : imageItems) {
            PhotoEditItem item = new PhotoEditItem();
            item.setImageItem(i);
            items.add(item);
        }
        PublishData publishContent = new PublishData();
        publishContent.setPhotos(items);
        // The photos go to the edit screen as PublishData JSON, starting at index 0; its result
        // comes back under REQ_EDIT_PHOTOS.
        startActivityForResult(Navigator.getEditPhotosIntent(this, PublishData.toJson(publishContent).toString(), 0), REQ_EDIT_PHOTOS);
    }

    private static final int REQ_EDIT_PHOTOS = 28;

    private void handleEditResult(Intent data) {
    }

    @Override
    public void onProgress(int progress) {
        ((HomeFragment) tabFragments.get(R.id.rb_main_tb1)).setPublishProgress(progress);
    }

    @Override
    public void onDisconnected(ComponentName name) {
    }

    @Override
    public void onConnected(ComponentName name, PublishContentService binder) {
        this.publishService = binder;
        // Registering here routes upload progress to onProgress.
        publishService.setProgressListener(this);
        publishService.restoreState();
        PublishData pd = publishService.getPublishContent();
        // With nothing to publish, no tip is shown.
        if (pd == null) return;
        // The tip starts as a fixed resource URI and is replaced by a file URI of the first photo
        // or of the video when there is one.
        String tip = "res:///2130903092";
        if (pd.getMediaType() == MediaType.kImage) {
            ArrayList<PhotoEditItem> photos = publishService.getPublishContent().getPhotos();
            // An image publish with no photos keeps the resource URI.
            if (photos.size() > 0) {
                tip = "file://" + photos.get(0).getPhotoApplyPath();
            }
        } else {
            tip = "file://" + pd.getVideo().getVideoPath();
        }
        ((HomeFragment) tabFragments.get(R.id.rb_main_tb1)).setPublishTip(tip);
    }

    @Override
    public void onPhotoResult(Response response) {
        ((HomeFragment) tabFragments.get(R.id.rb_main_tb1)).onPublishResult(response);
        // HomeFragment sees every result; sharing starts only on success.
        if (response.isSuccess()) {
            initPublishing(response);
        }
    }

    private void initPublishing(Response response) {
        // One ShareTask is built per successful publish from the content's share list.
        shareTask = new ShareTask(this, publishService.getPublishContent().getShareList(), shareListener);
        publishHelper = ShareManager.getInstance();
        publishHelper.setPublishResponse(response);
        publishHelper.setPublishData(publishService.getPublishContent());
        String nextShare = shareTask.peekPlatform();
        // An empty platform means nothing to share; later platforms are started from
        // shareListener.
        if (!TextUtils.isEmpty(nextShare)) {
            shareTask.startShare(publishHelper.buildShareContent(nextShare, publishService.getPublishContent().getMediaType()), false);
        }
    }

    @Override
    public void onVideoResult(Response response) {
        ((HomeFragment) tabFragments.get(R.id.rb_main_tb1)).onPublishResult(response);
        if (response.isSuccess()) {
            initPublishing(response);

            //delete all files in temp dir
            File tmp = new File(StoragePaths.getPublishCacheDir());
            if (tmp.exists()) {
                // The publish cache is emptied, then ensureDir makes sure the directory exists for
                // the next publish.
                FileUtils.clearDirectory(tmp);
            }
            StorageDirs.ensureDir(tmp);

            //delete temp folder
            File tmpFolder = new File(StoragePaths.getRtmpDir());
            if (tmp.exists()) {
                FileUtils.clearDirectory(tmpFolder);
            }
        }
    }

    /**
     * Each outcome shows a toast and, while a current platform is set, starts the next one, so a
     * failed or cancelled share does not stop the rest.
     */
    private ShareTask.ShareCallback shareListener = new ShareTask.ShareCallback() {
        @Override
        public void onSuccess(String platform) {
            showToast(platform + "分享成功");

            if (!TextUtils.isEmpty(shareTask.getCurrentPlatform())) {
                String nextShare = shareTask.peekPlatform();
                if (!TextUtils.isEmpty(nextShare)) {
                    shareTask.startShare(publishHelper.buildShareContent(nextShare, publishService.getPublishContent().getMediaType()), false);
                }
            }
        }

        @Override
        public void onError(String platform, String message) {
            showToast(platform + "分享失败");
            if (!TextUtils.isEmpty(shareTask.getCurrentPlatform())) {
                String nextShare = shareTask.peekPlatform();
                if (!TextUtils.isEmpty(nextShare)) {
                    shareTask.startShare(publishHelper.buildShareContent(nextShare, publishService.getPublishContent().getMediaType()), false);
                }
            }
        }

        @Override
        public void onCancel(String plafrom) {
            showToast(plafrom + "分享取消");
            if (!TextUtils.isEmpty(shareTask.getCurrentPlatform())) {
                String nextShare = shareTask.peekPlatform();
                if (!TextUtils.isEmpty(nextShare)) {
                    shareTask.startShare(publishHelper.buildShareContent(nextShare, publishService.getPublishContent().getMediaType()), false);
                }
            }
        }
    };

    @Override
    protected void onActivityResult(int req, int res, Intent data) {
        // Every result goes to OpenManager first, whatever its request code.
        OpenManager.getInstance().dispatchActivityResult(req, res, data);

        if (res == RESULT_OK) {
            switch (req) {
                case 27:
                    //用户从photo picker页面进入并选定了多个图片
                    handleSelectedImages(data);
                    break;

                // REQ_EDIT_PHOTOS is 28, next to the picker's 27.
                case REQ_EDIT_PHOTOS:
                    handleEditResult(data);
                    break;

                default:
                    // Codes not handled here, and every non-OK result, go to the base class.
                    super.onActivityResult(req, res, data);
                    break;
            }
        } else {
            super.onActivityResult(req, res, data);
        }
    }

    public void retryPublish() {
        // Needs a connected service; publishService stays null until onConnected runs.
        publishService.restoreState();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // The Fresco image cache is cleared when the main screen is destroyed.
        FrescoImageLoader.getInstance().clearCache();

        EventBus.getDefault().unregister(this);
        // Only a connection made by bindPublishService is unbound.
        if (publishConnection != null) {
            unbindService(publishConnection);
        }
    }

    @Override
    public void onBackPressed() {
        // A tab that handles back itself consumes the press.
        if (currentFragment.canGoBack()) {
        } else {
            // Two presses within 3 s exit: a press at 0 shows the toast, one at 2000 ms finishes,
            // and one at 4000 ms would toast again.
            if (System.currentTimeMillis() - lastBackPressTime > 3000L) {
                Toast.makeText(this, getString(R.string.toast_exit_main_activity_config), Toast.LENGTH_SHORT).show();
                lastBackPressTime = System.currentTimeMillis();
            } else {
                finish();
            }
        }
    }

    @Override
    public void onCheckedChanged(RadioGroup group, int checkedId) {
        Fragment tmp = tabFragments.get(checkedId);
        // Reselecting the shown tab does nothing.
        if (tmp != currentFragment) {
            if (R.id.rb_main_tb2 == checkedId || R.id.rb_main_tb4 == checkedId) {
                if (!isLoggedInOrPrompt()) {
                    // The radio check is reverted before any state changes; this check calls
                    // onCheckedChanged again for the old tab, which stops at the equality test.
                    group.check(currentTabId);
                    return;
                }
            }
            if (tmp.isAdded()) {
                // An added fragment is only shown again, so its state is kept across tab switches.
                getSupportFragmentManager().beginTransaction().hide(currentFragment).show(tmp).commit();
            } else {
                // 隐藏当前的fragment，add下一个到Activity中
                getSupportFragmentManager().beginTransaction().hide(currentFragment).add(R.id.content, tmp).commit();
            }
            // The cast needs every stored fragment to be a BaseTabFragment.
            currentFragment = (BaseTabFragment) tmp;
            currentTabId = checkedId;
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.bn_main_tab_center:
                checkPublishDraft();
                break;

            case R.id.rb_main_tb1:
                if (currentFragment instanceof HomeFragment) {
                    // The first tap records its time; a second within 500 ms scrolls the feed to
                    // the top, and since the time is not reset, further taps within that window
                    // also scroll.
                    if (System.currentTimeMillis() - lastTabClickTime < 500L) {
                        ((HomeFragment) currentFragment).scrollToTop();
                    } else {
                        lastTabClickTime = System.currentTimeMillis();
                    }
                }
                break;

            default:
                break;
        }
    }

    private void initFragments() {
        // The home tab is added at start; the other tabs are added on first selection.
        currentFragment = new HomeFragment();
        tabFragments.put(R.id.rb_main_tb1, currentFragment);
        tabFragments.put(R.id.rb_main_tb2, new DestinationFragment());
        tabFragments.put(R.id.rb_main_tb3, new MessageFragment());
        tabFragments.put(R.id.rb_main_tb4, new MineFragment());
        getSupportFragmentManager().beginTransaction().add(R.id.content, currentFragment).commit();
    }

    @Subscribe
    public void onMessageEvent(NotifyType event) {
        // Other NotifyType values leave the badge unchanged.
        if (event == NotifyType.kNotifyNewMsg) {
            newMsgTip.setVisibility(View.VISIBLE);
        } else if (event == NotifyType.kNotifyMsgRead) {
            newMsgTip.setVisibility(View.GONE);
        }
    }

    @Subscribe
    public void onMessageEvent(PublishMode publishAction) {
        bindPublishService(publishAction);
        DebugLog.error("ActivityMain", "publishAction = " + publishAction.code + ", " + publishAction.toString());
    }
}
