/*
 * Creates trace and span ids once per instance with HexGenerator and formats them as a traceparent
 * header value of the form version-traceId-spanId-flags.
 */
package com.dynatrace.android.agent.mixed;

import com.dynatrace.agent.util.HexGenerator;

public class WebRequestTraceContext {
    private final String traceId;
    private final String spanId;

    public WebRequestTraceContext() {
        this.traceId = HexGenerator.generateRandomHex(16);
        this.spanId = HexGenerator.generateRandomHex(8);
    }

    // traceparent value: version-traceId-spanId-flags
    public String getTraceparentId(boolean isDynatraceAction){
        // For example, false gives "00-<traceId>-<spanId>-01", while true ends in "-00".
        String flagsPart = isDynatraceAction ? "-00" : "-01";
        return "00" + "-" + traceId + "-" + spanId + flagsPart;
    }

    public String getSpanId() { return spanId; }

    public String getTraceId() { return traceId; }
}
