// Stand-in for the Dynatrace agent (a monitoring service, not served): com.dynatrace.agent.common.connectivity.NetworkType, the kinds of network connection.
package com.dynatrace.agent.common.connectivity;

/** The kind of network the device is connected through. */
public enum NetworkType {
    WIFI,
    CELLULAR,
    ETHERNET,
    OTHER,
    NONE
}
