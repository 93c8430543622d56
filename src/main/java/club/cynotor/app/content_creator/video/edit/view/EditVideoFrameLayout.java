/*
 * A FrameLayout that reports each size change to an optional OnDoneListener through
 * onFrameSizeChanged, so the caller can react once the frame has its new measurements.
 */
package club.cynotor.app.content_creator.video.edit.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

import club.cynotor.app.content_creator.video.edit.listener.EditCallbacks.OnDoneListener;

public class EditVideoFrameLayout extends FrameLayout {

    private OnDoneListener sizeChangedListener;

    public EditVideoFrameLayout(Context context){
        // Delegates with null attributes, as when the view is built in code.
        this(context, null);
    }

    public EditVideoFrameLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // Nothing is reported until a listener is set; changes before then are not replayed.
        if(sizeChangedListener != null){
            sizeChangedListener.onFrameSizeChanged();
        }
    }

    public void setOnSizeChangedListener(OnDoneListener listener){
        sizeChangedListener = listener;
    }
}
