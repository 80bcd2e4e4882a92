package com.dorrotro.android.client.utils;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.dorrotro.android.client.asm.api.uaf.json.Extension;

/**
 * Encodes exception into UAF message extension
 */
public class ExceptionEncoder {

    /**
     * Adds exception extension
     * @param msg UAF message
     * @param e exception
     * @return modified UAF message
     */
    public static JsonObject addExceptionExtension(JsonObject msg, Throwable e)
    {
        if (msg == null)
            msg = new JsonObject();
        JsonArray exts = msg.getAsJsonArray("exts");
        if (exts == null)
            exts = new JsonArray();
        else // Skip if exists
        {
            for (JsonElement extElement : exts) {
                Extension ext = new Gson().fromJson(extElement, Extension.class);
                if (ext.id.equals("dorrotro.exception")) // already set
                    return msg;
            }
            msg.remove("exts"); // will be replaced by the new one
        }

        Extension ext = createExceptionExtension(e);
        exts.add(new Gson().toJsonTree(ext, Extension.class));
        msg.add("exts", exts);
        return msg;
    }

    /**
     * Creates extension object
     * @param e exception
     * @return extension
     */
    public static Extension createExceptionExtension(Throwable e)
    {
        ExceptionDescriptor ed = new ExceptionDescriptor(e.getClass().getName(), e.getMessage());
        new ExceptionCause(e.getMessage());

        Throwable cause = e.getCause();
        for (int i = 0; i < 10 && cause != null; ++i, cause = cause.getCause()) {
            new ExceptionCause(cause.getMessage());
        }

        // If the chain is too long
        if (cause != null) {
            new ExceptionCause("....");
        }

        String data = new Gson().toJson(ed, ExceptionDescriptor.class);
        Extension ext = new Extension("dorrotro.exception", data, false);

        return ext;
    }

    /**
     * Describes an exception cause
     */
    static class ExceptionCause {
        public ExceptionCause(String message) {
        }
    }

    /**
     * Describes an exception; serialized into the extension data
     */
    static class ExceptionDescriptor {
        public ExceptionDescriptor(String type, String message) {
        }
    }
}
