/*
 * Runs one AppSDKPlus operation described by a JSON string extra and returns the outcome to the
 * caller as an activity result. onCreate registers the activity with ActivityTracker under a
 * generated id, marks a request as started in IntentQueue and runs PassportAPIProcessorTask on
 * IntentQueue's executor. The task deserializes the parameters, builds a config, calls the
 * requested method and gathers session, profile or additional data into a JSON message.
 * onPostExecute ends the IntentQueue request and sets the result through the tracker using the
 * activity id. On recreation the saved id is registered again and no second task is started.
 */
package com.dorrotro.android.passportsdksvc;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;

import androidx.annotation.NonNull;

import com.dorrotro.android.client.appsdk.AppSDKException;
import com.dorrotro.android.client.appsdk.ResultType;
import com.dorrotro.android.client.appsdk_plus.AppSDKPlus;
import com.dorrotro.android.client.appsdk_plus.AppSdkPlusConfig;
import com.dorrotro.android.client.appsdk_plus.AppSdkPlusJson;
import com.dorrotro.android.client.appsdk_plus.AuthenticationData;
import com.dorrotro.android.client.utils.ActivityProxy;
import com.dorrotro.android.client.utils.ActivityTracker;
import com.dorrotro.android.client.utils.IntentQueue;
import com.dorrotro.android.client.utils.Logger;
import com.dorrotro.android.client.utils.Outcome;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * This Activity takes JSON parameters extracts them, and execute the corresponding AppSDKPlus operation accordingly.  It then returns the results to the calling activity.
 */
public class PassportSDKIntentActivity extends Activity {
    /**
     * Name of the string extra that carries the JSON request; its value is assigned in the static
     * block below.
     */
    public static final String PASSPORT_SDK_PARAMS;
    /**
     * Keys of the result JSON: ResultType, sessionData, profileData and additionalData go inside
     * uafProtocolMessage, and the outer message holds uafProtocolMessage plus an empty
     * additionalData.
     */
    public static final String RESULT_TYPE = "ResultType";
    public static final String UAF_PROTOCOL_MESSAGE = "uafProtocolMessage";
    public static final String ADDITIONAL_DATA = "additionalData";
    public static final String SESSION_DATA = "sessionData";
    public static final String PROFILE_DATA = "profileData";
    public static final String INFO_LIST = "infoList";

    private static final String TAG = "PassportSDKIntentActivity";

    /**
     * Key that identifies this activity to ActivityTracker. It is written in onSaveInstanceState
     * and read back in onCreate, so it survives recreation.
     */
    private int activityId;

    static {
        PASSPORT_SDK_PARAMS = "passportsdkparams";
    }

    /**
     * Holds only the activity id, not the activity itself. The activity is reached through the
     * ActivityProxy argument and through ActivityTracker.
     */
    private static class PassportAPIProcessorTask extends AsyncTask<ActivityProxy, Void, String> {
        private final int activityId;

        PassportAPIProcessorTask(int ActivityId) {
            Logger.i(TAG, "PassportAPIProcessorTask: " + "PassportAPIProcessorTask");
            this.activityId = ActivityId;
        }

