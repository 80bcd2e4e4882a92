/*
 * Connects an app to a FIDO UAF client, either in-process or as a separate installed app. init
 * prepares the transport: for a remote client it picks one client package once per process and
 * keeps it in the static selectedClient, then initializes over AIDL and/or intents. process checks
 * the request and rewrites its JSON in buildAugmentedMessage. It then packs the result into an
 * Intent, sends it through the transport chosen by createClient and blocks until the answer
 * arrives. checkAuthPossible sends a policy-only request through process, and autoSetSignature
 * repeats that probe once for each of the app's signing signatures. process calls assertState
 * before any other work, so init must come first.
 */
package com.dorrotro.android.client.appsdk.uaf;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.os.Handler;
import android.os.Looper;
import android.util.Pair;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.reflect.TypeToken;
import com.dorrotro.android.client.appsdk.AppSDKException;
import com.dorrotro.android.client.appsdk.FidoIn;
import com.dorrotro.android.client.appsdk.FidoOut;
import com.dorrotro.android.client.appsdk.IAppSDK;
import com.dorrotro.android.client.appsdk.ProtocolType;
import com.dorrotro.android.client.appsdk.ResultType;
import com.dorrotro.android.client.appsdk.commlib.UafAidlCommClient;
import com.dorrotro.android.client.appsdk.commlib.UafIntentCommClient;
import com.dorrotro.android.client.appsdk.commlib.UafLocalCommClient;
import com.dorrotro.android.client.appsdk.common.AppSdkBase;
import com.dorrotro.android.client.commlib.ICommunicationClient;
import com.dorrotro.android.client.extension.IExtension;
import com.dorrotro.android.client.metrics.Tabulator;
import com.dorrotro.android.client.utils.ActivityProxy;
import com.dorrotro.android.client.utils.AppSDKConfig;
import com.dorrotro.android.client.utils.AppUtils;
import com.dorrotro.android.client.utils.Logger;
import com.dorrotro.android.client.utils.SelectFromDialogActivity;
import com.dorrotro.android.client.utils.UIConfigTags;
import com.dorrotro.android.client.utils.UiConfig;
import com.dorrotro.android.uaf.framework.agent.UafAppSdkAidl;
import com.dorrotro.android.uaf.framework.agent.UafAppSdkIntent;
import com.dorrotro.android.uaf.framework.service.UafIntentProcessor;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.Semaphore;

import org.fidoalliance.intent.api.UAFIntentType;
import org.fidoalliance.uaf.client.UAFMessage;

public class UafAppSDKProxy extends AppSdkBase {
    /**
     * Shared by every instance: the IPC type and package name of the chosen remote client. Null
     * means none has been chosen yet, or the choice was cleared by a failed AIDL init or by
     * resetSelectedMfac. init writes it under the class lock, and createClient reads it.
     */
    private static Pair<IpcType,String> selectedClient;
    /**
     * Holds the request JSON after rewriting. deregOnly starts true and stays true only while
     * every header that has an op is a Dereg. createClient uses this flag to keep a silent request
     * on AIDL.
     */
    private static class AugmentedMessage {
        String json = null;
        boolean deregOnly = true;
    }

    private final String TAG = UafAppSDKProxy.class.getSimpleName();

    private final Tabulator tabulator = Tabulator.getInstance();

    /**
     * Only stores the location. All discovery and connection work waits until init.
     */
    public UafAppSDKProxy(IAppSDK.ClientLocation clientLocation) throws ClassNotFoundException {

        mClientLocation = clientLocation;
        if(clientLocation == IAppSDK.ClientLocation.LOCAL_CLIENT) {
            Logger.i(TAG, "Using Local client");
        }
    }

    @Override
    public void autoSetSignature(ActivityProxy callerActivity, String username) {
        autoSetSignature(callerActivity, username, null, null);
    }

    @Override
    public ResultType checkAuthPossible(ActivityProxy callerActivity, String username) {
        return checkAuthPossible(callerActivity, username, null);
    }

