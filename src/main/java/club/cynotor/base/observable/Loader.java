package club.cynotor.base.observable;

import club.cynotor.base.callback.Callback;
import club.cynotor.base.net.Response;

/**
 * An Observable filled by refresh (first page) and loadMore (next page); the result and its Response are reported through LoadedCallback.
 */
public abstract class Loader<T> extends Observable<T> implements Callback {
    public interface LoadedCallback {
        void onLoaded(Loader loader, boolean changed, Response response);
    }

    public boolean isCacheable() {
        return true;
    }

    public abstract void refresh(LoadedCallback callback);

    public abstract void loadMore(LoadedCallback callback);

    public abstract boolean hasMore();
}
