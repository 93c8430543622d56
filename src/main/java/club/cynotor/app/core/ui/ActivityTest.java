/*
 * Activity that shows an UltraViewPager of four pages with different heights, and opens a share
 * dialog from its click handler. The inner adapter inflates each page, sizes its inner view to
 * (position + 1) * 200 pixels and labels it with the position, so the pager's automatic height can
 * be watched changing as pages are swiped. When onClick is called, a ShareDialog for all targets
 * opens and reports the chosen target or the cancel as a toast.
 */
package club.cynotor.app.core.ui;

import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import club.cynotor.app.core.R;
import club.cynotor.app.core.ui.base.ToolbarActivity;
import club.cynotor.app.core.ui.widget.dialog.ShareDialog;

import com.tmall.ultraviewpager.UltraViewPager;

public class ActivityTest extends ToolbarActivity implements View.OnClickListener {

    private UltraViewPager viewPager;

    private class ViewPagerAdapter extends PagerAdapter {

        @Override
        public int getCount() {
            // Fixed page count; positions run from 0 to 3.
            return 4;
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            View v = LayoutInflater.from(container.getContext()).inflate(R.layout.vg_test_view_page, null);

            View view = v.findViewById(R.id.view);
            // Position 0 gives 200, position 3 gives 800. These are raw pixels, not dp.
            view.getLayoutParams().height = (position + 1) * 200;
            // Page params copy the inner view's height so the page is as tall as its content, and
            // the width fills the pager.
            ViewPager.LayoutParams params = new ViewPager.LayoutParams();
            params.width = ViewGroup.LayoutParams.MATCH_PARENT;
            params.height = view.getLayoutParams().height;

            TextView label = v.findViewById(R.id.label_text);
            label.setText("" + position);
            // The page is added to the container and also returned as its own key, which
            // isViewFromObject compares by identity.
            container.addView(v, params);
            ViewGroup.LayoutParams layoutParams = v.getLayoutParams();
            v.setLayoutParams(params);
            layoutParams = v.getLayoutParams();

            return v;
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            // Pages are their own keys, so reference equality is enough.
            return view == object;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {

            // Removes the view added in instantiateItem once the pager drops that page.
            container.removeView((View) object);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_test);

        viewPager = findViewById(R.id.view_page);
        viewPager.setScrollMode(UltraViewPager.ScrollMode.HORIZONTAL);
        // Lets the pager follow each page's measured height, which the varying page heights
        // exercise.
        viewPager.setAutoMeasureHeight(true);

        ViewPagerAdapter adapter = new ViewPagerAdapter();
        viewPager.setAdapter(adapter);

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.test_menu, menu);
        return true;
    }

    @Override
    public void onClick(View v) {
        showShareDialog();
    }

    private void showShareDialog() {
        ShareDialog shareDialog = new ShareDialog(this);
        // The listener receives either the chosen target id or a cancel, and each shows a toast.
        shareDialog.setTargets(ShareDialog.ALL_TARGETS, null, new ShareDialog.OnShareListener() {
            @Override
            public void onShareTarget(int target) {
                showToast("shareTo:" + target);
            }

            @Override
            public void onShareCancel() {
                showToast("shareTo: cancel");
            }
        });
        shareDialog.show();
    }

}
