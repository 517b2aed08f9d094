/*
 * Stores and loads account records in one SQLite table, encrypting most string columns on write
 * and decrypting them on read. Writes go through toContentValues, which encrypts every key not in
 * plainColumns, and reads go through decodeField, which decrypts those columns and turns null into
 * an empty string. save and saveAll fill defaults first, then choose update or insert by an app_id
 * existence check on the same open database. Each public method that touches the database gets a
 * connection from the helper and closes it before returning. Single lookups return a full
 * AppRecord with defaults filled, while list queries return AppSummary rows built from a fixed
 * subset of columns.
 */
package app.store;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.dralazo.passclip.local.Utilties.CryptoUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

public class AppRepository {
    /**
     * A freshly constructed record whose field values serve as the defaults; fillMissingFields
     * only reads from it through getField.
     */
    private static final AppRecord defaults = new AppRecord();
    // Columns stored as-is; every other column is encrypted
    private static final String[] plainColumns = {"app_id", "app_type", "app_index", "app_option_favorite", "app_name",
            "app_image", "app_group_identify", "app_group_index", "app_membercard_url", "app_notice_date",
            "app_service_code"};
    /**
     * toContentValues and decodeField decide encryption by absence from plainColumns, not by
     * presence here, so this list only matters for the column walk in fillMissingFields through
     * allColumns.
     */
    private static final String[] encryptedColumns = {"app_account", "app_password", "app_password_overflow",
            "app_rand", "app_history", "app_memo", "pw_policy_lower", "pw_policy_upper", "pw_policy_number",
            "pw_policy_symbolic", "pw_policy_kana", "pw_policy_length", "modified", "app_service_id",
            "app_loginprotect_url", "app_ssid", "app_option_loginprotect", "app_option_userpassword",
            "app_option_totp_display", "app_totp_parameters", "app_slotlogin_url", "app_personalinfo_url",
            "app_public_pem", "app_option_membercard_cache", "app_option_precheck"};
    /**
     * Static fields initialize in textual order, so both column arrays must stay declared above
     * this line; otherwise allColumnNames would pass null to Arrays.asList and class loading would
     * fail.
     */
    private static final ArrayList<String> allColumns = allColumnNames();

    /**
     * One helper per repository; each operation fetches a database from it and closes that
     * database itself.
     */
    private final LocalDatabaseHelper dbHelper;

    public AppRepository(Context context) {
        this.dbHelper = new LocalDatabaseHelper(context);
    }

    /**
     * Gathers the record's string fields by column name, encrypts each one whose name is not in
     * plainColumns, and then adds the three integer columns directly. The integer columns are
     * added after the loop, so they stay numeric and never pass through encryption.
     */
    private ContentValues toContentValues(AppRecord record) {
        Map<String, String> rawValues = new HashMap<>();
        rawValues.put("app_id", record.appId);
        rawValues.put("app_type", record.appType);
        rawValues.put("app_name", record.name);
        rawValues.put("app_account", record.account);
        rawValues.put("app_password", record.password);
        rawValues.put("app_password_overflow", record.passwordOverflow);
        rawValues.put("app_rand", record.rand);
        rawValues.put("app_history", record.history);
        rawValues.put("app_memo", record.memo);
        rawValues.put("pw_policy_lower", record.pwPolicyLower);
        rawValues.put("pw_policy_upper", record.pwPolicyUpper);
        rawValues.put("pw_policy_number", record.pwPolicyNumber);
        rawValues.put("pw_policy_symbolic", record.pwPolicySymbolic);
        rawValues.put("pw_policy_kana", record.pwPolicyKana);
        rawValues.put("pw_policy_length", record.pwPolicyLength);
        rawValues.put("modified", record.modified);
        rawValues.put("app_image", record.image);
        rawValues.put("app_service_id", record.serviceId);
        rawValues.put("app_loginprotect_url", record.loginprotectUrl);
        rawValues.put("app_ssid", record.ssid);
        rawValues.put("app_option_loginprotect", record.optionLoginprotect);
        rawValues.put("app_option_userpassword", record.optionUserpassword);
        rawValues.put("app_option_totp_display", record.optionTotpDisplay);
        rawValues.put("app_totp_parameters", record.totpParameterString);
        rawValues.put("app_group_identify", record.groupIdentify);
        rawValues.put("app_membercard_url", record.membercardUrl);
        rawValues.put("app_slotlogin_url", record.slotloginUrl);
        rawValues.put("app_personalinfo_url", record.personalinfoUrl);
        rawValues.put("app_public_pem", record.publicPem);
        rawValues.put("app_option_membercard_cache", record.optionMembercardCache);
        rawValues.put("app_option_precheck", record.optionPrecheck);
        rawValues.put("app_notice_date", record.noticeDate);
        rawValues.put("app_service_code", record.serviceCode);

        ContentValues values = new ContentValues();
        // HashMap iteration order is unspecified, but ContentValues is keyed by column name, so
        // the order of puts has no effect on the written row.
        for (Map.Entry<String, String> entry : rawValues.entrySet()) {
            String key = entry.getKey();
            String value = entry.getValue();
            if (!Arrays.asList(plainColumns).contains(key)) {
                value = CryptoUtil.encryptWithDefaultKey(value);
            }
            values.put(key, value);
        }
        values.put("app_index", Integer.valueOf(record.appIndex));
        values.put("app_option_favorite", Integer.valueOf(record.favorite));
        values.put("app_group_index", Integer.valueOf(record.groupIndex));
        return values;
    }

