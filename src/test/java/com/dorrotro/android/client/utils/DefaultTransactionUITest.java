/*
 * Tests the default transaction confirmation UI. openUI runs on a background task and shows a
 * dialog in ConfirmationActivity with the transaction text, then returns an Outcome for the
 * positive button, the negative button, or inactivity. The answer task and the caller are fields
 * set by openUI and read by outcome and by the tests.
 */
package com.dorrotro.android.client.utils;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.os.Looper;
import android.util.Base64;
import android.widget.TextView;

import com.dorrotro.android.common.R;
import com.dorrotro.android.host.Background;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class DefaultTransactionUITest {

    @Before
    public void resetStatics() {
        FreshProcess.reset();
    }

    /**
     * Set by each openUI call and read by outcome.
     */
    private FutureTask<Outcome> answer;
    private Activity caller;

    /** Runs openUI of the factory's UI on a background thread and builds the ConfirmationActivity it starts. */
    private ActivityController<ConfirmationActivity> openUI(String transaction) {
        caller = Robolectric.buildActivity(Activity.class).setup().get();
        ActivityProxy proxy = ActivityProxy.createFromActivity(caller);
        // openUI receives the text as URL-safe Base64 without padding or line breaks, with
        // text/plain as its type.
        String content = Base64.encodeToString(transaction.getBytes(StandardCharsets.UTF_8),
                Base64.URL_SAFE | Base64.NO_PADDING | Base64.NO_WRAP);
        // openUI blocks until the user answers or time runs out, so it runs off the main thread.
        answer = Background.start(() -> TransactionUIFactory.getInstance().createTransactionUIInstance()
                .openUI(proxy, content, "text/plain", null));
        return Background.startedActivity(caller, ConfirmationActivity.class);
    }

    private Outcome outcome() throws Exception {
        // Waits at most 5 s for the result.
        return answer.get(5, TimeUnit.SECONDS);
    }

    @Test
    public void positiveButtonConfirmsTheShownTransaction() throws Exception {
        ActivityController<ConfirmationActivity> controller = openUI("Pay 10 EUR to Alice");
        Dialog dialog = ShadowDialog.getLatestDialog();
        // The title comes from the nnl_transaction_title resource; the subtitle is the decoded
        // transaction text.
        assertEquals(caller.getString(R.string.nnl_transaction_title),
                ((TextView) dialog.findViewById(R.id.confirmation_title)).getText().toString());
        assertEquals("Pay 10 EUR to Alice", ((TextView) dialog.findViewById(R.id.confirmation_sub_title)).getText().toString());

        dialog.findViewById(R.id.authorize_button).performClick();
        // closing reports SYSTEM_CANCELED, which must not replace the user's answer
        controller.pause().stop().destroy();
        // The click's SUCCESS is the result, even though the activity was destroyed afterwards.
        assertEquals(Outcome.SUCCESS, outcome());
    }

    @Test
    public void negativeButtonCancels() throws Exception {
        openUI("Pay 20 EUR");
        ShadowDialog.getLatestDialog().findViewById(R.id.decline_button).performClick();
        assertEquals(Outcome.CANCELED, outcome());
    }

    @Test
    public void inactivityTimesOut() throws Exception {
        openUI("Pay 30 EUR");
        // The main looper is idled 1 ms past the configured inactivityTimeout, so the timeout has
        // passed.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(
                AppSDKConfig.getInstance(caller).get(AppSDKConfig.Key.inactivityTimeout).getAsInt() + 1));
        assertEquals(Outcome.TIMEOUT, outcome());
    }
}
