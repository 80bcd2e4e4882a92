package com.dorrotro.android.client.core;

import com.dorrotro.android.client.utils.UserSelectionUI;

/**
 * Default {@link UserSelectionUI} of {@link com.dorrotro.android.client.utils.UserSelectionUIFactory}.
 */
public class DefaultUserSelectionUI implements UserSelectionUI {
}
