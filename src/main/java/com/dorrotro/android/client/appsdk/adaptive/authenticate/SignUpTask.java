/*
 * Runs the adaptive sign-up flow as a background task for an AuthenticationController. It builds
 * an AdaptiveUI from the controller's config, signs up through the activity proxy with the
 * controller's sign-up parameters, and resolves the controller's result promise with the outcome.
 * On an exception it shows a short toast with an error message.
 */
package com.dorrotro.android.client.appsdk.adaptive.authenticate;

import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

import com.dorrotro.android.client.appsdk.AppSDKException;
import com.dorrotro.android.client.appsdk.adaptive.AdaptiveResult;
import com.dorrotro.android.client.appsdk.adaptive.AdaptiveUI;
import com.dorrotro.android.client.utils.ActivityProxy;
import com.dorrotro.android.client.utils.BaseTask;

public class SignUpTask extends BaseTask<Void> {

    private final AuthenticationController controller;
    private final ActivityProxy proxy;

    SignUpTask(ActivityProxy proxy, AuthenticationController controller) {
        this.proxy = proxy;
        this.controller = controller;
    }

    @Override
    protected void doInBackground(Void... voids) {
        try {
            AdaptiveResult result = new AdaptiveUI(controller.config).signUp(proxy, controller.signUpParams);
            controller.resultPromise.resolve(result);
        } finally {
            proxy.finish();
        }
    }

    @Override
    protected void handleException(RuntimeException e, Void... voids) {
        // An AppSDKException carries a ResultType, which is turned into a localized registration
        // error text; any other exception falls back to its own message.
        String message = e instanceof AppSDKException ?
                ((AppSDKException) e).getResultType().getRegErrorMessage(proxy.getApplicationContext())
                : e.getMessage();
        // A null message, such as one from an exception built without a message, shows no toast;
        // the toast is posted to the main looper so that it appears on the UI thread whichever
        // thread runs this.
        if (message != null) {
            new Handler(Looper.getMainLooper()).post(() -> Toast.makeText(proxy.getApplicationContext(), message, Toast.LENGTH_SHORT).show());
        }
    }
}
