/*
 * Runs a one-shot countdown that calls the listener's onTimeOut once after timeoutMillis, unless
 * stop() or a later start() cancels it first; calling start() again restarts the full wait.
 */
package com.dorrotro.android.client.utils;

import android.os.CountDownTimer;

public class InactivityTimer {

    private final ITimeoutListener listener;
    private final int timeoutMillis;
    private CountDownTimer timer = null;

    public InactivityTimer(ITimeoutListener listener, int timeoutMillis) {
        this.listener = listener;
        this.timeoutMillis = timeoutMillis;
    }

    public void start() {
        stop();
        timer = new CountDownTimer(timeoutMillis, timeoutMillis) {
            @Override
            public void onTick(long millisUntilFinished) {

            }

            @Override
            public void onFinish() {
                // The field is cleared before the callback, so a listener that calls start() gets
                // a fresh timer, and a timer already cleared by stop() does not fire.
                if (timer != null) {
                    timer = null;
                    Logger.d("InactivityTimer", this + ".onTimeout");
                    listener.onTimeOut();
                }
            }
        }.start();
    }

    public void stop() {
        if (timer != null) {
            timer.cancel();
            timer = null;
        }
    }

}
