/*
 * Holds one set of personal details as string fields, addressed by column name through getValue
 * and setValue so storage code can move them field by field. Two static maps drive the rest.
 * defaultValues gives every field its starting value in the constructor. The ordered fieldLabels
 * map lists which fields are shown and with which string resource; its order and its name fields
 * depend on AppConfig's family-name-first mode. load and save wrap PersonalStore, and save sends
 * the data to the server through ApiClient before writing it locally.
 */
package app.store;

import android.app.Activity;

import com.dralazo.passclip.local.R;

import java.io.Serializable;
import java.util.HashMap;
import java.util.LinkedHashMap;

import app.AppConfig;
import app.sync.ApiClient;

public class PersonalInfo implements Serializable
{
	/**
	 * Unknown names return null. The names match the PPRPersonalEntity columns.
	 */
	public String getValue(String fieldName) {
		String ret = null;

		if (fieldName.equals("slot_on")) {
			ret = slotOn;
		} else if (fieldName.equals("first_name")) {
			ret = firstName;
		} else if (fieldName.equals("first_name_original")) {
			ret = firstNameOriginal;
		} else if (fieldName.equals("last_name")) {
			ret = lastName;
		} else if (fieldName.equals("last_name_original")) {
			ret = lastNameOriginal;
		} else if (fieldName.equals("gender")) {
			ret = gender;
		} else if (fieldName.equals("post_code")) {
			ret = postCode;
		} else if (fieldName.equals("country")) {
			ret = country;
		} else if (fieldName.equals("state")) {
			ret = state;
		} else if (fieldName.equals("town")) {
			ret = town;
		} else if (fieldName.equals("address_1")) {
			ret = address1;
		} else if (fieldName.equals("address_2")) {
			ret = address2;
		} else if (fieldName.equals("building")) {
			ret = building;
		} else if (fieldName.equals("telephone")) {
			ret = telephone;
		} else if (fieldName.equals("mobile")) {
			ret = mobile;
		} else if (fieldName.equals("modified")) {
			ret = modified;
		}

		return ret;
	}

	/**
	 * Unknown names are ignored without error.
	 */
	public void setValue(String fieldName, String fieldValue) {
		if (fieldName.equals("slot_on")) {
			slotOn = fieldValue;
		} else if (fieldName.equals("first_name")) {
			firstName = fieldValue;
		} else if (fieldName.equals("first_name_original")) {
			firstNameOriginal = fieldValue;
		} else if (fieldName.equals("last_name")) {
			lastName = fieldValue;
		} else if (fieldName.equals("last_name_original")) {
			lastNameOriginal = fieldValue;
		} else if (fieldName.equals("gender")) {
			gender = fieldValue;
		} else if (fieldName.equals("post_code")) {
			postCode = fieldValue;
		} else if (fieldName.equals("country")) {
			country = fieldValue;
		} else if (fieldName.equals("state")) {
			state = fieldValue;
		} else if (fieldName.equals("town")) {
			town = fieldValue;
		} else if (fieldName.equals("address_1")) {
			address1 = fieldValue;
		} else if (fieldName.equals("address_2")) {
			address2 = fieldValue;
		} else if (fieldName.equals("building")) {
			building = fieldValue;
		} else if (fieldName.equals("telephone")) {
			telephone = fieldValue;
		} else if (fieldName.equals("mobile")) {
			mobile = fieldValue;
		} else if (fieldName.equals("modified")) {
			modified = fieldValue;
		}
	}

