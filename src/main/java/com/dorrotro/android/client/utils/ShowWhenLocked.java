/*
 * Lets an activity appear over the keyguard and wake the screen; enable is a stateless call made
 * on the activity itself.
 */
package com.dorrotro.android.client.utils;

import android.app.Activity;
import android.os.Build;
import android.view.WindowManager;

/**
 * Shows an activity over the lock screen and turns the screen on.
 */
public final class ShowWhenLocked {

    private ShowWhenLocked() {
    }

    public static void enable(Activity activity) {
        // API 27 added these activity methods, which supersede the window flags used below on
        // older releases.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1) {
            activity.setShowWhenLocked(true);
            activity.setTurnScreenOn(true);
        } else {
            activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED
                    | WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);
        }
    }
}
