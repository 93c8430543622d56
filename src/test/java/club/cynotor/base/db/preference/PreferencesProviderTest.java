/*
 * Checks that DbPreferences keeps its values behind a content provider, so two separate instances
 * share one store. A value written by one instance is read by the other, then the same row is
 * queried directly from the provider through its authority and table. Clearing a value to an empty
 * string and removing a key are then checked through the reading instance.
 */
package club.cynotor.base.db.preference;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.database.Cursor;
import android.net.Uri;

import org.robolectric.RuntimeEnvironment;

import club.cynotor.base.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PreferencesProviderTest {
    @Test
    public void valueWrittenByOneCallerIsReadByAnotherThroughTheProvider() {
        Application app = RuntimeEnvironment.getApplication();
        Preferences writer = new DbPreferences();
        Preferences reader = new DbPreferences();
        // The put methods return the Preferences, so the two writes chain on one line.
        writer.putString("publish_content", "{\"type\":1}").putInt("cur_language", 1);
        assertEquals("{\"type\":1}", reader.getString("publish_content", null));
        assertEquals(1, reader.getInt("cur_language", -1));
        // the row is in the provider's table, under the authority the manifest declares
        Uri uri = Uri.parse("content://" + app.getString(R.string.mul_process_preferences_auth) + "/"
                + DbPreferences.TABLE_NAME);
        try (Cursor c = app.getContentResolver().query(uri, new String[]{"value"}, "key=?",
                new String[]{"publish_content"}, null)) {
            // moveToFirst is true only if a row exists for that key, so a missing row fails here
            // before the value is read.
            assertTrue(c.moveToFirst());
            assertEquals("{\"type\":1}", c.getString(0));
        }
        // a draft is cleared with putString(key, "")
        writer.putString("publish_content", "");
        // An empty string is stored and read back as itself, not as the null default, so clearing
        // keeps the key.
        assertEquals("", reader.getString("publish_content", null));
        writer.remove("cur_language");
        // remove deletes the key, so the reader gets its default of -1 back.
        assertEquals(-1, reader.getInt("cur_language", -1));
    }
}
