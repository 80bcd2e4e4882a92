/*
 * Shows a suggest-registration fragment in its own activity and passes the outcome back to the
 * caller. The input arrives as IntentData through ActivityInOutParams, and the outcome goes back
 * as a PromiseResult once the fragment's controller settles. onCreate sets the layout and starts
 * registration only when onActivityCreate returns true. It then creates a progress observer and an
 * ActivityProxy. The observer is enabled on each resume and disabled once the activity is
 * finishing.
 */
package com.dorrotro.android.client.appsdk.adaptive.suggest;

import android.os.Bundle;
import android.os.PersistableBundle;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.FragmentTransaction;

import com.dorrotro.android.client.appsdk.AppSDKException;
import com.dorrotro.android.client.appsdk.ResultType;
import com.dorrotro.android.client.appsdk.adaptive.AdaptiveResult;
import com.dorrotro.android.client.appsdk.adaptive.AdaptiveUI;
import com.dorrotro.android.client.appsdk.adaptive.R;
import com.dorrotro.android.client.appsdk_plus.SessionData;
import com.dorrotro.android.client.utils.ActivityInOutParams;
import com.dorrotro.android.client.utils.ActivityProxy;
import com.dorrotro.android.client.utils.IProgressObserver;
import com.dorrotro.android.client.utils.ProgressObserverFactory;

import java.util.HashMap;

public class SuggestRegistrationActivity extends AppCompatActivity {
    /**
     * Parameters the caller passes in through ActivityInOutParams; the extras map may hold an
     * "autoReg" entry.
     */
    public static class IntentData {
        public final AdaptiveUI mAdaptiveUI;
        public final SessionData mSessionData;
        public final HashMap<String, String> mExtras;

        public IntentData(AdaptiveUI adaptiveUI, SessionData sessionData,
                          HashMap<String, String> extras) {
            this.mAdaptiveUI = adaptiveUI;
            this.mSessionData = sessionData;
            this.mExtras = extras;
        }
    }

    /**
     * Outcome returned to the caller: the success path fills adaptiveResult and the error path
     * fills exception.
     */
    public static class PromiseResult {
        public AdaptiveResult adaptiveResult;
        public AppSDKException exception;
    }

    private BaseSuggestRegFragment fragment;
    public ActivityProxy mActivityProxy = null;
    private IProgressObserver progressObserver;

    private void startRegistration() {
        PromiseResult result = new PromiseResult();

        IntentData data = (IntentData) ActivityInOutParams.getIncomingData(this);

        // A missing key gives false, and so does any text other than "true" in any letter case
        // (Boolean.parseBoolean), e.g. "yes" gives false.
        String autoRegValue = data.mExtras.get("autoReg");

        fragment = data.mAdaptiveUI.getSuggestRegFragment(data.mSessionData, data.mExtras,
                autoRegValue != null && Boolean.parseBoolean(autoRegValue));

        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        // replace removes any fragment already in the container before adding this one.
        transaction.replace(R.id.fl_suggest_reg_fragment, fragment);
        transaction.commit();

        // Both branches store the result and then finish, so the caller always gets back the
        // PromiseResult built above. An error that is not an AppSDKException is wrapped as a
        // FAILURE carrying the original cause.
        fragment.getController().enable()
                .then(adaptiveResult -> {
                    result.adaptiveResult = (AdaptiveResult) adaptiveResult;
                    ActivityInOutParams.setResult(this, result);
                    finish();
                    return result;
                })
                .error(e -> {
                    result.exception = (e instanceof AppSDKException)
                            ? (AppSDKException) e
                            : new AppSDKException(ResultType.FAILURE, (Throwable) e);

                    ActivityInOutParams.setResult(this, result);
                    finish();
                    return result;
                });
    }

    @Override
    public void onBackPressed() {
        // super is not called, so back does not close the activity directly; it answers the
        // suggestion with SUGGEST_NO through the controller. This relies on startRegistration
        // having set fragment.
        fragment.mController.processAnswer(this, SuggestRegistrationController.SuggestRegisterStatus.SUGGEST_NO, fragment.mModel);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_suggest_reg);

        // Runs after setContentView so that the container R.id.fl_suggest_reg_fragment exists when
        // the fragment is committed.
        if (ActivityInOutParams.onActivityCreate(this)) {
            startRegistration();
        }

        progressObserver = ProgressObserverFactory.getInstance().createProgressObserver(this);

        mActivityProxy = ActivityProxy.onActivityCreate(this, savedInstanceState);

        // Touches outside the window do not finish the activity.
        setFinishOnTouchOutside(false);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (mActivityProxy != null)
            mActivityProxy.onActivityDestroy(this);

        // The observer is disabled only on a real finish, not when the activity is destroyed to be
        // recreated.
        if (isFinishing()) {
            progressObserver.disable();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        progressObserver.enable(this);
    }

    @Override
    protected void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);
        // Lets the proxy add its own state to the bundle that the system keeps.
        if (mActivityProxy != null)
            mActivityProxy.onActivitySaveSate(outState);
    }

    @Override
    public void onSaveInstanceState(@NonNull Bundle outState,
                                    @NonNull PersistableBundle outPersistentState) {
        super.onSaveInstanceState(outState, outPersistentState);
        if (mActivityProxy != null)
            mActivityProxy.onActivitySaveSate(outState);
    }
}
