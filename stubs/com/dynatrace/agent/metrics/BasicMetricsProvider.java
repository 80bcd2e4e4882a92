// Stand-in for the Dynatrace agent (a monitoring service, not served): com.dynatrace.agent.metrics.BasicMetricsProvider, the source of the static and dynamic metrics.
package com.dynatrace.agent.metrics;

/** Supplies the basic metrics of the device and app. */
public interface BasicMetricsProvider {
    StaticBasicMetrics obtainStaticBasicMetrics();

    DynamicBasicMetrics obtainDynamicBasicMetrics();
}
