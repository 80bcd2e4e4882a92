/*
 * Tests the selection screen that UIAuthenticatorFilter starts, and provides helpers that other
 * tests reuse. twoChoices builds filter input with a PIN choice at index 0 and a Fingerprint
 * choice at index 1, plus a caller activity proxy. startSelection runs the blocking filter on a
 * worker thread and returns the started screen. The test picks a row, then runs the filter again
 * and cancels it.
 */
package com.dorrotro.android.uaf.framework.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.widget.ListView;

import com.dorrotro.android.client.asm.api.uaf.json.AuthenticatorInfo;
import com.dorrotro.android.client.utils.ActivityProxy;
import com.dorrotro.android.client.utils.AuthenticatorFilterInParams;
import com.dorrotro.android.client.utils.AuthenticatorFilterOutParams;
import com.dorrotro.android.client.utils.FreshProcess;
import com.dorrotro.android.client.utils.IAuthenticatorFilter;
import com.dorrotro.android.host.Background;
import com.dorrotro.android.mfac.uaf.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class SelectAuthenticatorActivityTest {

    @Before
    public void resetStatics() {
        FreshProcess.reset();
    }

    // A 1x1 PNG as the ASM reports icons
    static final String ICON = "data:image/png;base64,iVBORw0KGgoAAAANSUhEUgAAAAEAAAABCAYAAAAfFcSJAAAADUlEQVR42mNk+M9QDwADhgGAWjR9awAAAABJRU5ErkJggg==";

    /**
     * Each choice is a singleton list, because params.authenticators holds one inner list per
     * selectable entry.
     */
    static List<AuthenticatorInfo> choice(String aaid, String title) {
        AuthenticatorInfo info = new AuthenticatorInfo();
        info.aaid = aaid;
        info.title = title;
        info.description = title + " authenticator";
        info.icon = ICON;
        return Collections.singletonList(info);
    }

    /**
     * A real, set-up Activity is wrapped as the activityProxy so that the filter has a caller to
     * start its screen from.
     */
    static AuthenticatorFilterInParams twoChoices(IAuthenticatorFilter.OperationType operationType) {
        Activity caller = Robolectric.buildActivity(Activity.class).setup().get();
        AuthenticatorFilterInParams params = new AuthenticatorFilterInParams();
        params.context = RuntimeEnvironment.getApplication();
        params.activityProxy = ActivityProxy.createFromActivity(caller);
        params.operationType = operationType;
        params.authenticators = new ArrayList<>();
        params.authenticators.add(choice("4e4e#4006", "PIN"));
        params.authenticators.add(choice("4e4e#4010", "Fingerprint"));
        return params;
    }

    /**
     * Runs the filter on a worker thread as the UAF engine does, and returns the selection screen it starts.
     */
    static SelectAuthenticatorActivity startSelection(FutureTask<AuthenticatorFilterOutParams> filter) {
        // The filter waits for the user's answer, so it runs on its own thread while this thread
        // waits for the screen and returns it.
        new Thread(filter).start();
        return Background.startedActivity(RuntimeEnvironment.getApplication(), SelectAuthenticatorActivity.class).get();
    }

    @Test
    public void returnsThePickedChoiceAndCancels() throws Exception {
        AuthenticatorFilterInParams params = twoChoices(IAuthenticatorFilter.OperationType.Reg);
        FutureTask<AuthenticatorFilterOutParams> pick = new FutureTask<>(() -> new UIAuthenticatorFilter().process(params));
        SelectAuthenticatorActivity screen = startSelection(pick);
        ListView list = screen.findViewById(R.id.auth_list_view);
        // One row per choice, two in all.
        assertEquals(2, list.getAdapter().getCount());
        shadowOf(list).performItemClick(1);

        AuthenticatorFilterOutParams picked = pick.get(5, TimeUnit.SECONDS);
        assertEquals(1, picked.mAuthenticators.size());
        // assertSame shows that the picked inner list is returned as the same object that was
        // passed in.
        assertSame(params.authenticators.get(1), picked.mAuthenticators.get(0));

        // The same params serve again; pressing cancel must end process with mOperationCanceled
        // set rather than a choice.
        FutureTask<AuthenticatorFilterOutParams> cancel = new FutureTask<>(() -> new UIAuthenticatorFilter().process(params));
        startSelection(cancel).findViewById(R.id.cancel_button).performClick();
        assertTrue(cancel.get(5, TimeUnit.SECONDS).mOperationCanceled);
    }
}
