/*
 * Launches TransactionActivity with the transaction content, its type and a show-when-locked flag
 * as intent extras, and returns the Outcome that ActivityStarter gives back for that launch.
 */
package com.dorrotro.android.client.core;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.dorrotro.android.client.utils.ActivityStarter;
import com.dorrotro.android.client.utils.Outcome;

import java.util.Map;

public class DefaultTransactionUI {

    public Outcome openUI(final Context context, final String transaction, final String transactionType, Map<String, String> parameters) {
        Intent intent = new Intent(context, TransactionActivity.class);
        // Android rejects starting an activity from a non-Activity context, such as an application
        // or service context, unless a new task is requested.
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        intent.putExtra(TransactionActivity.TRANSACTION, transaction);
        intent.putExtra(TransactionActivity.TRANSACTION_TYPE, transactionType);
        // Boolean.valueOf is true only for "true" in any letter case, so a null map, a missing key
        // or "yes" all give false.
        boolean showWhenLocked = parameters != null ? Boolean.valueOf(parameters.get("KEY_SHOW_WHEN_LOCKED")) : false;
        intent.putExtra(TransactionActivity.KEY_SHOW_WHEN_LOCKED, showWhenLocked);
        return (Outcome) ActivityStarter.startActivityForResult(context, intent, null, 60000);
    }
}
