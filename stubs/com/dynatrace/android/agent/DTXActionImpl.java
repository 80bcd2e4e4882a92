// Stand-in for the Dynatrace agent (a monitoring service, not served): com.dynatrace.android.agent.DTXActionImpl, a user action that DTXActionListener is told about.
package com.dynatrace.android.agent;

/** A user action of the monitoring agent. */
public class DTXActionImpl {
}
