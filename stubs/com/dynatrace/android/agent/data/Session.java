// Stand-in for the Dynatrace agent (a monitoring service, not served): com.dynatrace.android.agent.data.Session, a monitoring session that RageTapListener is told about.
package com.dynatrace.android.agent.data;

/** A monitoring session of the agent. */
public class Session {
}
