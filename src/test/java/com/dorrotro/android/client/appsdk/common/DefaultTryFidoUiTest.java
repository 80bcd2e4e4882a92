package com.dorrotro.android.client.appsdk.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import com.dorrotro.android.client.utils.ActivityProxy;
import com.dorrotro.android.client.utils.FreshProcess;
import com.dorrotro.android.client.utils.TryFidoActivity;
import com.dorrotro.android.common.R;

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
        FreshProcess.reset();
    }

    private FutureTask<Boolean> answer;

    /** Opens the factory's try-FIDO UI on a background thread and returns the dialog of the TryFidoActivity it starts. */
    private Dialog openUI() throws InterruptedException {
        Activity caller = Robolectric.buildActivity(Activity.class).setup().get();
        ActivityProxy proxy = ActivityProxy.createFromActivity(caller);
        answer = new FutureTask<>(() -> TryFidoUiFactory.getInstance().createTryFidoUiInstance().openUI(proxy));
        new Thread(answer).start();

        Intent started = null;
        for (int i = 0; i < 500 && started == null; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            started = shadowOf(caller).getNextStartedActivity();
            if (started == null)
                Thread.sleep(10);
        }
        assertNotNull("TryFidoActivity not started", started);
        Robolectric.buildActivity(TryFidoActivity.class, started).setup();
        return ShadowDialog.getLatestDialog();
    }

    @Test
    public void acceptingTriesFido() throws Exception {
        Dialog dialog = openUI();
        assertEquals(dialog.getContext().getString(com.dorrotro.android.client.appsdk.R.string.nnl_common_try_passwordless_description),
                ((TextView) dialog.findViewById(R.id.try_fido_title)).getText().toString());
        dialog.findViewById(R.id.try_fido_button).performClick();
        assertTrue(answer.get(5, TimeUnit.SECONDS));
    }

    @Test
    public void decliningDoesNot() throws Exception {
        openUI().findViewById(R.id.decline_button).performClick();
        assertFalse(answer.get(5, TimeUnit.SECONDS));
    }
}
