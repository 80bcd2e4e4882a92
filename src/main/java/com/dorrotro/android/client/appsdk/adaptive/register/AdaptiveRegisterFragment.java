/*
 * Shows each adaptive authentication method the user can register, lists its registered
 * identifiers, and lets the user add a registration or remove one after a confirmation dialog.
 * Taps go to the RegistrationController taken from the base class. The controller reports back
 * through the RegistrationViewModel's two LiveData streams: the method list, which rebuilds every
 * row, and the outcome of an add or delete, which shows a toast. Completions announced by the
 * shared OperationResultListener arrive through an OperationResultObserver that is registered
 * while the view exists and removed in onDestroy. The controller refreshes the list when one of
 * them is a successful registration delete.
 */
package com.dorrotro.android.client.appsdk.adaptive.register;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;
import androidx.core.content.res.ResourcesCompat;

import com.dorrotro.android.client.appsdk.ResultType;
import com.dorrotro.android.client.appsdk.adaptive.MethodUIFactory;
import com.dorrotro.android.client.appsdk.adaptive.R;
import com.dorrotro.android.client.appsdk.adaptive.databinding.AdaptiveMethodItemBinding;
import com.dorrotro.android.client.appsdk.adaptive.databinding.FragmentAdaptiveRegisterBinding;
import com.dorrotro.android.client.appsdk.adaptive.databinding.RemoveAdaptiveMethodConfirmDialogBinding;
import com.dorrotro.android.client.appsdk_plus.OperationResultListener;
import com.dorrotro.android.client.appsdk_plus.OperationResultObserver;
import com.dorrotro.android.client.utils.DialogBuilder;
import com.dorrotro.android.client.utils.ViewWrapper;

import java.util.List;

public class AdaptiveRegisterFragment extends BaseAdaptiveRegFragment {

    /**
     * View binding inflated in onCreateView; its llTop container holds one row per method and is
     * emptied on every rebuild.
     */
    private FragmentAdaptiveRegisterBinding binding;

    private OperationResultObserver operationObserver;

    /**
     * Latest list from the ViewModel, kept so showMethods can redraw the rows after a failed
     * operation without a new load.
     */
    private List<MethodRegDisplay> methodDisplays;


    public AdaptiveRegisterFragment(RegistrationController controller)
    {
        super(controller);
    }

    /**
     * Used when the framework recreates the fragment; the null controller makes the base class
     * take the one kept in the ViewModel.
     */
    public AdaptiveRegisterFragment()
    {
        super(null);
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        binding = FragmentAdaptiveRegisterBinding.inflate(inflater, container, false);
        return binding.getRoot();
    }

    /**
     * Disables the tapped add icon so a second tap cannot queue another registration; the icon is
     * not re-enabled directly, because every showMethods call replaces it with a fresh row.
     */
    private void onAddClick(MethodRegDisplay methodRegDisplay, View view) {
        view.setClickable(false);
        mController.onAdd(requireActivity(), methodRegDisplay, mModel);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Pairs with the addInstance call in onViewCreated.
        OperationResultListener.removeInstance(operationObserver);
    }

    @Override
    public void onViewCreated(@NonNull View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // mController is null only when neither the constructor nor the ViewModel supplied one;
        // the view then stays empty with no observers attached.
        if (mController == null)
        {
            return;
        }

        new ViewWrapper(binding.getRoot()).onShow();

        operationObserver = new OperationResultObserver();
        OperationResultListener.addInstance(operationObserver);

        mModel.getMethodRegDisplayLiveData().observe(getViewLifecycleOwner(), param -> {
            methodDisplays = param.methodRegDisplays;
            showMethods();
        });

        // On any result other than SUCCESS the rows are rebuilt, which restores add and delete
        // icons disabled by an earlier tap; CANCELED results skip the first toast.
        mModel.getOperationResult().observe(getViewLifecycleOwner(), p -> {
            if (!p.first.equals(ResultType.SUCCESS)) {
                showMethods();
                if (!p.first.equals(ResultType.CANCELED))
                    Toast.makeText(requireActivity(), p.second, Toast.LENGTH_SHORT).show();
            }
            if (p.second != null)
                Toast.makeText(requireActivity(), p.second, Toast.LENGTH_SHORT).show();
        });

        // Forwards completions from elsewhere in the SDK; the controller reloads the list only for
        // a successful DELETE_REG.
        operationObserver.getLiveData().observe(getViewLifecycleOwner(), s -> mController.onOpCompleted(requireActivity(), mModel, s));

        // A non-null state means the fragment was recreated: the ViewModel survived and LiveData
        // re-delivers its last list to the new observer, so only the first creation loads.
        if (savedInstanceState == null)
        {
            mController.onRefresh(requireActivity(), mModel);
        }
    }

