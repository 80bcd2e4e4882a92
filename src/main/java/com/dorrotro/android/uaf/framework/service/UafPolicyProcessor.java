/*
 * Evaluates a UAF policy against the available authenticators. The constructor finds, once, the
 * AAIDs of authenticators that match any disallowed criteria and stores them with the
 * authenticator list in an EligibleAuthenticators. getAcceptedAuthnrs then searches by
 * backtracking for each way the authenticators can fill an accepted combination, one distinct
 * authenticator per criteria, and getAllAuthnrs offers each authenticator alone. Both rely on
 * match, which returns the key IDs a criteria accepts, or null.
 */
package com.dorrotro.android.uaf.framework.service;

import com.dorrotro.android.client.asm.api.UserVerification;
import com.dorrotro.android.client.asm.api.uaf.json.AuthenticatorInfo;
import com.garletra.uaf.ver0100.types.MatchCriteria;

import java.util.ArrayList;
import java.util.List;

/**
 * Applies a UAF policy to the authenticators: lists the AAIDs of the disallowed ones (the filters leave those out)
 * and the accepted combinations.
 */
public class UafPolicyProcessor {

    /**
     * One authenticator of an accepted combination.
     */
    public static class AcceptedAuthnr {
        /** Index in {@link EligibleAuthenticators#getAuthenticators()}. */
        public final int index;
        public final String aaid;
        /**
         * These are the matched key IDs: filtered by the criteria's keyIDs when it has any,
         * otherwise the authenticator's own list.
         */
        public final List<String> keyIDList;

        AcceptedAuthnr(int index, String aaid, List<String> keyIDList) {
            this.index = index;
            this.aaid = aaid;
            this.keyIDList = keyIDList;
        }
    }

    /**
     * Never null, because a missing accepted list becomes empty, and getAcceptedAuthnrs then
     * returns an empty list.
     */
    private final List<List<MatchCriteria>> accepted;
    private final EligibleAuthenticators eligibleAuthnrs;

    public UafPolicyProcessor(List<List<MatchCriteria>> accepted, List<MatchCriteria> disallowed, List<Authenticator> authenticators) {
        this.accepted = accepted != null ? accepted : new ArrayList<>();
        List<String> disallowedAAIDs = new ArrayList<>();
        for (Authenticator authenticator : authenticators) {
            if (disallowed != null && !disallowed.isEmpty()) {
                List<String> keyIDs = authenticator.getKeyIDs();
                if (keyIDs.isEmpty()) {
                    // Reg: the authenticator's keys are not loaded yet
                    keyIDs = authenticator.getRegisteredKeyIDs();
                }
                // The first matching criteria is enough. The break keeps one authenticator from
                // adding its AAID more than once, though two authenticators that share an AAID
                // each add it.
                for (MatchCriteria criteria : disallowed) {
                    if (match(criteria, authenticator.getAuthnrInfo(), keyIDs) != null) {
                        disallowedAAIDs.add(authenticator.getAuthnrInfo().aaid);
                        break;
                    }
                }
            }
        }
        // The authenticator list is copied, so later changes to the caller's list do not reach it.
        // Disallowed authenticators stay in the list and are only named by AAID.
        eligibleAuthnrs = new EligibleAuthenticators(new ArrayList<>(authenticators), disallowedAAIDs);
    }

    public EligibleAuthenticators getEligibleAuthnrs() {
        return eligibleAuthnrs;
    }

    /**
     * Lists, for each accepted combination, every way the eligible authenticators satisfy it.
     *
     * @return accepted combinations
     */
    public List<List<AcceptedAuthnr>> getAcceptedAuthnrs() {
        List<List<AcceptedAuthnr>> result = new ArrayList<>();
        for (List<MatchCriteria> combination : accepted) {
            // Null or empty combinations are skipped. Example: for combination [C1, C2], where
            // authenticator 0 matches C1 and authenticator 1 matches both, the result is [0, 1]
            // only, because once 1 fills C1 no unused authenticator is left that matches C2.
            if (combination != null && !combination.isEmpty()) {
                collect(combination, 0, new ArrayList<>(), result);
            }
        }
        return result;
    }

    /**
     * Lists every eligible authenticator on its own.
     *
     * @return one single-authenticator combination per eligible authenticator
     */
    public List<List<AcceptedAuthnr>> getAllAuthnrs() {
        List<List<AcceptedAuthnr>> result = new ArrayList<>();
        List<Authenticator> authenticators = eligibleAuthnrs.getAuthenticators();
        for (int i = 0; i < authenticators.size(); i++) {
            List<AcceptedAuthnr> single = new ArrayList<>();
            single.add(new AcceptedAuthnr(i, authenticators.get(i).getAuthnrInfo().aaid, authenticators.get(i).getKeyIDs()));
            result.add(single);
        }
        return result;
    }

