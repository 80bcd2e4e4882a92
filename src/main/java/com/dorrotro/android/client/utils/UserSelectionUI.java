package com.dorrotro.android.client.utils;

/**
 * UI letting the user choose among several user accounts; created by {@link UserSelectionUIFactory}.
 */
public interface UserSelectionUI {
}
