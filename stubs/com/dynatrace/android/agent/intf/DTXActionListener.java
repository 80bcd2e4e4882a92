// Stand-in for the Dynatrace agent (a monitoring service, not served): com.dynatrace.android.agent.intf.DTXActionListener, which the app's .NET code implements.
package com.dynatrace.android.agent.intf;

import com.dynatrace.android.agent.DTXActionImpl;

/** Told when a user action is left. */
public interface DTXActionListener {
    void onLeaveAction(DTXActionImpl action);
}
