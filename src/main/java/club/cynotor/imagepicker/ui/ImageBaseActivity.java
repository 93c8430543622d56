/*
 * Holds what the image picker screens share: the toolbar is hidden, runtime permissions can be
 * checked, and the ImagePicker singleton's state is written to and read back from the activity's
 * saved-state Bundle, so a recreated activity finds its selection and settings again.
 */
package club.cynotor.imagepicker.ui;

import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;

import club.cynotor.app.core.ui.base.ToolbarActivity;
import club.cynotor.imagepicker.ImagePicker;

public class ImageBaseActivity extends ToolbarActivity {

    public boolean hasPermission(String permission){
        return ActivityCompat.checkSelfPermission(this,permission) == PackageManager.PERMISSION_GRANTED;
    }

    @Override
    protected boolean shouldShowToolbar() {
        return false;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Restoring before super.onCreate means that a subclass's code after its own
        // super.onCreate call already sees the restored picker state.
        if (savedInstanceState != null) {
            ImagePicker.getInstance().restoreState(savedInstanceState);
        }
        super.onCreate(savedInstanceState);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        ImagePicker.getInstance().restoreState(savedInstanceState);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        ImagePicker.getInstance().saveState(outState);
    }
}
