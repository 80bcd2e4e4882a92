// Stand-in for the Dynatrace agent (a monitoring service, not served): com.dynatrace.agent.metrics.AggregatedMetricsProviders, named by AttributeDataSource.
package com.dynatrace.agent.metrics;

/** The metrics providers that the agent aggregates. */
public class AggregatedMetricsProviders {
}
