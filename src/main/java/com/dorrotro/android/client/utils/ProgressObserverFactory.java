/*
 * Holds a replaceable process-wide factory for progress observers. getInstance installs
 * DefaultProgressObserverFactory when none is set, so a null passed to setInstance is replaced by
 * the default on the next call.
 */
package com.dorrotro.android.client.utils;

import android.app.Activity;

public abstract class ProgressObserverFactory {

    private static ProgressObserverFactory instance;

    public abstract IProgressObserver createProgressObserver(Activity activity);

    public static synchronized void setInstance(final ProgressObserverFactory instance) {
        ProgressObserverFactory.instance = instance;
    }

    public static synchronized ProgressObserverFactory getInstance() {
        if (instance == null)
            setInstance(new DefaultProgressObserverFactory());
        return instance;
    }

}
