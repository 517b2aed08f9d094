/*
 * Stores app settings as the columns of one row in the PPRSettingEntity table, each value
 * encrypted with CryptoUtil.encryptWithDefaultKey. The constructor seeds that row from the static
 * defaults map when the table is empty, and clear deletes all rows and seeds it again. Each setter
 * goes through updateSetting, which writes one encrypted column on the row whose stored uid
 * matches. Each getter goes through readSetting, which decrypts the stored column or falls back to
 * the default. Every public call opens and closes its own database handle, so callers need no open
 * or close step.
 */
package app.store;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import app.AppConfig;
import com.dralazo.passclip.local.Utilties.CryptoUtil;

import java.util.HashMap;
import java.util.Map;

public class SettingStore {
    /**
     * Supplies both the row written by insertDefaults and the fallback readSetting returns for a
     * null or empty column; every key is used as a column name in inserts, updates and selects.
     */
    private final static HashMap<String, String> defaults = new HashMap<String, String>() {
        {
            put("uid", "");
            put("pattern", "");
            put("aeskey", "");
            put("lockcount", "0");
            put("email", "");
            put("modified", "");
            put("lastsync", "0");
            put("sorttable", "");
            put("newssync", "0");
            put("tutorialscenario", "0");
            put("bingomode", "0");
            put("notification", "1");
            put("clipboard", "1");
            put("restorekey", "");
            put("appreview", "1.7.5");
            put("regslot", "0");
            put("trialmode", "0");

            // app config
            put("serveruri", AppConfig.Config.SERVER_URL);

            put("listgpidentify", "All");
            put("deviceid", "");
            put("devicedisplayname", "");
        }
    };

    private final LocalDatabaseHelper database;

    public SettingStore(Context context) {
        database = new LocalDatabaseHelper(context);

        // Seeds the default row before any setter runs, because updateSetting only updates an
        // existing row and never inserts.
        SQLiteDatabase db = database.getWritableDatabase();
        if (db != null) {
            if (!hasRows(db)) {
                insertDefaults(db);
            }

            db.close();
        }
    }

    /**
     * Matches uid = ? against the raw stored uid column, so the where argument is the same
     * encrypted text that is in the table and no decryption is needed.
     */
    private void updateSetting(String key, String value) {
        SQLiteDatabase db = database.getWritableDatabase();
        if (db != null) {
            String uid = readColumn(db, "uid"); // need parameter on update
            ContentValues values = new ContentValues();

            // The value is encrypted before storage, matching the decryption in readSetting.
            values.put(key, CryptoUtil.encryptWithDefaultKey(value));

            try {
                // An exception from update is caught and ignored; the setter returns normally
                // either way.
                db.update("PPRSettingEntity", values, "uid = ?", new String[]{uid});
            }
            catch (Exception e) {
            }

            db.close();
        }
    }

    /**
     * Inserts every default, encrypted, as one row; the constructor calls this on an empty table
     * and clear calls it after deleting.
     */
    private void insertDefaults(SQLiteDatabase db) {
        ContentValues values = new ContentValues();

        for (Map.Entry<String, String> entry : defaults.entrySet()) {
            values.put(entry.getKey(),
                    CryptoUtil.encryptWithDefaultKey(entry.getValue()));
        }

        try {
            db.insert("PPRSettingEntity", null, values);
        }
        catch (Exception e) {
        }
    }

