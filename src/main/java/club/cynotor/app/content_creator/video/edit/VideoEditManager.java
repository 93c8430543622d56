/*
 * Process-wide holder for the current TXVideoEditer that fans its preview events out to registered
 * PreviewCallback objects. setEditer installs a single preview listener on the editer, which
 * relays each finish event and each progress value, converted to whole seconds, to every callback.
 * reset detaches that listener, drops the editer and clears positions, attachments, callbacks and
 * the initialized flag.
 */
package club.cynotor.app.content_creator.video.edit;

import com.tencent.ugc.TXVideoEditConstants;
import com.tencent.ugc.TXVideoEditer;

import java.util.ArrayList;
import java.util.List;

public class VideoEditManager {
    private static VideoEditManager instance;
    private TXVideoEditer editer;

    /**
     * One listener shared across editers; it iterates the current listeners list on each event.
     */
    private TXVideoEditer.TXVideoPreviewListener previewListener = new TXVideoEditer.TXVideoPreviewListener() {

        @Override
        public void onPreviewFinished() {
            for (PreviewCallback listener : listeners) {
                listener.onRelayedPreviewFinished();
            }
        }

        @Override
        public void onPreviewProgress(int time) {
            // Integer division, so 2500 is relayed as 2 and 999 as 0.
            int i = time / 1000;
            for (PreviewCallback listener : listeners) {
                listener.onRelayedPreviewProgress(i);
            }
        }
    };

    private long startPosition;
    private long endPosition;
    private long currentPosition;

    private List<Object> attachments = new ArrayList<>();


    public interface PreviewCallback {
        void onRelayedPreviewProgress(int time);

        void onRelayedPreviewFinished();
    }

    private List<PreviewCallback> listeners = new ArrayList<>();

    private boolean initialized = false;

    private VideoEditManager() {

    }

    /**
     * Lazily creates the single instance, checking again under the class lock so concurrent first
     * calls build only one.
     */
    public static VideoEditManager getInstance() {
        if (instance == null) {
            synchronized (VideoEditManager.class) {
                if (instance == null) {
                    instance = new VideoEditManager();
                }
            }
        }
        return instance;
    }

    public void addListener(PreviewCallback listener) {
        listeners.add(listener);
    }

    /**
     * A null editer is stored as is and gets no listener.
     */
    public void setEditer(TXVideoEditer mEditer) {
        editer = mEditer;
        if (editer != null) {
            editer.setTXVideoPreviewListener(previewListener);
        }
    }

    /**
     * Precondition: a non-null editer has been set since the last reset, since this reads straight
     * from the editer field.
     */
    public TXVideoEditConstants.TXVideoInfo getVideoInfo() {
        return editer.getTXVideoInfo();
    }

    public void removeListener(PreviewCallback listener) {
        listeners.remove(listener);
    }

    public TXVideoEditer getEditer() {
        return editer;
    }

    /**
     * Callbacks are cleared too, so any screen still interested in preview events must add itself
     * again after a reset.
     */
    public void reset() {
        if (editer != null) {
            editer.setTXVideoPreviewListener(null);
            editer = null;
        }
        startPosition = 0;
        endPosition = 0;
        currentPosition = 0;
        attachments.clear();
        listeners.clear();
        initialized = false;
    }
}
