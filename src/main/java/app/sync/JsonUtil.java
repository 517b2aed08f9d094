/*
 * Resolves slash-separated paths inside org.json trees, parses JSON text without throwing and
 * escapes HTML entities. getArray walks one key per segment, enters the first element of any array
 * it meets and wraps the hit as an array; getValue unwraps that first element.
 */
package app.sync;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class JsonUtil {
    public static Object getValue(JSONObject obj, String path) {
        JSONArray arr = getArray(obj, path);
        return arr != null ? arr.opt(0) : null;
    }

    /**
     * Example: for {"a":[{"b":5}]} and "/a/b", the array under "a" is entered through its first
     * object, then "b" is read as the string "5" and returned as ["5"].
     */
    public static JSONArray getArray(JSONObject obj, String path) {
        if (path.startsWith("/"))
            path = path.replaceFirst("/", "");
        String[] segments = path.split("/");
        Object node = null;
        JSONObject o = obj;
        for (String seg : segments) {
            if (o == null) return null;
            node = o.opt(seg);
            if (node == null) return null;
            if (node instanceof JSONObject) {
                o = (JSONObject) node;
            } else if (node instanceof JSONArray) {
                o = asObject(node);
            } else {
                // Scalars come back as strings, which is why callers cast getValue results to
                // String; clearing o makes any further segment return null.
                node = o.optString(seg, null);
                o = null;
            }
        }
        if (node != null) {
            if (node instanceof JSONArray) return (JSONArray) node;
            JSONArray r = new JSONArray();
            r.put(node);
            return r;
        }
        return null;
    }

    private static JSONObject asObject(Object value) {
        if (value == null) return null;
        if (value instanceof JSONObject) return (JSONObject) value;
        // Only the first element of a nested array is followed; later elements are never searched.
        if (value instanceof JSONArray) return asObject(((JSONArray) value).opt(0));
        return null;
    }

    /**
     * Malformed text and null input both yield null instead of an exception.
     */
    public static JSONObject parseJson(String json) {
        try {
            return new JSONObject(json);
        } catch (JSONException e) {
            return null;
        } catch (NullPointerException e) {
            return null;
        }
    }

    public static String escapeHtml(String text) {
        // Ampersands are replaced first, so the entities added by the later replacements are not
        // escaped again.
        return text != null
                ? text.replaceAll("&", "&amp;")
                .replaceAll("<", "&lt;")
                .replaceAll(">", "&gt;")
                .replaceAll("\"", "&quot;")
                .replaceAll("'", "&#39;")
                : text;
    }

    public static String unescapeHtml(String text) {
        // Only the two apostrophe forms are reversed; every other entity is left as it is.
        return text != null ? text.replaceAll("&#39;", "'").replaceAll("&#039;", "'") : text;
    }
}
