/*
 * Chooses which authentication methods to offer next across several parallel sequences, narrowing
 * to the sequences consistent with the methods already verified. updateStartedSequences records
 * sequence keys after each verification. getMethods offers the first method of each recorded
 * sequence, grouped by MethodGroups. When none of the recorded sequences still has methods, it
 * falls back to every sequence.
 */
package com.dorrotro.android.client.appsdk.adaptive;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;

public class LeastChoice {

    /**
     * Keys of sequences containing each method type verified so far; empty until the first
     * verification.
     */
    private final List<String> startedSequences;

    public LeastChoice() {
        startedSequences = new ArrayList<>();
    }

    /**
     * Skips keys with no sequence or an empty method list, so the result can be shorter than keys.
     */
    private List<AdaptiveMethod> collectFirstMethods(HashMap<String, AdaptiveResponse.AuthMethods> sequences, Collection<String> keys) {
        final List<AdaptiveMethod> firstMethods = new ArrayList<>();
        for(String key : keys) {
            final AdaptiveResponse.AuthMethods methods = sequences.get(key);
            if (methods == null) {
                // Invalid sequence, skip it
                continue;
            }
            if (methods.methods == null || methods.methods.isEmpty()) {
                // Invalid sequence, skip it
                continue;
            }
            firstMethods.add(methods.methods.get(0));
        }
        return firstMethods;
    }

    public AdaptiveJob.MethodsToVerify getMethods(HashMap<String, AdaptiveResponse.AuthMethods> sequences) {
        // Initial call - collect first methods from sequences we started
        List<AdaptiveMethod> firstMethods = collectFirstMethods(sequences, startedSequences);
        // Empty when nothing was recorded yet or every recorded sequence is gone or empty. The
        // record is then reset and every sequence is offered.
        if (firstMethods.isEmpty()) {
            // Sequences we were in finished, so do the call again, using original sequences
            startedSequences.clear();
            firstMethods = collectFirstMethods(sequences, sequences.keySet());
        }
        final AdaptiveJob.MethodsToVerify methods = new AdaptiveJob.MethodsToVerify();
        methods.methodsList = new ArrayList<>(new MethodGroups().groupMethods(firstMethods));
        return methods;
    }

    public void updateStartedSequences(AdaptiveMethod method, HashMap<String, AdaptiveResponse.AuthMethods> sequences) {
        // Example: with sequences A=[PIN,FIDO] and B=[FIDO,OTP], verifying FIDO first records A
        // and B. Verifying OTP next removes A, leaving only B.
        final boolean isFirstVerify = startedSequences.isEmpty();
        for(String key : sequences.keySet()) {
            if (isFirstVerify) {
                if (hasSameMethodType(method, sequences.get(key))) {
                    startedSequences.add(key);
                }
            } else {
                if (!hasSameMethodType(method, sequences.get(key))) {
                    startedSequences.remove(key);
                }
            }
        }
    }

    private boolean hasSameMethodType(AdaptiveMethod method, AdaptiveResponse.AuthMethods methods) {
        if (methods == null || methods.methods == null || methods.methods.isEmpty()) {
            // Invalid method
            return false;
        }
        for(AdaptiveMethod item : methods.methods) {
            if (method.isSameTypeName(item)) {
                return true;
            }
        }
        return false;
    }

}
