/*
 * Converts objects to and from JSON with Gson, parsing into the runtime class of the calling
 * object.
 */
package com.garletra.uaf.ver0100.message;

import com.google.gson.GsonBuilder;

public class UafJson {

    protected Object fromJson(String source) {
        return new GsonBuilder().create().fromJson(source, this.getClass());
    }

    public String stringify() {
        return  new GsonBuilder().create().toJson(this);
    }
}
