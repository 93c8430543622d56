package club.cynotor.app.core.runtime.event;

public class TimedFlags {
    public boolean connected;
    public boolean wifi;
    public long createdAt = 0;

    public TimedFlags(boolean connected, boolean wifi) {
        this.connected = connected;
        this.wifi = wifi;
        this.createdAt = System.currentTimeMillis();
    }
}
