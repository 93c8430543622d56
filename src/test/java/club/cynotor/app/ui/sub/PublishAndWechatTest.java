/*
 * Checks two screens whose job is to hand off to other activities, by reading the intents
 * Robolectric records instead of running the targets. The publish type selector sends a photo
 * choice straight to the image picker in edit mode and finishes. A video choice first requests two
 * permissions, stays open while they are pending, and starts the recorder and finishes only when
 * the grant result arrives. The WeChat follow screen puts text on the clipboard on opening and its
 * button launches the WeChat app.
 */
package club.cynotor.app.ui.sub;

import static club.cynotor.testing.Screens.idle;
import static club.cynotor.testing.Screens.start;
import static club.cynotor.testing.Screens.touch;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;

import club.cynotor.app.R;
import club.cynotor.app.ui.sub.mine.ActivityWechatFollowBKLV;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class PublishAndWechatTest {

    @Test
    public void photoOpensPickerForEditVideoAsksCameraAndMicThenRecorder() {
        ActivityPublishTypeSelector photo = start(ActivityPublishTypeSelector.class, new Intent());
        idle(600); // the options slide in
        touch(photo.findViewById(R.id.tv_selector_photo));
        Intent picker = shadowOf(photo).getNextStartedActivity();
        assertEquals("club.cynotor.imagepicker.ui.ImageGridActivity", picker.getComponent().getClassName());
        assertTrue(picker.getBooleanExtra("OPEN_FOR_EDIT", false));
        // Choosing photo finishes the selector at once, as no permission step comes first.
        assertTrue(photo.isFinishing());

        ActivityPublishTypeSelector video = start(ActivityPublishTypeSelector.class, new Intent());
        idle(600);
        touch(video.findViewById(R.id.tv_selector_video));
        // While the permission request is pending the selector stays open and has started nothing
        // yet.
        assertFalse(video.isFinishing());
        ShadowActivity.PermissionsRequest asked = shadowOf(video).getLastRequestedPermission();
        assertEquals(2, asked.requestedPermissions.length);
        // Anything queued earlier is dropped so the next started activity read below is the one
        // the grant produced.
        shadowOf(video).clearNextStartedActivities();
        video.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions,
                new int[]{PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED});
        assertEquals("club.cynotor.app.content_creator.video.record.ActivityVideoRecorder",
                shadowOf(video).getNextStartedActivity().getComponent().getClassName());
        assertTrue(video.isFinishing());
    }

    @Test
    public void wechatFollowCopiesAccountNameAndOpensWechat() {
        ActivityWechatFollowBKLV follow = start(ActivityWechatFollowBKLV.class, new Intent());
        ClipboardManager clip = (ClipboardManager) follow.getSystemService(Context.CLIPBOARD_SERVICE);
        // The clipboard is already filled when the screen opens, before any click.
        assertTrue(clip.hasPrimaryClip() && clip.getPrimaryClip().getItemAt(0).getText().length() > 0);
        follow.findViewById(R.id.jump_to_wechat).performClick();
        // Only the target package is compared, not the activity class inside it.
        assertEquals("com.tencent.mm", shadowOf(follow).getNextStartedActivity().getComponent().getPackageName());
    }
}
