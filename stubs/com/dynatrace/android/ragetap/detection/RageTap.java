// Stand-in for the Dynatrace agent (a monitoring service, not served): com.dynatrace.android.ragetap.detection.RageTap, a detected rage tap that RageTapListener is told about.
package com.dynatrace.android.ragetap.detection;

/** A series of rapid taps on one spot. */
public class RageTap {
}
