/*
 * Opens the "mul_process_preference" database at version 1 and makes sure the preference table
 * exists on every open through create-if-not-exists, so onCreate and onUpgrade have nothing to do.
 */
package club.cynotor.base.db.preference;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

class PreferenceDbHelper extends SQLiteOpenHelper {
    public PreferenceDbHelper(Context context) {
        super(context, "mul_process_preference", null, 1);
    }

    @Override
    public void onCreate(SQLiteDatabase sqLiteDatabase) {
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

    }
    @Override
    public void onOpen(SQLiteDatabase db) {
        super.onOpen(db);
        DbPreferences.createTable(db);
    }
}
