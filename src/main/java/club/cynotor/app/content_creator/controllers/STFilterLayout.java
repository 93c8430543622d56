/*
 * Filter panel that stacks a horizontal filter list over a strength progress bar and cross-fades
 * between them. setFilters builds a PhotoFilterAdapter, loads previews for the given
 * PhotoEditItem, scrolls to the current position and registers this class for the adapter's
 * callbacks. A tapped filter tells the FilterActionListener that adjustment started and fades the
 * progress bar in. Bar changes are forwarded as onFilterProgressChanged, and showFilterList fades
 * the list back.
 */
package club.cynotor.app.content_creator.controllers;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.FrameLayout;

import club.cynotor.app.content_creator.R;
import club.cynotor.app.content_creator.controllers.filter.FilterPreset;
import club.cynotor.app.content_creator.controllers.filter.STProgressBar;
import club.cynotor.app.content_creator.photos.PhotoFilterAdapter;
import club.cynotor.app.core.content.model.PhotoEditItem;

import java.util.ArrayList;

/**
 * 处理滤镜等额外功能
 */

public class STFilterLayout extends FrameLayout implements STProgressBar.OnProgressChangedListener, PhotoFilterAdapter.OnFilterSelectListener {

    /**
     * 滤镜栏
     */
    private RecyclerView filterList;
    /**
     * 进度条
     */
    private STProgressBar progressBar;

    /**
     * 滤镜列表适配器
     */
    private PhotoFilterAdapter filterAdapter;
    /**
     * 代理
     */
    private FilterActionListener filterListener;
    /**
     * 当前切换动画
     */
    private AnimatorSet panelAnimator;

    public STFilterLayout(Context context) {
        this(context, null);
    }

    public STFilterLayout(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public STFilterLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        // The list and the bar are bound here because the fades and setFilters use them directly
        // with no null checks.
        LayoutInflater.from(context).inflate(R.layout.layout_photo_filter_selector, this);
        filterList = findViewById(R.id.rv_filters);
        // Horizontal and not reversed, so position 0 sits at the start of the row.
        filterList.setLayoutManager(new LinearLayoutManager(context, LinearLayoutManager.HORIZONTAL, false));
        progressBar = findViewById(R.id.sb_photos_filter);
        progressBar.setOnProgressChangedListener(this);
    }

    /**
     * 切换滤镜版
     *
     * @param isShow show/hide
     */
    private void toggleFilterPanel(final boolean isShow) {
        // A running fade is cancelled before a new one starts, so rapid toggles do not leave two
        // animators on the same alpha.
        if (panelAnimator != null) {
            panelAnimator.cancel();
        }
        AnimatorSet animatorSet = new AnimatorSet();
        panelAnimator = animatorSet;

        ObjectAnimator objectAnimator1;
        ObjectAnimator objectAnimator2;

        if (isShow) {
            // The incoming view becomes visible at the start, and the outgoing one is hidden only
            // when the 300 ms fade ends, so both are drawn during the cross-fade.
            progressBar.setVisibility(VISIBLE);
            objectAnimator1 = ObjectAnimator.ofFloat(progressBar, "alpha", 0, 1);
            objectAnimator2 = ObjectAnimator.ofFloat(filterList, "alpha", 1, 0);
        } else {
            filterList.setVisibility(VISIBLE);
            objectAnimator1 = ObjectAnimator.ofFloat(progressBar, "alpha", 1, 0);
            objectAnimator2 = ObjectAnimator.ofFloat(filterList, "alpha", 0, 1);
        }
        animatorSet.setDuration(300);
        animatorSet.playTogether(objectAnimator2, objectAnimator1);
        animatorSet.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                super.onAnimationEnd(animation);
                if (isShow) {
                    filterList.setVisibility(INVISIBLE);
                } else {
                    progressBar.setVisibility(INVISIBLE);
                }
            }
        });
        animatorSet.start();
    }

    /**
     * Reset all filters.
     */
    public void resetFilters() {
        // Before setFilters has run there is no adapter, so this call does nothing; previews are
        // recycled before the filter list is cleared.
        if (filterAdapter != null) {
            filterAdapter.recyclePreviews();
            filterAdapter.clearFilters();
        }
    }

    @Override
    public void onPercentChanged(int percent) {
        if (filterListener != null) {
            filterListener.onFilterProgressChanged(percent);
        }
    }

    @Override
    public void onFilterTapped(FilterPreset filterPreset) {
        if (filterListener != null) {
            filterListener.onFilterAdjustStarted(filterPreset);
        }
        // The listener hears about the tap before the progress bar starts fading in.
        toggleFilterPanel(true);
    }

    @Override
    public void onFilterSelected(FilterPreset filterPreset, int position) {
        // The adapter's onFilterSelected is forwarded as onFilterApplied, along with the
        // filter's list position.
        if (filterListener != null) {
            filterListener.onFilterApplied(filterPreset, position);
        }
    }

    /**
     * 加载滤镜效果图片preview
     *
     * @param photoEditItem 预览图对应item
     * @param position      预览对应的位置
     */
    public void selectFilter(PhotoEditItem photoEditItem, int position) {
        // Needs setFilters to have run first, because filterAdapter is created only there.
        filterAdapter.loadPreviews(photoEditItem, position);
        filterList.smoothScrollToPosition(position);
    }

    /**
     * 设置filter
     *
     * @param photoEditItem 预览图对应item
     * @param position      预览对应的位置
     * @param filterPresets 预览的图片
     */
    public void setFilters(PhotoEditItem photoEditItem, int position, ArrayList<FilterPreset> filterPresets) {
        // Each call builds a new adapter over filterPresets and replaces the list's adapter;
        // resetFilters acts only on the current one.
        filterAdapter = new PhotoFilterAdapter(getContext(), filterPresets);
        filterList.setAdapter(filterAdapter);
        filterAdapter.loadPreviews(photoEditItem, position);
        filterList.smoothScrollToPosition(position);
        // Registering this class lets the new adapter's taps and selections reach onFilterTapped
        // and onFilterSelected.
        filterAdapter.setFilterListener(this);
    }

    /**
     * Display FilterList
     */
    public void showFilterList() {
        toggleFilterPanel(false);
    }

    public int getPercent() {
        // Returns the bar's value, as last set by setPercent or by the user's drag.
        return progressBar.getPercent();
    }

    public void setIFilterActionListener(FilterActionListener listener) {
        this.filterListener = listener;
    }

    public void setPercent(int percent) {
        progressBar.setPercent(percent);
    }

    public interface FilterActionListener {
        void onFilterAdjustStarted(FilterPreset filterPreset);

        void onFilterProgressChanged(int percent);

        void onFilterApplied(FilterPreset filterPreset, int position);
    }

}