    @Override
    public ProtocolType getProtocolType() {
        return ProtocolType.UAF;
    }

    @Override
    public ResultType init(Context context) {
        ResultType resultType = super.init(context);
        // A repeat call is not an error. The result is returned at once and nothing is selected or
        // connected again.
        if(resultType == ResultType.ALREADY_INITIALIZED) {
            Logger.i(TAG, "UafAppSDKProxy init: " + resultType);
            return resultType;
        }
        if(resultType != ResultType.SUCCESS) {
            Logger.e(TAG, "UafAppSDKProxy AppSDKBase init failed with an error: " + resultType.toString());
            return resultType;
        }

        switch(mClientLocation) {
            case LOCAL_CLIENT:
                Logger.i(TAG, "Init done, returning SUCCESS");
                resultType = ResultType.SUCCESS;
                isInitialized = true;
                break;
            case REMOTE_CLIENT:

                // Double-checked locking. The outer test skips the lock once a client is known,
                // and the inner test stops two threads from both running selectClient, which can
                // show a selection dialog.
                if (selectedClient == null) {
                    synchronized(UafAppSDKProxy.class) {
                        if(selectedClient == null) {
                            selectedClient = selectClient();
                        }
                    }
                    // Null means no installed intent-capable client was found, so no transport can
                    // be set up.
                    if (selectedClient == null) {
                        return ResultType.NOT_INSTALLED;
                    }
                }

                Logger.i("ConfigReporter", "Client: " + selectedClient.first.name() + "/" + selectedClient.second);
                if(selectedClient.first.equals(IpcType.Service)) {
                    Logger.i(TAG, "Trying initialize appsdk with AIDL");
                    // The handler passed here is the only code that releases initSemaphore. The
                    // acquire below therefore waits until the AIDL side posts a message to it.
                    resultType = UafAppSdkAidl.Instance().init(context.getApplicationContext(), messageHandler, selectedClient.second);
                    try {
                        initSemaphore.acquire();
                    } catch (InterruptedException e) {
                        Logger.w(TAG, "Error while initializing App SDK with AIDL", e);
                        resultType = ResultType.FAILURE;
                    }

                    // Clearing the shared choice makes the next init select a client again, rather
                    // than keeping one whose AIDL init failed.
                    if(resultType != ResultType.SUCCESS) {
                        selectedClient = null;
                        resultType = ResultType.NOT_COMPATIBLE;
                    }
                }

                // Init with Intent if AIDL init succeeded or was not tried
                if(resultType == ResultType.SUCCESS) {
                    Logger.i(TAG, "Trying initialize appsdk with Intents");
                    resultType = ResultType.fromOutcome(
                        UafAppSdkIntent.instance().init(context, null, selectedClient.second));
                }

                // isInitialized is set only on success, so a failed init can be retried later.
                if(resultType == ResultType.SUCCESS) {
                    isInitialized = true;
                }
                break;
            default:
                Logger.e(TAG, "Invalid client location parameter");
                throw new IllegalArgumentException("Invalid client location parameter");
        }
        return resultType;
    }

