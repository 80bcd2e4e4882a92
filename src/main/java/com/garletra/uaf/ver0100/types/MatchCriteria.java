/*
 * Describes one set of requirements from a UAF policy, as read and written by Gson. Every field is
 * a boxed type or a list, so a criterion the server leaves out stays null instead of becoming zero
 * or empty.
 */
package com.garletra.uaf.ver0100.types;

import com.google.gson.annotations.Expose;

import java.util.List;

/**
 * <b>MatchCriteria</b>
 * <p>One criteria of a UAF policy that an authenticator must satisfy.</p>
 */
public class MatchCriteria {

    @Expose
    public List<String> aaid;

    @Expose
    public List<String> vendorID;

    @Expose
    public List<String> keyIDs;

    @Expose
    public Long userVerification;

    @Expose
    public Integer keyProtection;

    @Expose
    public Integer matcherProtection;

    @Expose
    public Long attachmentHint;

    @Expose
    public Integer tcDisplay;

    @Expose
    public List<Integer> authenticationAlgorithms;

    @Expose
    public List<String> assertionSchemes;

    @Expose
    public List<Integer> attestationTypes;
}
