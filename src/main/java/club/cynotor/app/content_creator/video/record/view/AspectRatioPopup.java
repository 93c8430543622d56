/*
 * Builds the popup in which the user picks a recording aspect ratio, and passes each pick to the
 * listener given at construction. The constructor inflates the selector layout and sets a default
 * full-width, 130dp-high size. showAtPosition does nothing while the popup is already showing.
 * Otherwise it sets the selector's current ratio, lets the selector adapt to the record mode, and
 * then resizes and places the popup for that mode.
 */
package club.cynotor.app.content_creator.video.record.view;

import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;

import club.cynotor.app.content_creator.R;
import club.cynotor.app.content_creator.video.record.listener.AspectRatioListener;
import club.cynotor.base.util.ScreenUtils;

public class AspectRatioPopup extends PopupWindow {
    private RecorderSizeSelectorLayout sizeSelector;

    public AspectRatioPopup(Context context, AspectRatioListener listener) {
        super(context);

        // 创建布局器
        View contentView = View.inflate(context,
                R.layout.popup_recorder_size_selector,
                null);
        setContentView(contentView);
        // 设置默认属性
        sizeSelector = (RecorderSizeSelectorLayout) contentView.findViewById(R.id.ll_recorder_size_selector);
        sizeSelector.setListener(listener);

        // This default size is replaced on every show, because each branch in showAtPosition sets
        // its own size first.
        setPopupSize(ViewGroup.LayoutParams.MATCH_PARENT, ScreenUtils.dpToPx(130));
        setOutsideTouchable(true);

        // 点击非PopView区域尺寸弹框消失
        setBackgroundDrawable(new ColorDrawable(0));
    }

    /**
     * 动态设置PopView尺寸
     */
    private void setPopupSize(int width, int height) {
        this.setWidth(width);
        this.setHeight(height);
    }

    /**
     * 显示
     */
    public void showAtPosition(View anchor, int defaultAspectRatio, int recordMode) {
        if (!isShowing()) {
            // One 49dp offset serves both placements: it is the x offset from the left when
            // recordMode is 2 and the y offset from the top when it is 1.
            int horizontalOffset = ScreenUtils.dpToPx(49);

            // 设置默认选中比例
            sizeSelector.setSelectedAspectRatio(defaultAspectRatio);
            // The selected ratio and the mode are applied before the popup is sized and shown, so
            // it opens in its final state.
            sizeSelector.applyAspectRatio(recordMode);
            // 水平布局
            if (recordMode == 2) {
                setPopupSize(ScreenUtils.dpToPx(130), ViewGroup.LayoutParams.MATCH_PARENT);
                showAtLocation(anchor, Gravity.LEFT, horizontalOffset, 0);
            }
            // 垂直布局
            else if (recordMode == 1) {
                setPopupSize(ViewGroup.LayoutParams.MATCH_PARENT, ScreenUtils.dpToPx(130));
                showAtLocation(anchor, Gravity.TOP, 0, horizontalOffset);
            } else {
                setPopupSize(ViewGroup.LayoutParams.MATCH_PARENT, ScreenUtils.dpToPx(130));
                // Any recordMode other than 1 or 2 falls back to a full-width strip dropped
                // directly below the anchor.
                showAsDropDown(anchor);
            }
        }
    }
}
