package com.dorrotro.android.client.appsdk_plus;

import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.annotations.Expose;

/**
 * Registration data to change on the server (UPDATE_REG), e.g. the name of the registration.
 */
public class RegData {
    @Expose public String authenticatorName;

    /**
     * @return the changes as sent in the regData of the request
     */
    public JsonArray toJsonArray() {
        JsonArray array = new JsonArray();
        array.add(new GsonBuilder().excludeFieldsWithoutExposeAnnotation().create().toJsonTree(this));
        return array;
    }
}
