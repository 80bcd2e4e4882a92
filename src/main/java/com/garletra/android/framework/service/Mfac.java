/*
 * Keeps one process-wide Mfac built from the first Context passed to init, which also runs
 * ConformanceTest.init. Other code reaches it through Instance and reads configuration through the
 * stored context.
 */
package com.garletra.android.framework.service;

import android.content.Context;

import com.dorrotro.android.client.utils.AppSDKConfig;
import com.dorrotro.android.client.utils.ConformanceTest;

/**
 * The FIDO Framework global info and state holder.
 */
public class Mfac {

    private final Context context;

    // The singleton of the framework.
    protected static Mfac mFido = null;

    protected Mfac(Context context) {
        this.context = context;
        ConformanceTest.init(context);
    }

    public AppSDKConfig getConfig() {
        return AppSDKConfig.getInstance(context);
    }

    public static void init(Context context) {
        // Later init calls are ignored, so passing a different context after the first has no
        // effect; Instance returns null until init runs.
        if (mFido == null) {
            mFido = new Mfac(context);
        }
    }

    public static Mfac Instance() {
        return mFido;
    }

    public Context getContext() {
        return context;
    }

    public boolean isEnabled() {
        return true;
    }

    public void showEulaDialog() {
    }

}
