package com.dralazo.passclip.local.Utilties;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;

import app.store.AppRecord;

/**
 * Password history of a slot, kept in AppRecord.history as text: a JSON array of objects, oldest
 * first, each with the SettingsStore keys (datetime in epoch seconds, password, random, overflow,
 * policy_kana), e.g. [{"datetime":"1700000000","password":"ab12","random":"...","overflow":"",
 * "policy_kana":"0"}]. An empty history is the empty text.
 */
public class HistoryList {

    private final ArrayList<SettingsStore> entries = new ArrayList<SettingsStore>();

    public HistoryList() {
    }

    public HistoryList(String text) {
        load(text);
    }

    /**
     * Replaces the entries with those of the text; text that is not such an array gives no
     * entries.
     */
    public void load(String text) {
        entries.clear();
        if (text == null || text.isEmpty()) {
            return;
        }
        try {
            JSONArray array = new JSONArray(text);
            for (int i = 0; i < array.length(); i++) {
                JSONObject item = array.getJSONObject(i);
                SettingsStore entry = new SettingsStore();
                for (String key : entry.getKeys()) {
                    if (item.has(key)) {
                        entry.setValue(key, item.getString(key));
                    }
                }
                entries.add(entry);
            }
        } catch (JSONException e) {
            entries.clear();
        }
    }

    public ArrayList<SettingsStore> getEntries() {
        return entries;
    }

    /**
     * @return an entry holding the record's password now
     */
    public SettingsStore fromRecord(AppRecord record) {
        SettingsStore entry = new SettingsStore();
        entry.datetime = String.valueOf(TimeUtil.nowSeconds());
        entry.password = record.password;
        entry.random = record.rand;
        entry.overflow = record.passwordOverflow;
        entry.policyKana = record.pwPolicyKana;
        return entry;
    }

    public SettingsStore getAt(int index) {
        return entries.get(index);
    }

    /**
     * Puts the entry's password into the record.
     *
     * @return the record
     */
    public AppRecord fillRecord(AppRecord record, SettingsStore entry) {
        record.password = entry.password;
        record.rand = entry.random;
        record.passwordOverflow = entry.overflow;
        record.pwPolicyKana = entry.policyKana;
        return record;
    }

    public void removeAt(int index) {
        entries.remove(index);
    }

    public String serialize() {
        if (entries.isEmpty()) {
            return "";
        }
        JSONArray array = new JSONArray();
        try {
            for (SettingsStore entry : entries) {
                JSONObject item = new JSONObject();
                for (String key : entry.getKeys()) {
                    item.put(key, entry.getValue(key));
                }
                array.put(item);
            }
        } catch (JSONException e) {
            return "";
        }
        return array.toString();
    }
}
