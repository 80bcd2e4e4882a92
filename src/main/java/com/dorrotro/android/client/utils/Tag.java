package com.dorrotro.android.client.utils;

import java.util.HashMap;

/**
 * This class simplifies access to the layout tags.
 * <p>
 * It reads the "tag" from the view, splits it to the list of the name-value pairs and allows to access the values by their keys.
 * The names are predefined in the {@link JsonWrapper.Key}.
 */
public class Tag {
    private final HashMap<JsonWrapper.Key, String> map = new HashMap<>();

    /**
     * Initializes the name-value pairs based on the given tag string.
     * @param tag tag associated with a View.
     */
    public Tag(String tag) {
        if(tag != null) {
            for (JsonWrapper.Key key : JsonWrapper.Key.values()) {
                if(tag.contains(key.name())) {
                    try {
                        map.put(key, tag.split(key.name() + ":")[1].split(";")[0]);
                    } catch (IndexOutOfBoundsException e) {
                        Logger.e("Tag", "Tag parsing error: Unable to parse view tag.", e);
                    }
                }

            }
        }
    }

    /**
     * Returns the value stored for the given name.
     * @param key name
     * @return value for the corresponding name
     */
    public String getValue(JsonWrapper.Key key) {
        return map.get(key);
    }
}
