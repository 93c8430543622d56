/*
 * Loads images through Fresco's image pipeline in two ways. loadBitmap fetches a decoded bitmap
 * for a URI string and reports it to a callback on the UI thread. load binds a local file to a
 * SimpleDraweeView, decoded at 80% of the given size. A lazily created singleton serves the
 * ImageLoader interface, while loadBitmap is static and needs no instance.
 */
package club.cynotor.app.core.ui.image;

import android.graphics.Bitmap;
import android.net.Uri;

import com.facebook.common.executors.UiThreadImmediateExecutorService;
import com.facebook.common.references.CloseableReference;
import com.facebook.datasource.DataSource;
import com.facebook.datasource.DataSubscriber;
import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.drawee.interfaces.DraweeController;
import com.facebook.drawee.view.SimpleDraweeView;
import com.facebook.imagepipeline.common.ResizeOptions;
import com.facebook.imagepipeline.datasource.BaseBitmapDataSubscriber;
import com.facebook.imagepipeline.image.CloseableImage;
import com.facebook.imagepipeline.request.ImageRequest;
import com.facebook.imagepipeline.request.ImageRequestBuilder;

import java.io.File;

public class FrescoImageLoader implements ImageLoader {

    private static volatile FrescoImageLoader instance;
    private FrescoImageLoader() {}

    public static FrescoImageLoader getInstance() {

        if (instance == null) {
            synchronized (FrescoImageLoader.class) {
                if (instance == null) {
                    instance = new FrescoImageLoader();
                }
            }
        }
        return instance;
    }

    public static void loadBitmap(String imageUrl, int width, int height, final ImageLoadCallback callback) {

        ResizeOptions resizeOptions = null;

        // Resizing applies only when both sizes are nonzero. For example, 300x0 leaves
        // resizeOptions null and decodes at full size.
        if (width != 0 && height != 0) {
            resizeOptions = new ResizeOptions(width, height);
        }
        // FULL_FETCH as the lowest level lets the pipeline go past the caches to fetch the source.
        // With progressive rendering off, only the final image is delivered.
        ImageRequest imageRequest = ImageRequestBuilder.newBuilderWithSource(Uri.parse(imageUrl))
                .setAutoRotateEnabled(true)
                .setLocalThumbnailPreviewsEnabled(true)
                .setLowestPermittedRequestLevel(ImageRequest.RequestLevel.FULL_FETCH)
                .setProgressiveRenderingEnabled(false)
                .setResizeOptions(resizeOptions)
                .build();

        DataSource<CloseableReference<CloseableImage>> dataSource =
                Fresco.getImagePipeline().fetchDecodedImage(imageRequest, callback);

        // The bitmap is owned by the pipeline and valid during onNewResultImpl; a callback that
        // keeps it for later must copy it.
        DataSubscriber dataSubscriber = new BaseBitmapDataSubscriber() {

            @Override
            public void onNewResultImpl(Bitmap bitmap) {

                // callback may be null. The fetch still runs, but the result is dropped.
                if (callback != null) {

                    callback.onBitmapLoaded(bitmap);
                }
            }

            @Override
            public void onFailureImpl(DataSource dataSource) {

                if (callback != null) {

                    callback.onLoadFailed(dataSource);
                }
            }
        };
        // Results arrive on the main thread, running at once if already there, so callbacks may
        // touch views.
        dataSource.subscribe(dataSubscriber, UiThreadImmediateExecutorService.getInstance());
    }

    @Override
    public void load(String imageUrl, SimpleDraweeView draweeView, int width, int height) {

        // imageUrl is treated as a file path and turned into a file URI, not parsed as a URL.
        Uri uri = Uri.fromFile(new File(imageUrl));
        // Decodes at 80% of the target size, with the int cast dropping fractions. For example,
        // 500x400 requests 400x320.
        ImageRequest request = ImageRequestBuilder.newBuilderWithSource(uri)
                .setResizeOptions(new ResizeOptions((int) (width * 0.8), (int) (height * 0.8)))
                .build();
        // Passing the view's old controller lets Fresco reuse it rather than allocate a new one.
        DraweeController controller = Fresco.newDraweeControllerBuilder()
                .setOldController(draweeView.getController())
                .setImageRequest(request)
                .build();
        draweeView.setController(controller);
    }

    public void clearCache() {
        Fresco.getImagePipeline().clearCaches();
    }

    public interface ImageLoadCallback {
        void onBitmapLoaded(Bitmap bitmap);
        void onLoadFailed(DataSource dataSource);
    }
}