    /**
     * The call is blocking and waiting for response.
     * @param fidoIn Descriptor for outgoing FIDO request
     * @return result Descriptor of the results from authenticator
     */
    @Override
    public FidoOut process(FidoIn fidoIn) {

        // The matching endTimer sits in the finally block, so every early return is timed too.
        tabulator.startTimer(TAG + ":uafProxy.process");
        try {

            assertState();

            // Shared-passkey requests are not handled by UAF and are answered with NO_MATCH
            // without contacting any client.
            if(fidoIn.sharedPasskeyEnabled) {
                return new FidoOut().setStatus(ResultType.NO_MATCH);
            }

            if(fidoIn.uafIntent == null) {
                return new FidoOut().setStatus(ResultType.PROTOCOL_ERROR);
            }
            // Only DISCOVER, UAF_OPERATION and CHECK_POLICY are accepted. A null intent type gives
            // PROTOCOL_ERROR and any other type gives FAILURE.
            if (!fidoIn.uafIntent.equals(UAFIntentType.DISCOVER.toString()) &&
                    !fidoIn.uafIntent.equals(UAFIntentType.UAF_OPERATION.toString()) &&
                    !fidoIn.uafIntent.equals(UAFIntentType.CHECK_POLICY.toString())) {
                return new FidoOut().setStatus(ResultType.FAILURE);
            }

            final Gson gson = new GsonBuilder().create();
            final Intent intent = new Intent();

            // | --- UAF Intent Type --- | --- Message --- |
            intent.putExtra("UAFIntentType", fidoIn.uafIntent);
            // The extra is a Gson-serialized UAFMessage whose uafProtocolMessage is the rewritten
            // request. When fidoRequest is null that field stays null.
            UAFMessage uafMessage = new UAFMessage();
            final AugmentedMessage augmentedMessage = buildAugmentedMessage(fidoIn);
            uafMessage.uafProtocolMessage = augmentedMessage.json;
            intent.putExtra("message", gson.toJson(uafMessage));

            if (fidoIn.channelBindings != null) {
                intent.putExtra("channelBindings", gson.toJson(fidoIn.channelBindings));
            }
            if (fidoIn.remote) {
                // Only the presence of the key matters. Its value is empty.
                intent.putExtra("remote", "");
            }

            // Null here means no transport: for a remote client the shared choice is unset, and
            // for a local client creation failed.
            final ICommunicationClient communicationClient = createClient(fidoIn, augmentedMessage);
            if (communicationClient == null) {
                return new FidoOut().setStatus(ResultType.NOT_INSTALLED);
            }

            communicationClient.sendRequest("MFAC:NNL", null, intent, new CommunicationResponse());

            // Blocks the calling thread until the response reported through CommunicationResponse
            // is available.
            final FidoOut result = waitForResponse();
            // Only the in-process client counts as a platform authenticator for this result.
            result.isPlatformAuthenticator = mClientLocation == IAppSDK.ClientLocation.LOCAL_CLIENT;
            result.subSystem = AppSDKException.SubSystem.UAF;
            // isQuickSupported is always reported as true for UAF
            result.isQuickSupported = true;

            fidoIn.finishActivity();
            return result;

        } finally {
            tabulator.endTimer(TAG + ":uafProxy.process");
        }
    }

    private enum IpcType {
        Intent,
        Service
    };

    /**
     * Runs on the main looper. Whatever message the AIDL init delivers releases one permit, and
     * returning false lets the Handler process the message normally too.
     */
    private final Handler messageHandler = new Handler(Looper.getMainLooper(), message -> {
        // Any message from the AIDL init unblocks the waiting init call
        this.initSemaphore.release();
        return false;
    });

    /**
     * Starts with zero permits, so the first acquire in init blocks until the handler releases
     * one. It is fair, so waiters are served in order.
     */
    private final Semaphore initSemaphore = new Semaphore(0, true);

