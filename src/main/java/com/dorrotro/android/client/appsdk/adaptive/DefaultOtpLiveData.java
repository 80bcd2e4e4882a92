/*
 * Runs the one-time-password flow as a chain of modal dialogs: an identifier input dialog, a
 * confirmation dialog showing the identifier, and a code prompt. Each show method builds its
 * dialog inside proxy.executeInActivity. It then reads the OtpUIResult that a button handler or
 * onCancel passes to proxy.onResult, and calls back into OtpMethodUI to process, resend or cancel.
 * onGetIdentifier or onConfirmIdentifier sets operationType and methodType before any dialog reads
 * them. The OK handlers write identifier and otpCode, which are read once the dialog returns. The
 * single dialog field refers to the latest dialog, which the handlers dismiss.
 */
package com.dorrotro.android.client.appsdk.adaptive;

import android.app.Activity;
import android.content.DialogInterface;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;

import com.dorrotro.android.client.appsdk.adaptive.databinding.AdaptiveOtpInitDialogBinding;
import com.dorrotro.android.client.appsdk.adaptive.databinding.AdaptiveVerifyGetCodeDialogBinding;
import com.dorrotro.android.client.appsdk.adaptive.databinding.AdaptiveVerifyOtpPromptDialogBinding;
import com.dorrotro.android.client.utils.ActivityProxy;
import com.dorrotro.android.client.utils.DialogBuilder;
import com.dorrotro.android.client.utils.UIConfigTags;
import com.dorrotro.android.client.utils.UiConfig;
import com.dorrotro.android.client.utils.ViewWrapper;

class DefaultOtpLiveData implements IOtpLiveData, DialogInterface.OnCancelListener {
    private final ActivityProxy proxy;
    private final OtpMethodUI methodUI;
    private AlertDialog dialog;
    private IMethodUI.OperationType operationType;
    private IOtpLiveData.OtpMethodType methodType;
    private String identifier;
    private String otpCode;

    DefaultOtpLiveData(ActivityProxy proxy, OtpMethodUI methodUI) {
        this.proxy = proxy;
        this.methodUI = methodUI;
    }


    private void showInitDialog(OtpMethodUI.OtpStatus status) {
        // The result is the OtpUIResult posted by one of this dialog's handlers, and here they
        // post only Success or Cancel.
        OtpUIResult result = (OtpUIResult) proxy.executeInActivity(activity -> {
            DialogBuilder builder = DialogBuilder.getInstance(activity);
            AdaptiveOtpInitDialogBinding initDialogBinding = AdaptiveOtpInitDialogBinding.inflate(LayoutInflater.from(builder.getContext()));

            new ViewWrapper(initDialogBinding.getRoot()).onShow();

            // Only authentication changes the title; other operations keep the layout's title.
            if (operationType == IMethodUI.OperationType.AUTHENTICATION) {
                initDialogBinding.otpDialogTitle.setText(UiConfig.getText(activity,UIConfigTags.LEVELS_OTP_VIEW, "otp_view_auth_title", R.string.nnl_appsdk_adaptive_dialog_title_authenticate));
            }

            if (methodType.equals(IOtpLiveData.OtpMethodType.SMS_EMAIL)) {
                // the combined type keeps the layout's default texts
            } else if (methodType.equals(IOtpLiveData.OtpMethodType.EMAIL)) {
                initDialogBinding.tvAddRecoveryTitle.setText(UiConfig.getText(activity,UIConfigTags.LEVELS_INPUT_OTP_VIEW, "input_otp_email_description", R.string.nnl_appsdk_adaptive_add_email_dialog_1_title));
                initDialogBinding.etAddRecoveryInput.setHint(UiConfig.getText(activity,UIConfigTags.LEVELS_INPUT_OTP_VIEW, "input_otp_email_hint", R.string.nnl_appsdk_adaptive_hint_adaptive_email));


            } else {
                // Any type other than SMS_EMAIL and EMAIL gets the phone texts.
                initDialogBinding.tvAddRecoveryTitle.setText(UiConfig.getText(activity,UIConfigTags.LEVELS_INPUT_OTP_VIEW, "input_otp_phone_description", R.string.nnl_appsdk_adaptive_add_phone_dialog_1_title));
                initDialogBinding.etAddRecoveryInput.setHint(UiConfig.getText(activity,UIConfigTags.LEVELS_INPUT_OTP_VIEW, "input_otp_phone_hint", R.string.nnl_appsdk_adaptive_hint_phone));

            }
            // A non-SUCCESS status shows its localized message in the dialog's error text.
            if (status != OtpMethodUI.OtpStatus.SUCCESS) {
                initDialogBinding.tvInitErrorMessage.setText(status.getLocalizedMessage(activity));
                initDialogBinding.tvInitErrorMessage.setVisibility(View.VISIBLE);
            }

            dialog = builder.create(initDialogBinding.getRoot());
            initDialogBinding.btnCancel.setOnClickListener(v -> {
                onInitCancelClick(v);
            });
            initDialogBinding.btnOk.setOnClickListener(v -> {
                onInitOkClick(initDialogBinding, activity, v);
            });
            dialog.setOnCancelListener(DefaultOtpLiveData.this);
            dialog.show();
        });
        // identifier holds the trimmed input written by onInitOkClick. A Cancel from the button or
        // a back press cancels the method.
        if (result == OtpUIResult.Success) {
            methodUI.processIdentifier(identifier);
        } else {
            methodUI.cancel();
        }

    }

