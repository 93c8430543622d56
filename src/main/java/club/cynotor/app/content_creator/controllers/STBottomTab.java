/*
 * Hosts the photo-edit bottom bar: a row of three tabs and a cancel/confirm strip, inflated from
 * one layout and swapped by visibility. Taps on the tabs go through onClick to selectTab.
 * selectTab moves the PhotoEditIndicator, marks the matching tab as selected and reports the index
 * to the registered OnIndicatorActionListener. Cancel and confirm taps report false or true
 * through onAdjustResult. Tab indices are fixed: 0 is filter, 1 is colour/size and 2 is label.
 */
package club.cynotor.app.content_creator.controllers;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.Animation;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import club.cynotor.app.content_creator.R;
import club.cynotor.app.content_creator.photos.PhotoEditIndicator;

/**
 * 编辑页面下方TabBar
 */

public class STBottomTab extends FrameLayout implements View.OnClickListener {

    private LinearLayout bottomTabLayout;
    private LinearLayout confirmLayout;

    private TextView filterTab;
    private TextView colorSizeTab;
    private TextView labelTab;
    private PhotoEditIndicator photoEditIndicator;

    private OnIndicatorActionListener indicatorListener;

    public STBottomTab(Context context) {
        this(context, null);
    }

    public STBottomTab(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public STBottomTab(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        // Inflating with this view as the root attaches the layout's children directly, so this
        // must run before initViews can find them.
        LayoutInflater.from(context).inflate(R.layout.layout_photo_bottom_selector, this);
        initViews();
    }

    private void initViews() {
        bottomTabLayout = findViewById(R.id.ll_bottom_tab);

        filterTab = findViewById(R.id.tv_filter);
        labelTab = findViewById(R.id.tv_label);
        colorSizeTab = findViewById(R.id.tv_color_size);
        photoEditIndicator = findViewById(R.id.indicator_photo_edit);
        confirmLayout = findViewById(R.id.ll_confirm);

        filterTab.setOnClickListener(this);
        labelTab.setOnClickListener(this);
        colorSizeTab.setOnClickListener(this);
        // Cancel and confirm keep no fields because they are needed only to route clicks into
        // onClick.
        findViewById(R.id.tv_bottom_adjust_cancel).setOnClickListener(this);
        findViewById(R.id.tv_bottom_adjust_confirm).setOnClickListener(this);
    }

    /**
     * 显示TabBar
     */
    public void showTabBar() {
        // INVISIBLE rather than GONE keeps the bar's height unchanged when the tab row and the
        // confirm strip swap; the two methods always leave exactly one of them visible.
        bottomTabLayout.setVisibility(VISIBLE);
        confirmLayout.setVisibility(INVISIBLE);
    }

    /**
     * 滤镜，贴图，调色/大小层动画切换
     *
     * @param tabAnim   底部tab动画效果
     * @param cfmAnim   底部确认bar动画效果
     */
    public void animateTabs(Animation tabAnim, Animation cfmAnim) {
        // Only starts the two animations and changes no visibility; the final state of the bars
        // comes only from showTabBar or showConfirmBar.
        bottomTabLayout.startAnimation(tabAnim);
        confirmLayout.startAnimation(cfmAnim);
    }

    /**
     * 显示确认bar
     */
    public void showConfirmBar() {
        bottomTabLayout.setVisibility(INVISIBLE);
        confirmLayout.setVisibility(VISIBLE);
    }

    /**
     * 选中指定tab
     *
     * @param index 指定位置
     */
    public void selectTab(int index) {
        photoEditIndicator.setCurrentIndex(index);

        // Indices 0, 1 and 2 each select exactly one tab, so selectTab(2) selects only labelTab.
        // Any other index clears all three tabs but still moves the indicator and notifies the
        // listener.
        filterTab.setSelected(index == 0);
        labelTab.setSelected(index == 2);
        colorSizeTab.setSelected(index == 1);

        // The listener is notified on every call, including programmatic calls and reselecting the
        // tab that is already current.
        if (indicatorListener != null) {
            indicatorListener.onTabSelected(index);
        }
    }

    public int getCurrentIndex() {
        // The indicator holds the current index; this class keeps no copy of it.
        return photoEditIndicator.getCurrentIndex();
    }

    /**
     * 绑定到对应的滤镜，贴图，大小层tab
     *
     * @param view 具体view
     */
    @Override
    public void onClick(View view) {
        int id = view.getId();

        // Label maps to 2 and colour/size maps to 1, the same indices that selectTab tests.
        if (id == R.id.tv_filter) {
            selectTab(0);
        } else if (id == R.id.tv_label) {
            selectTab(2);
        } else if (id == R.id.tv_color_size) {
            selectTab(1);
        } else if (id == R.id.tv_bottom_adjust_cancel) {
            // Without a listener, cancel and confirm taps have no effect.
            if (indicatorListener != null) {
                indicatorListener.onAdjustResult(false);
            }
        } else if (id == R.id.tv_bottom_adjust_confirm) {
            if (indicatorListener != null) {
                indicatorListener.onAdjustResult(true);
            }
        }
    }

    /**
     * 设置Listener
     */
    public void setOnIndicatorActionListener(OnIndicatorActionListener listener) {
        this.indicatorListener = listener;
    }

    public interface OnIndicatorActionListener {
        /**
         * 选中了tab
         *
         * @param index 位置
         */
        void onTabSelected(int index);

        /**
         * 最终确认
         *
         * @param response 是否确认
         */
        void onAdjustResult(boolean response);
    }

}
