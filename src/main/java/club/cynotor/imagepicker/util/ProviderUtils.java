/*
 * Builds a content provider authority by appending ".provider" to the app's package name.
 */
package club.cynotor.imagepicker.util;

import android.content.Context;

public class ProviderUtils {
    public static String getFileProviderAuthority(Context context){
        return context.getPackageName() + ".provider";
    }
}