    private Pair<IpcType,String> selectClient() {
        final ActivityProxy activityProxy = ActivityProxy.createFromAppContext(mContext, false);

        final ICommunicationClient aidlCommunicationClient = new UafAidlCommClient(mContext);
        final ICommunicationClient intentCommunicationClient = new UafIntentCommClient(mContext, null);

        // Aidl compatible FidoClients
        String[] fidoClients = new String[0];

        // The AIDL list is queried only when the config enables the AIDL service. Otherwise it
        // stays empty and every chosen client gets the Intent type.
        if(AppSDKConfig.getInstance(mContext)
                .get(AppSDKConfig.Key.useAidlService).getAsBoolean()) {
            fidoClients = aidlCommunicationClient.getServiceModuleList(null);
        }

        final String[] intentClients = intentCommunicationClient.getServiceModuleList(null);

        final ArrayList<String> intentClientList = new ArrayList<>(Arrays.asList(intentClients));

        // This list is for the SelectFromDialogActivity, so we don't know what's selected by the user.
        // We have to remember each app's position, for lookup of the package name.
        final ArrayList<String> listForSelector = new ArrayList<>();

        final PackageManager packageManager = this.mContext.getPackageManager();
        String packageName = null;
        // A package is either labelled or removed, so the package list and the label list stay
        // aligned by index. Example: packages [a, b, c] with b not installed give packages [a, c]
        // and labels [La, Lc], so a dialog choice of 1 maps to c.
        for (Iterator<String> iterator = intentClientList.iterator(); iterator.hasNext(); ) {
            try {
                packageName = iterator.next();
                final ApplicationInfo ai = packageManager.getApplicationInfo(packageName, 0);
                // A null ApplicationInfo still yields an entry, the unknown-app string, which
                // keeps the two lists the same length.
                listForSelector.add(ai != null ? (String) packageManager.getApplicationLabel(ai)
                        : this.mContext.getString(R.string.nnl_appsdk_unknown));
            } catch (PackageManager.NameNotFoundException e) {
                iterator.remove();
                Logger.e(TAG, "No application with " + packageName + " found", e);
            }
        }

        if (intentClientList.size() == 0) {
            return null;
        }

        String mfacPackageName;

        // With exactly one client no dialog is shown.
        if(intentClientList.size() == 1) {
            mfacPackageName = intentClientList.get(0);
        } else {

            Intent i = new Intent(mContext, SelectFromDialogActivity.class);
            i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            i.putStringArrayListExtra("DIALOGLIST", listForSelector);
            i.putExtra("DIALOGTITLEID", UiConfig.getText(mContext,
                    UIConfigTags.LEVELS_SELECT_FIDO_CLIENT_VIEW,
                    "select_fido_client_title",
                    R.string.nnl_appsdk_select_fido_client));

            // The dialog returns the chosen index. A null or negative result, for example a
            // dismissed dialog, falls back to index 0, the first client.
            Integer selected = (Integer) activityProxy.startActivityForResult(i, null);
            if(selected == null || selected < 0) {
                selected = 0;
            }
            mfacPackageName = intentClientList.get(selected);
        }

        final List<String> aidlMfacClients = Arrays.asList(fidoClients);
        // The client gets the Service type only if the same package also appeared in the
        // AIDL-compatible list.
        return aidlMfacClients.contains(mfacPackageName)
                ? new Pair<>(IpcType.Service, mfacPackageName)
                : new Pair<>(IpcType.Intent, mfacPackageName);
    }

    @Override
    public void autoSetSignature(ActivityProxy callerActivity, String username,
                                    String defaultSignature) {
        autoSetSignature(callerActivity, username, defaultSignature, null);
    }

    @Override
    public ResultType checkAuthPossible(ActivityProxy callerActivity, String username,
                                        String expectedAuthenticators) {
        // Default policy used when the caller gives none: the UAFV1TLV scheme with authentication
        // algorithms 1 through 9.
        final String accepted =
                "{\"accepted\":[[{\"assertionSchemes\": [\"UAFV1TLV\"], \"authenticationAlgorithms\":[1, 2, 3, 4, 5, 6, 7, 8, 9] }]]}";

        final String policy = expectedAuthenticators == null ? accepted : expectedAuthenticators;
        // The username is placed in the header's appID field. A null username becomes an empty
        // string.
        final String appID = username == null ? "" : username;
        FidoIn fidoIn = new FidoIn();

        // Policy-only probe with a fixed challenge
        String authRequest =
                String.format("[{\"header\":{\"upv\":{\"major\":1,\"minor\":0},\"op\":\"Auth\",\"appID\":\"%s\",\"serverData\":\"any\"},\"challenge\":\"n_1rVKXiuEof6V9sjESwmMVmqXqEH7tWx2FWjAoZoMQ\",\"policy\":%s}]",
                        appID, policy);

        fidoIn.fidoRequest = authRequest;
        fidoIn.checkPolicyOnly = true;
        // CHECK_POLICY passes the type check in process, and for a Service client createClient
        // keeps it on AIDL as a silent request.
        fidoIn.uafIntent = "CHECK_POLICY";
        fidoIn.setCallerActivityProxy(callerActivity);
        FidoOut fFidoOut = process(fidoIn);
        return fFidoOut.fidoStatus;
    }

