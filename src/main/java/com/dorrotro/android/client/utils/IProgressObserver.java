package com.dorrotro.android.client.utils;

import androidx.annotation.NonNull;
import androidx.lifecycle.LifecycleOwner;
import androidx.lifecycle.Observer;

/**
 * Shows the progress of an operation while {@link ProgressIndicator} reports it as running.
 */
public interface IProgressObserver extends Observer<Boolean> {

    /**
     * Hides the progress and stops observing.
     */
    void disable();

    /**
     * Starts observing the {@link ProgressIndicator} while the owner is active.
     * @param owner lifecycle owner, usually the activity showing the progress
     */
    void enable(@NonNull LifecycleOwner owner);
}
