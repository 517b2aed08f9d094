/*
 * Plain holder of five string settings addressed by key name, letting callers walk getKeys and
 * read or write each value generically. Each key maps to one field, with "policy_kana" mapping to
 * policyKana.
 */
package com.dralazo.passclip.local.Utilties;

public class SettingsStore {

    private static final String[] keys = {"datetime", "password", "random", "overflow", "policy_kana"};
    public String datetime = "0";
    public String password = "";
    public String random = "";
    public String overflow = "";
    public String policyKana = "0";

    public String[] getKeys() {
        // Returns a copy, so callers cannot change the shared static array.
        return keys.clone();
    }

    /**
     * An unknown key returns null; a null key throws NullPointerException from key.equals.
     */
    public String getValue(String key) {

        if (key.equals("datetime")) {
            return datetime;
        } else if (key.equals("password")) {
            return password;
        } else if (key.equals("random")) {
            return random;
        } else if (key.equals("overflow")) {
            return overflow;
        }
        if (key.equals("policy_kana")) {
            return policyKana;
        }

        return null;
    }

    /**
     * Values for unknown keys are dropped silently.
     */
    public void setValue(String key, String value) {
        if (key.equals("datetime")) {
            this.datetime = value;
        } else if (key.equals("password")) {
            this.password = value;
        } else if (key.equals("random")) {
            this.random = value;
        } else if (key.equals("overflow")) {
            this.overflow = value;
        } else if (key.equals("policy_kana")) {
            this.policyKana = value;
        }
    }
}
