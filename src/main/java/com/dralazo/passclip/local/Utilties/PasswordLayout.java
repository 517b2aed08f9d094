/*
 * Lays out a stored password as a grid of 25 cells: the record's filler string rand is cut into 25
 * pieces, reordered by a sort table, and the password pieces are placed in the cells named by the
 * pattern. getPasswordType classifies a record (3 when TOTP parameters exist, 1 for the kana
 * policy, 2 for a four-digit numeric password without letters or symbols, else 0), resolveType can
 * replace type 1 with the stored bingo mode, and splitPassword reads pattern and sort table from
 * SettingStore before calling buildSplitParts. Pieces are two characters, or one for type 2; type
 * 3 regenerates password and filler from Totp, and type 1 turns each piece into hiragana.
 */
package com.dralazo.passclip.local.Utilties;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Locale;
import java.util.regex.Pattern;

import app.AppConfig;
import app.store.AppRecord;
import app.store.SettingStore;

/**
 *
 * 本位密码的切分
 *
 */
public final class PasswordLayout {

    /**
     * Bound to AppConfig's context when the layout object is built.
     */
    private final SettingStore store = new SettingStore(AppConfig.getContext());

    /**
     * @param romaji 罗马字符串
     * @return 平假名字符串
     */
    private String toHiragana(String romaji) {
        // Built on every call; only two-letter syllables are mapped, so any other piece, such as
        // digits, "**" or "n", is returned unchanged.
        var kanaMap = new HashMap<String, String>() {{

            put("ka", "か");
            put("ki", "き");
            put("ku", "く");
            put("ke", "け");
            put("ko", "こ");
            put("sa", "さ");
            put("si", "し");
            put("su", "す");
            put("se", "せ");
            put("so", "そ");
            put("ta", "た");
            put("ti", "ち");
            put("tu", "つ");
            put("te", "て");
            put("to", "と");
            put("na", "な");
            put("ni", "に");
            put("nu", "ぬ");
            put("ne", "ね");
            put("no", "の");
            put("ha", "は");
            put("hi", "ひ");
            put("hu", "ふ");
            put("he", "へ");
            put("ho", "ほ");
            put("ma", "ま");
            put("mi", "み");
            put("mu", "む");
            put("me", "め");
            put("mo", "も");
            put("ya", "や");
            put("yu", "ゆ");
            put("yo", "よ");
            put("ra", "ら");
            put("ri", "り");
            put("ru", "る");
            put("re", "れ");
            put("ro", "ろ");
            put("wa", "わ");
            put("wo", "を");
            put("ga", "が");
            put("gi", "ぎ");
            put("gu", "ぐ");
            put("ge", "げ");
            put("go", "ご");
            put("za", "ざ");
            put("zi", "じ");
            put("zu", "ず");
            put("ze", "ぜ");
            put("zo", "ぞ");
            put("da", "だ");
            put("di", "ぢ");
            put("du", "づ");
            put("de", "で");
            put("do", "ど");
            put("ba", "ば");
            put("bi", "び");
            put("bu", "ぶ");
            put("be", "べ");
            put("bo", "ぼ");
            put("pa", "ぱ");
            put("pi", "ぴ");
            put("pu", "ぷ");
            put("pe", "ぺ");
            put("po", "ぽ");
        }};

        var retVal = kanaMap.get(romaji);
        return retVal != null ? retVal : romaji;
    }

    /**
     * @param source 长字符串
     * @param match  正则表达式
     */
    private static boolean matchesPattern(String source, String match) {
        // find() matches anywhere, so with the one-character strings below this is a digit test.
        return Pattern.compile(match).matcher(source).find();
    }

    /**
     * 两个字符串是否都只由数字组成
     */
    private static boolean allDigits(String expected, String rand) {
        {
            // An empty string passes its loop, so two empty strings count as all digits.
            for (int i = 0; i < expected.length(); i++) {
                var actual = String.valueOf(expected.charAt(i));
                if (!matchesPattern(actual, "[0-9]")) {
                    return false;
                }
            }
        }
        {
            for (int i = 0; i < rand.length(); i++) {
                var actual = String.valueOf(rand.charAt(i));
                if (!matchesPattern(actual, "[0-9]")) {
                    return false;
                }
            }
        }
        return true;
    }

    public static int getPasswordType(AppRecord r) {

        var pwCount = r.password.length();
        var pwLower = r.pwPolicyLower.equals("1");
        var pwUpper = r.pwPolicyUpper.equals("1");
        var pwNumber = r.pwPolicyNumber.equals("1");
        var pwSymbol = r.pwPolicySymbolic.equals("1");
        var pwKana = r.pwPolicyKana.equals("1");

        if (!pwNumber) {
            // Without the number policy, a record still counts as numeric when both password and
            // filler contain only digits.
            pwNumber = allDigits(r.password, r.rand);
        }

        // A non-empty TOTP parameter string wins over every other policy.
        if (!r.totpParameterString.isEmpty()) {
            return 3;//加密码
        } else if (pwKana) {
            return 1;//五十音码
        } else if (pwNumber && pwCount == 4) {
            if (pwLower || pwUpper || pwSymbol) {
                return 0;//其他情况
            } else {
                return 2;//九宫格码
            }
        }

        return 0;//其他情况
    }