    // Each criteria of the combination is met by a different authenticator
    private void collect(List<MatchCriteria> combination, int position, List<AcceptedAuthnr> chosen, List<List<AcceptedAuthnr>> result) {
        // Once every criteria is filled, a copy is stored, because chosen changes again as the
        // search backs up.
        if (position == combination.size()) {
            result.add(new ArrayList<>(chosen));
            return;
        }
        List<Authenticator> authenticators = eligibleAuthnrs.getAuthenticators();
        for (int i = 0; i < authenticators.size(); i++) {
            boolean used = false;
            for (AcceptedAuthnr a : chosen) {
                // An authenticator already in chosen cannot fill a second criteria of the same
                // combination.
                used |= a.index == i;
            }
            if (used) {
                continue;
            }
            List<String> keyIDs = match(combination.get(position), authenticators.get(i).getAuthnrInfo(), authenticators.get(i).getKeyIDs());
            if (keyIDs != null) {
                chosen.add(new AcceptedAuthnr(i, authenticators.get(i).getAuthnrInfo().aaid, keyIDs));
                collect(combination, position + 1, chosen, result);
                // Removing the last entry restores chosen for the next candidate at this position.
                chosen.remove(chosen.size() - 1);
            }
        }
    }

    /**
     * Matches an authenticator against one criteria.
     *
     * @return the authenticator's key IDs that the criteria accepts, or null if it does not match
     */
    private static List<String> match(MatchCriteria criteria, AuthenticatorInfo info, List<String> keyIDs) {
        // Without criteria keyIDs, the authenticator's list is passed back unchanged, even when it
        // is empty.
        List<String> matchedKeyIDs = keyIDs;
        if (criteria.keyIDs != null) {
            matchedKeyIDs = new ArrayList<>();
            // Keeps the intersection in the authenticator's order. Criteria [k1, k3] and
            // authenticator [k1, k2] give [k1], and an empty intersection fails the match.
            for (String keyID : keyIDs) {
                if (criteria.keyIDs.contains(keyID)) {
                    matchedKeyIDs.add(keyID);
                }
            }
            if (matchedKeyIDs.isEmpty()) {
                return null;
            }
        }

        String aaid = info.aaid;
        if (criteria.aaid != null) {
            // With an AAID, the other fields are not checked
            return criteria.aaid.contains(aaid) ? matchedKeyIDs : null;
        }
        // The vendor is the part of the AAID before '#', so an AAID of V#1 is checked as V. An
        // authenticator without an AAID fails.
        if (criteria.vendorID != null && (aaid == null || !criteria.vendorID.contains(aaid.split("#")[0]))) {
            return null;
        }
        if (criteria.userVerification != null) {
            long uv = info.userVerification;
            // With USER_VERIFY_ALL the authenticator must offer every method of the criteria, else any one of them
            if ((criteria.userVerification & UserVerification.USER_VERIFY_ALL.getUafValue()) != 0 ? uv != criteria.userVerification : (uv & criteria.userVerification) == 0) {
                return null;
            }
        }
        // This and the next three mask checks pass when the authenticator shares at least one bit
        // with the criteria.
        if (criteria.keyProtection != null && (info.keyProtection & criteria.keyProtection) == 0) {
            return null;
        }
        if (criteria.matcherProtection != null && (info.matcherProtection & criteria.matcherProtection) == 0) {
            return null;
        }
        if (criteria.attachmentHint != null && (info.attachmentHint & criteria.attachmentHint) == 0) {
            return null;
        }
        if (criteria.tcDisplay != null && (info.tcDisplay & criteria.tcDisplay) == 0) {
            return null;
        }
        // The int cast makes the boxed argument an Integer. contains uses equals, and an Integer
        // never equals a Short or Long of the same value.
        if (criteria.authenticationAlgorithms != null && !criteria.authenticationAlgorithms.contains((int) info.authenticationAlgorithm)) {
            return null;
        }
        if (criteria.assertionSchemes != null && !criteria.assertionSchemes.contains(info.assertionScheme)) {
            return null;
        }
        if (criteria.attestationTypes != null) {
            boolean found = false;
            if (info.attestationTypes != null) {
                // Any one shared attestation type is enough, and an authenticator with no list
                // fails.
                for (short type : info.attestationTypes) {
                    found |= criteria.attestationTypes.contains((int) type);
                }
            }
            if (!found) {
                return null;
            }
        }
        return matchedKeyIDs;
    }
}
