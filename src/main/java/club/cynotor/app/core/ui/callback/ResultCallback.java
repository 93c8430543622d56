/*
 * One-method callback that receives a success flag and a message.
 */
package club.cynotor.app.core.ui.callback;

public interface ResultCallback {

    void onResult(boolean success, String message);
}