	/**
	 * Built once, when the class is first loaded, so the name order follows the mode at that
	 * moment. Insertion order is display order. In family-name-first mode the last name comes
	 * first and both _original fields are included; otherwise only first_name and then last_name
	 * appear. slot_on and modified have no label.
	 */
	@SuppressWarnings("serial")
	private static final LinkedHashMap<String, Integer> fieldLabels = new LinkedHashMap<String, Integer>() {{
		if (AppConfig.AppMode.usesFamilyNameFirst() == true) {
			put("last_name", R.string.LS_PE1_Name11);
			put("last_name_original", R.string.LS_PE1_Name12);
			put("first_name", R.string.LS_PE1_Name21);
			put("first_name_original", R.string.LS_PE1_Name22);
		} else {
			put("first_name", R.string.LS_PE1_Name11);
			put("last_name", R.string.LS_PE1_Name21);
		}
		put("gender", R.string.LS_PE1_Gender);
		put("post_code", R.string.LS_PE1_PostCode);
		put("state", R.string.LS_PE1_State);
		put("town", R.string.LS_PE1_Town);
		put("address_1", R.string.LS_PE1_Address1);
		put("address_2", R.string.LS_PE1_Address2);
		put("building", R.string.LS_PE1_Building);
		put("country", R.string.LS_PE1_Country);
		put("telephone", R.string.LS_PE1_Telephone);
		put("mobile", R.string.LS_PE1_Mobile);
	}};

	/**
	 * Every field has an entry, so a new PersonalInfo has no null fields. slot_on starts as "0"
	 * and every other field as an empty string.
	 */
	@SuppressWarnings("serial")
	private static final HashMap<String, String> defaultValues = new HashMap<String, String>() {{
		put("slot_on", "0");
		put("first_name", "");
		put("first_name_original", "");
		put("last_name", "");
		put("last_name_original", "");
		put("gender", "");
		put("post_code", "");
		put("country", "");
		put("state", "");
		put("town", "");
		put("address_1", "");
		put("address_2", "");
		put("building", "");
		put("telephone", "");
		put("mobile", "");
		put("modified", "");
	}};

	public String slotOn;
	public String lastName;
	public String lastNameOriginal;
	public String firstName;
	public String firstNameOriginal;
	public String gender;
	public String postCode;
	public String country;
	public String state;
	public String town;
	public String address1;
	public String address2;
	public String building;
	public String telephone;
	public String mobile;

	public String modified;

	public PersonalInfo() {
		for (HashMap.Entry<String, String> e : defaultValues.entrySet()) {
			setValue(e.getKey(), e.getValue());
		}
	}

	/**
	 * Returns the shared static map itself, so a caller's changes affect every instance.
	 */
	public static HashMap<String, Integer> getFieldLabels() {
		return fieldLabels;
	}

	/**
	 * Shared the same way as getFieldLabels.
	 */
	public static HashMap<String, String> getDefaultValues() {
		return defaultValues;
	}

	public static PersonalInfo load(Activity activity) {
		PersonalStore personalStore = new PersonalStore(activity);
		return personalStore.load();
	}

	public static String save(Activity activity, PersonalInfo personal) {
		PersonalStore personalStore = new PersonalStore(activity);

		String err = null;
		ApiClient client = new ApiClient(activity);
		// The local copy is written only after the server write reports no error, so a failed
		// upload leaves local data unchanged; the returned string is that error, the data error
		// when the local save fails, or null on success.
		err = client.writePersonal(personal);
		if (err == null && !personalStore.save(personal)) {
			err = activity.getString(R.string.LS_CMN_ParameterError);
		}

		return err;
	}

	@SuppressWarnings("serial")
	public HashMap<String, Integer> getVisibleLabels() {
		return new LinkedHashMap<String, Integer>() {{
			for (String key : fieldLabels.keySet()) {
				if (key.equals("slot_on")) {
					continue;
				}
				if (getValue(key).isEmpty() == false) {
					put(key, fieldLabels.get(key));
				}
			}
		}};
	}

	/**
	 * True when no labelled field has text. slot_on and modified do not count.
	 */
	public boolean isEmpty() {
		HashMap<String, Integer> map = getVisibleLabels();
		boolean ret = (map.keySet().size() == 0);
		return ret;
	}

}
