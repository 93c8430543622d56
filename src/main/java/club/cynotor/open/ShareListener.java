/*
 * Outcome callback for a share: an error message, completion, or cancellation.
 */
package club.cynotor.open;

public interface ShareListener {
    void onError(String msg);

    void onComplete();

    void onCancel();

}
