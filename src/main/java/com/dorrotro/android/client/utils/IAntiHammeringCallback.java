package com.dorrotro.android.client.utils;

/**
 * Anti-hammering: limits the number of failed user verifications.
 */
public interface IAntiHammeringCallback {

    /**
     * Source of the current time, in seconds, for timing the failed attempts.
     */
    interface ITimeProvider {
        long getCurrentTime();
    }
}
