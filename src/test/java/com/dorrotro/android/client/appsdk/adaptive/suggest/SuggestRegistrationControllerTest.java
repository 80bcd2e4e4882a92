/*
 * Checks that a "never ask" answer to a registration suggestion is kept for the active user until
 * AdaptiveUI.resetSuggestRegister clears it. The answer helper builds a new
 * SuggestRegistrationController for each call and passes it one status, as the suggestion screen
 * would. It then pumps the main looper until the controller's promise rejects, and returns that
 * rejection. The test reads SuggestionStatus from the rejection's additional data, and the kept
 * choice through SuggestPlatformAuthenticator.
 */
package com.dorrotro.android.client.appsdk.adaptive.suggest;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import com.dorrotro.android.client.appsdk.AppSDKException;
import com.dorrotro.android.client.appsdk.ResultType;
import com.dorrotro.android.client.appsdk.adaptive.AdaptiveUI;
import com.dorrotro.android.client.appsdk_plus.AppSDKPlus;
import com.dorrotro.android.client.appsdk_plus.AppSdkPlusConfig;
import com.dorrotro.android.client.appsdk_plus.SessionData;
import com.dorrotro.android.client.utils.ActivityProxy;
import com.dorrotro.android.client.utils.FreshProcess;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.concurrent.atomic.AtomicReference;

@RunWith(RobolectricTestRunner.class)
public class SuggestRegistrationControllerTest {

    private final Context context = RuntimeEnvironment.getApplication();
    private final AppSdkPlusConfig config = new AppSdkPlusConfig("https://reg.example", "https://auth.example", null, false);

    @Before
    public void setUp() {
        FreshProcess.reset();
    }

    /** Gives the controller one answer, as the suggestion screen does, and returns the rejection it settles with. */
    private AppSDKException answer(SuggestRegistrationController.SuggestRegisterStatus status) throws InterruptedException {
        SuggestRegistrationController controller = new SuggestRegistrationController(new SessionData(), config, null);
        AtomicReference<Object> rejected = new AtomicReference<>();
        // The error handler only stores the rejection; the wait below polls for it.
        controller.enable().error(e -> {
            rejected.set(e);
            return null;
        });
        controller.processAnswer(ActivityProxy.createFromAppContext(context, false), status, new SuggestRegViewModel());
        // Up to 500 passes of looper idling and 10 ms sleeps; if nothing rejects, null is
        // returned.
        for (int i = 0; i < 500 && rejected.get() == null; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        return (AppSDKException) rejected.get();
    }

    @Test
    public void neverAskIsKeptForTheUserUntilResetSuggestRegister() throws Exception {
        // The never-ask choice is kept for this active user.
        AppSDKPlus.setActiveUser("alice");

        AppSDKException declined = answer(SuggestRegistrationController.SuggestRegisterStatus.SUGGEST_NEVER_ASK);
        assertEquals(ResultType.CANCELED, declined.getResultType());
        // The first answer rejects as CANCELED with status ASKED, because the suggestion was shown
        // and refused.
        assertEquals("ASKED", declined.getAdditionalData().get("SuggestionStatus").getAsString());

        // the next suggestion for this user is not shown at all
        AppSDKException notAsked = answer(SuggestRegistrationController.SuggestRegisterStatus.SUGGEST_UNKNOWN);
        // After never-ask, the next answer reports NOT_ASKED: the suggestion is skipped.
        assertEquals("NOT_ASKED", notAsked.getAdditionalData().get("SuggestionStatus").getAsString());
        assertTrue(new SuggestPlatformAuthenticator(context).isNeverAskChosen());

        new AdaptiveUI(config).resetSuggestRegister(context);
        // After the reset, the stored never-ask choice is gone.
        assertFalse(new SuggestPlatformAuthenticator(context).isNeverAskChosen());
    }
}
