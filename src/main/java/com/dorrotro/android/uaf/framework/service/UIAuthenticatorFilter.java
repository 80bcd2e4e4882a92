package com.dorrotro.android.uaf.framework.service;

import android.content.Intent;

import com.dorrotro.android.client.asm.api.uaf.json.AuthenticatorInfo;
import com.dorrotro.android.client.utils.AuthenticatorFilterInParams;
import com.dorrotro.android.client.utils.AuthenticatorFilterOutParams;
import com.dorrotro.android.client.utils.IAuthenticatorFilter;
import com.dorrotro.android.client.utils.Logger;

import java.util.ArrayList;
import java.util.List;

/**
 * Lets the user pick one of several authenticator choices in {@link SelectAuthenticatorActivity}.
 */
public class UIAuthenticatorFilter implements IAuthenticatorFilter {

    @Override
    public AuthenticatorFilterOutParams process(AuthenticatorFilterInParams params) {
        AuthenticatorFilterOutParams result = new AuthenticatorFilterOutParams();

        // Nothing to choose, or only the policy is checked
        if (params.authenticators.size() <= 1 || params.checkPolicy) {
            return result.setAuthenticators(params.authenticators);
        }

        Intent intent = new Intent(params.context, SelectAuthenticatorActivity.class);
        intent.putExtra(SelectAuthenticatorActivity.KEY_SHOW_WHEN_LOCKED, params.showWhenLocked);
        Integer index = (Integer) params.activityProxy.startActivityForResult(intent, new ArrayList<>(params.authenticators));
        Logger.i("UIAuthenticatorFilter", "Selected authenticator: " + index);

        if (index == null || index == -1) {
            result.mOperationCanceled = true;
        } else if (index == -2) {
            result.mOperationSystemCanceled = true;
        } else if (index == -3) {
            result.mOperationTimeout = true;
        } else {
            List<List<AuthenticatorInfo>> selected = new ArrayList<>();
            selected.add(params.authenticators.get(index));
            result.setAuthenticators(selected);
            // A cancel at the authenticator brings the choice back
            result.mRetryOnCancel = true;
        }
        return result;
    }
}
