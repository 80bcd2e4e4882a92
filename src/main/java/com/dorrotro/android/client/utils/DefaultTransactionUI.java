package com.dorrotro.android.client.utils;

import android.content.Intent;
import android.util.Base64;

import com.dorrotro.android.common.R;

import java.util.Map;

/**
 * Default transaction confirmation UI
 */
public class DefaultTransactionUI implements ITransactionUI{

    public DefaultTransactionUI() {
    }

    @Override
    public Outcome openUI(ActivityProxy activityProxy, String promtContent, String promtContentType, Map<String, String> extensions) {

        if (!activityProxy.hasActivity())
            throw new IllegalArgumentException("Caller Activity is required for showing Transaction UI");

        Intent intent = activityProxy.createIntent(ConfirmationActivity.class);

        if (!promtContentType.equals("image/png")) {
            byte[] data = Base64.decode(promtContent, Base64.URL_SAFE | Base64.NO_PADDING | Base64.NO_WRAP);
            String decodedTransaction = new String(data, Charsets.utf8Charset);

            intent.putExtra(ConfirmationActivity.KEY_PROMPT_TEXT, UiConfig.getText(
                    activityProxy.getApplicationContext(), UIConfigTags.LEVELS_TRANS_CONFIRMATION_VIEW,
                    "transaction_title", R.string.nnl_transaction_title));

            intent.putExtra(ConfirmationActivity.KEY_PROMPT_SUB_TEXT, decodedTransaction);
        } else {
            intent.putExtra(ConfirmationActivity.KEY_PROMPT_IMG_64, promtContent);
        }
        intent.putExtra(ConfirmationActivity.KEY_SHOW_WHEN_LOCKED, extensions != null ?
                Boolean.parseBoolean(extensions.get(ConfirmationActivity.KEY_SHOW_WHEN_LOCKED)) : false);

        return (Outcome) activityProxy.startActivityForResult(intent, null);
    }

}
