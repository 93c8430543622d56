/*
 * Outcome callback for an authorization request: success with data, an error message, or
 * cancellation.
 */
package club.cynotor.open;

public interface AuthCallback {
    void onSuccess(String data);

    void onError(String msg);

    void onCancel();
}
