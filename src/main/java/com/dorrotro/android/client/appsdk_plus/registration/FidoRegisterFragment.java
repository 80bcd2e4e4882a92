/*
 * The screen that lists FIDO methods and lets the user register, deregister and rename them
 * through the shared controller. onViewCreated asks the controller to refresh and then observes
 * four sources. The view model's methods rebuild the list. Operation results show a toast.
 * Ask-name events open the rename dialog. Results from an OperationResultObserver are passed to
 * controller.onOpCompleted. That observer is added to OperationResultListener in onViewCreated and
 * removed in onDestroy. Each row is a toggle switch or an add icon, depending on the method's
 * kind.
 */
package com.dorrotro.android.client.appsdk_plus.registration;

import android.content.pm.PackageManager;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Base64;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;

import com.dorrotro.android.client.appsdk_plus.OperationResultListener;
import com.dorrotro.android.client.appsdk_plus.OperationResultObserver;
import com.dorrotro.android.client.appsdk_plus.R;
import com.dorrotro.android.client.appsdk_plus.databinding.CustomToastLayoutBinding;
import com.dorrotro.android.client.appsdk_plus.databinding.FidoModalityItemBinding;
import com.dorrotro.android.client.appsdk_plus.databinding.FragmentFidoRegisterBinding;
import com.dorrotro.android.client.appsdk_plus.databinding.NnlRenameRegDialogBinding;
import com.dorrotro.android.client.utils.DialogBuilder;
import com.dorrotro.android.client.utils.Logger;
import com.dorrotro.android.client.utils.UIConfigTags;
import com.dorrotro.android.client.utils.UiConfig;
import com.dorrotro.android.client.utils.ViewWrapper;

import java.util.List;

public class FidoRegisterFragment extends BaseFidoRegFragment {
    public static final String TAG = "FidoRegisterFragment";
    /**
     * Static, so it is shared by every instance of this fragment. setListener also passes it on to
     * the controller when one is already set.
     */
    private static IFidoRegistrationListener listener;
    private OperationResultObserver resultObserver;
    private FragmentFidoRegisterBinding binding;

    public FidoRegisterFragment(){
        super(null);
    }

    public FidoRegisterFragment( FidoRegistrationController controller) {
        super(controller);
    }

