/*
 * Groups three nested callback interfaces: one with no methods, one reporting completion and a
 * start/end range, and one reporting a frame size change.
 */
package club.cynotor.app.content_creator.video.edit.listener;

public class EditCallbacks {
    public interface EmptyCallback {
    }

    public interface TrimListener {
        void onComplete();

        void onTrimRangeChanged(int startMs, int endMs);
    }

    public interface OnDoneListener {
        void onFrameSizeChanged();
    }
}
