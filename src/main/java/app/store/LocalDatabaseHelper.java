/*
 * Creates and migrates the SQLite database the store classes open. SQLiteOpenHelper calls onCreate
 * for a new file, which builds all five tables in their current layout. It calls onUpgrade for a
 * file stored at a lower version. The upgrade steps test oldVersion and run cumulatively: a file
 * at version 9 passes through the 10, 11, 12 and 13 steps in that order. The create methods and
 * the steps therefore have to be changed together, so that both paths end with the same columns.
 */
package app.store;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import app.sync.ImageCache;

class LocalDatabaseHelper extends SQLiteOpenHelper {
    private static final String DB_NAME = "passclip.db";
    /**
     * Raising this makes SQLiteOpenHelper call onUpgrade with the old value, so each raise needs a
     * new oldVersion step.
     */
    private final static int DB_VERSION = 13;

    public LocalDatabaseHelper(Context context) {
        super(context, DB_NAME, null, DB_VERSION);
    }

    private void createAppKeyTable(SQLiteDatabase db) {
        db.execSQL(String.format("CREATE TABLE %s (%s);",
                "PPRAPPKey",
                "appkey TEXT"));
    }


    /**
     * Read and written by GroupDao. identify is the primary key, so GroupDao checks for the row
     * first and updates it instead of inserting a duplicate.
     */
    private void createGroupTable(SQLiteDatabase db) {
        String query = String.format("CREATE TABLE %s", "PPRGroupEntity")
                + " (identify TEXT PRIMARY KEY NOT NULL, "
                + "name TEXT, "
                + "color TEXT, "
                + "gpindex NUMERIC, "
                + "option1 TEXT, "
                + "modified TEXT);";

        db.execSQL(query);
    }

    /**
     * Fresh-install layout. The last two columns are the ones the version 13 step adds to upgraded
     * files.
     */
    private void createDataTable(SQLiteDatabase db) {
        String query = String.format("CREATE TABLE %s", "PPRDataEntity")
                + " (app_id TEXT PRIMARY KEY NOT NULL, "
                + "app_type TEXT, "
                + "app_index NUMERIC, "
                + "app_option_favorite NUMERIC, "
                + "app_name TEXT, "
                + "app_account TEXT, "
                + "app_password TEXT, "
                + "app_password_overflow TEXT, "
                + "app_rand TEXT, "
                + "app_history TEXT, "
                + "app_memo TEXT, "
                + "pw_policy_lower TEXT, "
                + "pw_policy_upper TEXT, "
                + "pw_policy_number TEXT, "
                + "pw_policy_symbolic TEXT, "
                + "pw_policy_kana TEXT, "
                + "pw_policy_length TEXT, "
                + "modified TEXT, "
                + "app_image TEXT, "
                + "app_service_id TEXT, "
                + "app_loginprotect_url TEXT, "
                + "app_ssid TEXT, "
                + "app_option_loginprotect TEXT, "
                + "app_option_userpassword TEXT, "
                + "app_option_totp_display TEXT, "
                + "app_totp_parameters TEXT, "
                + "app_group_identify TEXT, "
                + "app_group_index NUMERIC, "
                + "app_membercard_url TEXT, "
                + "app_slotlogin_url TEXT, "
                + "app_personalinfo_url TEXT, "
                + "app_public_pem TEXT, "
                + "app_option_membercard_cache TEXT, "
                + "app_option_precheck TEXT, "
                + "app_notice_date TEXT, "
                + "app_service_code TEXT);";

        db.execSQL(query);
    }

