/*
 * Callback interface that receives the new aspect ratio as an int code.
 */
package club.cynotor.app.content_creator.video.record.listener;

public interface AspectRatioListener {
    void onAspectRatioChanged(int aspectRatio);
}
