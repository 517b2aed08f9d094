package com.dralazo.passclip.local.Utilties;

import java.io.Serializable;

import app.store.AppRecord;

/**
 * One-time-code parameters of a slot, parsed from AppRecord.totpParameterString. The text is the
 * plain payload of a passlogic QR code: one "key=value" pair a line, the key being a field name
 * below (name, secret, digits, periodSeconds, timeMode, description, prefix, suffix, extra1,
 * extra2, extra3). The value is the rest of the line after the first "="; unknown keys and lines
 * without "=" are skipped, and a missing or unreadable value keeps the default. For example:
 * <pre>
 * name=PassLogic
 * secret=12345678901234567890
 * digits=6
 * periodSeconds=30
 * timeMode=Currently
 * </pre>
 */
public class ClipSettings implements Serializable {

    /**
     * When the code changes: Currently and Fixedday every periodSeconds counted from the epoch
     * (Currently shows a countdown, Fixedday the date of the next change), Monthly on the first
     * day of each month and Weekly on each Monday, at 00:00 UTC.
     */
    public enum TimeMode {
        Currently,
        Monthly,
        Weekly,
        Fixedday
    }

    public String name = "";
    public String description = "";
    public String prefix = "";
    public String suffix = "";
    public String extra1 = "";
    public String extra2 = "";
    public String extra3 = "";
    /**
     * The HMAC-SHA1 key is the UTF-8 bytes of this text.
     */
    String secret = "";
    /**
     * Number of code digits; 0 means the slot shows no code. length is the same value.
     */
    public int digits = 6;
    public int length = 6;
    public int periodSeconds = 30;
    public TimeMode timeMode = TimeMode.Currently;

    public ClipSettings(String text) {
        if (text == null) {
            return;
        }
        for (String line : text.split("\r?\n")) {
            int separator = line.indexOf('=');
            if (separator < 0) {
                continue;
            }
            String key = line.substring(0, separator).trim();
            String value = line.substring(separator + 1);
            if (key.equals("name")) {
                name = value;
            } else if (key.equals("description")) {
                description = value;
            } else if (key.equals("prefix")) {
                prefix = value;
            } else if (key.equals("suffix")) {
                suffix = value;
            } else if (key.equals("extra1")) {
                extra1 = value;
            } else if (key.equals("extra2")) {
                extra2 = value;
            } else if (key.equals("extra3")) {
                extra3 = value;
            } else if (key.equals("secret")) {
                secret = value;
            } else if (key.equals("digits")) {
                digits = length = toInt(value, digits);
            } else if (key.equals("periodSeconds")) {
                periodSeconds = toInt(value, periodSeconds);
            } else if (key.equals("timeMode")) {
                for (TimeMode mode : TimeMode.values()) {
                    if (mode.name().equals(value.trim())) {
                        timeMode = mode;
                    }
                }
            }
        }
    }

    public ClipSettings(AppRecord record) {
        this(record.totpParameterString);
    }

    private static int toInt(String value, int fallback) {
        try {
            return Integer.parseInt(value.trim());
        } catch (NumberFormatException e) {
            return fallback;
        }
    }
}