    private void showMethods() {
        binding.llTop.removeAllViews();

        if (methodDisplays != null && !methodDisplays.isEmpty())
        {
            for(MethodRegDisplay methodDisplay : methodDisplays)
            {
                addMethodRow(methodDisplay);
            }
        }
    }

    private void addMethodRow(MethodRegDisplay methodDisplay)
    {
        // Types MethodUIFactory does not support get no row even if they are in the list.
        if (!MethodUIFactory.getInstance().isSupported(methodDisplay.method.type))
        {
            return;
        }

        final AdaptiveMethodItemBinding bMethod = AdaptiveMethodItemBinding.inflate(getLayoutInflater());
        new ViewWrapper(bMethod.getRoot()).onShow();

        // With registrations, each identifier becomes a single-line text and delete is active;
        // with none, the delete icon is disabled and greyed and the method's instructions are
        // shown instead, allowed to wrap.
        if (methodDisplay.regs != null && !methodDisplay.regs.isEmpty())
        {
            for(String reg : methodDisplay.regs)
            {
                TextView createdText = createRegText(reg, true);
                bMethod.llRegTexts.addView(createdText);
            }

            bMethod.ivDelete.setOnClickListener(view -> confirmRemove(methodDisplay, view));
        } else {
            bMethod.ivDelete.setEnabled(false);
            bMethod.ivDelete.setImageDrawable(ResourcesCompat.getDrawable(requireActivity().getResources(), R.drawable.nnl_remove_method_icon_disabled, null));
            TextView instructionText = createRegText(methodDisplay.instructions, false);
            bMethod.llRegTexts.addView(instructionText);
        }

        bMethod.ivAdd.setOnClickListener(view -> onAddClick(methodDisplay, view));

        binding.llTop.addView(bMethod.getRoot());
    }

    /**
     * root is the tapped delete icon, disabled only once the user confirms; the local binding
     * belongs to the dialog and shadows the fragment's field.
     */
    private void confirmRemove(MethodRegDisplay methodRegDisplay, View root) {
        final DialogBuilder dialogBuilder = DialogBuilder.getInstance(requireActivity());
        final RemoveAdaptiveMethodConfirmDialogBinding binding = RemoveAdaptiveMethodConfirmDialogBinding.inflate(LayoutInflater.from(dialogBuilder.getContext()));
        new ViewWrapper(binding.getRoot()).onShow();

        // Lists every identifier of the method, e.g. regs [a, b] shows "a, b"; reached only with
        // non-empty regs because delete is disabled otherwise.
        binding.methodData.setText(String.join(", ", methodRegDisplay.regs));
        final AlertDialog dialog = dialogBuilder.create(binding.getRoot());

        binding.btnCancel.setOnClickListener(v -> dialog.dismiss());
        binding.btnConfirm.setOnClickListener(v -> removeMethod(root, methodRegDisplay, dialog, v));
        dialog.show();
    }

    private void removeMethod(View root, MethodRegDisplay methodRegDisplay, AlertDialog dialog, View v) {
        root.setClickable(false);
        // Passes the whole display entry; the controller deletes by its method, not by one
        // identifier.
        mController.onDelete(requireActivity(), methodRegDisplay, mModel);
        dialog.dismiss();
    }

    /**
     * Builds the texts for identifiers (singleLine true, cut with an ellipsis at the end) and for
     * instructions (false, free to wrap), all in the same dark gray.
     */
    private TextView createRegText(String text, boolean singleLine)
    {
        final TextView tv = new TextView(getActivity());
        tv.setTextColor(ContextCompat.getColor(requireContext(), R.color.nnl_dark_gray_color));
        if (singleLine){
            tv.setSingleLine(true);
            tv.setEllipsize(TextUtils.TruncateAt.END);
        }
        tv.setText(text);
        return tv;
    }

    @Override
    public RegistrationController getController() {
        return mController;
    }

}
