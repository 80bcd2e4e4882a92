/*
 * Chooses and builds the UI for each adaptive sign-in method type, and supplies that method's
 * title, icon, instructions and grouping. Method types arrive as fixed strings: "SMS OTP", "Email
 * OTP", "FIDO OOB Auth" and "FIDO Auth". createMethodUI wires the OTP and OOB UIs to their default
 * live-data classes, which show dialogs through the shared ActivityProxy. For "FIDO Auth", a
 * policy entry in the UiConfig JSON "policyMap" can override the title and supply the icon. All
 * other texts come from UiConfig lookups, with an Android string resource as the fallback.
 */
package com.dorrotro.android.client.appsdk.adaptive;

import android.app.Activity;
import android.content.Context;

import androidx.annotation.NonNull;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.dorrotro.android.client.appsdk.AppSDKException;
import com.dorrotro.android.client.appsdk.ResultType;
import com.dorrotro.android.client.utils.ActivityProxy;
import com.dorrotro.android.client.utils.UIConfigTags;
import com.dorrotro.android.client.utils.UiConfig;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class DefaultMethodUIFactory extends MethodUIFactory {

    /**
     * Looks up a policy entry only for "FIDO Auth" with a non-null policyId, searching under
     * "policyMap" by that id. Any other type, a missing config or a missing entry gives null. If
     * the element found is not a JSON object, Gson's getAsJsonObject throws.
     */
    private JsonObject getPolicyObject(Context context, String methodType, String policyId) {
        if (methodType.equals("FIDO Auth") && policyId != null) {
            if (UiConfig.getJsonWrapper(context)!=null) {
                JsonElement policyElement = UiConfig.getJsonWrapper(context).searchUp("policyMap", policyId);
                if (policyElement != null) {
                    return policyElement.getAsJsonObject();
                }
            }
        }
        return null;
    }

    @Override
    public IMethodUI createMethodUI(Activity activity, String methodType, HashMap<String,String> data) {

        // Resolves the ActivityProxy for the activity and delegates, so both overloads build the
        // same UIs.
        return createMethodUI(ActivityProxy.find(activity),methodType,data);

    }

    @Override
    public IMethodUI createMethodUI(ActivityProxy proxy, String methodType, HashMap<String, String> data) {
        // The UI objects get the application context, not the activity; anything that needs the
        // activity goes through the proxy.
        Context context = proxy.getApplicationContext();
        // A Java string switch throws NullPointerException on a null methodType. The cases here
        // match those in isSupported, and any other type fails with AppSDKException.
        switch (methodType) {
            case "SMS OTP":
            case "Email OTP":
                OtpMethodUI method = new OtpMethodUI(context);
                // The OTP UI and its live data refer to each other: the live data shows the
                // dialogs and calls back into the method UI.
                method.setLiveData(new DefaultOtpLiveData(proxy,method));
                return method;
            case "FIDO OOB Auth":
                FidoOOBAuthMethodUI oobMethod = new FidoOOBAuthMethodUI(context,data);
                oobMethod.setLiveData(new DefaultOobLiveData(proxy,oobMethod));
                return oobMethod;
            case "FIDO Auth":
                // FIDO Auth gets the proxy itself and no live data object.
                return new FidoAuthMethodUI(proxy,data);
            default:
                throw new AppSDKException(ResultType.FAILURE, "MethodType not supported");
        }

    }

    @Override
    public String getTitle(String methodType, String policyId, Operation operation, Context context) {
        // A policy "title" wins. Without one, or for any type other than "FIDO Auth", the title is
        // built from the operation and the method type.
        JsonObject policyObject = getPolicyObject(context, methodType, policyId);
        if (policyObject != null && policyObject.has("title")) {
            return policyObject.get("title").getAsString();
        } else {
            return getTitle(methodType, operation, context);
        }
    }

    @Override
    public String getTitle(String methodType, Operation operation, Context context) {
        // Sign-in view levels are the default; registration switches to the suggest-registration
        // levels for the method title lookup.
        List<String> levels = UIConfigTags.LEVELS_SIGN_IN_VIEW;
        String methodTitle = null;
        String operationTitle = null;

        switch (operation) {
            case Auth:
                operationTitle = UiConfig.getText(context, UIConfigTags.LEVELS_METHODS_VIEW, "method_sign_in_title_prefix", R.string.nnl_appsdk_adaptive_auth_title_prefix);
                break;
            case Reg:
                // Registration has no prefix, so its title is the method title alone.
                operationTitle = "";
                levels = UIConfigTags.LEVELS_SUGGEST_REG_VIEW;
                break;
            case Trans:
                operationTitle = UiConfig.getText(context, UIConfigTags.LEVELS_METHODS_VIEW, "method_transaction_title_prefix", R.string.nnl_appsdk_adaptive_trans_title_prefix);
                break;
            default:
        }
        switch(methodType) {
            case "FIDO Auth":
                methodTitle = UiConfig.getText(context, levels, "method_title_fido", R.string.nnl_appsdk_adaptive_fido_auth);
                break;
            case "Email OTP":
                methodTitle = UiConfig.getText(context, levels, "method_title_email", R.string.nnl_appsdk_adaptive_email);
                break;
            case "SMS OTP":
                methodTitle = UiConfig.getText(context, levels, "method_title_sms", R.string.nnl_appsdk_adaptive_sms);
                break;
            case "FIDO OOB Auth":
                methodTitle = UiConfig.getText(context, levels, "method_title_mobile_device", R.string.nnl_appsdk_adaptive_oob);
                break;
            case "Email OTP|SMS OTP":
                methodTitle = UiConfig.getText(context, levels, "method_title_email_or_sms", R.string.nnl_appsdk_adaptive_email_sms);
                break;
            default:
        }
        // The prefix is a MessageFormat pattern that takes the method title as argument {0}: a
        // prefix "A {0}" with method title "B" gives "A B". For an unknown method type the
        // argument is "". With an empty prefix the result is the method title itself, which is
        // null for an unknown type. MessageFormat also treats single quotes in the prefix as
        // quoting.
        if (operationTitle != null && !operationTitle.isEmpty()){
            operationTitle = MessageFormat.format(operationTitle, methodTitle == null ? "" : methodTitle);
        } else {
            operationTitle = methodTitle;
        }

        return operationTitle;
    }

    @NonNull
    @Override
    public List<List<AdaptiveMethod>> getGroups() {
        // Builds a new list on each call. It holds one group of Email OTP and SMS OTP, the same
        // pair that getTitle names with the combined type "Email OTP|SMS OTP".
        List<List<AdaptiveMethod>> groups = new ArrayList<>();
        List<AdaptiveMethod> emailGroup = new ArrayList<>();
        emailGroup.add(new AdaptiveMethod("Email OTP", "OTP Using Email"));
        emailGroup.add(new AdaptiveMethod("SMS OTP", "OTP Using SMS"));
        groups.add(emailGroup);
        return groups;
    }


    @Override
    public String getInstructions(String methodType, Context context) {
        // Only the two OTP types have instructions; any other type throws
        // IllegalArgumentException.
        switch (methodType) {
            case "Email OTP":
                return UiConfig.getText(context, UIConfigTags.LEVELS_ADAPTIVE_VIEW, "register_email_title", R.string.nnl_appsdk_adaptive_email_instruction);
            case "SMS OTP":
                return UiConfig.getText(context, UIConfigTags.LEVELS_ADAPTIVE_VIEW, "register_phone_title", R.string.nnl_appsdk_adaptive_phone_instruction);
            default:
                throw new IllegalArgumentException("No Instructions found");
        }
    }

    @Override
    public boolean isSupported(String methodName) {
        // Lists the same four types that createMethodUI can build; a null name throws
        // NullPointerException in the switch.
        switch (methodName) {
            case "Email OTP":
            case "SMS OTP":
            case "FIDO OOB Auth":
            case "FIDO Auth":
                return true;
            default:
        }
        return false;
    }

    @Override
    public String getIcon(String methodType, String policyId, Context context) {
        // Icons come only from a "FIDO Auth" policy entry; every other case returns null, with no
        // resource fallback.
        JsonObject policyObject = getPolicyObject(context, methodType, policyId);
        if (policyObject != null
            && policyObject.has("icon")) {
            return policyObject.get("icon").getAsString();
        }
        return null;
    }
}
