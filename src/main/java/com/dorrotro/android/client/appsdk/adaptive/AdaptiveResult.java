/*
 * An authentication result extended with adaptive details: which operation produced it, the
 * methods completed so far, a status that starts as INCOMPLETE, and a nextResult link to a
 * following result.
 */
package com.dorrotro.android.client.appsdk.adaptive;

import androidx.annotation.NonNull;

import com.dorrotro.android.client.appsdk_plus.AuthenticationData;

import java.util.ArrayList;
import java.util.List;

public class AdaptiveResult extends AuthenticationData {
    public enum AdaptiveOperation {AUTH, SUGGEST_REG, SIGN_UP}

    public final AdaptiveOperation adaptiveOp;
    public final List<AdaptiveMethod> completedMethods = new ArrayList<>();
    public AdaptiveStatus status = AdaptiveStatus.INCOMPLETE;

    public AdaptiveResult(AuthenticationData iAuthData) {
        // The cast picks the AdaptiveOperation constructor, since a bare null would match both
        // constructors. The operation is left null and the passed data is then copied in.
        this((AdaptiveOperation) null);
        setAuthenticationData(iAuthData);
    }

    public AdaptiveResult(AdaptiveOperation iAdaptiveOp) {
        adaptiveOp = iAdaptiveOp;
    }

    public AdaptiveResult nextResult;

    @NonNull
    @Override
    public String toString() {
        // completedMethods is final and set when the object is built, so the output looks like
        // "AdaptiveResult:{status:SUCCESS,completedMethods:[...],<parent text>}".
        return String.format("%s:{status:%s%s,%s}", AdaptiveResult.class.getSimpleName(), status,
                completedMethods != null ? ",completedMethods:" + completedMethods : "", super.toString());
    }
}
