package club.cynotor.base.callback;

/**
 * Single event hook that carries no payload.
 */
public interface Listener {
    void onEvent();
}
