/*
 * Shows the sign-up flow as dialogs inside a fragment, driven by two streams on the model: one
 * carries form values with an error and opens the form dialog, the other carries a SignUpMethod
 * and opens a confirmation dialog. The controller is asked to refresh only after both observers
 * are set up. Submitting the form copies the enabled fields into formValues and hands them to the
 * controller, and the same map pre-fills the form the next time it opens, for example after a
 * validation error. Cancelling the form finishes the host activity, and each confirmation answer
 * goes back to the controller as a Boolean.
 */
package com.dorrotro.android.client.appsdk.adaptive.signup;

import android.os.Bundle;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;

import com.dorrotro.android.client.appsdk.adaptive.R;
import com.dorrotro.android.client.appsdk.adaptive.databinding.FragmentSignUpBinding;
import com.dorrotro.android.client.appsdk.adaptive.databinding.SignUpConfirmDialogBinding;
import com.dorrotro.android.client.appsdk.adaptive.databinding.SignUpFormDialogBinding;
import com.dorrotro.android.client.utils.DialogBuilder;
import com.dorrotro.android.client.utils.UIConfigTags;
import com.dorrotro.android.client.utils.UiConfig;
import com.dorrotro.android.client.utils.ViewWrapper;

import java.util.HashMap;
import java.util.Map;

public class SignUpFragment extends BaseSignUpFragment {

    public static final String TAG = "SignUpFragment";

    /**
     * Set in onCreateView and read in onViewCreated, so it is only valid once the view exists.
     */
    private FragmentSignUpBinding binding;
    /**
     * Last submitted form values, keyed by SignUpLabel.name(). It is read to pre-fill the form and
     * is created fresh in onViewCreated, so values do not carry over when the view is re-created.
     */
    private HashMap<String, String> formValues;

    /**
     * Public no-argument constructor, which the fragment framework uses when it re-creates the
     * fragment; it passes a null controller to the base class.
     */
    public SignUpFragment() {
        super(null);
    }

    public SignUpFragment(SignUpController controller) {
        super(controller);
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment framework adds the returned view to the
        // container itself.
        this.binding = FragmentSignUpBinding.inflate(inflater, container, false);
        return binding.getRoot();
    }

    @Override
    public void onViewCreated(@NonNull View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        new ViewWrapper(binding.getRoot()).onShow();

        formValues = new HashMap<>();

        // Observers are bound to the view lifecycle, so dialogs open only while the view exists.
        // LiveData replays its latest value to a new observer, so a re-created view shows the most
        // recent form again.
        mModel.getShowSignUpForm().observe(getViewLifecycleOwner(), data -> {
            // The payload is a nested pair: first holds the field values, and second holds the
            // error and its message.
            Map<String, String> values = data.first;
            Pair<SignUpError, String> errorData = data.second;
            SignUpError error = errorData.first;
            String message = errorData.second;
            showSignUpFormDialog(values, error, message);
        });

        mModel.getConfirmMethod().observe(getViewLifecycleOwner(), method -> confirmMethodRegistration(method));

        // Called after both observers are registered, so anything the controller posts in response
        // reaches them.
        mController.onRefresh(mModel);
    }

