/*
 * Builds the image preview screen. It reads the start index from the intent and the current image
 * list from the shared ImagePickerCache, finds the pager and toolbar views, and hands the list to
 * a PhotoPagerAdapter before jumping to the index. Subclasses can use all the fields once
 * super.onCreate returns.
 */
package club.cynotor.imagepicker.ui;

import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.TextView;

import club.cynotor.app.core.content.model.ImageItem;
import club.cynotor.imagepicker.ImagePicker;
import club.cynotor.imagepicker.ImagePickerCache;
import club.cynotor.imagepicker.R;
import club.cynotor.imagepicker.adapter.PhotoPagerAdapter;

import java.util.ArrayList;

/**
 * Pager over the current folder's images, which the grid leaves in ImagePickerCache, starting at
 * selected_image_position.
 */
public class ImagePreviewBaseActivity extends ImageBaseActivity {

    protected ImagePicker imagePicker;
    protected ArrayList<ImageItem> items;
    protected int position;
    protected ViewPager viewPager;
    protected TextView checkView;
    protected TextView nextView;
    protected View backView;

    @Override
    @SuppressWarnings("unchecked")
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_image_preview);
        imagePicker = ImagePicker.getInstance();
        position = getIntent().getIntExtra("selected_image_position", 0);
        // The grid must already have stored the list under this key before the activity starts;
        // the cast assumes an ArrayList<ImageItem>.
        items = (ArrayList<ImageItem>) ImagePickerCache.getInstance().get("dh_current_image_folder_items");

        viewPager = (ViewPager) findViewById(R.id.vp_preview);
        checkView = (TextView) findViewById(R.id.tv_check);
        nextView = (TextView) findViewById(R.id.tv_next);
        backView = findViewById(R.id.iv_back);
        viewPager.setAdapter(new PhotoPagerAdapter(this, items));
        // The adapter is set first, so the pages exist to select; false jumps straight to the
        // index without a scroll animation.
        viewPager.setCurrentItem(position, false);
    }
}
