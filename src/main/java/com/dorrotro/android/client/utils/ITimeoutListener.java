package com.dorrotro.android.client.utils;

/**
 * Receives the notification of the {@link InactivityTimer} when the user was inactive for too long.
 */
public interface ITimeoutListener {
    void onTimeOut();
}