    /**
     * Builds the form dialog. Each enabled label gets its row made visible, its title suffixed
     * when the field is optional, and its input pre-filled from formValues. At most one error
     * message is then shown.
     */
    public void showSignUpFormDialog(Map<String, String> values, SignUpError error, String errorMessage) {
        DialogBuilder builder = DialogBuilder.getInstance(getActivity());

        SignUpFormDialogBinding dialogSignUpFormBinding = SignUpFormDialogBinding.inflate(LayoutInflater.from(builder.getContext()));

        new ViewWrapper(dialogSignUpFormBinding.getRoot()).onShow();

        // suffix appended to the titles of fields that are not required
        String optional = UiConfig.getText(getContext(), UIConfigTags.LEVELS_SIGN_UP_VIEW, "sign_up_optional_label", R.string.nnl_appsdk_adaptive_optional);

        // Example: if EMAIL_ADDRESS is enabled but not required, its title becomes the email text,
        // a space, and the optional text. Rows for disabled labels keep their visibility from the
        // layout.
        for (SignUpController.SignUpLabel label : SignUpController.SignUpLabel.values()) {
            if (label.isEnable()) {
                switch (label) {
                    case FULL_NAME:
                        if (!label.isRequired()) {
                            String text = UiConfig.getText(getContext(), UIConfigTags.LEVELS_SIGN_UP_VIEW, "sign_up_name", R.string.nnl_appsdk_adaptive_full_name);
                            dialogSignUpFormBinding.titleFullName.setText(String.format("%s %s", text, optional));
                        }
                        dialogSignUpFormBinding.llFullName.setVisibility(View.VISIBLE);
                        // Before the first submit the map has no entry for the label, so get
                        // returns null.
                        dialogSignUpFormBinding.inputFullName.setText(formValues.get(label.name()));
                        break;
                    case USER_NAME:
                        if (!label.isRequired()) {
                            String text = UiConfig.getText(getContext(), UIConfigTags.LEVELS_SIGN_UP_VIEW, "sign_up_username", R.string.nnl_appsdk_adaptive_user_name);
                            dialogSignUpFormBinding.titleUserName.setText(String.format("%s %s", text, optional));
                        }
                        dialogSignUpFormBinding.llUserName.setVisibility(View.VISIBLE);
                        dialogSignUpFormBinding.inputUserName.setText(formValues.get(label.name()));
                        break;
                    case EMAIL_ADDRESS:
                        if (!label.isRequired()) {
                            String text = UiConfig.getText(getContext(), UIConfigTags.LEVELS_SIGN_UP_VIEW, "sign_up_email", R.string.nnl_appsdk_adaptive_email_address);
                            dialogSignUpFormBinding.titleEmail.setText(String.format("%s %s", text, optional));
                        }
                        dialogSignUpFormBinding.llEmail.setVisibility(View.VISIBLE);
                        dialogSignUpFormBinding.inputEmail.setText(formValues.get(label.name()));
                        break;
                    case PHONE_NUMBER:
                        if (!label.isRequired()) {
                            String text = UiConfig.getText(getContext(), UIConfigTags.LEVELS_SIGN_UP_VIEW, "sign_up_phone", R.string.nnl_appsdk_adaptive_phone_number);
                            dialogSignUpFormBinding.titlePhone.setText(String.format("%s %s", text, optional));
                        }
                        dialogSignUpFormBinding.llPhone.setVisibility(View.VISIBLE);
                        dialogSignUpFormBinding.inputPhone.setText(formValues.get(label.name()));
                        break;
                }
            }
        }

        // Only one error is passed in, so at most one message slot is shown. OTHER shows the
        // caller's message only when it is non-empty, the two general errors use the shared slot,
        // and field errors appear under their own field.
        if (error != null) {
            switch (error) {
                case OTHER:
                    if (errorMessage != null && !errorMessage.isEmpty()) {
                        dialogSignUpFormBinding.messageError.setVisibility(View.VISIBLE);
                        dialogSignUpFormBinding.messageError.setText(errorMessage);
                    }
                    break;
                case CONNECTION_ERROR:
                case ACCOUNT_ALREADY_EXISTS:
                    dialogSignUpFormBinding.messageError.setVisibility(View.VISIBLE);
                    dialogSignUpFormBinding.messageError.setText(error.getText(getContext()));
                    break;
                case FULL_NAME_REQUIRED:
                    dialogSignUpFormBinding.messageFullName.setVisibility(View.VISIBLE);
                    dialogSignUpFormBinding.messageFullName.setText(SignUpError.FULL_NAME_REQUIRED.getText(getContext()));
                    break;
                case INVALID_USERNAME:
                case USER_NAME_REQUIRED:
                    dialogSignUpFormBinding.messageUserName.setVisibility(View.VISIBLE);
                    dialogSignUpFormBinding.messageUserName.setText(error.getText(getContext()));
                    break;
                case EMAIL_ADDRESS_REQUIRED:
                case INVALID_EMAIL_ADDRESS:
                    dialogSignUpFormBinding.messageEmail.setVisibility(View.VISIBLE);
                    dialogSignUpFormBinding.messageEmail.setText(error.getText(getContext()));
                    break;
                case INVALID_PHONE_NUMBER:
                case PHONE_NUMBER_REQUIRED:
                    dialogSignUpFormBinding.messagePhone.setVisibility(View.VISIBLE);
                    dialogSignUpFormBinding.messagePhone.setText(error.getText(getContext()));
                    break;
            }
        }

        // Listeners are attached after create because both need the dialog reference to dismiss
        // it.
        AlertDialog dialog = builder.create(dialogSignUpFormBinding.getRoot());
        dialogSignUpFormBinding.btnNext.setOnClickListener(v -> submitSignUpForm(dialog, dialogSignUpFormBinding, v));
        dialogSignUpFormBinding.iconCancel.setOnClickListener(v -> cancelSignUp(dialog, v));
        dialog.show();
    }

