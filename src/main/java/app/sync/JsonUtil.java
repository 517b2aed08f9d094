package app.sync;

import d.a.a_2;
import d.a.b_2;
import d.a.c_2;
import d.a.f;

public class JsonUtil {
    /**
     * Returns the first element at the path, so a path that ends on an array yields only its first
     * item.
     */
    public static Object getValue(c_2 obj, String path) {
        a_2 arr = getArray(obj, path);
        return arr != null ? arr.b(0) : null;
    }

    /**
     * A slash-separated path, where a leading "/" is ignored. An array met along the way continues
     * through its first element, and a scalar ends the walk, so any further segment returns null.
     * A scalar result is wrapped in a one-element array.
     */
    public static a_2 getArray(c_2 obj, String path) {
        if (path.startsWith("/"))
            path = path.replaceFirst("/", "");
        String[] segments = path.split("/");
        Object node = null;
        c_2 o = obj;
        for (String seg : segments) {
            if (o == null) return null;
            node = o.j(seg);
            if (node == null) return null;
            if (node instanceof c_2) {
                o = (c_2) node;
            } else if (node instanceof a_2) {
                o = asObject(node);
            } else {
                node = o.n(seg);
                o = null;
            }
        }
        if (node != null) {
            if (node instanceof a_2) return (a_2) node;
            a_2 r = new a_2();
            r.f(node);
            return r;
        }
        return null;
    }

    private static c_2 asObject(Object value) {
        if (value == null) return null;
        if (value instanceof c_2) return (c_2) value;
        if (value instanceof a_2) return asObject(((a_2) value).b(0));
        return null;
    }

    /**
     * Malformed or null input returns null instead of throwing.
     */
    public static c_2 parseJson(String json) {
        try {
            return f.c(json);
        } catch (b_2 e) {
            return null;
        } catch (NullPointerException e) {
            return null;
        }
    }

    public static String escapeHtml(String text) {
        // Ampersands are replaced first so the entities added afterwards are not escaped twice.
        return text != null
                ? text.replaceAll("&", "&amp;")
                .replaceAll("<", "&lt;")
                .replaceAll(">", "&gt;")
                .replaceAll("\"", "&quot;")
                .replaceAll("'", "&#39;")
                : text;
    }

    public static String unescapeHtml(String text) {
        // Reverses only the apostrophe entities, not the other entities produced by escapeHtml.
        return text != null ? text.replaceAll("&#39;", "'").replaceAll("&#039;", "'") : text;
    }
}
