/*
 * Stores one application key, encrypted, in the PPRAPPKey table through LocalDatabaseHelper. The
 * constructor seeds a row when the table is empty. After that, getAppKey and setAppKey can read
 * and update without inserting. Each read or write opens its own database handle and closes it
 * before returning. Values are encrypted with CryptoUtil on the way in and decrypted on the way
 * out, both with the same fixed key.
 */
package app.store;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.dralazo.passclip.local.Utilties.CryptoUtil;
import com.dralazo.passclip.local.Utilties.PassClipUtils;

import java.util.HashMap;
import java.util.Map;

public class AppKeyStore {
  private final LocalDatabaseHelper dbHelper;

  public AppKeyStore(Context context) {
    this.dbHelper = new LocalDatabaseHelper(context);
    SQLiteDatabase db = this.dbHelper.getWritableDatabase();
    if (db != null) {
      // Seeding only when COUNT(*) is zero leaves a table that already has rows unchanged, so
      // repeated construction does not add rows.
      if (!hasKeyRow(db)) {
        insertDefaultKey(db);
      }
      db.close();
    }
  }

  // Stored values are encrypted with the fixed application key.
  private void insertDefaultKey(SQLiteDatabase db) {
    Map<String, String> defaults = new HashMap<>();
    defaults.put("appkey", "");

    ContentValues cv = new ContentValues();
    for (Map.Entry<String, String> entry : defaults.entrySet()) {
      // Each default value is encrypted before insert, so the stored column never holds plain text
      // and readColumn can always decrypt it.
      cv.put(entry.getKey(), CryptoUtil.encryptWithKey(entry.getValue(), PassClipUtils.getFixKey32()));
    }
    try {
      db.insert("PPRAPPKey", null, cv);
    } catch (Exception ignored) {
    }
  }

  private boolean hasKeyRow(SQLiteDatabase db) {
    String query = String.format("SELECT %s FROM %s", "COUNT(*)", "PPRAPPKey");
    Cursor cursor = null;
    try {
      // If rawQuery throws, the cursor stays null and the method reports false, as it would for an
      // empty table.
      cursor = db.rawQuery(query, null);
    } catch (Exception ignored) {
    }
    boolean hasRow = false;
    if (cursor != null) {
      // COUNT(*) yields exactly one row, so the first row holds the count, e.g. 1 for a seeded
      // table.
      cursor.moveToFirst();
      if (cursor.getInt(0) > 0) {
        hasRow = true;
      }
      cursor.close();
    }
    return hasRow;
  }

  private String readColumn(String column) {
    String query = String.format("SELECT %s FROM %s", column, "PPRAPPKey");
    SQLiteDatabase db = this.dbHelper.getReadableDatabase();
    String value = null;
    if (db != null) {
      Cursor cursor = null;
      try {
        cursor = db.rawQuery(query, null);
      } catch (Exception ignored) {
      }
      if (cursor != null) {
        // Only the first row's value is read, and its index is taken from this query's own result
        // columns.
        int idx = cursor.getColumnIndex(column);
        cursor.moveToFirst();
        value = cursor.getString(idx);
        cursor.close();
      }
      db.close();
    }

    // A null or empty stored value returns "" without calling decrypt.
    if (value != null && !value.isEmpty()) {
      return CryptoUtil.decryptWithKey(value, PassClipUtils.getFixKey32());
    }
    return "";
  }

  private void writeColumn(String column, String data) {
    SQLiteDatabase db = this.dbHelper.getWritableDatabase();
    if (db != null) {
      ContentValues cv = new ContentValues();
      cv.put(column, CryptoUtil.encryptWithKey(data, PassClipUtils.getFixKey32()));
      try {
        // The null where-clause updates every row, which keeps each row's column equal to the
        // value just written.
        db.update("PPRAPPKey", cv, null, null);
      } catch (Exception ignored) {
      }
      db.close();
    }
  }

  public String getAppKey() {
    return readColumn("appkey");
  }

  public void setAppKey(String data) {
    writeColumn("appkey", data);
  }
}
