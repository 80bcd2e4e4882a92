/*
 * Carries one UAF extension between JSON and code: Gson maps the public fields by their names, and
 * the IExtension getters hand out id and data.
 */
package com.dorrotro.android.client.asm.api.uaf.json;

import com.dorrotro.android.client.extension.IExtension;
import com.google.gson.annotations.Expose;

/**
 * UAF extension: id, data (base64url or text) and fail_if_unknown.
 */
public class Extension implements IExtension {
    @Expose
    public String id;
    @Expose
    public String data;
    /**
     * Kept under its JSON key name, so Gson reads and writes fail_if_unknown without a rename.
     */
    @Expose
    public boolean fail_if_unknown;

    public Extension(final String id, final String data, final boolean fail_if_unknown) {
        this.id = id;
        this.data = data;
        this.fail_if_unknown = fail_if_unknown;
    }

    @Override
    public String getId() {
        return id;
    }

    @Override
    public String getData() {
        return data;
    }

    public boolean isFailIfUnknown() {
        return fail_if_unknown;
    }
}