    // Data table layout without app_notice_date and app_service_code, used by the version 12 migration
    private void createDataTableLegacy(SQLiteDatabase db) {
        // Must stay the current layout minus the two version 13 columns. The version 13 step adds
        // them with ALTER TABLE, which would fail on a duplicate column.
        String query = String.format("CREATE TABLE %s", "PPRDataEntity")
                + " (app_id TEXT PRIMARY KEY NOT NULL, "
                + "app_type TEXT, "
                + "app_index NUMERIC, "
                + "app_option_favorite NUMERIC, "
                + "app_name TEXT, "
                + "app_account TEXT, "
                + "app_password TEXT, "
                + "app_password_overflow TEXT, "
                + "app_rand TEXT, "
                + "app_history TEXT, "
                + "app_memo TEXT, "
                + "pw_policy_lower TEXT, "
                + "pw_policy_upper TEXT, "
                + "pw_policy_number TEXT, "
                + "pw_policy_symbolic TEXT, "
                + "pw_policy_kana TEXT, "
                + "pw_policy_length TEXT, "
                + "modified TEXT, "
                + "app_image TEXT, "
                + "app_service_id TEXT, "
                + "app_loginprotect_url TEXT, "
                + "app_ssid TEXT, "
                + "app_option_loginprotect TEXT, "
                + "app_option_userpassword TEXT, "
                + "app_option_totp_display TEXT, "
                + "app_totp_parameters TEXT, "
                + "app_group_identify TEXT, "
                + "app_group_index NUMERIC, "
                + "app_membercard_url TEXT, "
                + "app_slotlogin_url TEXT, "
                + "app_personalinfo_url TEXT, "
                + "app_public_pem TEXT, "
                + "app_option_membercard_cache TEXT, "
                + "app_option_precheck TEXT);";

        db.execSQL(query);
    }

    /**
     * Column names match the keys PersonalInfo uses in getValue and setValue. The table has no
     * primary key.
     */
    private void createPersonalTable(SQLiteDatabase db) {
        String query = String.format("CREATE TABLE %s", "PPRPersonalEntity")
                + " (slot_on TEXT, "
                + "first_name TEXT, "
                + "first_name_original TEXT, "
                + "last_name TEXT, "
                + "last_name_original TEXT, "
                + "gender TEXT, "
                + "post_code TEXT, "
                + "country TEXT, "
                + "state TEXT, "
                + "town TEXT, "
                + "address_1 TEXT, "
                + "address_2 TEXT, "
                + "building TEXT, "
                + "telephone TEXT, "
                + "mobile TEXT, "
                + "modified TEXT);";

        db.execSQL(query);
    }


    /**
     * Any insert here must supply aeskey, modified, newssync, pattern, sorttable, tutorialscenario
     * and uid, which are NOT NULL.
     */
    private void createSettingTable(SQLiteDatabase db) {
        String query = String.format("CREATE TABLE %s", "PPRSettingEntity")
                + " (aeskey TEXT NOT NULL, "
                + "email TEXT, "
                + "lastsync TEXT, "
                + "lockcount TEXT, "
                + "modified TEXT NOT NULL, "
                + "newssync TEXT NOT NULL, "
                + "pattern TEXT NOT NULL, "
                + "sorttable TEXT NOT NULL, "
                + "tutorialscenario TEXT NOT NULL, "
                + "uid TEXT NOT NULL, "
                + "bingomode TEXT, "
                + "restorekey TEXT, "
                + "notification TEXT, "
                + "clipboard TEXT, "
                + "appreview TEXT, "
                + "regslot TEXT, "
                + "trialmode TEXT, "
                + "serveruri TEXT, "
                + "listgpidentify TEXT, "
                + "deviceid TEXT, "
                + "devicedisplayname TEXT);";

        db.execSQL(query);
    }


