/*
 * A full-screen popup that shows a list from the given adapter, fades the list in after the first
 * layout and fades it out before really closing. Every dismiss() call, including those the
 * framework makes on outside touches, runs the hide animation. The window closes only when that
 * animation ends, through super.dismiss(). Taps on the list go to an optional ItemClickListener,
 * and taps on the margin view hide the popup.
 */
package club.cynotor.app.core.ui.widget;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.PopupWindow;

import club.cynotor.app.core.R;
import club.cynotor.base.util.ScreenUtils;

public class FolderPopupWindow extends PopupWindow {

    /**
     * Both ends of the translationY animations use this offset, so the list is held there while
     * only alpha changes.
     */
    private static final int ANIMATION_OFFSET = ScreenUtils.dpToPx(0);
    private ListView listView;
    private ItemClickListener itemClickListener;

    public FolderPopupWindow(Context context, BaseAdapter adapter) {
        super(context);
        final View content = View.inflate(context, R.layout.pop_folder, null);
        this.listView = (ListView) content.findViewById(R.id.listView);
        listView.setAdapter(adapter);
        setContentView(content);
        // MATCH_PARENT in both directions makes the popup cover its whole window area.
        setWidth(WindowManager.LayoutParams.MATCH_PARENT);
        setHeight(WindowManager.LayoutParams.MATCH_PARENT);
        setFocusable(true);
        setOutsideTouchable(true);
        // Zero turns off the window's own animation, so only the list animators play.
        setAnimationStyle(0);
        setBackgroundDrawable(new ColorDrawable(context.getResources().getColor(R.color.transparent)));
        content.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                // Removed first so the show animation runs once, after the first layout, rather
                // than on every relayout.
                content.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                showAnimated();
            }
        });
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                if (itemClickListener != null) {
                    itemClickListener.onItemClick(parent, view, position, id);
                }
            }
        });
        content.findViewById(R.id.view_margin).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                hideAnimated();
            }
        });
    }

    private void showAnimated() {
        ObjectAnimator animatorAlpha = ObjectAnimator.ofFloat(listView, "alpha", 0f, 1f);
        ObjectAnimator animatorTransY = ObjectAnimator.ofFloat(listView, "translationY", ANIMATION_OFFSET, ANIMATION_OFFSET);
        AnimatorSet set = new AnimatorSet();
        // 200 ms, easing in and out, for alpha and translation together.
        set.setDuration(200);
        set.playTogether(animatorAlpha, animatorTransY);
        set.setInterpolator(new AccelerateDecelerateInterpolator());
        set.start();
    }

    private void hideAnimated() {
        ObjectAnimator animatorAlpha = ObjectAnimator.ofFloat(listView, "alpha", 1f, 0f);
        ObjectAnimator animatorTransY = ObjectAnimator.ofFloat(listView, "translationY", ANIMATION_OFFSET, ANIMATION_OFFSET);
        AnimatorSet set = new AnimatorSet();
        set.setDuration(200);
        set.playTogether(animatorAlpha, animatorTransY);
        set.setInterpolator(new AccelerateDecelerateInterpolator());
        set.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {
                // The list goes GONE as the hide set starts; the window itself closes only when
                // the set ends, 200 ms later.
                listView.setVisibility(View.GONE);
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                // Calls PopupWindow.dismiss directly, because this class's own dismiss would start
                // the hide animation again.
                FolderPopupWindow.super.dismiss();
            }

            @Override
            public void onAnimationCancel(Animator animation) {

            }

            @Override
            public void onAnimationRepeat(Animator animation) {

            }
        });
        set.start();
    }

    public void selectItem(int index) {
        // Scrolls the list so the item at index is shown; it does not fire the item click
        // listener.
        listView.setSelection(index);
    }

    public void setOnItemClickListener(ItemClickListener itemClickListener) {
        this.itemClickListener = itemClickListener;
    }

    @Override
    public void dismiss() {
        hideAnimated();
    }

    public interface ItemClickListener {
        void onItemClick(AdapterView<?> parent, View view, int position, long id);
    }
}
