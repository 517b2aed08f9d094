/*
 * Keeps a single row of personal fields in the PPRPersonalEntity table, with each value passed
 * through CryptoUtil.encryptWithDefaultKey on the way in and decryptWithDefaultKey on the way out.
 * The constructor seeds the table with encrypted defaults from PersonalInfo.getDefaultValues when
 * COUNT(*) is zero, and clear deletes every row and seeds it again. save and load both walk the
 * same static defaults key set, so only those keys are stored or read. Both call fillDefaults, so
 * fields missing from the PersonalInfo take their defaults. The constructor, clear, save and load
 * each open their own database handle and close it before returning.
 */
package app.store;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.dralazo.passclip.local.Utilties.CryptoUtil;

import java.util.HashMap;
import java.util.Map;

public class PersonalStore {
    /**
     * Shared by every instance; its key set decides which columns insertDefaults, save and load
     * touch.
     */
    private final static HashMap<String, String> defaults = PersonalInfo.getDefaultValues();

    private final LocalDatabaseHelper database;

    public PersonalStore(Context context) {
        database = new LocalDatabaseHelper(context);

        // This runs on construction, so an empty table gets one default row before any save; save
        // only updates rows and never inserts.
        SQLiteDatabase db = database.getWritableDatabase();
        if (db != null) {
            if (!hasRows(db)) {
                insertDefaults(db);
            }

            db.close();
        }
    }

    /**
     * Builds one ContentValues with every default key encrypted and inserts it as a single row; an
     * exception from insert is caught and ignored.
     */
    private void insertDefaults(SQLiteDatabase db) {
        ContentValues values = new ContentValues();

        for (Map.Entry<String, String> entry : defaults.entrySet()) {
            values.put(entry.getKey(),
                    CryptoUtil.encryptWithDefaultKey(entry.getValue()));
        }

        try {
            db.insert("PPRPersonalEntity", null, values);
        }
        catch (Exception e) {
        }
    }

    /**
     * Reads COUNT(*) from the first result row; if rawQuery throws, cursor stays null and this
     * reports no rows, which makes the constructor insert defaults.
     */
    private boolean hasRows(SQLiteDatabase db) {
        boolean result = false;

        String columns = "COUNT(*)";
        String query = String.format("SELECT %s FROM %s",
                columns, "PPRPersonalEntity");
        Cursor cursor = null;

        try {
            cursor = db.rawQuery(query, null);
        }
        catch (Exception e) {
        }

        if (cursor != null) {
            cursor.moveToFirst();

            if (cursor.getInt(0) > 0) {
                result = true;
            }

            cursor.close();
        }

        return result;
    }

    public void clear() {
        SQLiteDatabase db = database.getWritableDatabase();
        if (db != null) {
            try {
                // A null where clause deletes every row; defaults are then inserted so save still
                // has a row to update.
                db.delete("PPRPersonalEntity", null, null);
            }
            catch (Exception e) {
            }

            insertDefaults(db);
            db.close();
        }
    }

    /**
     * Mutates and returns the same instance, replacing only keys whose value is null; an empty
     * string counts as present and is kept.
     */
    public PersonalInfo fillDefaults(PersonalInfo info) {
        for (Map.Entry<String, String> entry : defaults.entrySet()) {
            String key = entry.getKey();
            String value = info.getValue(key);

            if (value == null) {
                info.setValue(key, entry.getValue());
            }
        }

        return info;
    }

    /**
     * Fills missing fields first so that no default key is written with a null value. Returns
     * false when the update throws.
     */
    public boolean save(PersonalInfo info) {
        boolean saved = false;
        SQLiteDatabase db = database.getWritableDatabase();
        if (db != null) {
            fillDefaults(info);

            ContentValues values = new ContentValues();

            // Only the default keys are written, one encrypted column each.
            for (String key : defaults.keySet()) {
                String value = info.getValue(key);
                values.put(key, CryptoUtil.encryptWithDefaultKey(value));
            }

            try {
                // With no where clause every row receives these values; the constructor and clear
                // keep that to the one seeded row.
                db.update("PPRPersonalEntity", values, null, null);
                saved = true;
            }
            catch (Exception e) {
            }

            db.close();
        }
        return saved;
    }

    public PersonalInfo load() {
        String columns = "*";
        String query = String.format("SELECT %s FROM %s", columns, "PPRPersonalEntity");
        Cursor cursor;
        PersonalInfo info = new PersonalInfo();
        SQLiteDatabase db = database.getReadableDatabase();

        if (db != null) {
            cursor = null;

            try {
                cursor = db.rawQuery(query, null);
            }
            catch (Exception e) {
            }

            // Only the first row is read; an empty table or a failed query returns a fresh
            // PersonalInfo without fillDefaults applied.
            if (cursor != null && cursor.getCount() > 0) {
                cursor.moveToFirst();

                for (String column : defaults.keySet()) {
                    int index = cursor.getColumnIndex(column);
                    String value = CryptoUtil.decryptWithDefaultKey(cursor.getString(index));
                    info.setValue(column,value);
                }

                cursor.close();
                // Any key left null after decryption gets its default here.
                fillDefaults(info);
            } else if (cursor != null) {
                cursor.close();
            }

            db.close();
        }

        return info;
    }
}