    @Override
    public void onCreate(SQLiteDatabase db) {
        createSettingTable(db);
        createAppKeyTable(db);

        createDataTable(db);
        createGroupTable(db);
        createPersonalTable(db);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        if (oldVersion < 7) {
            db.execSQL("ALTER TABLE PPRSettingEntity ADD serveruri TEXT;");
            // app_totp_display and app_totp_options are old names; the version 12 step copies them
            // into app_option_totp_display and app_totp_parameters.
            db.execSQL("ALTER TABLE PPRDataEntity ADD app_totp_display TEXT;");
            db.execSQL("ALTER TABLE PPRDataEntity ADD app_totp_options TEXT;");
        }

        // The two CREATE TABLE statements have no IF NOT EXISTS, so this step relies on neither
        // table being present before version 10. ImageCache.clearAll runs once for any file coming
        // from below version 10.
        if (oldVersion < 10) {
            ImageCache.clearAll();
            db.execSQL("ALTER TABLE PPRSettingEntity ADD listgpidentify TEXT;");
            db.execSQL("ALTER TABLE PPRDataEntity ADD app_group_identify TEXT;");
            db.execSQL("ALTER TABLE PPRDataEntity ADD app_group_index NUMERIC;");
            createGroupTable(db);
            createPersonalTable(db);
        }

        if (oldVersion < 11) {
            db.execSQL("ALTER TABLE PPRDataEntity ADD app_membercard_url TEXT;");
            // Old spelling, copied into app_slotlogin_url by the version 12 step.
            db.execSQL("ALTER TABLE PPRDataEntity ADD app_slot_login_url TEXT;");
            db.execSQL("ALTER TABLE PPRDataEntity ADD app_personalinfo_url TEXT;");
            db.execSQL("ALTER TABLE PPRDataEntity ADD app_public_pem TEXT;");
        }

        // Renames data columns by rebuilding the table: move it aside, create the legacy layout,
        // copy the rows, then drop the old table. The two column lists pair by position, for
        // example app_favorite to app_option_favorite and app_collaboration_url to
        // app_loginprotect_url. app_option_membercard_cache and app_option_precheck are not
        // copied, so they start as NULL in every migrated row.
        if (oldVersion < 12) {
            final String tempTable = "TEMP_PPRDataEntity";
            // The legacy table is created under the original name, so the old one has to be
            // renamed out of the way first.
            db.execSQL(String.format("ALTER TABLE %s RENAME TO %s;", "PPRDataEntity", tempTable));
            createDataTableLegacy(db);
            // Only the listed columns are read, so any other column of the old table is lost when
            // it is dropped.
            db.execSQL(String.format("INSERT INTO %s", "PPRDataEntity")
                    + " (app_id, app_type, app_index, app_option_favorite, app_name, "
                    + "app_account, app_password, app_password_overflow, "
                    + "app_rand, app_history, app_memo, pw_policy_lower, pw_policy_upper, "
                    + "pw_policy_number, pw_policy_symbolic, pw_policy_kana, "
                    + "pw_policy_length, modified, app_image, app_service_id, "
                    + "app_loginprotect_url, app_ssid, app_option_loginprotect, "
                    + "app_option_userpassword, app_option_totp_display, app_totp_parameters, "
                    + "app_group_identify, app_group_index, app_membercard_url, "
                    + "app_slotlogin_url, app_personalinfo_url, app_public_pem) "
                    + String.format("SELECT app_id, app_type, app_index, app_favorite, app_name, "
                    + "app_account, app_password, app_password_overflow, "
                    + "app_rand, app_history, app_memo, pw_policy_lower, pw_policy_upper, "
                    + "pw_policy_number, pw_policy_symbolic, pw_policy_kana, "
                    + "pw_policy_length, modified, app_image, app_service_id, "
                    + "app_collaboration_url, app_ssid, app_option_loginprotect, "
                    + "app_option_userpassword, app_totp_display, app_totp_options, "
                    + "app_group_identify, app_group_index, app_membercard_url, "
                    + "app_slot_login_url, app_personalinfo_url, app_public_pem FROM %s;", tempTable));
            db.execSQL("DROP TABLE " + tempTable);
        }

        // For a file older than version 12, this runs after the rebuild and adds the two columns
        // the legacy layout lacks, giving the same data columns as createDataTable.
        if (oldVersion < 13) {
            db.execSQL("ALTER TABLE PPRSettingEntity ADD deviceid TEXT;");
            db.execSQL("ALTER TABLE PPRSettingEntity ADD devicedisplayname TEXT;");
            db.execSQL("ALTER TABLE PPRDataEntity ADD app_notice_date TEXT;");
            db.execSQL("ALTER TABLE PPRDataEntity ADD app_service_code TEXT;");
        }

    }
}