    @SuppressLint("PackageManagerGetSignatures")
    @Override
    public void autoSetSignature(ActivityProxy callerActivity, String username, String defaultSignature, String[] prioritySignatures) {
        // The caller's own package name identifies the app whose signing signatures are tried. If
        // the package cannot be found, the method returns without setting any signature.
        String appID = callerActivity.getApplicationContext().getPackageName();
        PackageInfo pi = null;
        try {
            pi = callerActivity.getApplicationContext().getPackageManager().getPackageInfo(appID, PackageManager.GET_SIGNATURES);
        } catch (PackageManager.NameNotFoundException e) {
            Logger.e(TAG, "Failed to get signature for " + appID, e);
            return;
        }

        Signature[] signatures = pi.signatures;
        // Priority signatures are tried in the caller's order. Each one counts only if it equals
        // one of the app's actual signatures, and that signature is set before the probe so the
        // probe runs with it.
        if(prioritySignatures != null) {
            for (final String prioritySignature : prioritySignatures) {
                for (final Signature signature : signatures) {
                    if (signature.equals(new Signature(prioritySignature))) {
                        AppUtils.setSignature(signature);
                        // A SUCCESS from the probe means a matching registration exists for this
                        // signature, so it is kept and the search stops.
                        if (checkAuthPossible(callerActivity, username, null) == ResultType.SUCCESS) {
                            Logger.i(TAG, "Priority signature has registrations. Using facet ID: " +
                                    AppUtils.computeFacetID(callerActivity.getApplicationContext(), null, AppUtils.Algorithm.SHA1));
                            return;
                        }
                    }
                }
            }
        }

        // Next every app signature is tried in package order, including any priority ones already
        // probed.
        for(final Signature signature : signatures) {
            AppUtils.setSignature(signature);
            if(checkAuthPossible(callerActivity, username, null) == ResultType.SUCCESS) {
                Logger.i(TAG, "Nonpriority signature has registrations. Using facet ID: " +
                        AppUtils.computeFacetID(callerActivity.getApplicationContext(), null, AppUtils.Algorithm.SHA1));
                return;
            }
        }

        // If no probe succeeded, the given default signature is set, or else the app's first
        // signature.
        if(defaultSignature != null) {
            AppUtils.setSignature(defaultSignature);
            Logger.i(TAG, "No registrations found. Using default facet ID: " +
                    AppUtils.computeFacetID(callerActivity.getApplicationContext(), null,  AppUtils.Algorithm.SHA1));
        } else {
            AppUtils.setSignature(signatures[0]);
            Logger.i(TAG, "No registrations found. Using first facet ID: " +
                    AppUtils.computeFacetID(callerActivity.getApplicationContext(), null,  AppUtils.Algorithm.SHA1));
        }
    }

