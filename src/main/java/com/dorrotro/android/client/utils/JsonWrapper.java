/*
 * Wraps a JSON tree in which each object under a "views" member is a named level, and parent links
 * let lookups climb back up. searchDown follows a path of level names and keeps the deepest value
 * it finds. searchUp walks from a level toward the root. mergeJsonObjectsRecursively changes this
 * tree in place.
 */
package com.dorrotro.android.client.utils;

import androidx.annotation.NonNull;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.List;
import java.util.Set;

public class JsonWrapper {

    public enum Key {
        level, styles, strings, images, views
    }


    private final JsonElement element;
    /**
     * Set only on wrappers created by getLevel; it is null for the root and for wrappers from
     * getChildWrapper, so searchUp stops there.
     */
    private final JsonWrapper parent;

    public JsonWrapper(@NonNull JsonElement element) {
        this(element, null);
    }

    private JsonWrapper(@NonNull JsonElement element, JsonWrapper parent) {
        this.element = element;
        this.parent = parent;
    }

    private JsonWrapper getChildWrapper(String key) {
        if (!element.isJsonObject()) {
            return null;
        }
        JsonObject jo = element.getAsJsonObject();
        JsonElement e = jo.get(key);
        if (e == null) {
            return null;
        }
        return new JsonWrapper(e);
    }

    private JsonElement getNestedElement(String key, String nestedKey) {
        if (!element.isJsonObject()) {
            return null;
        }
        JsonObject jo = element.getAsJsonObject();
        JsonElement e = jo.get(key);
        if (e == null || !e.isJsonObject()) {
            return null;
        }
        jo = e.getAsJsonObject();
        return jo.get(nestedKey);
    }

    /**
     * Searches depth first through the "views" object in key order, descending into each object
     * member's own "views". It returns the first level whose key equals name, at any depth, and
     * skips members that are not objects.
     */
    public JsonWrapper getLevel(String name) {
        if (name == null) {
            return null;
        }
        if (!element.isJsonObject()) {
            return null;
        }
        JsonObject jo = element.getAsJsonObject();
        JsonElement e = jo.get(Key.views.name());
        if (e == null || !e.isJsonObject()) {
            return null;
        }
        jo = e.getAsJsonObject();
        Set<String> keys = jo.keySet();
        for (String key : keys) {
            e = jo.get(key);
            if (!e.isJsonObject()) {
                continue;
            }
            JsonWrapper wrapper = new JsonWrapper(e, this);
            if (key.equals(name)) {
                return wrapper;
            }
            wrapper = wrapper.getLevel(name);
            if (wrapper != null) {
                return wrapper;
            }
        }
        return null;
    }

    /**
     * Object values in the source merge into matching target objects; any other source value
     * replaces the target's. For example, target {a:{x:1}} merged with {a:{y:2},b:3} becomes
     * {a:{x:1,y:2},b:3}.
     */
    public void mergeJsonObjectsRecursively(JsonWrapper source) {
        if (!source.element.isJsonObject()) {
            return;
        }
        JsonObject sourceJo = source.element.getAsJsonObject();
        Set<String> keys = sourceJo.keySet();
        for (String key : keys) {
            JsonWrapper childSourceWrapper = source.getChildWrapper(key);
            if (childSourceWrapper.element.isJsonObject()) {
                JsonWrapper childTargetWrapper = getChildWrapper(key);
                if (childTargetWrapper != null) {
                    childTargetWrapper.mergeJsonObjectsRecursively(childSourceWrapper);
                    if (element.isJsonObject()) {
                        element.getAsJsonObject().add(key, childTargetWrapper.element);
                    }
                    continue;
                }
            }
            if (element.isJsonObject()) {
                element.getAsJsonObject().add(key, childSourceWrapper.element);
            }
        }
    }

    /**
     * An empty path returns this level's value. For path [a,b], root then a then b are checked,
     * and the deepest non-null value wins. If b is missing, a's lookup returns null, so the root's
     * value is returned.
     */
    public JsonElement searchDown(List<String> levelNames, String key, String nestedKey) {
        if (levelNames == null) {
            return null;
        }
        JsonElement result = getNestedElement(key, nestedKey);
        if (levelNames.isEmpty()) {
            return result;
        }
        String name = levelNames.get(0);
        JsonWrapper child = getLevel(name);
        if (child == null) {
            return null;
        }
        JsonElement e = child.searchDown(levelNames.subList(1, levelNames.size()), key, nestedKey);
        if (e != null) {
            return e;
        }
        return result;
    }

    /**
     * Returns the first non-null value from this level up through its parents, or null once the
     * root is passed.
     */
    public JsonElement searchUp(String key, String nestedKey) {
        if (nestedKey == null) {
            return null;
        }
        JsonElement result = getNestedElement(key, nestedKey);
        if ((result == null) && (parent != null)) {
            return parent.searchUp(key, nestedKey);
        }
        return result;
    }
}
