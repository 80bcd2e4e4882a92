package com.garletra.uaf.ver0100.types;

import com.google.gson.annotations.Expose;

import java.util.List;

/**
 * <b>Policy</b>
 * <p>UAF policy: the accepted combinations of authenticators and the disallowed ones.</p>
 */
public class Policy {

    @Expose
    public List<List<MatchCriteria>> accepted;

    @Expose
    public List<MatchCriteria> disallowed;
}
