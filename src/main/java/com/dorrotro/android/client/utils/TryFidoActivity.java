/*
 * Shows a confirmation dialog that asks the user whether to go ahead with a FIDO action, and
 * reports the choice back through ActivityInOutParams as an Outcome. onCreate builds the dialog
 * from optional intent extras. The Confirm, Decline and back paths each set a result and finish.
 * Pausing or the inactivity timer running out also closes the activity with their own outcomes.
 */
package com.dorrotro.android.client.utils;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.FragmentActivity;

import com.dorrotro.android.common.databinding.NnlTryFidoLayoutBinding;

/**
 * This activity asks user's confirmation before launching FIDO actions
 */
public class TryFidoActivity extends FragmentActivity implements ITimeoutListener {
    /**
     * Started in onResume and stopped in onPause, so the timeout only counts while the activity is
     * in the foreground. Its length comes from the SDK inactivityTimeout setting.
     */
    private InactivityTimer inactivityTimer;

    private static final String TAG = "TryFidoActivity";

    /**
     * Never reset once set, so after the window has attached, every later pause ends the activity.
     */
    private boolean attached = false; // set once the activity's window is attached

    /**
     * Intent extra keys read in onCreate. Each one is optional.
     */
    public static final String KEY_POSITIVE_BUTTON = "KEY_POSITIVE_BUTTON";
    public static final String KEY_PROMPT_TEXT = "KEY_PROMPT_TEXT";
    public static final String KEY_PROMPT_SUB_TEXT = "KEY_PROMPT_SUB_TEXT";
    public static final String KEY_SHOW_WHEN_LOCKED = "KEY_SHOW_WHEN_LOCKED";

    @Override
    public void onAttachedToWindow() {
        super.onAttachedToWindow();

        attached = true;
    }

    @Override
    public void onBackPressed() {
        Logger.i(TAG, "BACK button is pressed");
        ActivityInOutParams.setResult(this, Outcome.CANCELED);
        finish();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Logger.v(TAG,"onCreate");

        AppSDKConfig sdkConfig = AppSDKConfig.getInstance(this);
        inactivityTimer = new InactivityTimer(this, sdkConfig.get(AppSDKConfig.Key.inactivityTimeout).getAsInt());

        DialogBuilder dialogBuilder = DialogBuilder.getInstance(this);
        NnlTryFidoLayoutBinding binding = NnlTryFidoLayoutBinding.inflate(LayoutInflater.from(dialogBuilder.getContext()));
        final ViewWrapper viewWrapper = new ViewWrapper(binding.getRoot());
        viewWrapper.onShow();

        Intent intent = getIntent();
        // Read before the onActivityCreate check, so show-when-locked applies even when no dialog
        // is built.
        if (intent.getBooleanExtra(KEY_SHOW_WHEN_LOCKED, false)) {
            ShowWhenLocked.enable(this);
        }

        // The dialog is built and shown only when this returns true. Otherwise the activity stays
        // up with no dialog.
        if (ActivityInOutParams.onActivityCreate(this)) {

            intent = getIntent();
            // A title or subtitle extra that is absent leaves that view as the layout defines it.
            // A missing button extra keeps the layout's button text.
            if (intent.hasExtra(KEY_PROMPT_TEXT)) {
                String promptText = intent.getStringExtra(KEY_PROMPT_TEXT);
                binding.tryFidoTitle.setText(promptText);
                binding.tryFidoTitle.setVisibility(View.VISIBLE);
            }

            if (intent.hasExtra(KEY_PROMPT_SUB_TEXT)) {
                String promptSubText = intent.getStringExtra(KEY_PROMPT_SUB_TEXT);
                binding.tryFidoSubTitle.setText(promptSubText);
                binding.tryFidoSubTitle.setVisibility(View.VISIBLE);
            }

            if (intent.hasExtra(KEY_POSITIVE_BUTTON)) {
                binding.tryFidoButton.setText(intent.getStringExtra(KEY_POSITIVE_BUTTON));
            }

            // The dialog is captured by both listeners so each can dismiss it before finishing the
            // activity.
            AlertDialog dialog = dialogBuilder.create(binding.getRoot());
            binding.declineButton.setOnClickListener(v -> onDeclineClicked(dialog, v));
            binding.tryFidoButton.setOnClickListener(v -> onConfirmClicked(dialog, v));

            dialog.show();
        }
    }

    private void onDeclineClicked(AlertDialog dialog, View v) {
        Logger.d(TAG, "'Decline' button pressed, canceling");
        ActivityInOutParams.setResult(this, Outcome.CANCELED);
        dialog.dismiss();
        finish();
    }

    private void onConfirmClicked(AlertDialog dialog, View v) {
        ActivityInOutParams.setResult(this, Outcome.SUCCESS);
        dialog.dismiss();
        finish();
    }

    @Override
    protected void onPause() {
        Logger.i(TAG,"onPause called");
        super.onPause();
        inactivityTimer.stop();

        // Holds both for a pause caused by this activity finishing and for any pause after
        // attachment, such as the app being sent to the background.
        if (isFinishing() || attached) {
            ActivityInOutParams.setResult(this, Outcome.SYSTEM_CANCELED);
            finish();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        inactivityTimer.start();
    }

    @Override
    public void onTimeOut() {
        ActivityInOutParams.setResult(this, Outcome.TIMEOUT);
        finish();
    }
}
