// Stand-in for the Dynatrace agent (a monitoring service, not served): com.dynatrace.android.agent.comm.CommunicationProblemListener, which the app's .NET code implements.
package com.dynatrace.android.agent.comm;

/** Told when the agent cannot send its data. */
public interface CommunicationProblemListener {
    void onError(Throwable throwable);

    void onFailure(int responseCode, String responseMessage, String body);
}