    /**
     * Returns true when COUNT(*) is above zero; a failed query leaves cursor null and yields
     * false, which sends the constructor into insertDefaults.
     */
    private boolean hasRows(SQLiteDatabase db) {
        boolean result = false;

        String columns = "COUNT(*)";
        String query = String.format("SELECT %s FROM %s",
                columns, "PPRSettingEntity");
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

    /**
     * Opens a readable handle, reads the named column from the first row and closes the handle.
     * The column name is formatted straight into the SQL, and every caller passes a fixed literal.
     */
    private String readSetting(String columName) {
        String query = String.format("SELECT %s FROM %s", columName, "PPRSettingEntity");
        Cursor cursor;
        String value = null;
        SQLiteDatabase db = database.getReadableDatabase();

        if (db != null) {
            cursor = null;

            try {
                cursor = db.rawQuery(query, null);
            }
            catch (Exception e) {
            }

            // getCount guards moveToFirst, so an empty table or a failed query leaves value null
            // and the default is used below.
            if (cursor != null && cursor.getCount() > 0) {
                int index = cursor.getColumnIndex(columName);
                cursor.moveToFirst();
                value = cursor.getString(index);

                cursor.close();
            } else if (cursor != null) {
                cursor.close();
            }

            db.close();
        }

        // Null or empty raw text returns the default as is, without decryption; for example, with
        // no row getLockCount returns "0" and getServerUri returns the AppConfig value.
        if (value == null || value.isEmpty()) {
            value = defaults.get(columName);
        }
        else {
            value = CryptoUtil.decryptWithDefaultKey(value);
        }

        return value;
    }

    /**
     * Reads the raw, still encrypted column from the first row using the caller's handle, which it
     * leaves open for the caller to use and close.
     */
    private String readColumn(SQLiteDatabase db, String columnName) {
        String query = String.format("SELECT %s FROM %s", columnName, "PPRSettingEntity");
        Cursor cursor = null;
        String value = null;

        try {
            cursor = db.rawQuery(query, null);
        }
        catch (Exception e) {
        }

        if (cursor != null) {
            int index = cursor.getColumnIndex(columnName);

            cursor.moveToFirst();
            value = cursor.getString(index);

            cursor.close();
        }

        return value;
    }

    // ----- for settings -----
    public void setAesKey(String aesKey) {
        // Each setter below passes its key and value to updateSetting, where the value is
        // encrypted.
        updateSetting("aeskey", aesKey);
    }

    public void setAppReview(String appReview) {
        updateSetting("appreview", appReview);
    }

    public void setBingoMode(String bingoMode) {
        updateSetting("bingomode", bingoMode);
    }

    public void setClipboard(String clipboard) {
        updateSetting("clipboard", clipboard);
    }

    public void setDeviceDisplayName(String deviceDisplayName) {
        updateSetting("devicedisplayname", deviceDisplayName);
    }

    public void setDeviceId(String deviceId) {
        updateSetting("deviceid", deviceId);
    }

    public void setEmail(String email) {
        updateSetting("email", email);
    }

    public void setListGpIdentify(String listGpIdentify) {
        updateSetting("listgpidentify", listGpIdentify);
    }

    public void setLastSync(String lastSync) {
        updateSetting("lastsync", lastSync);
    }

    public void setLockCount(String lockCount) {
        updateSetting("lockcount", lockCount);
    }

    public void setModified(String modified) {
        updateSetting("modified", modified);
    }

    public void setNewsSync(String newsSync) {
        updateSetting("newssync", newsSync);
    }

    public void setNotification(String notification) {
        updateSetting("notification", notification);
    }

    public void setPattern(String pattern) {
        updateSetting("pattern", pattern);
    }

    public void setRegSlot(String regSlot) {
        updateSetting("regslot", regSlot);
    }

    public void setRestoreKey(String restoreKey) {
        updateSetting("restorekey", restoreKey);
    }

    public void setServerUri(String serverUri) {
        updateSetting("serveruri", serverUri);
    }

    public void setSortTable(String sortTable) {
        updateSetting("sorttable", sortTable);
    }

    public void setTrialMode(String trialMode) {
        updateSetting("trialmode", trialMode);
    }

    public void setUid(String uid) {
        updateSetting("uid", uid);
    }

    public void clear() {
        SQLiteDatabase db = database.getWritableDatabase();

        if (db != null) {
            try {
                // Deleting with a null where clause empties the table, and insertDefaults then
                // restores the single default row. uid returns to its default, and later setters
                // match against it.
                db.delete("PPRSettingEntity", null, null);
            }
            catch (Exception e) {
            }

            insertDefaults(db);
            db.close();
        }
    }

    public String getAesKey() {
        // Each getter below delegates to readSetting with a literal column name and returns the
        // decrypted value or the entry from defaults.
        return readSetting("aeskey");
    }

    public String getAppReview() {
        return readSetting("appreview");
    }

    public String getBingoMode() {
        return readSetting("bingomode");
    }

    public String getClipboard() {
        return readSetting("clipboard");
    }

    public String getDeviceDisplayName() {
        return readSetting("devicedisplayname");
    }

    public String getDeviceId() {
        return readSetting("deviceid");
    }

    public String getEmail() {
        return readSetting("email");
    }

    public String getListGpIdentify() {
        return readSetting("listgpidentify");
    }

    public String getLastSync() {
        return readSetting("lastsync");
    }

    public String getLockCount() {
        return readSetting("lockcount");
    }

    public String getModified() {
        return readSetting("modified");
    }

    public String getNewsSync() {
        return readSetting("newssync");
    }

    public String getNotification() {
        return readSetting("notification");
    }

    public String getPattern() {
        return readSetting("pattern");
    }

    public String getRegSlot() {
        return readSetting("regslot");
    }

    public String getRestoreKey() {
        return readSetting("restorekey");
    }

    public String getServerUri() {
        return readSetting("serveruri");
    }

    public String getSortTable() {
        return readSetting("sorttable");
    }

    public String getTrialMode() {
        return readSetting("trialmode");
    }

    public String getUid() {
        return readSetting("uid");
    }
}
