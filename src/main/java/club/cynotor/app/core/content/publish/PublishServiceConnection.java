/*
 * Passes bind and unbind events for PublishContentService to one listener, unwrapping the binder
 * into the service itself.
 */
package club.cynotor.app.core.content.publish;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

public class PublishServiceConnection implements ServiceConnection {
    private PublishServiceListener listener;

    public void setListener(PublishServiceListener listener) {
        this.listener = listener;
    }

    @Override
    public void onServiceConnected(ComponentName name, IBinder service) {
        // The cast holds only for a LocalBinder such as PublishContentService returns; any other
        // binder throws ClassCastException.
        PublishContentService.LocalBinder binder = (PublishContentService.LocalBinder) service;
        PublishContentService dataService = binder.getService();
        // With no listener set, the connection is dropped silently.
        if (listener != null) {
            listener.onConnected(name, dataService);
        }
    }

    @Override
    public void onServiceDisconnected(ComponentName name) {
        if (listener != null) {
            listener.onDisconnected(name);
        }
    }

    public static interface PublishServiceListener {
        public void onConnected(ComponentName name, PublishContentService service);
        public void onDisconnected(ComponentName name);
    }
}
