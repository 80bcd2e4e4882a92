/*
 * Removes authenticator groups that duplicate an earlier group, keeping the first of each in input
 * order. Two groups count as equivalent when they have the same size and every member of the kept
 * group has a member in the new group with the same title and the same aaid part before '#'.
 */
package com.dorrotro.android.uaf.framework.service;

import com.dorrotro.android.client.asm.api.uaf.json.AuthenticatorInfo;
import com.dorrotro.android.client.utils.AuthenticatorFilterInParams;
import com.dorrotro.android.client.utils.AuthenticatorFilterOutParams;
import com.dorrotro.android.client.utils.IAuthenticatorFilter;

import java.util.ArrayList;
import java.util.List;

public class TitleBasedAuthenticatorFilter implements IAuthenticatorFilter {

    private boolean containsEquivalentGroup(List<List<AuthenticatorInfo>> result, List<AuthenticatorInfo> currentGroup) {

        boolean b = false;
        for (List<AuthenticatorInfo> resultGroup : result) {
            if (resultGroup.size() != currentGroup.size()) continue;
            for (AuthenticatorInfo resultInfo : resultGroup) {
                b = false;
                for (AuthenticatorInfo currentInfo : currentGroup) {
                    if (resultInfo.title.equals(currentInfo.title) &&
                            resultInfo.aaid.split("#")[0].equals(currentInfo.aaid.split("#")[0])) {
                        b = true;
                        break;
                    }
                }
                // One unmatched member rules out this kept group; b then stays false and the next
                // kept group is tried.
                if (!b) break;
            }
            if (b) break;
        }
        return b;
    }

    @Override
    public AuthenticatorFilterOutParams process(AuthenticatorFilterInParams params) {
        ArrayList<List<AuthenticatorInfo>> result = new ArrayList<>();
        for (List<AuthenticatorInfo> group : params.authenticators) {
            if (!containsEquivalentGroup(result, group)) {
                result.add(group);
            }
        }
        return new AuthenticatorFilterOutParams().setAuthenticators(result);
    }
}
