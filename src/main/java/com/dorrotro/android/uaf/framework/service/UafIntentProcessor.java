/*
 * Turns one incoming UAF intent into its result intent. It reads UAFIntentType, then either runs
 * discovery or passes the message to UafProcessor. The result carries the matching result type,
 * the discovery data or response message, and an errorCode derived from the outcome. Exceptions
 * from discovery and from message processing are caught and mapped to an outcome instead of
 * propagating. The caller's identity, origin and channel bindings reach UafProcessor in a
 * UafRequestTask, whose additional data is echoed back in the result message.
 */
package com.dorrotro.android.uaf.framework.service;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Binder;

import com.garletra.android.framework.service.Mfac;
import com.garletra.uaf.ver0100.types.UafException;
import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.dorrotro.android.client.asm.api.AsmException;
import com.dorrotro.android.client.utils.ActivityProxy;
import com.dorrotro.android.client.utils.JsonObjectAdapter;
import com.dorrotro.android.client.utils.Logger;
import com.dorrotro.android.client.utils.Outcome;

import org.fidoalliance.intent.api.UAFIntentType;
import org.fidoalliance.uaf.client.UAFMessage;

/**
 * The UAF client's entry: answers a UAF intent (DISCOVER, CHECK_POLICY, UAF_OPERATION) with its result intent.
 */
public class UafIntentProcessor {

    private static final String TAG = "UafIntentProcessor";

    /**
     * Processes a UAF intent.
     *
     * @param intent the UAF intent: extras UAFIntentType, message, channelBindings, origin
     * @param context application context
     * @param activityProxy the caller's activity
     * @param local true when the caller is identified by its UID rather than by its calling activity
     * @return the result intent, or null for an intent type that has none
     */
    public Intent processIntent(Intent intent, Context context, ActivityProxy activityProxy, boolean local) {
        Mfac.init(context.getApplicationContext());

        String intentType = intent.getStringExtra("UAFIntentType");
        Logger.i(TAG, "Processing " + intentType);
        // A missing type yields no result intent at all, unlike a failed operation, which still
        // gets an errorCode.
        if (intentType == null) {
            return null;
        }

        Intent result = new Intent();
        result.putExtra("componentName", new ComponentName(context, MfacIntentActivity.class).flattenToString());
        UAFMessage resultMessage = new UAFMessage();
        // Stays SUCCESS unless a catch below replaces it, and it becomes the errorCode extra at
        // the end.
        Outcome outcome = Outcome.SUCCESS;

        switch (intentType) {
            case "DISCOVER":
                result.putExtra("UAFIntentType", UAFIntentType.DISCOVER_RESULT.toString());
                try {
                    result.putExtra("discoveryData", discover(activityProxy));
                } catch (RuntimeException e) {
                    Logger.e(TAG, "Discovery failed", e);
                    // On failure the result has no discoveryData, only the DISCOVER_RESULT type
                    // and the failure code.
                    outcome = Outcome.FAILURE;
                }
                break;

            case "CHECK_POLICY":
            case "UAF_OPERATION":
                // Both types share one path. For a policy check, UafProcessor applies the policy
                // and then returns an empty message without running the operation.
                boolean checkPolicy = intentType.equals("CHECK_POLICY");
                result.putExtra("UAFIntentType", checkPolicy ? UAFIntentType.CHECK_POLICY_RESULT.toString()
                        : UAFIntentType.UAF_OPERATION_RESULT.toString());

                UafProcessor.UafRequestTask task = new UafProcessor.UafRequestTask();
                task.mContext = context;
                task.mActivityProxy = activityProxy;
                // During an incoming binder call these give the caller's PID and UID, and
                // otherwise this process's own.
                task.mCallingPid = Binder.getCallingPid();
                task.mCallingUid = Binder.getCallingUid();
                task.mIsLocal = local;
                task.mCheckPolicy = checkPolicy;
                task.mOrigin = intent.getStringExtra("origin");
                task.mChannelBindings = intent.getStringExtra("channelBindings");
                if (local) {
                    // A UID can be shared by several packages, so the first one is taken, and this
                    // application's own package is used when none is returned.
                    String[] packages = context.getPackageManager().getPackagesForUid(task.mCallingUid);
                    task.mCallerPkgName = packages != null && packages.length > 0 ? packages[0] : context.getPackageName();
                } else {
                    task.mCallerPkgName = activityProxy.getCallingPackage();
                }

                try {
                    // Gson returns null for a null extra, which is reported as PROTOCOL_ERROR just
                    // like malformed JSON.
                    UAFMessage message = new Gson().fromJson(intent.getStringExtra("message"), UAFMessage.class);
                    if (message == null) {
                        throw new UafException(Outcome.PROTOCOL_ERROR, "No message");
                    }
                    resultMessage.uafProtocolMessage = new UafProcessor().process(task, message.uafProtocolMessage);
                } catch (UafException e) {
                    Logger.e(TAG, "UAF operation failed", e);
                    outcome = e.error();
                    // Accepted authenticators named by the failure go back to the caller under the
                    // authenticators key of the additional data.
                    if (e.getAcceptedAuthenticators() != null) {
                        task.addAdditionalData("authenticators", e.getAcceptedAuthenticators());
                    }
                } catch (AsmException e) {
                    Logger.e(TAG, "ASM operation failed", e);
                    outcome = e.error();
                } catch (JsonParseException e) {
                    Logger.e(TAG, "Invalid message", e);
                    outcome = Outcome.PROTOCOL_ERROR;
                } catch (RuntimeException e) {
                    // Reached only for runtime failures not matched by the more specific catches
                    // above, which must come first; the outcome becomes a generic FAILURE.
                    Logger.e(TAG, "UAF operation failed", e);
                    outcome = Outcome.FAILURE;
                }
                // Set on success and failure alike, and with nothing added it is an empty JSON
                // object.
                resultMessage.additionalData = task.mAdditionalData.toString();
                result.putExtra("message", new Gson().toJson(resultMessage));
                break;

            default:
                Logger.w(TAG, "Unsupported UAF intent type " + intentType);
                // Unknown types, like a missing one, get no result intent.
                return null;
        }

        result.putExtra("errorCode", outcome.getUafErrorCode());
        return result;
    }

    // DiscoveryData: the client's supported versions and the authenticators available
    private String discover(ActivityProxy activityProxy) {
        // Authenticator info is serialized with this adapter-configured Gson, not the plain Gson
        // used for messages.
        Gson gson = JsonObjectAdapter.GsonBuilder().create();
        JsonObject discoveryData = new JsonObject();
        JsonArray versions = new JsonArray();
        JsonObject version = new JsonObject();
        version.addProperty("major", 1);
        version.addProperty("minor", 0);
        versions.add(version);
        discoveryData.add("supportedUAFVersions", versions);
        discoveryData.addProperty("clientVendor", "Dorrotro");
        // The 1.0 object serves as both the supported version and the client version, and deepCopy
        // keeps the two entries separate trees.
        discoveryData.add("clientVersion", version.deepCopy());

        JsonArray authenticators = new JsonArray();
        for (Authenticator authenticator : AuthenticatorManager.instance(activityProxy).getAuthenticators()) {
            authenticators.add(gson.toJsonTree(authenticator.getAuthnrInfo()));
        }
        discoveryData.add("availableAuthenticators", authenticators);
        return discoveryData.toString();
    }
}
