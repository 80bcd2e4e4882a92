package com.dorrotro.android.client.utils;

import java.util.Map;

/**
 * Shows the transaction text or image to the user and returns the user's answer.
 * See {@link TransactionUIFactory}.
 */
public interface ITransactionUI {

    /**
     * @param activityProxy proxy of the caller
     * @param promtContent base64url encoded transaction text, or the image for "image/png"
     * @param promtContentType content type of the transaction
     * @param extensions extra parameters, e.g. KEY_SHOW_WHEN_LOCKED
     * @return {@link Outcome#SUCCESS} if the user confirmed the transaction
     */
    Outcome openUI(ActivityProxy activityProxy, String promtContent, String promtContentType, Map<String, String> extensions);
}
