/*
 * Drops every choice that contains a disallowed AAID. It then either returns the remaining choices
 * unchanged or has the user pick one through an activity and returns only that one. The activity's
 * result codes become cancel, system-cancel and timeout flags, and a real pick also enables a
 * retry after a cancel at the authenticator.
 */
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
 * The choices holding an authenticator that the policy disallows are not offered.
 */
public class UIAuthenticatorFilter implements IAuthenticatorFilter {

    @Override
    public AuthenticatorFilterOutParams process(AuthenticatorFilterInParams params) {
        AuthenticatorFilterOutParams result = new AuthenticatorFilterOutParams();

        List<List<AuthenticatorInfo>> choices = new ArrayList<>();
        for (List<AuthenticatorInfo> choice : params.authenticators) {
            boolean allowed = true;
            for (AuthenticatorInfo info : choice) {
                // A null disallowed list allows everything, and one disallowed authenticator
                // removes its whole choice.
                allowed &= params.disallowedAAIDs == null || !params.disallowedAAIDs.contains(info.aaid);
            }
            if (allowed) {
                choices.add(choice);
            }
        }

        // Nothing to choose, or only the policy is checked
        if (choices.size() <= 1 || params.checkPolicy) {
            // With zero or one allowed choice, or during a policy check, the list is returned
            // without showing any activity.
            return result.setAuthenticators(choices);
        }

        Intent intent = new Intent(params.context, SelectAuthenticatorActivity.class);
        intent.putExtra(SelectAuthenticatorActivity.KEY_SHOW_WHEN_LOCKED, params.showWhenLocked);
        // The activity receives a copy of the allowed choices, and its Integer result indexes into
        // that same order.
        Integer index = (Integer) params.activityProxy.startActivityForResult(intent, new ArrayList<>(choices));
        Logger.i("UIAuthenticatorFilter", "Selected authenticator: " + index);

        // Null or -1 means the user cancelled, -2 a system cancel and -3 a timeout. Any other
        // value is taken as the index of the chosen entry.
        if (index == null || index == -1) {
            result.mOperationCanceled = true;
        } else if (index == -2) {
            result.mOperationSystemCanceled = true;
        } else if (index == -3) {
            result.mOperationTimeout = true;
        } else {
            List<List<AuthenticatorInfo>> selected = new ArrayList<>();
            selected.add(choices.get(index));
            result.setAuthenticators(selected);
            // A cancel at the authenticator brings the choice back
            result.mRetryOnCancel = true;
        }
        return result;
    }
}
