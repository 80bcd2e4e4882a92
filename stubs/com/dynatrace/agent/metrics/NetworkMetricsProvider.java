// Stand-in for the Dynatrace agent (a monitoring service, not served): com.dynatrace.agent.metrics.NetworkMetricsProvider, the source of the network type.
package com.dynatrace.agent.metrics;

import com.dynatrace.agent.common.connectivity.NetworkType;

/** Supplies the network metrics of the device. */
public interface NetworkMetricsProvider {
    NetworkType obtainNetworkType();
}
