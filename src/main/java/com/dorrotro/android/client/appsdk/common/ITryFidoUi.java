package com.dorrotro.android.client.appsdk.common;

import com.dorrotro.android.client.utils.ActivityProxy;

/**
 * Offers the user to try passwordless (FIDO) sign-in; created by {@link TryFidoUiFactory}.
 */
public interface ITryFidoUi {

    /**
     * @param aActivity proxy of the caller
     * @return true if the user accepted
     */
    boolean openUI(ActivityProxy aActivity);
}