        @Override
        protected String doInBackground(ActivityProxy... contexts) {
            Logger.i(TAG, "PassportAPIProcessorTask: " + "doInBackground");
            // Only the first proxy is used; onCreate passes exactly one.
            ActivityProxy context = contexts[0];

            // rt stays SUCCESS unless the default branch runs or an exception is caught, and
            // uafProtocolMessage collects whatever output the chosen method produces.
            ResultType rt = ResultType.SUCCESS;
            JSONObject uafProtocolMessage = new JSONObject();
            String resultIntentMessage = "";

            Intent intent = context.getIntent();

            try {
                String passportSdkParams = intent.getStringExtra(PASSPORT_SDK_PARAMS);
                Logger.i(TAG, String.format("Incoming passport JSON: %s", passportSdkParams));
                AppSdkPlusJson appSdkParams = AppSdkPlusJson.deserialize(passportSdkParams);

                // A null method raises AppSDKException, which is caught below, so the reply still
                // carries PROTOCOL_ERROR rather than crashing the task.
                if (appSdkParams.method == null)
                    throw new AppSDKException(ResultType.PROTOCOL_ERROR, "Unsupported method name provided");

                // Server URLs, adapter and protocol type all come from the request, and remote
                // mode is switched on.
                AppSdkPlusConfig config =
                        new AppSdkPlusConfig(appSdkParams.regServerURL, appSdkParams.authServerURL, appSdkParams.serverAdapter, true)
                                .setRemote(true)
                                .setProtocolType(appSdkParams.protocolType);

                AppSDKPlus api = new AppSDKPlus(config, context.getApplicationContext());

                List<String> sessionKeys = appSdkParams.sessionKeys;
                // setSessionKeys is called only when the request supplies a key list; a null list
                // leaves the SDK's keys untouched.
                if (sessionKeys != null) { // if session keys are null, do nothing
                    api.setSessionKeys(sessionKeys);
                }
                api.setSendDiscoveryInfo(appSdkParams.sendDiscoveryInfo);

                AuthenticationData authenticationData = null;
                switch (appSdkParams.method) {
                    case register:
                        authenticationData = api.register(context, appSdkParams.sessionData, appSdkParams.extras);
                        // Session data is stored only when register returns a result that has
                        // session data; otherwise sessionData is left out of the message.
                        if ((authenticationData != null) && (authenticationData.sessionData != null)) {
                            uafProtocolMessage.put(SESSION_DATA, new JSONObject(authenticationData.sessionData.getMap()));
                        }
                        break;
                    case authenticate:
                        authenticationData = api.authenticate(context, appSdkParams.sessionData, appSdkParams.extras);
                        // authenticationData and its sessionData are used directly here. If either
                        // is null, the NullPointerException is caught below as a RuntimeException
                        // and reported as FAILURE.
                        uafProtocolMessage.put(SESSION_DATA, new JSONObject(authenticationData.sessionData.getMap()));
                        if (authenticationData.profileData != null) {
                            uafProtocolMessage.put(PROFILE_DATA, new JSONObject(authenticationData.profileData));
                        }
                        break;
                    case checkRegPossible:
                        authenticationData = api.checkRegPossible(context, appSdkParams.sessionData, appSdkParams.extras);
                        // additionalInfo is placed as-is under additionalData inside
                        // uafProtocolMessage, not in the outer additionalData field.
                        if ((authenticationData != null) && (authenticationData.additionalInfo != null)) {
                            uafProtocolMessage.put(ADDITIONAL_DATA, authenticationData.additionalInfo);
                        }
                        break;
                    case checkAuthPossible:
                        // A non-null appIDUrl selects the overload that takes the app id and
                        // policy; otherwise the session-data overload is used.
                        if (appSdkParams.appIDUrl != null) {
                            api.checkAuthPossible(context, appSdkParams.appIDUrl, appSdkParams.policy);
                        } else {
                            api.checkAuthPossible(context, appSdkParams.sessionData, appSdkParams.extras);
                        }
                        break;
                    case transact:
                        authenticationData = api.transact(context, appSdkParams.sessionData, appSdkParams.transactionID, appSdkParams.extras);
                        uafProtocolMessage.put(SESSION_DATA, new JSONObject(authenticationData.sessionData.getMap()));
                        if (authenticationData.profileData != null) {
                            uafProtocolMessage.put(PROFILE_DATA, new JSONObject(authenticationData.profileData));
                        }
                        break;
                    case checkTransPossible:
                        // The check calls add nothing to the message; their outcome reaches the
                        // caller only through ResultType, via a thrown AppSDKException.
                        api.checkTransPossible(context, appSdkParams.sessionData, appSdkParams.transactionID, appSdkParams.extras);
                        break;
                    case deregister:
                        // The handle comes from jsonRegAuthrInfo. A missing key throws
                        // JSONException, which is reported as FAILURE.
                        api.deleteRegistration(context, appSdkParams.sessionData,
                                appSdkParams.jsonRegAuthrInfo.getString("handle"), appSdkParams.extras);
                        break;
                    case update:
                        api.updateRegistration(context, appSdkParams.sessionData,
                                appSdkParams.jsonRegAuthrInfo.getString("handle"), appSdkParams.regData, appSdkParams.extras);
                        break;
                    case clearLocalRegistrations:
                        api.clearLocalRegistrations(context, appSdkParams.appIDUrl, appSdkParams.aaid);
                        break;
                    case hasPlatformAuthenticator:
                        api.hasPlatformAuthenticator(context);
                        break;
                    // Methods with no branch above become PROTOCOL_ERROR without any exception
                    // being thrown.
                    default:
                        rt = ResultType.PROTOCOL_ERROR;
                        break;
                }
            } catch (AppSDKException e) {
                Logger.e(TAG, "Problem during passport message processing", e);
                // The SDK's own result type is passed straight through to the caller.
                rt = e.getResultType();
            } catch (JSONException e) {
                Logger.e(TAG, "Problem parsing passport message", e);
                rt = ResultType.FAILURE;
            } catch (RuntimeException e) {
                Logger.e(TAG, "passport message processing failed due to RuntimeException", e);
                rt = ResultType.FAILURE;
            } finally {
                // finish is called on every path, success or failure, before the reply is encoded.
                // The result itself is applied later, in onPostExecute.
                context.finish();
            }

            // ResultType is added after any per-method data. For a successful authenticate,
            // uafProtocolMessage holds sessionData, an optional profileData and ResultType
            // "SUCCESS". That object is then stored as a string inside the outer message. If
            // encoding fails, the empty string is returned.
            try {
                JSONObject intentMessage = new JSONObject();
                uafProtocolMessage.put(RESULT_TYPE, rt.toString());

                intentMessage.put(UAF_PROTOCOL_MESSAGE, uafProtocolMessage.toString());
                intentMessage.put(ADDITIONAL_DATA, "");

                resultIntentMessage = intentMessage.toString();
            } catch (JSONException e) {
                Logger.e(TAG, "Exception during PassportAPIProcessorTask JSON encoding", e);
            }

            return resultIntentMessage;
        }

