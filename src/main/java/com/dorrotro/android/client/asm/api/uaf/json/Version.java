/*
 * Value type for a UAF version, compared and hashed by major and minor and printed as major.minor.
 */
package com.dorrotro.android.client.asm.api.uaf.json;

import com.google.gson.annotations.Expose;

/**
 * UAF protocol version (major, minor).
 */
public class Version {
    @Expose
    public short major;
    @Expose
    public short minor;

    public Version(final short major, final short minor) {
        this.major = major;
        this.minor = minor;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof Version)) return false;
        Version version = (Version) o;
        return major == version.major && minor == version.minor;
    }

    @Override
    public int hashCode() {
        // Agrees with equals; version 1.0 hashes to 31 * 1 + 0 = 31 and prints as 1.0.
        return 31 * major + minor;
    }

    @Override
    public String toString() {
        return major + "." + minor;
    }
}
