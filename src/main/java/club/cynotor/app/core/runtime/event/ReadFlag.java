package club.cynotor.app.core.runtime.event;

public class ReadFlag {
    public boolean read = false;

    public ReadFlag() {
    }
}
