package com.dorrotro.android.client.utils;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.util.Base64;
import android.view.LayoutInflater;
import android.view.View;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.res.ResourcesCompat;
import androidx.fragment.app.FragmentActivity;

import com.dorrotro.android.common.R;
import com.dorrotro.android.common.databinding.NnlConfirmationLayoutBinding;

public class ConfirmationActivity extends FragmentActivity implements ITimeoutListener {
    private InactivityTimer inactivityTimer;

    public static final String KEY_SHOW_WHEN_LOCKED = "KEY_SHOW_WHEN_LOCKED";
    public static final String KEY_DIALOG_HEADER = "KEY_DIALOG_HEADER";
    public static final String KEY_PROMPT_TEXT = "KEY_PROMPT_TEXT";
    public static final String KEY_PROMPT_SUB_TEXT = "KEY_PROMPT_SUB_TEXT";
    public static final String KEY_PROMPT_IMG_64 = "KEY_PROMPT_IMG_64";
    public static final String KEY_POSITIVE_BUTTON = "KEY_POSITIVE_BUTTON";
    public static final String KEY_NEGATIVE_BUTTON = "KEY_NEGATIVE_BUTTON";
    public static final String KEY_SHOW_PASSKEY_ICON = "KEY_SHOW_PASSKEY_ICON";

    private boolean attached = false;

    private void onDeclineClicked(AlertDialog dialog, View view) {
        Logger.d("ConfirmationActivity", "'Decline' button pressed, canceling");
        ActivityInOutParams.setResult(this, Outcome.CANCELED);
        dialog.dismiss();
        finish();
    }

    private void onAuthorizeClicked(AlertDialog dialog, View view) {
        ActivityInOutParams.setResult(this, Outcome.SUCCESS);
        dialog.dismiss();
        finish();
    }

    @Override
    public void onAttachedToWindow() {
      super.onAttachedToWindow();
      attached = true;
    }

    @Override
    public void onBackPressed() {
        Logger.i("ConfirmationActivity", "BACK button is pressed");
        ActivityInOutParams.setResult(this, Outcome.CANCELED);
        finish();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Logger.v("ConfirmationActivity", "onCreate");

        inactivityTimer = new InactivityTimer(this, AppSDKConfig.getInstance(this).get(AppSDKConfig.Key.inactivityTimeout).getAsInt());

        DialogBuilder dialogBuilder = DialogBuilder.getInstance(this);

        final NnlConfirmationLayoutBinding binding =
                NnlConfirmationLayoutBinding.inflate(LayoutInflater.from(dialogBuilder.getContext()));
        new ViewWrapper(binding.getRoot()).onShow();

        Intent intent = getIntent();
        if (intent.getBooleanExtra(KEY_SHOW_WHEN_LOCKED, false)) {
            ShowWhenLocked.enable(this);
        }

        if (ActivityInOutParams.onActivityCreate(this)) {
            // display fields based on values in the bundle
            if (intent.hasExtra(KEY_DIALOG_HEADER)) {
                binding.dialogTitle.setText(intent.getStringExtra(KEY_DIALOG_HEADER));
                binding.dialogHeader.setVisibility(View.VISIBLE);
            }

            if (intent.hasExtra(KEY_PROMPT_IMG_64)) {
                String promptImg64 = intent.getStringExtra(KEY_PROMPT_IMG_64);

                if (promptImg64 != null) {
                    byte[] data = Base64.decode(promptImg64, Base64.DEFAULT);
                    if (data.length ==0) {
                        Logger.e("ConfirmationActivity", "Nothing to display");
                        return;
                    }
                    Bitmap bmp = BitmapFactory.decodeByteArray(data, 0, data.length);
                    binding.imageContent.setImageBitmap(bmp);
                    binding.imageContent.setVisibility(View.VISIBLE);
                }
            }

            if (intent.hasExtra(KEY_PROMPT_TEXT)) {
                binding.confirmationTitle.setText(intent.getStringExtra(KEY_PROMPT_TEXT));
                binding.confirmationTitle.setVisibility(View.VISIBLE);
            }

            if (intent.hasExtra(KEY_PROMPT_SUB_TEXT)) {
                binding.confirmationSubTitle.setText(intent.getStringExtra(KEY_PROMPT_SUB_TEXT));
                binding.confirmationSubTitle.setVisibility(View.VISIBLE);
            }

            if (intent.hasExtra(KEY_POSITIVE_BUTTON)) {
                binding.tvAuthorizeText.setText(intent.getStringExtra(KEY_POSITIVE_BUTTON));
            }

            if (intent.hasExtra(KEY_NEGATIVE_BUTTON)) {
                binding.tvCancelText.setText(intent.getStringExtra(KEY_NEGATIVE_BUTTON));
            }

            Drawable leftDrawable;
            if (intent.hasExtra(KEY_SHOW_PASSKEY_ICON))
                leftDrawable = ResourcesCompat.getDrawable(getResources(), R.drawable.nnl_passkey_icon_layout, null);
            else
                leftDrawable = null;
            binding.tvAuthorizeText.setCompoundDrawablesWithIntrinsicBounds(leftDrawable, null, null, null);

            AlertDialog dialog = dialogBuilder
                    .create(binding.getRoot());

            binding.declineButton.setOnClickListener(v -> onDeclineClicked(dialog, v));

            binding.authorizeButton.setOnClickListener(v -> onAuthorizeClicked(dialog, v));

            dialog.setOnCancelListener(dialog1 -> {
                Logger.d("ConfirmationActivity", "'Back' button pressed, canceling");
                ActivityInOutParams.setResult(this, Outcome.CANCELED);
                finish();
            });

            dialog.show();
        }
    }

    @Override
    protected void onPause() {
        Logger.i("ConfirmationActivity", "onPause called");
        super.onPause();
        inactivityTimer.stop();

        if (isFinishing() || attached)
        {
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
