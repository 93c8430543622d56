package club.cynotor.base.callback;

/**
 * Single no-argument completion hook; Loader implements it.
 */
public interface Callback {
    void onDone();
}