    private ICommunicationClient createClient(final FidoIn fidoIn,
                                              final AugmentedMessage augmentedMessage) {
        ICommunicationClient client = null;

        switch (mClientLocation) {
            case LOCAL_CLIENT:
                try {
                    // Creating an instance of UafIntentProcessor checks that the in-process client
                    // can be built. If this throws, client stays null and process reports
                    // NOT_INSTALLED.
                    UafIntentProcessor.class.newInstance();

                    client = new UafLocalCommClient(mContext, fidoIn.getCallerActivityProxy());

                } catch (IllegalAccessException | InstantiationException e) {
                    Logger.e(TAG, "Error instantiating uaf local client", e);
                }
                break;
            case REMOTE_CLIENT:
                // A local copy, so a concurrent resetSelectedMfac cannot turn the value to null
                // between the check and its use.
                final Pair<IpcType,String> currentClient = selectedClient;
                if(currentClient == null) {
                    break;
                }
                // A Service client keeps AIDL only for silent requests: CHECK_POLICY, DISCOVER, or
                // a request whose headers are all Dereg. Other requests use intents with the
                // caller's activity proxy.
                if(currentClient.first.equals(IpcType.Service)) {

                    if( UAFIntentType.CHECK_POLICY.toString().equals(fidoIn.uafIntent) ) {
                        Logger.i(TAG, "The request is silent: CHECK_POLICY");
                    } else if( UAFIntentType.DISCOVER.toString().equals(fidoIn.uafIntent) ) {
                        Logger.i(TAG, "The request is silent: DISCOVER");
                    } else if( augmentedMessage.deregOnly ) {
                        Logger.i(TAG, "The request is silent: Dereg");
                    } else {
                        Logger.i(TAG, "Fallback to Intent");
                        client = new UafIntentCommClient(mContext, fidoIn.getCallerActivityProxy());
                        // Leaving here skips the AIDL assignment below.
                        break;
                    }

                    Logger.i(TAG, "Use AIDL");
                    client = new UafAidlCommClient(mContext);

                } else {
                    client = new UafIntentCommClient(mContext, fidoIn.getCallerActivityProxy());
                }
                break;
        }

        return client;
    }

    /**
     * Expects fidoRequest to be a JSON array of objects. Another shape makes Gson throw, and a
     * null request yields a null json with deregOnly left true.
     */
    private AugmentedMessage buildAugmentedMessage(final FidoIn fidoIn) {
        final AugmentedMessage augmentedMessage = new AugmentedMessage();
        if(fidoIn.fidoRequest == null) {
            return augmentedMessage;
        }
        final JsonArray jsonArray = JsonParser.parseString(fidoIn.fidoRequest).getAsJsonArray();
        for(final JsonElement requestElement : jsonArray) {
            final JsonObject jsonObj = requestElement.getAsJsonObject();
            // The username is replaced only if the element already has that key. A non-empty
            // userName wins over userDisplayName, and if both are empty the original value stays.
            if (jsonObj.has("username")) {
                if (fidoIn.userName != null && !fidoIn.userName.isEmpty()) {
                    jsonObj.addProperty("username", fidoIn.userName);
                } else if (fidoIn.userDisplayName != null && !fidoIn.userDisplayName.isEmpty()) {
                    jsonObj.addProperty("username", fidoIn.userDisplayName);
                }
            }

            if (requestElement.getAsJsonObject().has("header")) {
                final JsonObject header = requestElement.getAsJsonObject().get("header").getAsJsonObject();

                // Caller extensions are appended to the header's exts array, which is created when
                // absent. Existing entries are kept.
                if (fidoIn.extensions != null && fidoIn.extensions.getExtensions() != null) {
                    if (header.get("exts") == null) {
                        header.add("exts", new JsonArray());
                    }
                    Type typeExtensionList = new TypeToken<ArrayList<IExtension>>() {
                    }.getType();
                    JsonArray extensionsArray = new Gson().toJsonTree(fidoIn.extensions.getExtensions(), typeExtensionList).getAsJsonArray();
                    header.get("exts").getAsJsonArray().addAll(extensionsArray);
                }

                // Once false, deregOnly stays false. Headers without op and elements without a
                // header leave it unchanged. Example: ops [Dereg, Reg] give false, while [Dereg,
                // Dereg] give true.
                if( augmentedMessage.deregOnly ) {
                    if( header.has("op") ) {
                        augmentedMessage.deregOnly = "Dereg".equals(header.get("op").getAsString());
                    }
                }
            }
        }

        // Serialized from the parsed tree, so it includes the username and extension changes made
        // above.
        augmentedMessage.json = jsonArray.toString();
        return augmentedMessage;
    }

    /**
     * Clears the shared choice for every instance. Until init runs again, createClient finds no
     * remote client and process returns NOT_INSTALLED.
     */
    public static void resetSelectedMfac() {
        selectedClient = null;
    }

    /**
     * Reports true whatever the client location and caller.
     */
    @Override
    public boolean hasPlatformAuthenticator(ActivityProxy callerActivity) {
        return true;
    }
}
