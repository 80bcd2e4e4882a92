package com.dorrotro.android.uaf.framework.service;

import java.util.List;

/**
 * class to hold information regarding eligible authenticators for operation.
 *
 * @see Authenticator
 */
public class EligibleAuthenticators {

    private final List<Authenticator> authenticators;
    private final List<String> disallowedAAIDs;

    public EligibleAuthenticators(
            final List<Authenticator> eligibleAuthenticators,
            final List<String> disallowedAAIDs) {
        authenticators = eligibleAuthenticators;
        this.disallowedAAIDs = disallowedAAIDs;
    }

    public List<Authenticator> getAuthenticators() {
        return authenticators;
    }

    /**
     * Returns the list of disallowed AAIDs.
     *
     * @return list of AAIDs
     */
    public List<String> getDisallowedAAIDs() {
        return disallowedAAIDs;
    }
}