    /**
     * Plain names come first, then encrypted names; this order only sets the order in which
     * fillMissingFields visits columns.
     */
    private static ArrayList<String> allColumnNames() {
        ArrayList<String> names = new ArrayList<>();
        names.addAll(Arrays.asList(plainColumns));
        names.addAll(Arrays.asList(encryptedColumns));
        return names;
    }

    // Escapes single quotes for use inside a quoted SQL literal
    private static String escapeSql(String value) {
        // String.valueOf turns a null argument into the text "null" instead of throwing, and
        // doubling quotes keeps the value inside its literal, for example O'Brien becomes
        // O''Brien.
        return String.valueOf(value).replace("'", "''");
    }

    /**
     * Mirrors the encryption rule in toContentValues so a value written by it reads back as
     * plaintext; the final check guarantees a non-null result, so an empty cell comes back as "".
     */
    private String decodeField(String columnName, String value) {
        if (!Arrays.asList(plainColumns).contains(columnName)) {
            value = CryptoUtil.decryptWithDefaultKey(value);
        }
        return value != null ? value : "";
    }

    /**
     * Returns false when the row was not written (insert reports -1 or throws).
     */
    private boolean insertRow(SQLiteDatabase db, AppRecord record) {
        try {
            // SQLiteDatabase.insert reports failure as -1 rather than throwing, so both paths are
            // mapped to false.
            return db.insert("PPRDataEntity", null, toContentValues(record)) != -1;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Works on the caller's open database so save and saveAll can check and write on one
     * connection without reopening it. It returns false when the query cannot be run.
     */
    private boolean existsInDb(SQLiteDatabase db, String appId) {
        String query = String.format("SELECT %s FROM %s WHERE app_id = '%s'", "COUNT(*)", "PPRDataEntity",
                escapeSql(appId));
        Cursor cursor = null;
        boolean exists = false;
        try {
            cursor = db.rawQuery(query, null);
        } catch (Exception e) {
            // ignore query failure
        }
        if (cursor != null) {
            // COUNT(*) always yields exactly one row, so moving to the first row and reading
            // column 0 gives the match count.
            cursor.moveToFirst();
            exists = cursor.getInt(0) > 0;
            cursor.close();
        }
        return exists;
    }

    /**
     * Runs the given query, builds a record from the first row only, decrypting string columns and
     * reading the three integer columns as ints, then applies defaults. It returns null when no
     * database is available, when the query fails, or when no row matches.
     */
    private AppRecord queryOne(String query) {
        SQLiteDatabase db = dbHelper.getReadableDatabase();
        if (db == null) {
            return null;
        }

        Cursor cursor = null;
        try {
            cursor = db.rawQuery(query, null);
        } catch (Exception e) {
            // ignore
        }

        AppRecord record = null;
        if (cursor != null && cursor.getCount() > 0) {
            // getColumnIndex returns -1 for a column that was not selected, so the query must
            // select all of these columns, as findById's SELECT * does.
            int idxId = cursor.getColumnIndex("app_id");
            int idxType = cursor.getColumnIndex("app_type");
            int idxIndex = cursor.getColumnIndex("app_index");
            int idxFavorite = cursor.getColumnIndex("app_option_favorite");
            int idxName = cursor.getColumnIndex("app_name");
            int idxAccount = cursor.getColumnIndex("app_account");
            int idxPassword = cursor.getColumnIndex("app_password");
            int idxPasswordOverflow = cursor.getColumnIndex("app_password_overflow");
            int idxRand = cursor.getColumnIndex("app_rand");
            int idxHistory = cursor.getColumnIndex("app_history");
            int idxMemo = cursor.getColumnIndex("app_memo");
            int idxPwPolicyLower = cursor.getColumnIndex("pw_policy_lower");
            int idxPwPolicyUpper = cursor.getColumnIndex("pw_policy_upper");
            int idxPwPolicyNumber = cursor.getColumnIndex("pw_policy_number");
            int idxPwPolicySymbolic = cursor.getColumnIndex("pw_policy_symbolic");
            int idxPwPolicyKana = cursor.getColumnIndex("pw_policy_kana");
            int idxPwPolicyLength = cursor.getColumnIndex("pw_policy_length");
            int idxModified = cursor.getColumnIndex("modified");
            int idxImage = cursor.getColumnIndex("app_image");
            int idxServiceId = cursor.getColumnIndex("app_service_id");
            int idxLoginprotectUrl = cursor.getColumnIndex("app_loginprotect_url");
            int idxSsid = cursor.getColumnIndex("app_ssid");
            int idxOptionLoginprotect = cursor.getColumnIndex("app_option_loginprotect");
            int idxOptionUserpassword = cursor.getColumnIndex("app_option_userpassword");
            int idxOptionTotpDisplay = cursor.getColumnIndex("app_option_totp_display");
            int idxTotpParameters = cursor.getColumnIndex("app_totp_parameters");
            int idxGroupIdentify = cursor.getColumnIndex("app_group_identify");
            int idxGroupIndex = cursor.getColumnIndex("app_group_index");
            int idxMembercardUrl = cursor.getColumnIndex("app_membercard_url");
            int idxSlotloginUrl = cursor.getColumnIndex("app_slotlogin_url");
            int idxPersonalinfoUrl = cursor.getColumnIndex("app_personalinfo_url");
            int idxPublicPem = cursor.getColumnIndex("app_public_pem");
            int idxOptionMembercardCache = cursor.getColumnIndex("app_option_membercard_cache");
            int idxOptionPrecheck = cursor.getColumnIndex("app_option_precheck");
            int idxNoticeDate = cursor.getColumnIndex("app_notice_date");
            int idxServiceCode = cursor.getColumnIndex("app_service_code");

            // Any rows after the first are ignored.
            cursor.moveToFirst();
            record = new AppRecord(
                    decodeField("app_id", cursor.getString(idxId)),
                    decodeField("app_type", cursor.getString(idxType)),
                    cursor.getInt(idxIndex),
                    cursor.getInt(idxFavorite),
                    decodeField("app_name", cursor.getString(idxName)),
                    decodeField("app_account", cursor.getString(idxAccount)),
                    decodeField("app_password", cursor.getString(idxPassword)),
                    decodeField("app_password_overflow", cursor.getString(idxPasswordOverflow)),
                    decodeField("app_rand", cursor.getString(idxRand)),
                    decodeField("app_history", cursor.getString(idxHistory)),
                    decodeField("app_memo", cursor.getString(idxMemo)),
                    decodeField("pw_policy_lower", cursor.getString(idxPwPolicyLower)),
                    decodeField("pw_policy_upper", cursor.getString(idxPwPolicyUpper)),
                    decodeField("pw_policy_number", cursor.getString(idxPwPolicyNumber)),
                    decodeField("pw_policy_symbolic", cursor.getString(idxPwPolicySymbolic)),
                    decodeField("pw_policy_kana", cursor.getString(idxPwPolicyKana)),
                    decodeField("pw_policy_length", cursor.getString(idxPwPolicyLength)),
                    decodeField("modified", cursor.getString(idxModified)),
                    decodeField("app_image", cursor.getString(idxImage)),
                    decodeField("app_service_id", cursor.getString(idxServiceId)),
                    decodeField("app_loginprotect_url", cursor.getString(idxLoginprotectUrl)),
                    decodeField("app_ssid", cursor.getString(idxSsid)),
                    decodeField("app_option_loginprotect", cursor.getString(idxOptionLoginprotect)),
                    decodeField("app_option_userpassword", cursor.getString(idxOptionUserpassword)),
                    decodeField("app_option_totp_display", cursor.getString(idxOptionTotpDisplay)),
                    decodeField("app_totp_parameters", cursor.getString(idxTotpParameters)),
                    decodeField("app_group_identify", cursor.getString(idxGroupIdentify)),
                    cursor.getInt(idxGroupIndex),
                    decodeField("app_membercard_url", cursor.getString(idxMembercardUrl)),
                    decodeField("app_slotlogin_url", cursor.getString(idxSlotloginUrl)),
                    decodeField("app_personalinfo_url", cursor.getString(idxPersonalinfoUrl)),
                    decodeField("app_public_pem", cursor.getString(idxPublicPem)),
                    decodeField("app_option_membercard_cache", cursor.getString(idxOptionMembercardCache)),
                    decodeField("app_option_precheck", cursor.getString(idxOptionPrecheck)),
                    decodeField("app_notice_date", cursor.getString(idxNoticeDate)),
                    decodeField("app_service_code", cursor.getString(idxServiceCode)),
                    0
            );
            cursor.close();
            // decodeField turns null cells into "", and here those blanks are replaced by any
            // non-empty defaults before the record is returned.
            fillMissingFields(record);
        } else if (cursor != null) {
            cursor.close();
        }

        db.close();
        return record;
    }

    /**
     * Builds a SELECT over the summary columns and inserts where and orderBy verbatim, so callers
     * must do their own quoting. A null or empty where lists every row. It returns an empty list,
     * not null, when the database or query is unavailable.
     */
    private ArrayList<AppSummary> queryList(String orderBy, String where) {
        ArrayList<AppSummary> results = new ArrayList<>();
        StringBuilder query = new StringBuilder();
        query.append("SELECT ");
        query.append("app_id, app_type, app_index, app_option_favorite, app_name, app_image, app_memo, app_membercard_url, app_group_identify, app_group_index, app_option_precheck, app_notice_date, app_service_code");
        query.append(String.format(" FROM %s", "PPRDataEntity"));
        if (where != null && !where.isEmpty()) {
            query.append(String.format(" WHERE %s", where));
        }
        // orderBy is always appended, so callers must pass one, for example "app_index ASC,
        // app_name ASC".
        query.append(String.format(" ORDER BY %s", orderBy));

        SQLiteDatabase db = dbHelper.getReadableDatabase();
        if (db != null) {
            Cursor cursor = null;
            try {
                cursor = db.rawQuery(query.toString(), null);
            } catch (Exception e) {
                // ignore
            }
            if (cursor != null) {
                int idxId = cursor.getColumnIndex("app_id");
                int idxType = cursor.getColumnIndex("app_type");
                int idxIndex = cursor.getColumnIndex("app_index");
                int idxFavorite = cursor.getColumnIndex("app_option_favorite");
                int idxName = cursor.getColumnIndex("app_name");
                int idxImage = cursor.getColumnIndex("app_image");
                int idxMemo = cursor.getColumnIndex("app_memo");
                int idxGroupIdentify = cursor.getColumnIndex("app_group_identify");
                int idxGroupIndex = cursor.getColumnIndex("app_group_index");
                int idxMembercardUrl = cursor.getColumnIndex("app_membercard_url");
                int idxOptionPrecheck = cursor.getColumnIndex("app_option_precheck");
                int idxNoticeDate = cursor.getColumnIndex("app_notice_date");
                int idxServiceCode = cursor.getColumnIndex("app_service_code");

                // A fresh cursor sits before the first row, so moveToNext visits each row once in
                // query order.
                while (cursor.moveToNext()) {
                    AppSummary item = new AppSummary(
                            decodeField("app_id", cursor.getString(idxId)),
                            decodeField("app_type", cursor.getString(idxType)),
                            cursor.getInt(idxIndex),
                            cursor.getInt(idxFavorite),
                            decodeField("app_name", cursor.getString(idxName)),
                            decodeField("app_image", cursor.getString(idxImage)),
                            decodeField("app_memo", cursor.getString(idxMemo)),
                            decodeField("app_group_identify", cursor.getString(idxGroupIdentify)),
                            cursor.getInt(idxGroupIndex),
                            decodeField("app_membercard_url", cursor.getString(idxMembercardUrl)),
                            decodeField("app_option_precheck", cursor.getString(idxOptionPrecheck)),
                            decodeField("app_notice_date", cursor.getString(idxNoticeDate)),
                            decodeField("app_service_code", cursor.getString(idxServiceCode)),
                            0
                    );
                    results.add(item);
                }
                cursor.close();
            }
            db.close();
        }
        return results;
    }

    /**
     * The row is matched by appId through a bound argument, so no escaping is needed here.
     * Returns false when the update throws.
     */
    private boolean updateRow(SQLiteDatabase db, AppRecord record) {
        try {
            db.update("PPRDataEntity", toContentValues(record), "app_id = ?", new String[]{record.appId});
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Removes every row in the table; failures are swallowed and nothing is reported.
     */
    public void deleteAll() {
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        if (db != null) {
            try {
                db.delete("PPRDataEntity", null, null);
            } catch (Exception e) {
                // ignore
            }
            db.close();
        }
    }

    /**
     * The id is bound as an argument, so it needs no escaping.
     */
    public void deleteById(String appId) {
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        if (db != null) {
            try {
                db.delete("PPRDataEntity", "app_id = ?", new String[]{appId});
            } catch (Exception e) {
                // ignore
            }
            db.close();
        }
    }

    /**
     * Issues one delete per record without a transaction; an exception ends the loop, and rows
     * already deleted stay deleted.
     */
    public void deleteMany(ArrayList<AppRecord> records) {
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        if (db != null) {
            try {
                for (AppRecord record : records) {
                    db.delete("PPRDataEntity", "app_id = ?", new String[]{record.appId});
                }
            } catch (Exception e) {
                // ignore
            }
            db.close();
        }
    }

    /**
     * Passing null removes the group filter, so this counts every row.
     */
    public int count() {
        return countByGroup(null);
    }

    /**
     * A null or empty group counts all rows; otherwise the escaped value becomes a literal, for
     * example "work" gives WHERE app_group_identify = 'work'. It returns 0 when the database or
     * query is unavailable.
     */
    public int countByGroup(String groupIdentify) {
        StringBuilder query = new StringBuilder();
        query.append("SELECT ");
        query.append("COUNT(*)");
        query.append(String.format(" FROM %s", "PPRDataEntity"));
        if (groupIdentify != null && !groupIdentify.isEmpty()) {
            query.append(String.format(" WHERE %s",
                    String.format("app_group_identify = '%s'", escapeSql(groupIdentify))));
        }

        int result = 0;
        SQLiteDatabase db = dbHelper.getReadableDatabase();
        if (db != null) {
            Cursor cursor = null;
            try {
                cursor = db.rawQuery(query.toString(), null);
            } catch (Exception e) {
                // ignore
            }
            if (cursor != null) {
                cursor.moveToFirst();
                result = cursor.getInt(0);
                cursor.close();
            }
            db.close();
        }
        return result;
    }

    /**
     * Opens its own readable database around existsInDb, whereas save and saveAll reuse theirs.
     */
    public boolean exists(String appId) {
        boolean exists = false;
        SQLiteDatabase db = dbHelper.getReadableDatabase();
        if (db != null) {
            exists = existsInDb(db, appId);
            db.close();
        }
        return exists;
    }

    /**
     * For each known column, a null value is replaced by the default, and an empty value is
     * replaced only when the default is non-empty; non-empty values are kept. The record is
     * changed in place and also returned.
     */
    public AppRecord fillMissingFields(AppRecord record) {
        for (String column : allColumns) {
            String value = record.getField(column);
            String defaultValue = defaults.getField(column);
            if (value == null || (value.isEmpty() && !defaultValue.isEmpty())) {
                record.setField(column, defaultValue);
            }
        }
        return record;
    }

    /**
     * Defaults are applied before the write so the stored row carries them. Chooses update or
     * insert by whether appId already exists. Returns false when the row was not written.
     */
    public boolean save(AppRecord record) {
        boolean saved = false;
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        if (db != null) {
            // Defaults are applied before the existence check, so a write never stores null in
            // these string fields.
            fillMissingFields(record);
            if (existsInDb(db, record.appId)) {
                saved = updateRow(db, record);
            } else {
                saved = insertRow(db, record);
            }
            db.close();
        }
        return saved;
    }

    /**
     * Returns false when any record was not written.
     */
    public boolean saveAll(ArrayList<AppRecord> records) {
        // With an available database, an empty list returns true and writes nothing; without one
        // the result is false.
        boolean saved = false;
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        if (db != null) {
            saved = true;
            // One transaction for the batch. It commits with whatever rows succeeded; a failed
            // row makes the result false.
            db.beginTransaction();
            for (AppRecord record : records) {
                fillMissingFields(record);
                // The check runs inside the open transaction and sees rows inserted earlier in the
                // batch, so if two records share an appId, the first is inserted and the second
                // updates that same row.
                if (existsInDb(db, record.appId)) {
                    saved &= updateRow(db, record);
                } else {
                    saved &= insertRow(db, record);
                }
            }
            db.setTransactionSuccessful();
            db.endTransaction();
            db.close();
        }
        return saved;
    }

    /**
     * SELECT * is used so queryOne finds every column it reads; the result is null when no row has
     * this id.
     */
    public AppRecord findById(String appId) {
        String query = String.format("SELECT %s FROM %s WHERE app_id = '%s'", "*", "PPRDataEntity",
                escapeSql(appId));
        return queryOne(query);
    }

    /**
     * app_name is a plain column, so the LIKE matches stored text directly. A keyword such as "ab"
     * becomes app_name like '%ab%' with single quotes doubled, and a null or empty keyword lists
     * every row.
     */
    public ArrayList<AppSummary> searchByName(String keyword) {
        String where = null;
        if (keyword != null && !keyword.isEmpty()) {
            String escaped = keyword.replaceAll("'", "''");
            where = "app_name like '%" + escaped + "%'";
        }
        return queryList("app_index ASC, app_name ASC", where);
    }

    /**
     * Keeps only rows whose favorite flag is non-zero, optionally narrowed by a name substring,
     * and sorts by the flag value before index and name.
     */
    public ArrayList<AppSummary> searchFavorites(String keyword) {
        String where = "app_option_favorite != 0";
        if (keyword != null && !keyword.isEmpty()) {
            String escaped = keyword.replaceAll("'", "''");
            where = where + " and app_name like '%" + escaped + "%'";
        }
        return queryList("app_option_favorite ASC, app_index ASC, app_name ASC", where);
    }

    /**
     * The group filter is always applied; through escapeSql, a null group becomes the literal
     * 'null' rather than removing the filter.
     */
    public ArrayList<AppSummary> searchInGroup(String groupIdentify, String keyword) {
        String where = String.format("app_group_identify = '%s'", escapeSql(groupIdentify));
        if (keyword != null && !keyword.isEmpty()) {
            String escaped = keyword.replaceAll("'", "''");
            where = where + " and app_name like '%" + escaped + "%'";
        }
        return queryList("app_group_index ASC, app_index ASC, app_name ASC", where);
    }

    /**
     * app_service_code is stored unencrypted, so the escaped literal is compared directly against
     * the stored text.
     */
    public ArrayList<AppSummary> findByServiceCode(String serviceCode) {
        return queryList("app_index ASC, app_name ASC",
                String.format("app_service_code = '%s'", escapeSql(serviceCode)));
    }
}
