/*
 * Shows a non-cancelable progress dialog while the shared ProgressIndicator reports work. enable
 * subscribes onChanged to the indicator's LiveData for the owner's lifecycle, and disable hides
 * the dialog and unsubscribes. onChanged shows the dialog for true, dismisses it for false and
 * ignores null.
 */
package com.dorrotro.android.client.utils;

import android.app.Activity;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.lifecycle.LifecycleOwner;

import com.dorrotro.android.common.R;
import com.dorrotro.android.common.databinding.NnlDialogProgressBinding;

public class ProgressObserver implements IProgressObserver {

    private final AlertDialog dialog;

    public ProgressObserver(final Activity activity) {

        NnlDialogProgressBinding binding = NnlDialogProgressBinding.inflate(activity.getLayoutInflater());
        new ViewWrapper(binding.getRoot()).onShow();

        dialog = new AlertDialog.Builder(activity, R.style.Theme_AppCompat_Dialog)
                .setView(binding.getRoot())
                .setCancelable(false)
                .create();

        // The transparent window background leaves only the inflated layout visible.
        dialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
    }

    @Override
    public void disable() {
        // Hides the dialog before unsubscribing, so it cannot stay on screen once no further
        // values arrive.
        onChanged(false);
        ProgressIndicator.getInstance().getLiveData().removeObserver(this);
    }

    @Override
    public void enable(@NonNull final LifecycleOwner owner) {
        ProgressIndicator.getInstance().getLiveData().observe(owner, this);
    }

    @Override
    public void onChanged(@Nullable final Boolean visible) {
        if (visible == null)
            return;

        if (visible) {
            // The isShowing checks make repeated identical values no-ops.
            if (!dialog.isShowing())
                dialog.show();
        } else {
            if (dialog.isShowing())
                dialog.dismiss();
        }
    }
}
