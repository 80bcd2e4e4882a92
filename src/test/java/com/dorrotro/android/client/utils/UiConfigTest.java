package com.dorrotro.android.client.utils;

import static org.junit.Assert.assertEquals;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.widget.TextView;

import org.robolectric.RuntimeEnvironment;

import com.dorrotro.android.common.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Field;

@RunWith(RobolectricTestRunner.class)
public class UiConfigTest {

    @Before
    public void resetStatics() {
        FreshProcess.reset();
    }

    /**
     * Nulls the config added here once more after the test, as well as in FreshProcess before the
     * next one.
     */
    @After
    public void dropConfig() throws ReflectiveOperationException {
        Field field = UiConfig.class.getDeclaredField("defaultConfig");
        field.setAccessible(true);
        field.set(null, null);
    }

    @Test
    public void configTextsAndStylesApplyToTheConfirmationScreen() {
        Context context = RuntimeEnvironment.getApplication();
        UiConfig.addUiConfig(context, "{\"styles\": {\"sub_title\": {\"text_color\": \"#00FF00\"}},"
                + " \"views\": {\"fido\": {\"views\": {\"trans_confirmation_view\": {"
                + "   \"strings\": {\"transaction_positive_button\": \"Approve\", \"transaction_title\": \"Sign the payment\"},"
                + "   \"styles\": {\"title\": {\"text_color\": \"#FF0000\"}}}}}}}", false);

        assertEquals("Sign the payment", UiConfig.getText(context, UIConfigTags.LEVELS_TRANS_CONFIRMATION_VIEW,
                "transaction_title", R.string.nnl_transaction_title));
        // The text is set only under trans_confirmation_view, so at LEVELS_PIN_VIEW the resource
        // string is used.
        assertEquals(context.getString(R.string.nnl_transaction_title), UiConfig.getText(context, UIConfigTags.LEVELS_PIN_VIEW,
                "transaction_title", R.string.nnl_transaction_title));

        Intent intent = new Intent(context, ConfirmationActivity.class);
        intent.putExtra(ConfirmationActivity.KEY_PROMPT_TEXT, "Title");
        intent.putExtra(ConfirmationActivity.KEY_PROMPT_SUB_TEXT, "Details");
        ActivityInOutParams.publish(null, intent);
        Robolectric.buildActivity(ConfirmationActivity.class, intent).setup();
        Dialog dialog = ShadowDialog.getLatestDialog();

        // The configured transaction_positive_button text replaces the button label.
        assertEquals("Approve", ((TextView) dialog.findViewById(R.id.tv_authorize_text)).getText().toString());
        // "#FF0000" at the screen's own level gives Color.RED, and "#00FF00" from the level above
        // gives Color.GREEN.
        assertEquals(Color.RED, ((TextView) dialog.findViewById(R.id.confirmation_title)).getCurrentTextColor());
        // a style missing at the screen's level comes from the level above
        assertEquals(Color.GREEN, ((TextView) dialog.findViewById(R.id.confirmation_sub_title)).getCurrentTextColor());
    }
}
