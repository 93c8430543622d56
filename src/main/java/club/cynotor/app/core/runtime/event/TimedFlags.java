package club.cynotor.app.core.runtime.event;

public class TimedFlags {
    public boolean sound;
    public boolean vibrate;
    public long createdAt = 0;

    public TimedFlags(boolean sound, boolean vibrate) {
        this.sound = sound;
        this.vibrate = vibrate;
        this.createdAt = System.currentTimeMillis();
    }
}
