/*
 * Shows the adaptive sign-in screen. It first shows a username page in a child fragment, then a
 * list of authentication method groups, an optional password form, or a single confirm button.
 * onViewCreated wires observers to the model's observable values. It then either asks the
 * controller to refresh, when the model has not yet chosen a page, or re-sets the current value so
 * the observers redraw this view. Tapping a method, confirm or the password "next" button passes a
 * group of AdaptiveMethod to authenticate. The authenticating flag blocks repeat requests until
 * the methods or result observer fires, or the controller throws.
 */
package com.dorrotro.android.client.appsdk.adaptive.authenticate;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.res.ResourcesCompat;
import androidx.fragment.app.Fragment;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.dorrotro.android.client.appsdk.AppSDKException;
import com.dorrotro.android.client.appsdk.adaptive.AdaptiveMethod;
import com.dorrotro.android.client.appsdk.adaptive.MethodNameUtils;
import com.dorrotro.android.client.appsdk.adaptive.MethodUIFactory;
import com.dorrotro.android.client.appsdk.adaptive.R;
import com.dorrotro.android.client.appsdk.adaptive.databinding.AdaptiveAuthItemBinding;
import com.dorrotro.android.client.appsdk.adaptive.databinding.FragmentAdaptiveAuthenticationBinding;
import com.dorrotro.android.client.utils.Logger;
import com.dorrotro.android.client.utils.ProgressIndicator;
import com.dorrotro.android.client.utils.UIConfigTags;
import com.dorrotro.android.client.utils.UiConfig;
import com.dorrotro.android.client.utils.ViewWrapper;

import java.util.List;

public class AdaptiveAuthenticationFragment extends BaseAdaptiveAuthFragment {
    /**
     * Tag used when logging exceptions thrown by the controller in authenticate.
     */
    public static final String TAG = AdaptiveAuthenticationFragment.class.getSimpleName();

    private FragmentAdaptiveAuthenticationBinding binding;

    /**
     * True from the moment authenticate hands a group to the controller until new methods, an
     * operation result or an AppSDKException arrives. While true, further taps are ignored.
     */
    private boolean authenticating;

    /**
     * Child fragment hosted in flContent for the first page. It is removed as soon as the methods
     * list is shown.
     */
    private Fragment contentFragment;

    public AdaptiveAuthenticationFragment() {
    }

    public AdaptiveAuthenticationFragment(AuthenticationController controller) {
        super(controller);
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        binding = FragmentAdaptiveAuthenticationBinding.inflate(inflater, container, false);
        return binding.getRoot();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // resume is the same call made when an authentication or sign-up request starts, so the
        // indicator is left in that state when this fragment is destroyed.
        ProgressIndicator.getInstance().resume();
    }

    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString("Password", binding.externalPassword.getText().toString());
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Without a controller nothing can be loaded or submitted, so no observers are attached
        // and the view stays as inflated.
        if (mController == null) {
            return;
        }

        ViewWrapper viewWrapper = new ViewWrapper(binding.getRoot());
        viewWrapper.onShow();

        if(isModal) {
            binding.btnCancel.setVisibility(View.VISIBLE);
            AdaptiveAuthenticationFragment instance = this; //for dynatrace
            binding.btnCancel.setOnClickListener(v -> instance.cancelAuth(v));
        }

        // A fresh start gets an empty field, and a recreated view gets the saved text.
        binding.externalPassword.setText(savedInstanceState == null ? "" : savedInstanceState.getString("Password"));

        // Method lists are ignored while the model is on the first (username) page. Otherwise the
        // request is over, so the flag and indicator are reset. A message is shown instead of the
        // list when present.
        mModel.getMethods().observe(getViewLifecycleOwner(), param -> {
            if(mModel.isFirstPage()) {
                return;
            }
            authenticating = false;
            ProgressIndicator.getInstance().suspend();
            if(param.message != null) {
                showMessage(param.message);
                return;
            }

            binding.flContent.setVisibility(View.GONE);
            binding.llToplayout.setVisibility(View.VISIBLE);
            binding.llMethods.setVisibility(View.VISIBLE);
            if(contentFragment != null) {
                getChildFragmentManager().beginTransaction().remove(contentFragment).commit();
                contentFragment = null;
            }

            showMethods(param.methods, param.opType);
        });

