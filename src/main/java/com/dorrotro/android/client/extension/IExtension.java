package com.dorrotro.android.client.extension;

/**
 * A FIDO extension: an identifier and its data
 */
public interface IExtension {

    /**
     * @return the extension identifier
     */
    String getId();

    /**
     * @return the extension data, or null if not set
     */
    String getData();
}
