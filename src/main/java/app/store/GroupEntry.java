/*
 * Carries one group's fields in memory, reachable directly or by column name through getValue and
 * setValue, which GroupDao uses to default and store them. The no-argument constructor picks a
 * color from the current AppConfig.AppMode and sets option1 to "111". The is-methods test option1
 * by position through AppRecord.isPolicyFlagSet. The color getters turn the hex text into Android
 * color ints, and getDisplayName swaps the identifiers All, Default and Favorite for localized
 * strings.
 */
package app.store;

import android.graphics.Color;

import com.dralazo.passclip.local.R;

import java.io.Serializable;

import app.AppConfig;

public class GroupEntry implements Serializable
{
	public String identify = "";
	public String name = "";
	public String color;	// hex
	public String modified;
	public int gpindex = 0;
	private String option1;		// flag positions: 0 visible, 1 locked, 2 favorite

	/**
	 * Uses the same identify that GroupDao.findById falls back to for blank ids and that findItem
	 * returns on a miss.
	 */
	public static GroupEntry createDefault() {
		GroupEntry ret = new GroupEntry();
		ret.identify = "Default";
		return ret;
	}

	public GroupEntry() {
		AppConfig.AppMode.Mode edition = AppConfig.AppMode.current;
		if (edition == AppConfig.AppMode.Mode.Master) {
			color = "00B050";
		}
		if (edition == AppConfig.AppMode.Mode.Local) {
			color = "3C84BA";
		}
		modified = "";
		option1 = "111";
	}

	/**
	 * Runs the default constructor first, so color and modified get their defaults before option1
	 * is replaced.
	 */
	public GroupEntry(String option) {
		this();
		option1 = option;
	}

	public boolean isFavorite() {
		return AppRecord.isPolicyFlagSet(option1, 2);
	}

	public boolean isLocked()
	{
		return AppRecord.isPolicyFlagSet(option1, 1);
	}

	public boolean isVisible()
	{
		return AppRecord.isPolicyFlagSet(option1, 0);
	}

	/**
	 * Keeps the last six hex digits and puts 4B in front as the alpha byte of #AARRGGBB. For
	 * example, color "FF00B050" gives "#4B00B050".
	 */
	public int getDimColor() {
		int offset = 0;
		if (color.length() > 6) {
			offset = color.length() - 6;
		}
		return Color.parseColor("#4B" + color.substring(offset));
	}

	public int getColor() {
		return Color.parseColor("#" + color);
	}

	public String getDisplayName() {
		if (identify.equals("All")) {
			return AppConfig.getContext().getString(R.string.LS_GRP_Group_All);
		} else if (identify.equals("Default")) {
			return AppConfig.getContext().getString(R.string.LS_GRP_Group_Default);
		} else if (identify.equals("Favorite")) {
			return AppConfig.getContext().getString(R.string.LS_GRP_Group_Favorite);
		} else {
			return name;
		}
	}

	public String getValue(String fieldName) {
		String ret = null;

		if (fieldName.equals("identify")) {
			ret = identify;
		} else if (fieldName.equals("name")) {
			ret = name;
		} else if (fieldName.equals("gpindex")) {
			ret = String.valueOf(gpindex);
		} else if (fieldName.equals("color")) {
			ret = color;
		} else if (fieldName.equals("option1")) {
			ret = option1;
		} else if (fieldName.equals("modified")) {
			ret = modified;
		}

		return ret;
	}

	public void setValue(String fieldName, String fieldValue) {
		if (fieldName.equals("identify")) {
			identify = fieldValue;

		} else if (fieldName.equals("name")) {
			name = fieldValue;

		} else if (fieldName.equals("gpindex")) {
			// Throws NumberFormatException for text that is not an integer.
			gpindex = Integer.parseInt(fieldValue);

		} else if (fieldName.equals("color")) {
			color = fieldValue;

		} else if (fieldName.equals("option1")) {
			option1 = fieldValue;

		} else if (fieldName.equals("modified")) {
			modified = fieldValue;
		}
	}
}
