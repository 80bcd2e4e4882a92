/*
 * Checks that SelectAndRemember shows the selection screen on its first call and that a later call
 * returns the remembered choice without starting any activity. It reuses the helpers of
 * SelectAuthenticatorActivityTest to build two choices and to run the first, blocking call on a
 * worker thread.
 */
package com.dorrotro.android.uaf.framework.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.widget.ListView;

import com.dorrotro.android.client.utils.AuthenticatorFilterInParams;
import com.dorrotro.android.client.utils.AuthenticatorFilterOutParams;
import com.dorrotro.android.client.utils.FreshProcess;
import com.dorrotro.android.client.utils.IAuthenticatorFilter;
import com.dorrotro.android.mfac.uaf.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class SelectAndRememberTest {

    @Before
    public void resetStatics() {
        // The test relies on no choice being remembered when it starts, or the first call would
        // not show a screen.
        FreshProcess.reset();
    }

    @Test
    public void theNextAuthenticationTakesTheRememberedChoice() throws Exception {
        AuthenticatorFilterInParams params = SelectAuthenticatorActivityTest.twoChoices(IAuthenticatorFilter.OperationType.Auth);

        // process blocks until the screen is answered, so it runs inside a FutureTask on another
        // thread while this thread clicks.
        FutureTask<AuthenticatorFilterOutParams> first = new FutureTask<>(() -> new SelectAndRemember().process(params));
        ListView list = SelectAuthenticatorActivityTest.startSelection(first).findViewById(R.id.auth_list_view);
        // Row 1 is the Fingerprint choice, so that list is what must be remembered.
        shadowOf(list).performItemClick(1);
        assertSame(params.authenticators.get(1), first.get(5, TimeUnit.SECONDS).mAuthenticators.get(0));

        // No selection screen this time
        AuthenticatorFilterOutParams second = new SelectAndRemember().process(params);
        // A null here means the second call started no selection screen and returned at once with
        // the stored choice.
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
        assertEquals(1, second.mAuthenticators.size());
        assertSame(params.authenticators.get(1), second.mAuthenticators.get(0));
    }
}
