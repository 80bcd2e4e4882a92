/*
 * Keeps one shared executor and a count of open requests, which callers bracket with
 * startRequest() and finishRequest(); each start resizes the pool so there is one thread per open
 * request.
 */
package com.dorrotro.android.client.utils;

import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class IntentQueue {

    private static final ThreadPoolExecutor executor = new ThreadPoolExecutor(1,1, 60, TimeUnit.SECONDS, new LinkedBlockingQueue<>());
    private static int activeRequests = 0;

    public static void startRequest() {
        activeRequests++;
        if (activeRequests > 1) {
            Logger.w("IntentQueue", activeRequests + " concurrently active requests");
        }
        // The maximum is raised first because the core size may not exceed it. For example, at
        // count 2 with core 1: max becomes 2, then core 2, then max 2. The pool only shrinks on a
        // later startRequest, never in finishRequest.
        if (executor.getCorePoolSize() != activeRequests) {
            Logger.w("IntentQueue", "Setting Pool Size to " + activeRequests);
            executor.setMaximumPoolSize(Math.max(activeRequests, executor.getMaximumPoolSize()));
            executor.setCorePoolSize(activeRequests);
            executor.setMaximumPoolSize(activeRequests);
        }
    }

    public static void finishRequest() {
        activeRequests--;
    }

    public static ThreadPoolExecutor getExecutor() {
        return executor;
    }
}
