/*
 * Loads an image URI through Fresco with a decode size matched to the view, so large images are
 * downsampled to the view's pixels instead of being decoded at full size. The override takes the
 * size from the measured dimensions, then from the layout params. Only when neither gives two
 * positive values does it fall back to the stock SimpleDraweeView loading.
 */
package club.cynotor.base.widget;

import android.content.Context;
import android.net.Uri;
import android.util.AttributeSet;

import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.drawee.generic.GenericDraweeHierarchy;
import com.facebook.drawee.view.SimpleDraweeView;
import com.facebook.imagepipeline.common.ResizeOptions;
import com.facebook.imagepipeline.request.ImageRequest;
import com.facebook.imagepipeline.request.ImageRequestBuilder;

public class AutoLoadSizeSimpleDraweeView extends SimpleDraweeView {

    public AutoLoadSizeSimpleDraweeView(Context context) {
        super(context);
    }

    public AutoLoadSizeSimpleDraweeView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public AutoLoadSizeSimpleDraweeView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public AutoLoadSizeSimpleDraweeView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    public AutoLoadSizeSimpleDraweeView(Context context, GenericDraweeHierarchy hierarchy) {
        super(context, hierarchy);
    }

    @Override
    public void setImageURI(Uri uri, Object callerContext) {
        // A null uri does nothing, so whatever controller and image the view already had stay in
        // place.
        if (uri != null) {
            // A view that has not gone through layout yet reports 0 for both of these.
            int width = getMeasuredWidth(),height = getMeasuredHeight();
            // not measured yet: fall back to the size from the layout params
            if ((width == 0 || height == 0) && getLayoutParams() != null) {
                width = getLayoutParams().width;
                height = getLayoutParams().height;
            }
            // Layout params of MATCH_PARENT (-1) or WRAP_CONTENT (-2) fail this check; for
            // example, width 300 with height -2 takes the plain super path with no resizing.
            if (width > 0 && height > 0){
                ImageRequest imageRequest = ImageRequestBuilder.newBuilderWithSource(uri)
                        .setResizeOptions(new ResizeOptions(width, height))
                        .build();
                // Passing the current controller as the old one lets Fresco reuse it instead of
                // building a fresh one on every call.
                setController(Fresco.newDraweeControllerBuilder()
                        .setOldController(getController())
                        .setImageRequest(imageRequest)
                        .build());
            }else {
                super.setImageURI(uri, callerContext);
            }
        }
    }
}
