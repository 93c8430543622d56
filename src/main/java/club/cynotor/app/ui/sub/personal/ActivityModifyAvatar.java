/*
 * Lets the user replace their avatar with one image picked from the album or taken with the
 * camera. onCreate reads the current user and shows their large avatar. Both buttons launch an
 * intent with request code 111, and onActivityResult keeps the first returned image in
 * selectedMedia and previews it. The Save menu item then runs a chain of three requests, each
 * started from the previous one's success callback: upload the file, write its URL to the profile
 * with UserApi.updateUser, and refresh the account.
 */
package club.cynotor.app.ui.sub.personal;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import club.cynotor.app.R;
import club.cynotor.app.core.runtime.AppContext;
import club.cynotor.app.core.api.UserApi;
import club.cynotor.app.core.runtime.net.upload.FileUploader;
import club.cynotor.app.core.runtime.net.upload.UploadCallback;
import club.cynotor.app.core.user.User;
import club.cynotor.app.core.ui.base.ToolbarActivity;
import club.cynotor.app.core.ui.navigation.Navigator;
import club.cynotor.base.net.ApiCallbacks.ResponseCallback;
import club.cynotor.base.net.Params;
import club.cynotor.base.net.Response;
import club.cynotor.base.widget.AutoLoadSizeSimpleDraweeView;

import java.io.File;
import java.util.ArrayList;

/**
 * Lets the user pick or shoot one image, uploads it, and saves the returned URL as the avatar. The
 * screen closes with RESULT_OK only after the account has been refreshed.
 */
public class ActivityModifyAvatar extends ToolbarActivity implements View.OnClickListener {
    /**
     * The image to upload. It stays null until the picker or camera returns one, and
     * uploadAvatarFile refuses to send anything while it is null or its path is empty.
     */
    private club.cynotor.app.core.content.model.ImageItem selectedMedia;
    /**
     * Account user read in onCreate. Only its large avatar URL is used, for the preview shown
     * before anything is picked.
     */
    private User userInfo;
    private AutoLoadSizeSimpleDraweeView avatarPreview;

    private void bindViews() {
        setTitle("编辑头像");
        this.avatarPreview = (AutoLoadSizeSimpleDraweeView) findViewById(R.id.iv_avatar_preview);
        findViewById(R.id.btn_album).setOnClickListener(this);
        findViewById(R.id.btn_take_photos).setOnClickListener(this);
        // Relies on userInfo being set already, which onCreate does before calling this method.
        this.avatarPreview.setImageURI(this.userInfo.avatarBig);
    }

    /**
     * Callers must start this for a result. RESULT_OK means the current user was refreshed and
     * should be read again.
     */
    public static void start(Activity context, int requestCode) {
        Intent intent = new Intent(context, ActivityModifyAvatar.class);
        context.startActivityForResult(intent, requestCode);
    }

    /**
     * The album and the camera share request code 111 and return the same result extra, so
     * onActivityResult handles both the same way without checking the code.
     */
    private void openAlbum() {
        startActivityForResult(Navigator.getCropImagePickerIntent(this, true), 111);
    }

    private void openCamera() {
        startActivityForResult(Navigator.getTakePhotoIntent(this, true), 111);
    }

    private void uploadAvatarFile() {
        // Saving with no image picked only shows a toast. No request is sent.
        if (this.selectedMedia == null || TextUtils.isEmpty(this.selectedMedia.path)) {
            showToast("请选择图片");
        } else {
            showLoading();
            // The callback hands over the hosted file URL. That URL goes on to saveAvatar only
            // when the upload response reports success; otherwise the server message is shown.
            new FileUploader("avatar").start(new File(this.selectedMedia.path), "avatar", new UploadCallback() {
                @Override
                public void onUploaded(Response response, File originFile, String fileUrl) {
                    hideLoading();
                    if (response.isSuccess()) {
                        saveAvatar(fileUrl);
                    } else {
                        showToast(response.getMessage());
                    }
                }
            });
        }
    }

    /**
     * Each stage shows the loading indicator and hides it when its own response arrives, so the
     * indicator covers the update and then the account refresh in turn.
     */
    private void saveAvatar(String fileUrl) {
        Params params = new Params();
        params.put("avatar", fileUrl);
        showLoading();
        UserApi.updateUser(params, new ResponseCallback() {
            @Override
            public void onResponse(Response response) {
                ActivityModifyAvatar.this.hideLoading();
                if (response.isSuccess()) {
                    ActivityModifyAvatar.this.showLoading();
                    AppContext.getAccount().fetchProfile(new ResponseCallback() {
                        @Override
                        public void onResponse(Response response) {
                            ActivityModifyAvatar.this.hideLoading();
                            // The refresh response is not inspected, so the screen closes with
                            // RESULT_OK either way.
                            ActivityModifyAvatar.this.setResult(RESULT_OK);
                            ActivityModifyAvatar.this.finish();
                        }
                    });
                    // Returning here skips the failure toast below, which is meant only for an
                    // unsuccessful update.
                    return;
                }
                ActivityModifyAvatar.this.showToast("保存失败:" + response.getMessage());
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == RESULT_OK) {
            // The picker returns its images under "selected_images" and only the first is used. A
            // cancelled or empty result keeps the earlier selection and preview.
            ArrayList<club.cynotor.app.core.content.model.ImageItem> mImages = data.getParcelableArrayListExtra("selected_images");
            if (mImages != null && !mImages.isEmpty()) {
                this.selectedMedia = (club.cynotor.app.core.content.model.ImageItem) mImages.get(0);
                this.avatarPreview.setImageURI("file://" + this.selectedMedia.path);
            }
        }
    }

    @Override
    public void onClick(View v) {
        // Ids other than the two buttons are ignored.
        switch (v.getId()) {
            case R.id.btn_album:
                openAlbum();
                return;
            case R.id.btn_take_photos:
                openCamera();
                return;
            default:
                return;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_modify_avatar);
        // This must run before bindViews, because bindViews reads the user's avatar URL.
        this.userInfo = AppContext.getAccount().getUser();
        bindViews();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.edit_personal_menu, menu);

        return true;
    }

    @Override
    public boolean onMenuItemClick(MenuItem item) {
        // Only the save item starts the upload, but true is returned for every item.
        if (R.id.action_save == item.getItemId()) {
            uploadAvatarFile();
        }

        return true;
    }
}