    private void onPromptCancelClick(View view) {
        // The result is posted before dismiss, and dismiss does not invoke the cancel listener, so
        // each click posts exactly one result.
        proxy.onResult(OtpUIResult.Cancel);
        dialog.dismiss();
    }

    private void onInitCancelClick(View view) {
        proxy.onResult(OtpUIResult.Cancel);
        dialog.dismiss();
    }


    private void onGetCodeOkClick(View view) {
        proxy.onResult(OtpUIResult.Success);
        dialog.dismiss();
    }

    private void onResendClick(View view) {
        proxy.onResult(OtpUIResult.Resend);
        dialog.dismiss();
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        // Android calls this when the dialog is cancelled, for example by a back press, giving the
        // same Cancel result as the cancel buttons.
        proxy.onResult(OtpUIResult.Cancel);
    }


    @Override
    public void onFinish(OtpMethodUI.OtpStatus status) {
        // Every status except SUCCESS shows a long toast with its localized message.
        if (status != OtpMethodUI.OtpStatus.SUCCESS) {
            // the method UI runs on a worker thread: toast on the main thread
            new Handler(Looper.getMainLooper()).post(() ->
                    Toast.makeText(proxy.getApplicationContext(), status.getLocalizedMessage(proxy.getApplicationContext()), Toast.LENGTH_LONG).show());
        }
        // An expired session also closes a dialog that is still waiting for input. It posts Cancel
        // so the pending executeInActivity call gets a result and the method is cancelled.
        if (status == OtpMethodUI.OtpStatus.SESSION_EXPIRED && dialog != null && dialog.isShowing()) {
            proxy.onResult(OtpUIResult.Cancel);
            dialog.dismiss();
            dialog = null;
        }
    }

    @Override
    public void onGetCode(OtpMethodUI.OtpStatus status) {
        showVerifyPrompt(status);
    }

    private void showVerifyPrompt(OtpMethodUI.OtpStatus status) {
        OtpUIResult result = (OtpUIResult) proxy.executeInActivity(activity -> {
            DialogBuilder builder = DialogBuilder.getInstance(activity);
            AdaptiveVerifyOtpPromptDialogBinding binding = AdaptiveVerifyOtpPromptDialogBinding.inflate(LayoutInflater.from(builder.getContext()));

            new ViewWrapper(binding.getRoot()).onShow();

            // EMAIL gets the email text; SMS and SMS_EMAIL get the SMS text.
            if (methodType.equals(IOtpLiveData.OtpMethodType.EMAIL)) {
                binding.tvVerifySendingOtpSubDesc.setText(UiConfig.getText(activity,UIConfigTags.LEVELS_PROVIDE_OTP_VIEW, "provide_email_otp_description", R.string.nnl_appsdk_adaptive_add_email_dialog_2_sub_description));
            } else {
                binding.tvVerifySendingOtpSubDesc.setText(UiConfig.getText(activity,UIConfigTags.LEVELS_PROVIDE_OTP_VIEW, "provide_sms_otp_description", R.string.nnl_appsdk_adaptive_add_phone_dialog_2_sub_description));
            }

            binding.tvAdaptiveData.setText(identifier);
            if (status != OtpMethodUI.OtpStatus.SUCCESS) {
                binding.tvOtpErrorMessage.setText(status.getLocalizedMessage(activity));
                binding.tvOtpErrorMessage.setVisibility(View.VISIBLE);
            }

            dialog = builder.create(binding.getRoot());
            binding.btnCancel.setOnClickListener(v -> {
                onPromptCancelClick(v);
            });
            binding.btnOk.setOnClickListener(v -> {
                onPromptOkClick(binding, activity, v);
            });
            binding.btnResend.setOnClickListener(v -> {
                onResendClick(v);
            });

            dialog.setOnCancelListener(DefaultOtpLiveData.this);
            dialog.show();
        });
        // Success passes on the code stored by onPromptOkClick, Resend asks for a new code, and
        // Cancel ends the method.
        switch (result) {
            case Success:
                methodUI.processCode(otpCode);
                break;
            case Resend:
                methodUI.resendCode();
                break;
            case Cancel:
                methodUI.cancel();
                break;

        }
    }

