package com.dorrotro.android.client.extension;

import java.util.List;

/**
 * List of FIDO extensions handed to the extension processors
 */
public interface IExtensionList {

    /**
     * Adds an extension, replacing one with the same identifier
     */
    void addExtension(String id, String data, boolean fail_if_unknown);

    /**
     * @return the extension with the given identifier, or null
     */
    IExtension getExtension(String id);

    /**
     * Removes the extension with the given identifier
     */
    void removeExtension(String id);

    /**
     * @return the extensions
     */
    List<? extends IExtension> getExtensions();
}