        // Results are ignored unless the model says to show them. The second element of the result
        // pair is an optional message shown as a toast.
        mModel.getOperationResult().observe(getViewLifecycleOwner(), result -> {
            if(!mModel.showOperationResult()) {
                return;
            }
            authenticating = false;
            ProgressIndicator.getInstance().suspend();
            if (result.second != null) {
                showMessage(result.second );
            }
        });

        // Sign-in mode is set before the first-page check, so showMethods later adds the back
        // button even if this emission is ignored.
        mModel.getShowSignInPage().observe(getViewLifecycleOwner(), (methods) -> {
            mModel.setSignInMode(true);

            if(!mModel.isFirstPage()) {
                return;
            }
            binding.llToplayout.setVisibility(View.VISIBLE);
            binding.flContent.setVisibility(View.VISIBLE);
            binding.llMethods.setVisibility(View.GONE);

            // After recreation the child fragment manager may already hold the username fragment.
            // Reusing it avoids adding a second one on top.
            contentFragment = getChildFragmentManager().findFragmentById(binding.flContent.getId());

            if (contentFragment == null) {
                contentFragment = AdaptiveAuthUIFactory.getInstance().createUsernameFragment();
                getChildFragmentManager().beginTransaction().replace(binding.flContent.getId(), contentFragment, "UserNameFragment").commit();
            }

        });

        // The emitted value is not used; any emission reveals the sign-up button.
        mModel.getShowSignUpOption().observe(getViewLifecycleOwner(), (hasNext) -> {
            binding.btnSignUp.setVisibility(View.VISIBLE);
            AdaptiveAuthenticationFragment instance = this; //for dynatrace
            binding.btnSignUp.setOnClickListener(v -> instance.signUp(v));
        });

        // A null first-page flag means nothing has been loaded yet, so the controller is asked to
        // refresh. Otherwise the current value is set again, which runs the matching observer
        // above and rebuilds this new view.
        if (mModel.isFirstPage() == null) {
            mController.onRefresh(requireActivity(), mModel);
        } else {
            if(mModel.isFirstPage()) {
                mModel.getShowSignInPage().setValue(mModel.getShowSignInPage().getValue());
            } else {
                mModel.getMethods().setValue(mModel.getMethods().getValue());
            }
        }

