/*
 * Shapes the report tree, where each node is an object with optional viewId, tags and a childViews
 * array: merge grows it, clean prunes it and isSame compares two trees. put rethrows JSONException
 * as an unchecked exception, so callers need no try block.
 */
package util;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Builds and compares the view trees that the tracker reports.
 */
public final class JsonUtils {

    public static boolean isSame(JSONObject a, JSONObject b) {
        // Two nulls are the same; otherwise the serialized texts must match, so equal content
        // written in a different key order may compare unequal.
        return a == null ? b == null : b != null && a.toString().equals(b.toString());
    }

    // Appends child to the parent's childViews
    public static void merge(JSONObject parent, JSONObject child) {
        JSONArray children = parent.optJSONArray("childViews");
        if (children == null) {
            children = new JSONArray();
            put(parent, "childViews", children);
        }
        children.put(child);
    }

    public static void putId(JSONObject o, String id) {
        put(o, "viewId", id);
    }

    public static void putTags(JSONObject o, List<String> tags) {
        put(o, "tags", new JSONArray(tags));
    }

    // Drops, at every level, the children that hold neither a viewId nor tags
    public static void clean(JSONObject data) {
        JSONArray children = data.optJSONArray("childViews");
        if (children == null) {
            return;
        }
        JSONArray kept = new JSONArray();
        for (int i = 0; i < children.length(); i++) {
            JSONObject child = children.optJSONObject(i);
            // A child with neither key is dropped with its whole subtree, even if a node deeper
            // down has an id; kept children are pruned before being added.
            if (child != null && (child.has("viewId") || child.has("tags"))) {
                clean(child);
                kept.put(child);
            }
        }
        put(data, "childViews", kept);
    }

    static void put(JSONObject o, String key, Object value) {
        try {
            o.put(key, value);
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
    }
}