    /**
     * Collects the enabled fields and passes them to the controller; the next form, if any,
     * arrives again through the showSignUpForm observer.
     */
    private void submitSignUpForm(AlertDialog dialog, SignUpFormDialogBinding dialogSignUpFormBinding, View v) {
        // The dialog is dismissed before the controller runs, so a form the controller shows again
        // does not stack on top of this one.
        dialog.dismiss();
        // Cleared first so values from a field that has since been disabled are not resubmitted.
        formValues.clear();
        for (SignUpController.SignUpLabel label : SignUpController.SignUpLabel.values()) {
            if (label.isEnable()) {
                switch (label) {
                    case FULL_NAME:
                        formValues.put(label.name(), dialogSignUpFormBinding.inputFullName.getText().toString().trim());
                        break;
                    case USER_NAME:
                        formValues.put(label.name(), dialogSignUpFormBinding.inputUserName.getText().toString().trim());
                        break;
                    case EMAIL_ADDRESS:
                        formValues.put(label.name(), dialogSignUpFormBinding.inputEmail.getText().toString().trim());
                        break;
                    case PHONE_NUMBER:
                        // Unlike the other three fields, the phone number is stored without
                        // trimming.
                        formValues.put(label.name(), dialogSignUpFormBinding.inputPhone.getText().toString());
                        break;
                }
            }
        }
        // The controller receives this fragment's own map, which is cleared and refilled on the
        // next submit.
        mController.onSignUpFormSubmitted(getActivity(), mModel, formValues);
    }

    /**
     * Order: close the dialog, finish the host activity, then notify the controller.
     */
    private void cancelSignUp(AlertDialog dialog, View v) {
        dialog.dismiss();
        getActivity().finish();
        mController.onCancel();
    }

    /**
     * Builds a yes-or-no dialog whose message and confirm-button text depend on the method. Either
     * button dismisses it and reports the answer to the controller.
     */
    public void confirmMethodRegistration(SignUpMethod method) {
        SignUpConfirmDialogBinding dialogSimpleConfirmBinding = SignUpConfirmDialogBinding.inflate(getLayoutInflater());

        new ViewWrapper(dialogSimpleConfirmBinding.getRoot()).onShow();

        // PASSKEY, SECURITY_KEY and PHOTO_ID each get their own configured message and button
        // text; the cancel button keeps its layout text.
        switch (method) {
            case PASSKEY:
                dialogSimpleConfirmBinding.message.setText(UiConfig.getText(getContext(), UIConfigTags.LEVELS_SIGN_UP_METHOD_VIEW, "sign_up_method_reg_passkey", R.string.nnl_appsdk_adaptive_create_passkey_message));
                dialogSimpleConfirmBinding.btnConfirm.setText(UiConfig.getText(getContext(), UIConfigTags.LEVELS_SIGN_UP_METHOD_VIEW, "sign_up_method_create_passkey_button", R.string.nnl_appsdk_adaptive_create_passkey_button));
                break;
            case SECURITY_KEY:
                dialogSimpleConfirmBinding.message.setText(UiConfig.getText(getContext(), UIConfigTags.LEVELS_SIGN_UP_METHOD_VIEW, "sign_up_method_reg_security_key", R.string.nnl_appsdk_adaptive_create_sequrity_key_message));
                dialogSimpleConfirmBinding.btnConfirm.setText(UiConfig.getText(getContext(), UIConfigTags.LEVELS_SIGN_UP_METHOD_VIEW, "sign_up_method_security_key_button", R.string.nnl_appsdk_adaptive_create_sequrity_key_button));
                break;
            case PHOTO_ID:
                dialogSimpleConfirmBinding.message.setText(UiConfig.getText(getContext(), UIConfigTags.LEVELS_SIGN_UP_METHOD_VIEW, "sign_up_method_reg_photo_id", R.string.nnl_appsdk_adaptive_create_photo_id_message));
                dialogSimpleConfirmBinding.btnConfirm.setText(UiConfig.getText(getContext(), UIConfigTags.LEVELS_SIGN_UP_METHOD_VIEW, "sign_up_method_photo_id_button", R.string.nnl_appsdk_adaptive_create_photo_id_button));
                break;
        }

        AlertDialog dialog = DialogBuilder.getInstance(getActivity()).create(dialogSimpleConfirmBinding.getRoot());
        // The method is captured in both listeners so the controller knows which registration the
        // answer is for.
        dialogSimpleConfirmBinding.btnConfirm.setOnClickListener(v -> acceptMethodRegistration(dialog, method, v));
        dialogSimpleConfirmBinding.btnCancel.setOnClickListener(v -> rejectMethodRegistration(dialog, method, v));
        dialog.show();
    }

    private void acceptMethodRegistration(AlertDialog dialog, SignUpMethod method, View v) {
        dialog.dismiss();
        // TRUE means the user accepted registering this method.
        mController.onConfirmationResponse(getActivity(), mModel, method, Boolean.TRUE);
    }

    private void rejectMethodRegistration(AlertDialog dialog, SignUpMethod method, View v) {
        dialog.dismiss();
        // FALSE means the user declined registering this method.
        mController.onConfirmationResponse(getActivity(), mModel, method, Boolean.FALSE);
    }

}
