/*
 * Tests AdaptiveUI.signUp's form, with account creation handed to an ISignUpProcessor defined in
 * the test. The processor is installed through SignUpProcessorFactory before each test and removed
 * after. Each test starts signUp on its own thread from a resumed activity, then fills the form
 * dialog on the test thread while idling the main looper, and waits for the FutureTask's result.
 * The processor records each form it receives, and finishSignUp puts "session-" plus the user name
 * into the session, which the tests match against the result.
 */
package com.dorrotro.android.client.appsdk.adaptive.signup;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;

import com.dorrotro.android.client.appsdk.adaptive.AdaptiveResult;
import com.dorrotro.android.client.appsdk.adaptive.AdaptiveStatus;
import com.dorrotro.android.client.appsdk.adaptive.AdaptiveUI;
import com.dorrotro.android.client.appsdk.adaptive.DefaultMethodUIFactory;
import com.dorrotro.android.client.appsdk.adaptive.MethodUIFactory;
import com.dorrotro.android.client.appsdk.adaptive.R;
import com.dorrotro.android.client.appsdk_plus.AppSdkPlusConfig;
import com.dorrotro.android.client.appsdk_plus.SessionData;
import com.dorrotro.android.client.utils.ActivityProxy;
import com.dorrotro.android.client.utils.FreshProcess;
import com.dorrotro.android.host.Background;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class SignUpFragmentTest {

    /**
     * Every form the processor received, in order; staying empty proves the processor was never
     * asked.
     */
    private final List<Map<String, String>> startedForms = new ArrayList<>();

    @Before
    public void handInProcessor() {
        FreshProcess.reset();
        // the app's own processor: creates the account named in the form
        SignUpProcessorFactory.setInstance(new SignUpProcessorFactory() {
            @Override
            public ISignUpProcessor createSignUpProcessor(HashMap<String, String> options) {
                return new ISignUpProcessor() {
                    @Override
                    public SignUpSession startSignUp(Map<String, String> form) {
                        // A copy is kept, so later changes to the caller's map do not alter what
                        // the test checks.
                        startedForms.add(new HashMap<>(form));
                        // The account takes its name from the form's USER_NAME entry.
                        return new SignUpSession(form.get("USER_NAME"), new SessionData());
                    }

                    @Override
                    public SignUpSession finishSignUp(SignUpSession session) {
                        // the account is done: the user's session
                        session.sessionData.put("session", "session-" + session.userName);
                        return session;
                    }
                };
            }
        });
    }

    @After
    public void removeProcessor() {
        // Both factories are cleared so one test's processor or method factory does not carry into
        // the next.
        SignUpProcessorFactory.setInstance(null);
        MethodUIFactory.setInstance(null);
    }

    private static void idle(int times) throws InterruptedException {
        for (int i = 0; i < times; i++) {
            // Each pass runs the main looper's queued work, then sleeps 10 ms so the sign-up
            // thread can progress.
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
    }

    private static Dialog waitForNewDialog(Dialog previous) throws InterruptedException {
        // Polls up to 500 times, 10 ms apart, for a showing dialog other than previous; passing
        // the old form makes it wait for the form shown again.
        for (int i = 0; i < 500; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Dialog dialog = ShadowDialog.getLatestDialog();
            if (dialog != null && dialog != previous && dialog.isShowing())
                return dialog;
            Thread.sleep(10);
        }
        throw new AssertionError("sign-up form not shown");
    }

    /** Starts AdaptiveUI.signUp with {@code params} from an activity of the app, as the app does. */
    private static FutureTask<AdaptiveResult> startSignUp(HashMap<String, String> params) {
        // setup() brings the caller to the resumed state so it can start SignUpActivity.
        Activity caller = Robolectric.buildActivity(Activity.class).setup().get();
        ActivityProxy proxy = ActivityProxy.createFromActivity(caller);
        AdaptiveUI adaptiveUI = new AdaptiveUI(new AppSdkPlusConfig("https://reg.example", "https://auth.example", null, false));
        // signUp blocks until sign-up ends, so it runs on a plain thread while the test thread
        // drives the form.
        FutureTask<AdaptiveResult> signUp = new FutureTask<>(() -> adaptiveUI.signUp(proxy, params));
        new Thread(signUp).start();

        // The intent must name SignUpActivity, confirming signUp opened its screen from the
        // caller.
        Intent started = Background.startedActivity(caller, SignUpActivity.class).getIntent();
        assertEquals(SignUpActivity.class.getName(), started.getComponent().getClassName());
        return signUp;
    }

    private static AdaptiveResult resultOf(FutureTask<AdaptiveResult> signUp) throws Exception {
        // Up to 500 idle passes while the task is unfinished; get then throws a TimeoutException
        // if it is still not done after one more second.
        for (int i = 0; i < 500 && !signUp.isDone(); i++)
            idle(1);
        return signUp.get(1, TimeUnit.SECONDS);
    }

    @Test
    public void requiredFieldIsCheckedBeforeTheAppsProcessorCreatesTheAccount() throws Exception {
        HashMap<String, String> params = new HashMap<>();
        // Each form field is marked required or optional.
        params.put("fullName", "required");
        params.put("userName", "required");
        params.put("emailAddress", "optional");
        params.put("phoneNumber", "optional");
        FutureTask<AdaptiveResult> signUp = startSignUp(params);

        // the full name is required: the form comes back with its message, the processor is not asked
        Dialog form = waitForNewDialog(null);
        ((EditText) form.findViewById(R.id.input_user_name)).setText("alice");
        form.findViewById(R.id.btn_next).performClick();
        // After the failed check the form comes back as a new dialog, so the wait passes the old
        // one to skip it.
        Dialog again = waitForNewDialog(form);
        assertEquals(View.VISIBLE, again.findViewById(R.id.message_full_name).getVisibility());
        assertTrue(startedForms.isEmpty());

        ((EditText) again.findViewById(R.id.input_full_name)).setText("Alice Example");
        ((EditText) again.findViewById(R.id.input_user_name)).setText("alice");
        again.findViewById(R.id.btn_next).performClick();
        AdaptiveResult result = resultOf(signUp);

        assertEquals(1, startedForms.size());
        // The processor receives the full name under FULL_NAME.
        assertEquals("Alice Example", startedForms.get(0).get("FULL_NAME"));
        assertEquals(AdaptiveResult.AdaptiveOperation.SIGN_UP, result.adaptiveOp);
        assertEquals("alice", result.profileData.get("userName"));
    }

    @Test
    public void signUpAskingOnlyForNamesEndsSignedIn() throws Exception {
        HashMap<String, String> params = new HashMap<>();
        params.put("fullName", "required");
        params.put("userName", "required");
        FutureTask<AdaptiveResult> signUp = startSignUp(params);

        // the form has no e-mail or phone field
        Dialog form = waitForNewDialog(null);
        ((EditText) form.findViewById(R.id.input_full_name)).setText("Bob Example");
        ((EditText) form.findViewById(R.id.input_user_name)).setText("bob");
        form.findViewById(R.id.btn_next).performClick();
        AdaptiveResult result = resultOf(signUp);

        assertEquals(AdaptiveStatus.SUCCESS, result.status);
        assertEquals("session-bob", result.sessionData.get("session"));
    }

    @Test
    public void optionalPhoneTheAppCannotVerifyStillEndsSignedIn() throws Exception {
        // the app's methods include no SMS OTP
        MethodUIFactory.setInstance(new DefaultMethodUIFactory() {
            @Override
            public boolean isSupported(String methodName) {
                return !SMS_OTP.equals(methodName) && super.isSupported(methodName);
            }
        });
        HashMap<String, String> params = new HashMap<>();
        params.put("userName", "required");
        params.put("phoneNumber", "optional");
        FutureTask<AdaptiveResult> signUp = startSignUp(params);

        Dialog form = waitForNewDialog(null);
        ((EditText) form.findViewById(R.id.input_user_name)).setText("carol");
        ((EditText) form.findViewById(R.id.input_phone)).setText("+31612345678");
        form.findViewById(R.id.btn_next).performClick();
        AdaptiveResult result = resultOf(signUp);

        // The unverifiable optional phone number does not stop sign-up from finishing signed in.
        assertEquals(AdaptiveStatus.SUCCESS, result.status);
        assertEquals("session-carol", result.sessionData.get("session"));
    }
}
