package club.cynotor.app.core.runtime.event;

public class ReadFlag {
    public boolean followed = false;

    public ReadFlag() {
    }
}
