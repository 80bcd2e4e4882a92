/*
 * Checks that the try-FIDO UI from TryFidoUiFactory reports the user's choice in its dialog: the
 * try button yields true and the decline button yields false. openUI starts the UI's openUI call
 * on a background thread, keeps its future in the answer field and returns the dialog shown. Each
 * test clicks one button and then reads that future.
 */
package com.dorrotro.android.client.appsdk.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;
import android.widget.TextView;

import com.dorrotro.android.client.utils.ActivityProxy;
import com.dorrotro.android.client.utils.FreshProcess;
import com.dorrotro.android.client.utils.TryFidoActivity;
import com.dorrotro.android.common.R;
import com.dorrotro.android.host.Background;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class DefaultTryFidoUiTest {

    @Before
    public void resetStatics() {
        // Static state is cleared before every test, so an instance that getInstance keeps cannot
        // carry over from an earlier test.
        FreshProcess.reset();
    }

    /**
     * Set by openUI and read by the test that called it, so openUI must run first.
     */
    private FutureTask<Boolean> answer;

    /** Opens the factory's try-FIDO UI on a background thread and returns the dialog of the TryFidoActivity it starts. */
    private Dialog openUI() {
        Activity caller = Robolectric.buildActivity(Activity.class).setup().get();
        ActivityProxy proxy = ActivityProxy.createFromActivity(caller);
        // The call runs off the main thread, which stays free to show the dialog; its Boolean
        // arrives later through the FutureTask.
        answer = Background.start(() -> TryFidoUiFactory.getInstance().createTryFidoUiInstance().openUI(proxy));
        // Brings up the TryFidoActivity that the call starts from caller, so that its dialog is
        // the latest one ShadowDialog has seen.
        Background.startedActivity(caller, TryFidoActivity.class);
        return ShadowDialog.getLatestDialog();
    }

    @Test
    public void acceptingTriesFido() throws Exception {
        Dialog dialog = openUI();
        assertEquals(dialog.getContext().getString(com.dorrotro.android.client.appsdk.R.string.nnl_common_try_passwordless_description),
                ((TextView) dialog.findViewById(R.id.try_fido_title)).getText().toString());
        dialog.findViewById(R.id.try_fido_button).performClick();
        // The 5-second limit fails the test instead of hanging if the click never completes the
        // background call.
        assertTrue(answer.get(5, TimeUnit.SECONDS));
    }

    @Test
    public void decliningDoesNot() throws Exception {
        openUI().findViewById(R.id.decline_button).performClick();
        assertFalse(answer.get(5, TimeUnit.SECONDS));
    }
}
