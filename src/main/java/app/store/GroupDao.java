/*
 * Stores groups in the PPRGroupEntity table, keeping identify, name, color and gpindex as plain
 * values and encrypting option1 and modified with CryptoUtil's default key. Writes go through
 * fillItem, which fills null fields from a fresh GroupEntry, and then through itemToContent. Reads
 * decrypt each column through decryptByColumn and then call fillItem again. Each public method
 * opens its own handle from dbHelper and closes it before returning; the private helpers that take
 * a SQLiteDatabase leave opening and closing to their caller. Failing rawQuery, insert, update and
 * delete calls are caught, so callers get false, zero, empty or default results instead of
 * exceptions.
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
import java.util.Iterator;

public class GroupDao
{
	/**
	 * A column outside this list is encrypted on write and decrypted on read. gpindex is listed,
	 * but itemToContent writes it separately as an int.
	 */
	final private String[] plainColumns =
	{
			"identify",
			"name",
			"color",
			"gpindex"
	};
	/**
	 * Read only by fillItem. Which columns get encrypted is decided by absence from plainColumns,
	 * not by this list.
	 */
	final private String[] encryptedColumns =
	{
			"option1",
			"modified"
	};
	private final LocalDatabaseHelper dbHelper;

	/**
	 * Builds the insert or update row. The five string fields go through the plain-or-encrypt
	 * choice, and gpindex is added after the loop as an int, so it never passes through
	 * encryption.
	 */
	private ContentValues itemToContent(GroupEntry item)
	{
		HashMap<String, String> map = new HashMap<String, String>();
		map.put("identify", item.identify);
		map.put("name", item.name);
		map.put("color", item.color);
		map.put("modified", item.modified);
		map.put("option1", item.getValue("option1"));

		ContentValues values = new ContentValues();

		Iterator iterator = map.entrySet().iterator();
		while (iterator.hasNext()) {
			HashMap.Entry<String, String> e = (HashMap.Entry)iterator.next();

			String encString;
			if (Arrays.asList(plainColumns).contains(e.getKey()) == true) {	// plain columns
				encString = e.getValue();
			} else {
				encString = CryptoUtil.encryptWithDefaultKey(e.getValue());
			}
			values.put(e.getKey(), encString);
		}
		values.put("gpindex", item.gpindex);

		return values;
	}

	/**
	 * Mirrors the choice in itemToContent and is driven by the same plainColumns list, so a column
	 * is decrypted exactly when it was encrypted on write.
	 */
	private String decryptByColumn(String fieldName, String encString)
	{
		if (Arrays.asList(plainColumns).contains(fieldName) == true) {	// plain columns
			return encString;
		}
		return CryptoUtil.decryptWithDefaultKey(encString);
	}

	// Returns false when the row was not written (insert reports -1 or throws).
	private boolean insertItem(SQLiteDatabase db, GroupEntry item) {
		try {
			ContentValues values = itemToContent(item);
			return db.insert("PPRGroupEntity", null, values) != -1;
		} catch (Exception ex) {
			return false;
		}
	}

	/**
	 * Works on the caller's open handle and does not close it, so save and saveAll can check and
	 * write with one handle. A failed query leaves the result false, which sends save to
	 * insertItem.
	 */
	private boolean hasItem(SQLiteDatabase db, String identify)
	{
		boolean ret = false;

		String query = String.format("SELECT %s FROM %s WHERE identify = ?", "COUNT(*)", "PPRGroupEntity");

		Cursor cursor = null;
		try { cursor = db.rawQuery(query, new String[] {identify}); } catch (Exception e) {}
		if (cursor != null) {
			cursor.moveToFirst();
			if (cursor.getInt(0) > 0) {
				ret = true;
			}
			cursor.close();
		}

		return ret;
	}

	/**
	 * Decodes only the first row. With no row it returns createDefault(), so a miss gives an entry
	 * whose identify is "Default" rather than null. option1 is decrypted first because the
	 * GroupEntry(String) constructor takes it, and fillItem then replaces any column that read
	 * back null.
	 */
	private GroupEntry findItem(String query, String[] args) {
		GroupEntry ret = GroupEntry.createDefault();

		SQLiteDatabase db = dbHelper.getReadableDatabase();
		if (db != null) {
			Cursor cursor = null;

			try { cursor = db.rawQuery(query, args); } catch (Exception e) {}
			if (cursor != null) {
				if (cursor.getCount() > 0) {
					int identify = cursor.getColumnIndex("identify");
					int name = cursor.getColumnIndex("name");
					int gpindex = cursor.getColumnIndex("gpindex");
					int color = cursor.getColumnIndex("color");
					int option1 = cursor.getColumnIndex("option1");
					int modified = cursor.getColumnIndex("modified");

					cursor.moveToFirst();
					String option1Decrypted = decryptByColumn("option1", cursor.getString(option1));
					ret = new GroupEntry(option1Decrypted);
					ret.gpindex = cursor.getInt(gpindex);
					ret.identify = decryptByColumn("identify", cursor.getString(identify));
					ret.name = decryptByColumn("name", cursor.getString(name));
					ret.color = decryptByColumn("color", cursor.getString(color));
					ret.modified = decryptByColumn("modified", cursor.getString(modified));

					ret = fillItem(ret);
				}
				cursor.close();
			}

			db.close();
		}

		return ret;
	}

	// Returns false when the update throws.
	private boolean updateItem(SQLiteDatabase db, GroupEntry item) {
		try {
			ContentValues values = itemToContent(item);
			// The affected-row count is not checked, so an update that matches no row still
			// returns true.
			db.update("PPRGroupEntity", values, "identify = ?", new String[] { item.identify});
			return true;
		} catch (Exception ex) {
			return false;
		}
	}

	public GroupDao(Context context) {
		dbHelper = new LocalDatabaseHelper(context);
	}

	public void deleteAll() {
		SQLiteDatabase db = dbHelper.getWritableDatabase();
		if (db != null) {
			try { db.delete("PPRGroupEntity", null, null); } catch (Exception e) {}
			db.close();
		}
	}

	public void deleteById(String identify)
	{
		SQLiteDatabase db = dbHelper.getWritableDatabase();
		if (db != null) {
			try { db.delete("PPRGroupEntity", "identify = ?", new String[] {identify}); } catch (Exception e) {}
			db.close();
		}
	}

	/**
	 * Deletes one identify at a time without a transaction. An exception ends the loop, so later
	 * entries stay in place while earlier ones are already gone.
	 */
	public void deleteGroups(ArrayList<GroupEntry> items)
	{
		SQLiteDatabase db = dbHelper.getWritableDatabase();
		if (db != null) {
			try {
				for (GroupEntry item : items) {
					db.delete("PPRGroupEntity", "identify = ?", new String[]{item.identify});
				}
			} catch (Exception e) {}
			db.close();
		}
	}

	public int count() {
		String query = "SELECT " + "COUNT(*)";
		query += String.format(" FROM %s", "PPRGroupEntity");

		int ret = 0;
		SQLiteDatabase db = dbHelper.getReadableDatabase();
		if (db != null) {
			Cursor cursor = null;
			try { cursor = db.rawQuery(query, null); } catch (Exception e) {}
			if (cursor != null) {
				cursor.moveToFirst();
				ret = cursor.getInt(0);
				cursor.close();
			}
			db.close();
		}

		return ret;
	}

	public boolean exists(String identify) {
		boolean ret = false;
		SQLiteDatabase db = dbHelper.getReadableDatabase();
		if (db != null) {
			ret = hasItem(db, identify);
			db.close();
		}
		return ret;
	}

	/**
	 * Mutates and returns the same object. gpindex never counts as null because getValue turns the
	 * int into a string. A null identify becomes the empty string a new GroupEntry has, not
	 * "Default".
	 */
	public GroupEntry fillItem(GroupEntry item) {
		GroupEntry defaultOne = new GroupEntry();

		for (String fieldName : plainColumns) {
			if (item.getValue(fieldName) == null) {
				item.setValue(fieldName, defaultOne.getValue(fieldName));
			}
		}
		for (String fieldName : encryptedColumns) {
			if (item.getValue(fieldName) == null) {
				item.setValue(fieldName, defaultOne.getValue(fieldName));
			}
		}

		return item;
	}

	// Returns false when the row was not written.
	public boolean save(GroupEntry item) {
		boolean saved = false;
		SQLiteDatabase db = dbHelper.getWritableDatabase();
		if (db != null) {
			// Filling happens before the existence check, so a null identify becomes the empty
			// string and is looked up as such.
			item = fillItem(item);
			if (hasItem(db, item.identify) == true) {
				saved = updateItem(db, item);
			} else {
				saved = insertItem(db, item);
			}
			db.close();
		}
		return saved;
	}

	// Returns false when any group was not written.
	public boolean saveAll(ArrayList<GroupEntry> items) {
		boolean saved = false;
		SQLiteDatabase db = dbHelper.getWritableDatabase();
		if (db != null) {
			saved = true;
			// One transaction for the whole list; a failing row is skipped and the rest still
			// commit, and the result is false.
			db.beginTransaction();
			// An empty list runs no writes and still returns true.
			for (GroupEntry item : items) {
				item = fillItem(item);
				if (hasItem(db, item.identify) == true) {
					saved &= updateItem(db, item);
				} else {
					saved &= insertItem(db, item);
				}
			}
			db.setTransactionSuccessful();
			db.endTransaction();
			db.close();
		}
		return saved;
	}

	public GroupEntry findById(String identify) {
		// A blank identify is looked up as "Default", the same identify createDefault uses.
		if (identify == null || identify.isEmpty()) identify = "Default";
		String query = String.format("SELECT %s FROM %s WHERE identify = ?",
				"*",
				"PPRGroupEntity");
		return findItem(query, new String[] {identify});
	}

	/**
	 * Decodes each row as findItem does, ordered by gpindex and then by the plain-text name. A
	 * failed query yields an empty list.
	 */
	public ArrayList<GroupEntry> findAll() {
		ArrayList<GroupEntry> ret = new ArrayList<GroupEntry>();

		String query = String.format("SELECT %s FROM %s ORDER BY %s",
				"*",
				"PPRGroupEntity",
				"gpindex ASC, name ASC");
		SQLiteDatabase db = dbHelper.getReadableDatabase();
		if (db != null) {
			Cursor cursor = null;
			try { cursor = db.rawQuery(query, null); } catch (Exception e) {}
			if (cursor != null) {
				int identify = cursor.getColumnIndex("identify");
				int name = cursor.getColumnIndex("name");
				int gpindex = cursor.getColumnIndex("gpindex");
				int color = cursor.getColumnIndex("color");
				int option1 = cursor.getColumnIndex("option1");
				int modified = cursor.getColumnIndex("modified");

				while (cursor.moveToNext()) {
					String option1Decrypted = decryptByColumn("option1", cursor.getString(option1));
					GroupEntry group = new GroupEntry(option1Decrypted);
					group.gpindex = cursor.getInt(gpindex);
					group.identify = decryptByColumn("identify", cursor.getString(identify));
					group.name = decryptByColumn("name", cursor.getString(name));
					group.color = decryptByColumn("color", cursor.getString(color));
					group.modified = decryptByColumn("modified", cursor.getString(modified));
					group = fillItem(group);
					ret.add(group);
				}
				cursor.close();
			}
			db.close();
		}

		return ret;
	}

}
