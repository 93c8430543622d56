/*
 * Callback contract for receiving an activity result; returning true claims it.
 */
package club.cynotor.open;

import android.content.Intent;

public interface ActivityResultListener {
    boolean handleActivityResult(int requestCode, int resultCode, Intent data);
}