        // Default title; showMethods replaces it with the transaction title when the operation is
        // Trans.
        binding.tvTitle.setText(UiConfig.getText(getContext(), UIConfigTags.LEVELS_SIGN_IN_VIEW, "sign_in_title", R.string.nnl_appsdk_adaptive_sign_in_title));
    }

    private void cancelAuth(View v) {
        mController.onCancel(getActivity(), mModel);
    }

    private void signUp(View v) {
        ProgressIndicator.getInstance().resume();
        mController.doSignUp(getActivity(), mModel);
    }

    private void signInWithPassword(View v) {
        if (binding.externalPassword.getText().toString().isEmpty()) {
            Toast.makeText(getActivity(), UiConfig.getText(getContext(), UIConfigTags.LEVELS_METHODS_VIEW, "sign_in_empty_password", R.string.nnl_appsdk_adaptive_empty_password),
                    Toast.LENGTH_SHORT).show();
        } else {
            JsonObject json = new JsonObject();
            json.addProperty("userVerificationData", binding.externalPassword.getText().toString());

            //noinspection unchecked
            List<AdaptiveMethod> methods = (List<AdaptiveMethod>) v.getTag();
            // Only the first method of the group carries the password data.
            methods.get(0).data = json;

            authenticate(methods);
        }
    }

    private void authenticate(List<AdaptiveMethod> methodGroup ) {
        if (!authenticating) {
            authenticating = true;
            ProgressIndicator.getInstance().resume();
            try {
                mController.doAuthenticate(requireActivity(), mModel, methodGroup);
            } catch (AppSDKException e) {
                authenticating = false;
                ProgressIndicator.getInstance().suspend();
                Logger.e(TAG, e.toString(), e);
                showMessage(e.getMessage());
            }
        }
    }

    /**
     * Each inner list is one group of methods submitted together. Each group becomes one option: a
     * password form, a confirm button or a list row.
     */
    @SuppressLint("DiscouragedApi")
    private void showMethods(@Nullable List<List<AdaptiveMethod>> methodsList, MethodUIFactory.Operation opType) {
        // With nothing to offer, only a "no methods" subtitle is shown and the rest of the layout
        // is left as it is.
        if (methodsList == null || methodsList.isEmpty()) {
            binding.tvSubTitle.setText(UiConfig.getText(getContext(), UIConfigTags.LEVELS_SUGGEST_REG_VIEW, "suggest_no_methods_available", R.string.nnl_appsdk_adaptive_no_methods_title));
            binding.tvSubTitle.setVisibility(View.VISIBLE);
            return;
        }

        // The description of the first method of the first group is used as a reason code and
        // looked up under "reasonCodeMap" in the UI config. When found, the mapped text is
        // followed by a configurable sentence. With one group, methods_single_method is used; with
        // three groups, methods_multi_method.
        String newDeviceMsg = null;
        if (!methodsList.get(0).isEmpty()) {
            String reasonCode = methodsList.get(0).get(0).description;
            if (reasonCode != null) {
                JsonElement jsonNewDeviceMsg = UiConfig.getJsonWrapper(getActivity()).searchUp("reasonCodeMap", reasonCode);
                if(jsonNewDeviceMsg != null) {
                    newDeviceMsg = jsonNewDeviceMsg.getAsString();
                    String defaultMsgTag = "methods_single_method";
                    int defaultMsg = R.string.nnl_appsdk_adaptive_msg_passkey_on_new_device_one_method;
                    if(methodsList.size() > 1) {
                        defaultMsgTag = "methods_multi_method";
                        defaultMsg = R.string.nnl_appsdk_adaptive_msg_passkey_on_new_device_several_methods;
                    }
                    String msg = UiConfig.getText(getActivity(), UIConfigTags.LEVELS_METHODS_VIEW, defaultMsgTag, defaultMsg);
                    if(msg != null) {
                        newDeviceMsg +=  msg;
                    }
                }
            }
        }

        if(newDeviceMsg != null) {
            binding.tvNewDeviceDetectedLabel.setText(newDeviceMsg);
            binding.tvNewDeviceDetectedLabel.setVisibility(View.VISIBLE);
        }

        binding.tvTitle.setVisibility(View.VISIBLE);
        binding.tvTitle.setText(MethodUIFactory.Operation.Trans.equals(opType)
                ? UiConfig.getText(getContext(), UIConfigTags.LEVELS_SIGN_IN_VIEW, "transaction_title", R.string.nnl_appsdk_adaptive_authorize_title) :
                UiConfig.getText(getContext(), UIConfigTags.LEVELS_SIGN_IN_VIEW, "sign_in_title", R.string.nnl_appsdk_adaptive_sign_in_title));

        // The observer can fire several times, so rows and the password form from a previous list
        // are cleared before rebuilding.
        binding.llMethodsList.removeAllViews();
        binding.externalMethod.setVisibility(View.GONE);
        binding.tvSubTitle.setVisibility(View.GONE);
        ImageView backButton = null;

        // Turns each group into display data (title, icon and the group itself) for the chosen
        // operation.
        final List<MethodNameUtils.MethodInfo> listToShow = MethodNameUtils.getMethodInfoList(methodsList, opType, getActivity());

        for(int i = 0 ; i < listToShow.size(); i++ ) {

            MethodNameUtils.MethodInfo methodInfo = listToShow.get(i);
            // The first method's type decides the option: an "External Auth" group is bound to the
            // password form's next button instead of getting a row.
            if (methodInfo.group.get(0).type.equals("External Auth")) {
                binding.externalMethod.setVisibility(View.VISIBLE);
                binding.btnNext.setTag(methodInfo.group);
                AdaptiveAuthenticationFragment instance = this; //for dynatrace
                binding.btnNext.setOnClickListener(v -> instance.signInWithPassword(v));

            } else if(methodsList.size()<=1 && newDeviceMsg != null) {
                //there is a message about a new device, so one method is present
                binding.btnConfirm.setVisibility(View.VISIBLE);
                binding.btnConfirm.setTag(methodInfo.group);
                AdaptiveAuthenticationFragment instance = this; //for dynatrace
                binding.btnConfirm.setOnClickListener(v -> instance.onConfirmClick(v));
            }
            else {
                // Each remaining group gets its own row, with the group stored as the button's tag
                // for onMethodClick.
                AdaptiveAuthItemBinding item = AdaptiveAuthItemBinding.inflate(LayoutInflater.from(getContext()), binding.llMethodsList, false);
                ViewWrapper viewWrapper = new ViewWrapper(item.getRoot());
                viewWrapper.onShow();
                item.btnAuthOption.setTag(methodInfo.group);
                item.btnAuthOption.setText(methodInfo.title);
                if(methodInfo.icon != null) {
                    // The icon is looked up as a resource name in the app's package. A result of 0
                    // means no such resource, so the row is left without an icon.
                    int resId = getResources().getIdentifier(methodInfo.icon, null, requireActivity().getPackageName());
                    if(resId != 0) {
                        item.btnAuthOption.setCompoundDrawablesWithIntrinsicBounds(
                                ResourcesCompat.getDrawable(getResources(),
                                        resId,
                                        null), null, null, null);
                    }

                }
                binding.btnConfirm.setVisibility(View.GONE);
                AdaptiveAuthenticationFragment instance = this; //for dynatrace
                item.btnAuthOption.setOnClickListener(v -> instance.onMethodClick(v));
                binding.llMethodsList.addView(item.getRoot());
            }
        }

        // In sign-in mode, one back button is shown, chosen in this order: the password row's
        // first child, the confirm row's first child, then the first child of the first list row.
        // Each calls cancelFromList.
        if(mModel.isSignInMode()) {
            final ViewGroup llMethodsList = binding.llMethodsList;
            boolean methodListVisible = llMethodsList.getChildCount() > 0;
            AdaptiveAuthenticationFragment instance = this; //for dynatrace
            View.OnClickListener cancelClick = view-> instance.cancelFromList(view);

            if (binding.externalMethod.getVisibility() == View.VISIBLE) {
                backButton = (ImageView) binding.backAndNextLayout.getChildAt(0);
                // The "passwordless" subtitle separates the password form from the rows, so it
                // appears only when both are shown.
                if(methodListVisible) {
                    binding.tvSubTitle.setText(
                            UiConfig.getText(getContext(), UIConfigTags.LEVELS_METHODS_VIEW,
                                    "passwordless_label", R.string.nnl_appsdk_adaptive_methods_list_sub_title));
                    binding.tvSubTitle.setVisibility(View.VISIBLE);
                }
            } else if (binding.btnConfirm.getVisibility() == View.VISIBLE) {
                backButton = (ImageView) binding.backAndConfirmLayout.getChildAt(0);
            } else if (methodListVisible) {
                // Relies on the item layout's root being a LinearLayout whose first child is an
                // ImageView.
                LinearLayout firstItem = (LinearLayout) llMethodsList.getChildAt(0);
                backButton = (ImageView) firstItem.getChildAt(0);
            }
            if (backButton != null) {
                backButton.setVisibility(View.VISIBLE);
                backButton.setOnClickListener(cancelClick);
            }
        }
    }

    /**
     * Back button handler; it asks the controller to cancel, as the modal cancel button does.
     */
    private void cancelFromList(View v) {
        mController.onCancel(requireActivity(), mModel);
    }

    private void onMethodClick(View v) {
        //noinspection unchecked
        authenticate((List<AdaptiveMethod>)v.getTag());
    }

    private void onConfirmClick(View v) {
        //noinspection unchecked
        authenticate((List<AdaptiveMethod>)v.getTag());
    }

    private void showMessage(String message) {
        Toast.makeText(getActivity(), message, Toast.LENGTH_SHORT).show();
    }

}
