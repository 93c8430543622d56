/*
 * Holds the photo view and stacks each label group on it, full size and in the order added, so
 * later groups lie on top. Edit mode and both listeners are stored here as well as pushed to the
 * existing groups, so every group added later gets the same settings. Dragging is turned into
 * model changes by setLabelGroupOffset, which converts a pixel delta to a percent of the photo's
 * size and clamps it to the photo. Removal takes a group out of both the list and the view tree,
 * which keeps the two in step.
 */
package club.cynotor.app.content_creator.controllers;

import android.content.Context;
import android.util.AttributeSet;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import club.cynotor.app.core.content.overlay.LabelGroupView;
import club.cynotor.app.core.content.overlay.LabelList;
import club.cynotor.app.core.content.overlay.OverlayAnimations;

import java.util.ArrayList;
import java.util.List;

/**
 * The edited photo (an STGPUPhotoView) with its label groups laid over it. Every group covers the
 * photo view's bounds and places its point at the model's percent position.
 */
public class STPhotoLayout extends FrameLayout {

    private STGPUPhotoView photoView;
    /**
     * Mirrors the LabelGroupView children so the setters can reach every group; addLabelGroup and
     * removeLabelGroup keep it in step with the views.
     */
    private final List<LabelGroupView> labelGroups = new ArrayList<>();
    private boolean editMode;
    private LabelGroupView.OnLabelClickListener clickListener;
    private LabelGroupView.OnLabelGroupScrollListener scrollListener;

    public STPhotoLayout(Context context) {
        this(context, null);
    }

    public STPhotoLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        photoView = new STGPUPhotoView(context);
        addView(photoView, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
    }

    public STGPUPhotoView getPhotoView() {
        return photoView;
    }

    public void setEditMode(boolean editMode) {
        this.editMode = editMode;
        for (LabelGroupView view : labelGroups) {
            view.setEditMode(editMode);
        }
    }

    public void setLabelGroupClickListener(LabelGroupView.OnLabelClickListener listener) {
        this.clickListener = listener;
        for (LabelGroupView view : labelGroups) {
            view.setOnLabelClickListener(listener);
        }
    }

    public void setLabelGroupScrollListener(LabelGroupView.OnLabelGroupScrollListener listener) {
        this.scrollListener = listener;
        for (LabelGroupView view : labelGroups) {
            view.setOnLabelGroupScrollListener(listener);
        }
    }

    public LabelGroupView addLabelGroup(LabelList model) {
        LabelGroupView view = new LabelGroupView(getContext(), model);
        // Applies the stored settings so that a group added after the setters were called behaves
        // like the earlier ones.
        view.setEditMode(editMode);
        view.setOnLabelClickListener(clickListener);
        view.setOnLabelGroupScrollListener(scrollListener);
        labelGroups.add(view);
        addView(view, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        // Each new group pops in as it is added.
        OverlayAnimations.createPopAnimator(view).start();
        return view;
    }

    public void setLabelGroupAdapter(LabelGroupView view, LabelList model) {
        // Replaces the group's model; the view rebuilds its bubbles from it.
        view.setLabelGroupModel(model);
    }

    public void removeLabelGroup(LabelGroupView view) {
        if (view != null) {
            labelGroups.remove(view);
            removeView(view);
        }
    }

    public LabelList findModelByView(LabelGroupView view) {
        return view.getLabelGroupModel();
    }

    /**
     * Moves the group's point by px, py pixels, kept inside the photo.
     */
    public void setLabelGroupOffset(LabelGroupView view, float px, float py) {
        LabelList model = view.getLabelGroupModel();
        // Before layout the width or height is 0, and dividing by it would give an infinite or NaN
        // percent, so the drag is ignored until then.
        if (photoView.getWidth() == 0 || photoView.getHeight() == 0) {
            return;
        }
        // Example: on a 1000px-wide photo with percentX 0.5, px = 100 gives 0.6; px = 600 would
        // give 1.1, which the clamp below turns into 1, the right edge.
        float x = model.getPercentX() + px / photoView.getWidth();
        float y = model.getPercentY() + py / photoView.getHeight();
        model.setPercentX(Math.max(0f, Math.min(1f, x)));
        model.setPercentY(Math.max(0f, Math.min(1f, y)));
        // The point's position is read in onLayout, so the group needs a new layout pass, not only
        // a redraw.
        view.requestLayout();
        view.invalidate();
    }
}