    public String[] splitPassword(AppRecord r, int type) {

        var pattern = store.getPattern();
        var sortTable = store.getSortTable();

        return buildSplitParts(r, pattern, sortTable, type);
    }

    public String[] buildSplitParts(AppRecord service, String pattern, String sortTable, int type) {

        // 基本信息
        String password = service.password;
        String rand = service.rand;

        // 密码类型
        int interval = 2;
        // One character per cell for type 2, two for every other type.
        if (type == 2) {//九宫格码
            interval = 1;
        }

        // 密码部分
        var parts = new ArrayList<String>();

        // 加密码
        if (type == 3
                && service.totpParameterString != null
                && !service.totpParameterString.isEmpty()
                && service.getTotp().digits > 0) {
            // Password and filler are replaced by a freshly generated code and its sequence, so
            // the grid changes as the code changes.
            var parameters = service.getTotp();
            password = Totp.generate(parameters);
            rand = Totp.generateSequence(password, parameters);
        }

        // 密码在乱数中的位置
        var patternCells = new ArrayList<>(Arrays.asList(pattern.split(",")));
        var sorttables = new ArrayList<>(Arrays.asList(sortTable.split(",")));
        if (patternCells.size() != 4) {
            patternCells.clear();
            sorttables.clear();
            for (int i = 0; i < 25; i++) {
                sorttables.add(String.valueOf(i + 1));
            }
            password = "";
            rand = "";
        }

        // 分割密码串
        var newRand = new ArrayList<String>();

        int length = rand.length();
        //rand
        int start = 0;
        int end;
        // Runs 25 times with start equal to i, so cell k takes characters interval*k up to
        // interval*(k+1) of rand. When rand runs short, a cell with one character left becomes
        // that character plus "*" (rand of length 49 ends with its last character and "*"), and an
        // empty cell becomes "**", or "*" when interval is 1.
        for (int i = 0; start < 25; i++) {
            end = interval * (start + 1);

            String str;
            if (length >= end) {
                str = rand.substring(interval * start, end);
            } else {
                str = "*";
                if (interval == 2) {
                    str = length == --end ? (rand.substring(length - 1) + "*") : "**";
                }
            }

            newRand.add(str);
            start = i + 1;
        }

        //password
        var newPassword = new ArrayList<String>();

        length = password.length();
        start = 0;
        // Yields at most one piece per pattern cell. With one character left over, the last piece
        // borrows the second character of the filler piece at the same index: "1234567" gives
        // "12", "34", "56" and "7" plus that character; a shorter password gives fewer pieces.
        for (int i = 0; start < patternCells.size(); i++) {
            end = interval * (start + 1);

            if (length >= end) {
                newPassword.add(password.substring(interval * start, end));
                start = i + 1;
            } else {
                if (interval == 2 && length == end - 1) {
                    newPassword.add(password.substring(length - 1) + newRand.get(start).substring(1));
                }
                break;
            }
        }

        // sortTable
        for (int i = 0; i < newPassword.size(); i++) {
            var nowIdx = Integer.parseInt(patternCells.get(i)) - 1;

            if ((Integer.parseInt(sorttables.get(nowIdx)) - 1) != i) {
                // 替换
                String target = String.format(Locale.JAPAN, "%02d", i + 1);
                int targetIdx = sorttables.indexOf(target);

                String source = sorttables.get(nowIdx);
                sorttables.set(nowIdx, sorttables.get(targetIdx));
                sorttables.set(targetIdx, source);
            }
        }

        // 排序
        for (String sorttable : sorttables) {
            // Cell k shows filler piece number sortTable[k], turning the 1-based entries into
            // indexes into newRand.
            int index = Integer.parseInt(sorttable) - 1;

            parts.add(newRand.get(index));
        }

        // 混合乱数和密码
        for (int i = 0; i < newPassword.size(); i++) {
            int index = Integer.parseInt(patternCells.get(i)) - 1;

            // Password pieces overwrite the filler in their pattern cells.
            parts.set(index, newPassword.get(i));
        }

        String[] retVal = parts.toArray(new String[0]);

        // 五十音码
        if (type == 1) {
            for (int i = 0; i < retVal.length; i++) {
                retVal[i] = toHiragana(retVal[i]);
            }
        }
        return retVal;
    }

    public int resolveType(AppRecord r) {
        int type = getPasswordType(r);
        if (type == 1) {
            // The stored bingo mode must be a decimal integer string, or parseInt throws
            // NumberFormatException.
            type = Integer.parseInt(store.getBingoMode());
        }

        return type;
    }

}
