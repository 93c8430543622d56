package club.cynotor.app.core.ui.tangram;

import android.widget.ImageView;

import com.facebook.drawee.view.SimpleDraweeView;
import com.tmall.wireless.tangram.util.IInnerImageSetter;

/**
 * Image loading for Tangram's own image views, which are SimpleDraweeViews (see
 * TangramBuilder.init in the application): the url goes to Fresco.
 */
public class TangramImageSetter implements IInnerImageSetter {
    @Override
    public <IMAGE extends ImageView> void doLoadImageUrl(IMAGE view, String url) {
        ((SimpleDraweeView) view).setImageURI(url);
    }
}