    @Override
    public void onConfirmIdentifier(IOtpLiveData.OtpMethodType methodType, String identifier) {
        // Stores the type and identifier that the confirmation dialog displays; operationType
        // keeps its earlier value.
        this.methodType = methodType;
        this.identifier = identifier;

        showGetCodeDialog();
    }


    @Override
    public void onGetIdentifier(IMethodUI.OperationType operationType, IOtpLiveData.OtpMethodType methodType, OtpMethodUI.OtpStatus state) {
        // Both fields must be set before showInitDialog, because that dialog reads them.
        this.operationType = operationType;
        this.methodType = methodType;
        showInitDialog(state);
    }

    private void onInitOkClick(AdaptiveOtpInitDialogBinding initDialogBinding, Activity activity, View view) {

        // The input is trimmed, so "  abc " is kept as "abc" and input of only spaces counts as
        // empty.
        identifier = initDialogBinding.etAddRecoveryInput.getText().toString().trim();
        // Empty input shows an error and returns without posting a result, leaving the dialog open
        // for another try.
        if (identifier.isEmpty()) {
            initDialogBinding.tvInitErrorMessage.setText(UiConfig.getText(activity,UIConfigTags.LEVELS_OTP_VIEW, "otp_view_empty_input", R.string.nnl_appsdk_adaptive_data_empty));
            initDialogBinding.tvInitErrorMessage.setVisibility(View.VISIBLE);
            return;
        }
        proxy.onResult(OtpUIResult.Success);
        dialog.dismiss();
    }

    private void showGetCodeDialog() {
        OtpUIResult result = (OtpUIResult) proxy.executeInActivity(activity -> {
            DialogBuilder builder = DialogBuilder.getInstance(activity);
            AdaptiveVerifyGetCodeDialogBinding binding = AdaptiveVerifyGetCodeDialogBinding.inflate(LayoutInflater.from(builder.getContext()));

            new ViewWrapper(binding.getRoot()).onShow();

            binding.tvAdaptiveData.setText(identifier);
            binding.tvVerifySendingOtpDesc.setText(UiConfig.getText(activity,UIConfigTags.LEVELS_CONFIRM_OTP_VIEW, "confirm_otp_description", R.string.nnl_appsdk_adaptive_dialog_2_description));

            // This uses the same text choice as the prompt: EMAIL gets the email text, every other
            // type the SMS text.
            if (methodType.equals(IOtpLiveData.OtpMethodType.EMAIL)) {
                binding.tvVerifySendingOtpSubDesc.setText(UiConfig.getText(activity,UIConfigTags.LEVELS_CONFIRM_OTP_VIEW, "confirm_email_otp_description", R.string.nnl_appsdk_adaptive_add_email_dialog_2_sub_description));
            } else {
                binding.tvVerifySendingOtpSubDesc.setText(UiConfig.getText(activity,UIConfigTags.LEVELS_CONFIRM_OTP_VIEW, "confirm_sms_otp_description", R.string.nnl_appsdk_adaptive_add_phone_dialog_2_sub_description));
            }

            dialog = builder.create(binding.getRoot());

            binding.btnCancel.setOnClickListener(v -> {
                onGetCodeCancelClick(v);
            });
            binding.btnOk.setOnClickListener(v -> {
                onGetCodeOkClick(v);
            });
            dialog.setOnCancelListener(DefaultOtpLiveData.this);
            dialog.show();
        });
        // Success asks the method UI to continue with the confirmed identifier; Cancel cancels it.
        if (result == OtpUIResult.Success) {
            methodUI.processConfirmIdentifier();
        } else {
            methodUI.cancel();
        }
    }

    private void onGetCodeCancelClick(View view) {
        proxy.onResult(OtpUIResult.Cancel);
        dialog.dismiss();
    }

    private void onPromptOkClick(AdaptiveVerifyOtpPromptDialogBinding binding, Activity activity, View view) {
        // This local variable shadows the field. The field is written only after the code passes
        // the empty check.
        String otpCode = binding.etOtpPromptOtp.getText().toString().trim();
        if (otpCode.isEmpty()) {
            binding.tvOtpErrorMessage.setText(UiConfig.getText(activity,UIConfigTags.LEVELS_OTP_VIEW, "otp_view_empty_code", R.string.nnl_appsdk_adaptive_otp_code_empty));
            binding.tvOtpErrorMessage.setVisibility(View.VISIBLE);
            return;
        }
        this.otpCode = otpCode;
        proxy.onResult(OtpUIResult.Success);
        dialog.dismiss();
    }


    /**
     * The three outcomes a dialog can report through proxy.onResult; only the code prompt produces
     * Resend.
     */
    private enum OtpUIResult {
        Success, Cancel, Resend
    }
}
