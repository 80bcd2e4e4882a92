package com.dorrotro.android.client.oobsdk.vision;

import android.os.CountDownTimer;

/**
 * A helper class for notifying listeners about inactive state of the app.
 */
class AppIdleTimer {
    interface EventListener {
        void onTimeout();
    }

    private CountDownTimer timer = null;
    private final EventListener listener;

    AppIdleTimer(EventListener listener) {
        this.listener = listener;
    }

    void cancelTimer() {
        if (null == timer) return; // Already stopped
        timer.cancel();
        timer = null;
    }

    /**
     * Restarts the timer. When the timer is stopped listener is notified.
     */
    void restartTimer() {
        if (null != timer) {
            timer.cancel();
            timer = null;
        }
        // Passed values in the timer will be used until the onFinish will be called.
        timer = new CountDownTimer(180000, 180000) {
            public void onTick(long millisUntilFinished) {
            }

            public void onFinish() {
                listener.onTimeout();
            }
        }.start();
    }
}
