/*
 * Opens the try-FIDO screen as a blocking prompt and reports whether the user accepted it. It
 * fills the intent with a title, a description and a button label from UiConfig for the try-FIDO
 * view. It then returns whether the activity's result equals SUCCESS.
 */
package com.dorrotro.android.client.appsdk.common;

import android.content.Intent;

import com.dorrotro.android.client.appsdk.R;
import com.dorrotro.android.client.utils.ActivityProxy;
import com.dorrotro.android.client.utils.Outcome;
import com.dorrotro.android.client.utils.TryFidoActivity;
import com.dorrotro.android.client.utils.UIConfigTags;
import com.dorrotro.android.client.utils.UiConfig;

public class DefaultTryFidoUi implements ITryFidoUi {
    @Override
    public boolean openUI(ActivityProxy aActivity) {
        Intent intent  = aActivity.createIntent(TryFidoActivity.class);
        // Each text is read with its own config key, with the matching string resource passed
        // alongside.
        intent.putExtra("KEY_PROMPT_TEXT", UiConfig.getText(aActivity.getApplicationContext(), UIConfigTags.LEVELS_TRY_FIDO_VIEW, "try_fido_title", R.string.nnl_common_try_passwordless_description));
        intent.putExtra("KEY_PROMPT_SUB_TEXT", UiConfig.getText(aActivity.getApplicationContext(), UIConfigTags.LEVELS_TRY_FIDO_VIEW, "try_fido_description", R.string.nnl_common_try_passwordless_sub_description));
        intent.putExtra("KEY_POSITIVE_BUTTON", UiConfig.getText(aActivity.getApplicationContext(), UIConfigTags.LEVELS_TRY_FIDO_VIEW, "try_fido_button", R.string.nnl_common_try_passwordless));
        // Only Outcome.SUCCESS gives true, so every other outcome, such as a cancel, counts as
        // declined.
        return ((Outcome)aActivity.startActivityForResult(intent, null)).equals(Outcome.SUCCESS);
    }
}
