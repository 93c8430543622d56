/*
 * Full-screen picker that offers a photo post or a video post over a blurred background. onCreate
 * places both choice views one screen height below their resting spot, and 200 ms later slides
 * them up. Tapping photo opens the image picker for editing. Tapping video first obtains camera
 * and microphone permission, then opens the recorder. Each choice finishes this screen, and
 * onDestroy releases the blur that ActivityBlurManager applied in onCreate.
 */
package club.cynotor.app.ui.sub;

import android.Manifest;
import android.animation.ObjectAnimator;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.AccelerateDecelerateInterpolator;

import club.cynotor.app.R;
import club.cynotor.app.content_creator.controllers.blur.ActivityBlurManager;
import club.cynotor.app.core.ui.navigation.Navigator;
import club.cynotor.base.util.ScreenUtils;
import club.cynotor.base.util.ThreadUtils;

import java.util.ArrayList;
import java.util.List;

public class ActivityPublishTypeSelector extends FragmentActivity implements View.OnClickListener {

    /**
     * Uses the same fade animations as onBackPressed, so opening and closing both fade.
     */
    public static void start(Activity context) {
        context.startActivity(new Intent(context, ActivityPublishTypeSelector.class));
        context.overridePendingTransition(R.anim.anim_alpha_in, R.anim.anim_alpha_out);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);//设置全屏
        setContentView(R.layout.activity_publish_type_selector);
        ActivityBlurManager.getInstance().applyBlurBackground(this);
        final View photoView = findViewById(R.id.tv_selector_photo);
        // Starts the view a full screen height down, so it is off screen until the delayed
        // entrance animation runs.
        photoView.setTranslationY(ScreenUtils.getScreenHeight());
        photoView.setOnClickListener(this);
        final View videoView = findViewById(R.id.tv_selector_video);
        videoView.setTranslationY(ScreenUtils.getScreenHeight());
        videoView.setOnClickListener(this);
        findViewById(R.id.iv_selector_close).setOnClickListener(this);

        // Both slides start in one runnable 200 ms after onCreate, so they move in step.
        ThreadUtils.postDelayed(new Runnable() {
            @Override
            public void run() {
                animateEntrance(photoView);
                animateEntrance(videoView);
            }
        }, 200);
    }

    /**
     * Slides a view up through three keyframes in 300 ms, overshooting 30 dp past its resting
     * point and dropping back. Take a 1920 px screen where dpToPx gives 3 px per dp: translationY
     * goes 1920, then 1113 (269 dp = 807 px), then 1203 (239 dp = 717 px).
     */
    private void animateEntrance(final View v) {
        final ObjectAnimator animator = ObjectAnimator.ofFloat(v, "translationY",
                ScreenUtils.getScreenHeight(),
                ScreenUtils.getScreenHeight() - ScreenUtils.dpToPx(269.0F),
                ScreenUtils.getScreenHeight() - ScreenUtils.dpToPx(239.0F));
        animator.setDuration(300);
        animator.setInterpolator(new AccelerateDecelerateInterpolator());
        animator.start();
    }

    @Override
    public void onBackPressed() {
        // Closes with a fade; the close button is routed here as well.
        finish();
        overridePendingTransition(R.anim.anim_alpha_in, R.anim.anim_alpha_out);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Releases the blur background applied in onCreate.
        ActivityBlurManager.getInstance().release();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.tv_selector_photo:
                // The picker intent is flagged OPEN_FOR_EDIT. This screen finishes right after
                // launching it, so pressing back in the picker does not return to the selector.
                Intent imagePickerIntent = Navigator.getImagePickerIntent(this, 9, 0, null);
                imagePickerIntent.putExtra("OPEN_FOR_EDIT", true);
                ActivityPublishTypeSelector.this.startActivity(imagePickerIntent);
                ActivityPublishTypeSelector.this.finish();
                break;
            case R.id.tv_selector_video:
                // When a permission is missing, the request is sent and the recorder opens later
                // from onRequestPermissionsResult instead.
                if (checkPermissions()) {
                    openRecorder();
                }
                break;
            case R.id.iv_selector_close:
                ActivityPublishTypeSelector.this.onBackPressed();
                break;
        }
    }

    /**
     * Returns true only when recording can start now. Below Android 6.0 runtime permissions do not
     * apply, so the result is true. Otherwise it requests just the missing ones among CAMERA and
     * RECORD_AUDIO under request code 100 and returns false.
     */
    private boolean checkPermissions() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            List<String> needs = new ArrayList<String>();
            if (ActivityCompat.checkSelfPermission(this, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
                needs.add(Manifest.permission.CAMERA);
            }
            if (ActivityCompat.checkSelfPermission(this, Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
                needs.add(Manifest.permission.RECORD_AUDIO);
            }
            if (needs.size() != 0) {
                ActivityCompat.requestPermissions(this, needs.toArray(new String[0]), 100);
                return false;
            }
        }
        return true;
    }

    @Override
    public void onRequestPermissionsResult(int code, String[] permissions, final int[] grantResults) {
        super.onRequestPermissionsResult(code, permissions, grantResults);
        // Only request code 100, sent by checkPermissions, is handled; any other code is ignored.
        switch (code) {
            case 100: {
                // A single denial, or an empty result, ends here without opening the recorder.
                if (grantResults.length == 0) {
                    return;
                }
                for (int result : grantResults) {
                    if (result != PackageManager.PERMISSION_GRANTED) {
                        //permission was denied
                        return;
                    }
                }
                openRecorder();
                break;
            }
        }
    }

    /**
     * Finishes after launching, so this screen is not left behind the recorder.
     */
    private void openRecorder() {
        startActivity(Navigator.getVideoRecorderIntent(ActivityPublishTypeSelector.this));
        finish();
    }

}
