package com.dorrotro.android.client.utils;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.os.Looper;

import androidx.fragment.app.FragmentActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class ProgressObserverTest {

    @Before
    public void setUp() {
        FreshProcess.reset();
    }

    @Test
    public void dialogShowsWhileAnOperationRuns() {
        FragmentActivity activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        IProgressObserver observer = ProgressObserverFactory.getInstance().createProgressObserver(activity);
        // The dialog appears only while the observer is enabled on this activity.
        observer.enable(activity);
        ProgressIndicator progress = ProgressIndicator.getInstance();

        // Two operations raise the counter to 2. The dialog is shown once the main looper runs.
        progress.incCounter();
        progress.incCounter();
        shadowOf(Looper.getMainLooper()).idle();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());

        progress.decCounter();
        shadowOf(Looper.getMainLooper()).idle();
        // The dialog stays while the counter is above zero.
        assertTrue("one operation still runs", dialog.isShowing());

        progress.decCounter();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(dialog.isShowing());
        // Decrementing below zero throws instead of going negative.
        assertThrows(IllegalStateException.class, progress::decCounter);
        observer.disable();
    }
}