        @Override
        protected void onPostExecute(String resultIntentMessage) {
            super.onPostExecute(resultIntentMessage);
            Logger.i(TAG, "PassportAPIProcessorTask: " + "onPostExecute");

            // Ends the request begun with IntentQueue.startRequest in onCreate.
            IntentQueue.finishRequest();

            Intent resultIntent = new Intent();
            resultIntent.putExtra("message", resultIntentMessage);
            resultIntent.putExtra("componentName", "com.dorrotro.android.passport2");
            // errorCode is always Outcome.SUCCESS's code; the operation's real outcome is carried
            // only by ResultType inside message.
            resultIntent.putExtra("errorCode", Outcome.SUCCESS.getUafErrorCode());
            resultIntent.putExtra("UAFIntentType", "UAF_OPERATION_RESULT");

            // The result is applied through ActivityTracker by id, because the task holds no
            // direct activity reference.
            ActivityTracker.SetResultUpdater resultUpdater = new ActivityTracker.SetResultUpdater(Activity.RESULT_OK, resultIntent);
            ActivityTracker.getActivityTracker().updateActivity(activityId, resultUpdater);
        }
    } // AsyncTask

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Logger.i(TAG, "onCreate");
        super.onCreate(savedInstanceState);

        // A null bundle means first creation, so a new id is made and the task starts. After
        // recreation only the saved id is registered again, so each id runs just one task.
        if (savedInstanceState == null) {
            activityId = ActivityTracker.getActivityTracker().generateActivityId();
            ActivityTracker.getActivityTracker().onCreateActivity(activityId, this);

            IntentQueue.startRequest();
            (new PassportAPIProcessorTask(activityId))
                    .executeOnExecutor(IntentQueue.getExecutor(), ActivityProxy.createFromActivity(this));
        } else {
            activityId = savedInstanceState.getInt("activityId");
            ActivityTracker.getActivityTracker().onCreateActivity(activityId, this);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Unregisters the id; a recreated instance registers it again in onCreate.
        ActivityTracker.getActivityTracker().onDestroyActivity(activityId);
    }

    @Override
    protected void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt("activityId", activityId);
    }

    /**
     * The back key is ignored, so the activity closes only through the task's finish call.
     */
    @Override
    public void onBackPressed() {
    }
}
