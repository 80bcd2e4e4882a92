/*
 * Builds the ordered list of authenticator filters: an optional AAID filter read from the JSON
 * extension data, then TitleBasedAuthenticatorFilter, then UIAuthenticatorFilter. Each filter
 * narrows the authenticator choices, so the AAID restriction applies before the per-title step and
 * the user prompt.
 */
package com.dorrotro.android.uaf.framework.service;

import com.dorrotro.android.client.asm.api.uaf.json.AuthenticatorInfo;
import com.dorrotro.android.client.utils.AuthenticatorFilterChainFactory;
import com.dorrotro.android.client.utils.AuthenticatorFilterInParams;
import com.dorrotro.android.client.utils.AuthenticatorFilterOutParams;
import com.dorrotro.android.client.utils.IAuthenticatorFilter;
import com.dorrotro.android.client.utils.Logger;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonParser;

import java.util.ArrayList;
import java.util.List;

/**
 * The filter chain the UAF client uses unless the application sets its own factory:
 * the AAIDs named by the dorrotro.AuthenticatorFilterChain extension ("criteria"),
 * then one choice per title, then the user's choice.
 */
public class DefaultAuthenticatorFilterChainFactory extends AuthenticatorFilterChainFactory {

    @Override
    public List<IAuthenticatorFilter> createFilterChain(String filterChainData) {
        List<IAuthenticatorFilter> filters = new ArrayList<>();

        // With null data, or data that fails to parse, the chain holds just the two fixed filters.
        if (filterChainData != null) {
            try {
                // getAsJsonObject throws IllegalStateException when the text is valid JSON but not
                // an object, such as an array, and the catch below handles that as well as
                // malformed text.
                JsonObject data = JsonParser.parseString(filterChainData).getAsJsonObject();
                if (data.has("criteria")) {
                    List<String> aaids = new ArrayList<>();
                    for (JsonElement aaid : data.getAsJsonArray("criteria")) {
                        aaids.add(aaid.getAsString());
                    }
                    // The filter is added only after every entry has been read, so a failure part
                    // way through leaves no partial AAID list in the chain.
                    filters.add(new CriteriaFilter(aaids));
                }
            } catch (JsonParseException | IllegalStateException e) {
                Logger.w("DefaultAuthenticatorFilterChainFactory", "Invalid filter chain data: " + filterChainData, e);
            }
        }

        filters.add(new TitleBasedAuthenticatorFilter());
        filters.add(new UIAuthenticatorFilter());
        return filters;
    }

    /**
     * Keeps the choices whose authenticators all have one of the given AAIDs.
     */
    private static class CriteriaFilter implements IAuthenticatorFilter {
        private final List<String> aaids;

        CriteriaFilter(List<String> aaids) {
            this.aaids = aaids;
        }

        @Override
        public AuthenticatorFilterOutParams process(AuthenticatorFilterInParams params) {
            List<List<AuthenticatorInfo>> result = new ArrayList<>();
            // A choice survives only when each of its authenticators has a listed AAID. With aaids
            // [A], the choice [A, B] is dropped, while an empty choice is kept because all stays
            // true.
            for (List<AuthenticatorInfo> group : params.authenticators) {
                boolean all = true;
                for (AuthenticatorInfo info : group) {
                    all &= aaids.contains(info.aaid);
                }
                if (all) {
                    result.add(group);
                }
            }
            return new AuthenticatorFilterOutParams().setAuthenticators(result);
        }
    }
}
