package com.dorrotro.android.client.utils;

import android.app.Activity;

/**
 * Default {@link ProgressObserverFactory}: shows the progress with a {@link ProgressObserver} dialog.
 */
public class DefaultProgressObserverFactory extends ProgressObserverFactory {

    @Override
    public IProgressObserver createProgressObserver(Activity activity) {
        return new ProgressObserver(activity);
    }
}
