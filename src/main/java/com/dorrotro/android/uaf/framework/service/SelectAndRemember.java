/*
 * Picks the authenticator group for an operation, skipping the chooser for authentication when a
 * remembered choice still matches. Non-authentication operations go straight to
 * UIAuthenticatorFilter. For authentication, the aaid set of the last chosen group is read from
 * private shared preferences. On the first authentication call of this instance, a group with
 * exactly that aaid set is returned alone; otherwise the chooser runs and the aaids of its first
 * returned group replace the stored set.
 */
package com.dorrotro.android.uaf.framework.service;

import android.content.Context;
import android.content.SharedPreferences;

import com.dorrotro.android.client.asm.api.uaf.json.AuthenticatorInfo;
import com.dorrotro.android.client.utils.AuthenticatorFilterInParams;
import com.dorrotro.android.client.utils.AuthenticatorFilterOutParams;
import com.dorrotro.android.client.utils.IAuthenticatorFilter;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class SelectAndRemember implements IAuthenticatorFilter {

    private static final String          PREFS_NAME = "SelectAndRemember";
    private              SharedPreferences preferences;
    /**
     * Counts authentication calls on this instance; only the first one may reuse the stored
     * choice, so every later call shows the chooser again.
     */
    private              int               authCount = 0;

    @Override
    public AuthenticatorFilterOutParams process(AuthenticatorFilterInParams params) {

        if (!params.operationType.equals(IAuthenticatorFilter.OperationType.Auth)) {
            return (new UIAuthenticatorFilter()).process(params);
        } else {
            ++authCount;

            preferences = params.context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);

            List<List<AuthenticatorInfo>> authenticators = params.authenticators;

            ArrayList<List<AuthenticatorInfo>> theFilteredAuth = null;
            Set<String>                        aaidSet         = preferences.getStringSet("aaid", new HashSet<>());
            for (List<AuthenticatorInfo> anAuthenticator : authenticators) {
                // A cheap size check before building a set: a stored {A, B} skips a one-member
                // group [A] and compares [A, B]. With nothing stored the set is empty, so only an
                // empty group could match.
                if (anAuthenticator.size() != aaidSet.size()) continue;
                HashSet<String> aaidSet2 = new HashSet<>();
                for (AuthenticatorInfo s : anAuthenticator) {
                    aaidSet2.add(s.aaid);
                }
                if (aaidSet.equals(aaidSet2)) {
                    theFilteredAuth = new ArrayList<>();
                    theFilteredAuth.add(anAuthenticator);
                    break;
                }
            }

            AuthenticatorFilterOutParams result;
            if (theFilteredAuth != null && authCount == 1) {
                result = new AuthenticatorFilterOutParams().setAuthenticators(theFilteredAuth);
            } else {
                // Proceed to UI, and save/rewrite the choice.
                result = new UIAuthenticatorFilter().process(params);
                List<AuthenticatorInfo> selectedAuthenticators = result.mAuthenticators.get(0);
                Set<String>             aaids                  = new HashSet<>();

                for (AuthenticatorInfo info : selectedAuthenticators) {
                    aaids.add(info.aaid);
                }

                SharedPreferences.Editor editor = preferences.edit();
                // Clearing first makes the stored set hold only the latest choice, never a union
                // with older ones.
                editor.clear();
                editor.putStringSet("aaid", aaids);
                editor.apply();
            }

            return result;
        }
    }
}
