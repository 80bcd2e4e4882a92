/*
 * Shows the user a list of authentication methods they could register and passes their choice to a
 * controller. On view creation it subscribes to three model streams. The method list either
 * triggers an immediate registration or is rendered as buttons. Operation results clear the busy
 * state and show any message. Permission requests record the never-ask flag and answer yes. It
 * then asks the controller to process an unknown answer. The `registering` flag and the shared
 * progress indicator together allow only one registration from a button at a time.
 */
package com.dorrotro.android.client.appsdk.adaptive.suggest;

import android.annotation.SuppressLint;
import android.graphics.Color;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.UnderlineSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.res.ResourcesCompat;

import com.dynatrace.android.callback.Callback;
import com.dorrotro.android.client.appsdk.AppSDKException;
import com.dorrotro.android.client.appsdk.adaptive.AdaptiveMethod;
import com.dorrotro.android.client.appsdk.adaptive.MethodNameUtils;
import com.dorrotro.android.client.appsdk.adaptive.MethodUIFactory;
import com.dorrotro.android.client.appsdk.adaptive.R;
import com.dorrotro.android.client.appsdk.adaptive.databinding.AdaptiveSuggestItemBinding;
import com.dorrotro.android.client.appsdk.adaptive.databinding.FragmentSuggestRegistrationBinding;
import com.dorrotro.android.client.utils.Logger;
import com.dorrotro.android.client.utils.ProgressIndicator;
import com.dorrotro.android.client.utils.ViewWrapper;

import java.util.List;

public class SuggestRegistrationFragment extends BaseSuggestRegFragment {
  public static final String TAG = SuggestRegistrationFragment.class.getSimpleName();

  /**
   * Built in showMethodSuggestions in the same order as the buttons, so the button at position i
   * registers `methodInfos.get(i).group`.
   */
  private List<MethodNameUtils.MethodInfo> methodInfos;
  /**
   * Set from the ask-permission value in answerYes; when true, the never-ask control is hidden the
   * next time suggestions are rendered.
   */
  private boolean neverAsk = false;
  /**
   * Guards against repeated taps: set in registerWithMethod and cleared when a method list or
   * operation result arrives, or when doRegister throws.
   */
  private boolean registering;
  private FragmentSuggestRegistrationBinding binding;

  // This constructor is used when fragment is instantiated by the framework
  public SuggestRegistrationFragment() {
    super(null);
  }

  // This constructor is used when fragment is instantiated by the application
  public SuggestRegistrationFragment(SuggestRegistrationController controller) {
    super(controller);
  }


  @Override
  public void onCreate(@Nullable Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
  }

