// Stand-in for the Dynatrace agent (a monitoring service, not served): com.dynatrace.android.ragetap.detection.RageTapListener, which the app's .NET code implements.
package com.dynatrace.android.ragetap.detection;

import com.dynatrace.android.agent.data.Session;

/** Told of each rage tap detected in a session. */
public interface RageTapListener {
    void onRageTap(Session session, RageTap rageTap, boolean isActive);
}
