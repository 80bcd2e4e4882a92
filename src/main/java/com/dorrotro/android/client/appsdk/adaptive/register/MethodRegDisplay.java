/*
 * One method row: the policy method, its instructions and the identifiers already registered for
 * its type.
 */
package com.dorrotro.android.client.appsdk.adaptive.register;

import com.dorrotro.android.client.appsdk.adaptive.AdaptiveMethod;

import java.util.ArrayList;

public class MethodRegDisplay {
    public AdaptiveMethod method;

    public String instructions;

    public ArrayList<String> regs;
}
