/*
 * Contract for showing an image in a SimpleDraweeView at a given size, implemented by
 * FrescoImageLoader.
 */
package club.cynotor.app.core.ui.image;

import com.facebook.drawee.view.SimpleDraweeView;

import java.io.Serializable;

public interface ImageLoader extends Serializable {
    void load(String imageUrl, SimpleDraweeView draweeView, int width, int height);
}