    @Deprecated
    public FidoRegisterFragment setListener(IFidoRegistrationListener listener) {
        // Pass the listener on to the controller when available
        FidoRegisterFragment.listener = listener;
        if(mController != null){
            mController.setListener(listener);
        }
        return this;
    }


    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The binding is kept so that showMethods and addMethodView can add rows to llList.
        binding = FragmentFidoRegisterBinding.inflate(inflater, container, false);
        return binding.getRoot();
    }

    private void showMethods(FidoRegistrationViewModel.RegResultParam regResultParam) {
        List<FidoMethod> methods = regResultParam.fidoMethods;
        // The list is cleared on every update, so repeated refreshes don't stack rows.
        binding.llList.removeAllViews();
        // null means the server returned no authenticator list, so a message is shown. An empty
        // list means only the generic register button is shown.
        if(methods == null){
            String message = getString(R.string.nnl_appsdk_plus_no_fido_methods);
            final TextView tv = new TextView(getActivity());
            tv.setTextColor(Color.BLACK);
            tv.setText(message);
            tv.setPadding(0, 60, 0,0);
            binding.llList.addView(tv);
        }else if(methods.isEmpty()) {
            showGenericRegister();
        }else {
            for (FidoMethod method : methods) {
                addMethodView(method);
            }
        }
    }

    @Override
    public void onViewCreated(@NonNull View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // With no controller from the constructor or the view model, no observers are attached and
        // the list stays empty.
        if (mController == null) {
            return;
        }
        new ViewWrapper(binding.getRoot()).onShow();
        resultObserver = new OperationResultObserver();
        // The refresh starts before the observers are attached. This still works because LiveData
        // hands its latest value to an observer once that observer becomes active.
        mController.onRefresh(requireActivity(), mModel);
        OperationResultListener.addInstance(resultObserver);
        mModel.getFidoMethodsLiveData().observe(getViewLifecycleOwner(), this::showMethods);
        mModel.getOperationResult().observe(getViewLifecycleOwner(), operationResultPair -> {
            // The pair's second value is the message. A result with a null message shows no toast.
            if(operationResultPair.second!=null) {
                CustomToastLayoutBinding bindingToast = CustomToastLayoutBinding.inflate(getLayoutInflater());
                try {
                    // The host app's own icon is used as the toast logo. If it can't be found,
                    // that is only logged and the toast still shows.
                    bindingToast.logo.setBackground(getContext().getPackageManager().getApplicationIcon(getContext().getPackageName()));
                } catch (PackageManager.NameNotFoundException e) {
                    Logger.e(TAG, "Error during getting application icon");
                }
                bindingToast.message.setText(operationResultPair.second);
                Toast toast = new Toast(getContext());
                toast.setDuration(Toast.LENGTH_SHORT);
                toast.setView(bindingToast.getRoot());
                // The vertical margin of 0.1 is a fraction of the screen height.
                toast.setMargin(0f, 0.1f);
                toast.show();
            }
        });
        // The handle and the suggested name arrive as a pair from the view model.
        mModel.getAskNameData().observe(getViewLifecycleOwner(), data ->
                showRenameDialog(data.first, data.second));
        resultObserver.getLiveData().observe(getViewLifecycleOwner(),
                value -> mController.onOpCompleted(requireActivity(), mModel, value));
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Pairs with addInstance in onViewCreated. Note that addInstance is skipped when there is
        // no controller.
        OperationResultListener.removeInstance(resultObserver);
    }

    private void showRenameDialog(String handle, String credentialName) {
        NnlRenameRegDialogBinding renameRegBinding = NnlRenameRegDialogBinding.inflate(getLayoutInflater());
        (new ViewWrapper(renameRegBinding.getRoot())).onShow();
        renameRegBinding.title.setText(UiConfig.getText(getContext(), UIConfigTags.LEVELS_RENAME_REGISTRATION_VIEW, "name_your_key_title", R.string.nnl_appsdk_plus_name_your_key));
        renameRegBinding.etRenameReg.setSelection(renameRegBinding.etRenameReg.getText().length());
        renameRegBinding.etRenameReg.setText(credentialName);
        renameRegBinding.etRenameReg.setHint(UiConfig.getText(getContext(), UIConfigTags.LEVELS_RENAME_REGISTRATION_VIEW, "name_your_key_hint", R.string.nnl_appsdk_plus_name_your_key_hint));
        renameRegBinding.btnConfirm.setText(UiConfig.getText(getContext(), UIConfigTags.GLOBAL_LEVEL, "done_button", R.string.nnl_appsdk_plus_done));
        // Confirm starts disabled and dimmed to 0.25 alpha until the text watcher approves an
        // edit.
        renameRegBinding.btnConfirm.setEnabled(false);
        renameRegBinding.btnConfirm.setAlpha(0.25f);

        final AlertDialog dialog = DialogBuilder.getInstance(getActivity()).create(renameRegBinding.getRoot());
        renameRegBinding.btnCancel.setOnClickListener((View view) -> {
            dismissDialog(dialog, view);
        });
        renameRegBinding.btnConfirm.setOnClickListener((View view) -> {
            confirmRename(handle, renameRegBinding, dialog, view);
        });

        renameRegBinding.etRenameReg.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }
            @Override
            public void afterTextChanged(Editable s) {
                String text = String.valueOf(s);
                // Confirm is enabled only for text that is non-empty, differs from the suggested
                // name and is at most 64 characters long. Example: keeping "My key" unchanged
                // leaves it disabled, and a 65-character name disables it.
                boolean isEnabled = !text.isEmpty() && !text.equals(credentialName) && text.length() <= 64;
                renameRegBinding.btnConfirm.setEnabled(isEnabled);
                renameRegBinding.btnConfirm.setAlpha(isEnabled? 1f: 0.25f);
            }
        });
        dialog.show();
    }
    private static void dismissDialog(AlertDialog dialog, View view){
        dialog.dismiss();
    }

    private void confirmRename(String handle, NnlRenameRegDialogBinding renameRegBinding, AlertDialog dialog, View view) {
        // The trimmed name is sent together with the credential handle. The dialog then closes
        // without waiting for the result.
        mController.setCredentialName(requireActivity(), mModel, handle, renameRegBinding.etRenameReg.getText().toString().trim());
        dialog.dismiss();
    }

    private void addMethodView(FidoMethod method) {
        FidoModalityItemBinding itemBinding = FidoModalityItemBinding.inflate(getLayoutInflater());
        new ViewWrapper(itemBinding.getRoot()).onShow();
        // FIDO2 methods that aren't platform authenticators get an add icon instead of a switch,
        // so each tap starts another registration and the row offers no deregistration.
        if (method.isFido2() && !method.mAuthenticatorAttachment.equals("platform")) {
            itemBinding.switchBtnRegDereg.setVisibility(View.GONE);
            itemBinding.ivAddMethod.setVisibility(View.VISIBLE);
            itemBinding.ivAddMethod.setOnClickListener((View v) -> {
                onAddMethodClick(method, v);
            });
        } else {
            // The switch is on when registration isn't possible, meaning the method is already
            // registered.
            itemBinding.switchBtnRegDereg.setChecked(!method.mIsRegPossible);
            itemBinding.switchBtnRegDereg.setOnCheckedChangeListener((CompoundButton button, boolean isChecked) -> {
                // The switch is set back at once, so a toggle only starts the operation. The
                // switch changes for real when a refresh rebuilds the row.
                button.setChecked(!isChecked);
                if (isChecked) {
                    mController.onRegister(requireActivity(), mModel, method);
                } else {
                    mController.onDeregister(requireActivity(), mModel, method);
                }
            });
            if (method.mIcon != null && !method.mIcon.isEmpty()) {
                // The first 22 characters of mIcon are skipped, and the rest is decoded as base64
                // image data. A shorter string throws here.
                byte[] byteIconData = Base64.decode(method.mIcon.substring(22), Base64.DEFAULT);
                itemBinding.ivModalityIcon.setImageBitmap(BitmapFactory.decodeByteArray(byteIconData, 0, byteIconData.length));
            }
        }
        itemBinding.tvModalityTitle.setText(method.mTitle);
        binding.llList.addView(itemBinding.getRoot());
    }

    private void onAddMethodClick(FidoMethod method, View view) {
        mController.onRegister(requireActivity(), mModel, method);
    }

    private void showGenericRegister(){
        // The generic row hides the method container and shows only the register button.
        FidoModalityItemBinding itemBinding = FidoModalityItemBinding.inflate(this.getLayoutInflater());
        itemBinding.btnGenericRegister.setVisibility(View.VISIBLE);
        itemBinding.itemContainer.setVisibility(View.INVISIBLE);
        itemBinding.btnGenericRegister.setOnClickListener((View view) -> {
            onGenericRegisterClick(view);
        });
        binding.llList.addView(itemBinding.getRoot());
    }

    private void onGenericRegisterClick(View view){
        // Registration starts with a null method, so no specific FIDO method is chosen.
        mController.onRegister(requireActivity(), mModel, null);
    }
}