  @Override
  public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    // Inflated without attaching to the container; the framework attaches the returned root.
    binding = FragmentSuggestRegistrationBinding.inflate(inflater, container, false);
    return binding.getRoot();
  }

  @Override
  public void onDestroy() {
    super.onDestroy();
    // Resumes the shared progress indicator, which the observers below suspend while this fragment
    // is shown.
    ProgressIndicator.getInstance().resume();
  }

  @Override
  public void onViewCreated(@NonNull View view, Bundle savedInstanceState) {
    super.onViewCreated(view, savedInstanceState);
    new ViewWrapper(binding.getRoot()).onShow();
    // Observers are bound to the view lifecycle, so they stop delivering once the view is
    // destroyed.
    mModel.getMethods().observe(getViewLifecycleOwner(), methodsResult -> {
      showMethodSuggestions(methodsResult.methods);
      ProgressIndicator.getInstance().suspend();
      registering = false;
    });

    mModel.getOperationResult().observe(getViewLifecycleOwner(), operationResult -> {
      ProgressIndicator.getInstance().suspend();
      registering = false;
      // The pair's second element is an optional message; a toast appears only when it is
      // non-null.
      if (operationResult.second != null) {
        Toast.makeText(requireActivity(), operationResult.second, Toast.LENGTH_SHORT).show();
      }
    });

    // The boolean from the model becomes the neverAsk argument of answerYes.
    mModel.getAskPermission().observe(getViewLifecycleOwner(), this::answerYes);

    // A controller stored under "Controller" in saved state replaces the one given to the
    // constructor.
    if (savedInstanceState != null && savedInstanceState.containsKey("Controller")) {
      mController = savedInstanceState.getParcelable("Controller");
    }

    // Starts the flow with SUGGEST_UNKNOWN; the controller's updates reach the observers above
    // through mModel.
    mController.processAnswer(requireActivity(), SuggestRegistrationController.SuggestRegisterStatus.SUGGEST_UNKNOWN, mModel);
  }

  /**
   * getIdentifier below resolves drawables by name, which lint flags.
   */
  @SuppressLint("DiscouragedApi")
  private void showMethodSuggestions(List<List<AdaptiveMethod>> options) {
    if (options == null) return;
    // When auto-start is on and there is exactly one option, the list is skipped. For example,
    // options [[A, B]] registers group [A, B] at once; this path does not touch `registering` or
    // the progress indicator.
    if (mAutoStartRegistration && options.size() == 1) {
      try {
        mController.doRegister(requireActivity(), mModel, options.get(0));
      } catch (AppSDKException e) {
        Logger.e(TAG, e.toString(), e);
        Toast.makeText(getContext(), e.getMessage(), Toast.LENGTH_SHORT).show();
      }
    } else { // showSuggestion
      binding.llSuggestLayout.setVisibility(View.VISIBLE);
      methodInfos = MethodNameUtils.getMethodInfoList(options, MethodUIFactory.Operation.Reg, getContext());
      // Clears earlier buttons so a method list delivered again does not duplicate them.
      binding.llSuggestMethods.removeAllViews();
      for (int i = 0; i < methodInfos.size(); i++) {
        AdaptiveSuggestItemBinding opt = AdaptiveSuggestItemBinding.inflate(LayoutInflater.from(getContext()),binding.llSuggestMethods, false);
        new ViewWrapper(opt.getRoot()).onShow();
        // The first option is styled as the highlighted choice, with a dark background and white
        // text.
        if (i==0) {
          opt.btnAuthOption.setBackgroundResource(R.drawable.nnl_dark_gray_background);
          opt.btnAuthOption.setTextColor(Color.WHITE);
        }
        opt.btnAuthOption.setText(methodInfos.get(i).title);
        if (methodInfos.get(i).icon != null) {
          // The icon is a resource name looked up in the app's package; a result of 0 means not
          // found, and the button is left without a drawable.
          int resId = this.getResources().getIdentifier(methodInfos.get(i).icon, null, getActivity().getPackageName());
          if (resId != 0) {
            opt.btnAuthOption.setCompoundDrawablesWithIntrinsicBounds(ResourcesCompat.getDrawable(getResources(), resId, null), null, null, null);
          }
        }
        // Copied into an effectively final variable so the lambda can capture the index.
        int finalI = i;
        opt.btnAuthOption.setOnClickListener(v -> {
          // The enter and exit calls wrap each click handler; exit sits in finally so it runs even
          // if the handler throws.
          Callback.onClick_enter(v);
          try {
            registerWithMethod(finalI, v);
          } finally {
            Callback.onClick_exit();
          }
        });
        binding.llSuggestMethods.addView(opt.getRoot());
      }
      binding.llSuggestMethods.setVisibility(View.VISIBLE);
      underlineButtonText(binding.cbNeverask).setOnClickListener(v -> {
        Callback.onClick_enter(v);
        try {
          answerNeverAsk(v);
        } finally {
          Callback.onClick_exit();
        }
      });
      underlineButtonText(binding.btnCancel).setOnClickListener(v -> {
        Callback.onClick_enter(v);
        try {
          rejectSuggestion(v);
        } finally {
          Callback.onClick_exit();
        }
      });
      // Once the user has been asked with never-ask set, that option is not offered again.
      if (neverAsk) {
        binding.cbNeverask.setVisibility(View.GONE);
      }
    }
  }

  /**
   * Taps while a registration is in flight are ignored. On success the flag stays set until an
   * observer clears it; on AppSDKException the flag and indicator are reset at once, and the error
   * is logged and toasted.
   */
  private void registerWithMethod(int index, View v) {
    List<AdaptiveMethod> methods = methodInfos.get(index).group;
    if (!registering) {
      registering = true;
      ProgressIndicator.getInstance().resume();
      try {
        mController.doRegister(requireActivity(), mModel, methods);
      } catch (AppSDKException e) {
        registering = false;
        ProgressIndicator.getInstance().suspend();
        Logger.e(TAG, e.toString(), e);
        Toast.makeText(getContext(), e.getMessage(), Toast.LENGTH_SHORT).show();
      }
    }
  }

  private void answerNeverAsk(View v) {
    mController.processAnswer(requireActivity(), SuggestRegistrationController.SuggestRegisterStatus.SUGGEST_NEVER_ASK, mModel);
  }

  private void rejectSuggestion(View v) {
    mController.processAnswer(requireActivity(), SuggestRegistrationController.SuggestRegisterStatus.SUGGEST_NO, mModel);
  }

  private Button underlineButtonText(Button b) {
    String text = b.getText().toString();
    SpannableString sp = new SpannableString(text);
    // Underlines the whole current label, so any later text change drops the underline.
    sp.setSpan(new UnderlineSpan(), 0, sp.length(), Spannable.SPAN_INCLUSIVE_INCLUSIVE);
    b.setText(sp);
    return b;
  }

  private void answerYes(boolean neverAsk) {
    // Stored before answering, so the next suggestion rendering can hide the never-ask control.
    this.neverAsk = neverAsk;
    mController.processAnswer(requireActivity(), SuggestRegistrationController.SuggestRegisterStatus.SUGGEST_YES, mModel);
  }

}
