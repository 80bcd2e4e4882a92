/*
 * Connects an external authentication method to its live data. When init data arrives, it takes
 * the first method, reads an optional userVerificationData string from that method's data, and
 * asks the live data for a credential for the "userName" in userInfo. The credential comes back
 * through processCredential, which replaces the method's data with {"credential": ...} and reports
 * OP_UPDATE. getUpdateDataUI maps later server states to operation states. setLiveData must run
 * before init data arrives.
 */
package com.dorrotro.android.client.appsdk.adaptive;

import com.google.gson.JsonObject;

import java.util.HashMap;
import java.util.List;

public class ExternalAuthMethodUI extends MethodUI {

    public final String EXTERNAL_METHOD_TYPE;
    public final String EXTERNAL_METHOD_NAME;

    public ExternalAuthMethodUI(String methodType, String methodName, HashMap<String, String> userInfo) {
        this.EXTERNAL_METHOD_TYPE = methodType;
        this.EXTERNAL_METHOD_NAME = methodName;
        this.userInfo = userInfo;
    }

    private final HashMap<String, String> userInfo;
    private AdaptiveMethod method;
    private IExternalAuthLiveData liveData;
    public static final String USER_VERIFICATION_KEY = "userVerificationData";

    @Override
    public void finish(AdaptiveMethod method) {
        // Always reports OP_CANCEL, passing the given method through.
        onUICompleted(method, IMethodUI.OperationState.OP_CANCEL);
    }

    @Override
    protected void getInitDataUI(List<AdaptiveMethod> methods) {

        // Only the first method is used; an empty list throws IndexOutOfBoundsException.
        method = methods.get(0);
        String serverData = null;
        if (method.data != null && method.data.has(USER_VERIFICATION_KEY)) {
           serverData = method.data.get(USER_VERIFICATION_KEY).getAsString();
        }

        liveData.onGetCredential(userInfo.get("userName"), serverData);

    }

    @Override
    protected void getUpdateDataUI(AdaptiveMethod method) {
        // "PENDING" reports OP_UPDATE, "SUCCEEDED" reports OP_SUCCESS, and any other state reports
        // OP_INIT.
        switch (method.state) {
            case "PENDING":
                onUICompleted(method, IMethodUI.OperationState.OP_UPDATE);
                break;
            case "SUCCEEDED":
                onUICompleted(method, IMethodUI.OperationState.OP_SUCCESS);
                break;
            default:
                onUICompleted(method, IMethodUI.OperationState.OP_INIT);
                break;

        }

    }

    public void processCredential(String credential) {

        // Without init data there is no method to update, so the call cancels instead.
        if (method == null) {
            onUICompleted(null, IMethodUI.OperationState.OP_CANCEL);
            return;
        }

        JsonObject payload = new JsonObject();
        payload.addProperty("credential",credential);
        // This replaces the whole data object, so the userVerificationData value is not sent back.
        method.data = payload;
        onUICompleted(method, IMethodUI.OperationState.OP_UPDATE);

    }

    public ExternalAuthMethodUI setLiveData(IExternalAuthLiveData liveData) {
        // Returns this, so the call can be chained onto the constructor.
        this.liveData = liveData;
        return this;
    }
}
