/*
 * Pages through images one per screen, and builds a new drawee view for each page that fits the
 * image inside it, centred. Every image is asked from the picker's image loader at the screen's
 * pixel size. The page object is the view itself, which is how isViewFromObject matches pages and
 * destroyItem removes them.
 */
package club.cynotor.imagepicker.adapter;

import android.app.Activity;
import android.support.v4.view.PagerAdapter;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;

import club.cynotor.app.core.content.model.ImageItem;
import club.cynotor.imagepicker.ImagePicker;
import club.cynotor.imagepicker.util.DimenUtils;

import com.facebook.drawee.drawable.ScalingUtils;
import com.facebook.drawee.generic.GenericDraweeHierarchy;
import com.facebook.drawee.view.SimpleDraweeView;
import com.facebook.imagepipeline.common.ResizeOptions;

import java.util.ArrayList;

public class PhotoPagerAdapter extends PagerAdapter {
    private ArrayList<ImageItem> items = new ArrayList<>();
    private Activity activity;
    public PagerListener listener;
    private int screenWidth;
    private int screenHeight;
    private ResizeOptions resizeOptions;

    public void setListener(PagerListener listener) {
        this.listener = listener;
    }

    private ImagePicker imagePicker;

    public PhotoPagerAdapter(Activity activity, ArrayList<ImageItem> items) {
        this.activity = activity;
        this.items = items;
        // Width and height come from the display metrics, and these are the sizes passed to the
        // loader for every page.
        DisplayMetrics metrics = DimenUtils.getDisplayMetrics(activity);
        screenWidth = metrics.widthPixels;
        screenHeight = metrics.heightPixels;
        resizeOptions = new ResizeOptions(screenWidth, screenHeight);
        imagePicker = ImagePicker.getInstance();
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        // The object is the view returned by instantiateItem, so it can be removed directly.
        container.removeView((View) object);
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public int getItemPosition(Object object) {
        // Reporting every page as gone makes the pager rebuild all pages after
        // notifyDataSetChanged, so changes to the list show up.
        return POSITION_NONE;
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        SimpleDraweeView imageView = new SimpleDraweeView(activity);
        GenericDraweeHierarchy hierarchy = imageView.getHierarchy();
        // FIT_CENTER shows the whole image, scaled to fit with its aspect ratio kept.
        hierarchy.setActualImageScaleType(ScalingUtils.ScaleType.FIT_CENTER);

        ImageItem item = items.get(position);


        imagePicker.getImageLoader().load(item.path, imageView, screenWidth, screenHeight);


        container.addView(imageView);

        // The view itself is returned as the page key, matched by isViewFromObject below.
        return imageView;
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        return view == object;
    }

    public interface PagerListener {
    }
}
