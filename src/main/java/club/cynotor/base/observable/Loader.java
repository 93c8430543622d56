package club.cynotor.base.observable;

import club.cynotor.base.callback.Callback;
import club.cynotor.base.net.Response;

/**
 * An Observable filled by load; the result and its Response are reported through LoadedCallback.
 */
public abstract class Loader<T> extends Observable<T> implements Callback {
    public interface LoadedCallback {
        void onLoaded(Loader loader, boolean changed, Response response);
    }

    public boolean isCacheable() {
        return true;
    }

    public abstract void load(LoadedCallback callback);

    public abstract void cancel(LoadedCallback callback);

    public abstract boolean isLoaded();
}
