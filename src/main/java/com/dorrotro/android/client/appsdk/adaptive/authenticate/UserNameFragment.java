/*
 * Shows the username screen of adaptive authentication and sends the user's choice to the
 * controller. The view model is shared with the parent fragment. Its LiveData values reveal the
 * passkey and mobile-device buttons and re-enable the buttons when the sign-in page is shown
 * again. Each button click shows the progress indicator, disables that button and calls the
 * controller. The username typed so far survives recreation through the saved instance state.
 */
package com.dorrotro.android.client.appsdk.adaptive.authenticate;

import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.ViewModelProvider;

import com.dynatrace.android.callback.Callback;
import com.dorrotro.android.client.appsdk.adaptive.AdaptiveMethod;
import com.dorrotro.android.client.appsdk.adaptive.databinding.UsernameFragmentBinding;
import com.dorrotro.android.client.utils.ProgressIndicator;
import com.dorrotro.android.client.utils.ViewWrapper;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class UserNameFragment extends Fragment {
    private UsernameFragmentBinding binding;

    /**
     * Disabling the button before the call keeps a second tap from starting a second
     * authentication. The sign-in page observer enables it again.
     */
    private void onNextClick(AuthenticationViewModel viewModel, View view) {

        ProgressIndicator.getInstance().resume();

        binding.btnNext.setEnabled(false);
        // Leading and trailing spaces are trimmed here but not in the mobile-device path.
        String username = binding.etUsername.getText().toString().trim();

        // Whatever map the sign-in page LiveData holds is passed on as extra parameters. It is
        // cast to HashMap, so it must be one.
        viewModel.getController().startAuthentication(
                getActivity(), username,
                viewModel,
                (HashMap<String, String>) viewModel.getShowSignInPage().getValue()
        );
    }

    private void onPasskeyClick(AuthenticationViewModel viewModel, View view) {

        ProgressIndicator.getInstance().resume();

        binding.btnPasskey.setEnabled(false);
        viewModel.getController().doAuthenticate(
                getActivity(),
                viewModel,
                viewModel.getShowPasskeyMethod().getValue());
    }

    private void onMobileDeviceClick(AuthenticationViewModel viewModel, View view) {

        ProgressIndicator.getInstance().resume();

        binding.btnSignInWithMobileDevice.setEnabled(false);
        // The username is passed untrimmed, together with the out-of-band method last published by
        // the view model.
        viewModel.getController().doAuthenticate(
                getActivity(),
                viewModel,
                viewModel.getShowOobMethod().getValue(),
                binding.etUsername.getText().toString());
    }

    @Nullable
    @Override
    public View onCreateView(
            @NonNull LayoutInflater inflater,
            @Nullable ViewGroup container,
            @Nullable Bundle savedInstanceState
    ) {
        binding = UsernameFragmentBinding.inflate(inflater, container, false);
        return binding.getRoot();
    }

    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);
        // The key "Username" must match the one read back in onViewCreated.
        outState.putString(
                "Username",
                binding.etUsername.getText().toString()
        );
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        //make ui visible
        new ViewWrapper(binding.getRoot()).onShow();
        // While this screen waits for input, the progress indicator is paused. Each click handler
        // resumes it.
        ProgressIndicator.getInstance().suspend();

        BaseAdaptiveAuthFragment parentFragment = (BaseAdaptiveAuthFragment) getParentFragment();
        // Without a BaseAdaptiveAuthFragment parent, no view model is available. The method
        // returns, so no listeners or observers are attached and the buttons do nothing.
        if (parentFragment == null) return;
        AuthenticationViewModel viewModel = new ViewModelProvider(parentFragment).get(AuthenticationViewModel.class);
        if (viewModel == null) return;

        // On first creation, the field is prefilled from the sign-in page map's "userName" entry.
        // After recreation, the saved text wins.
        if (savedInstanceState == null) {
            final Map<String, String> userNameMap = viewModel.getShowSignInPage().getValue();
            if (userNameMap != null && userNameMap.containsKey("userName")) {
                binding.etUsername.setText(userNameMap.get("userName"));
            }
        } else {
            final String username = savedInstanceState.getString("Username");
            binding.etUsername.setText(username);
        }

        // The watcher is added after the text is set, so prefilled text does not enable the
        // buttons by itself.
        binding.etUsername.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Only non-blank input enables the buttons. For example, "  " trims to length 0
                // and disables both Next and mobile device.
                final boolean activate = s.toString().trim().length() > 0;
                binding.btnNext.setEnabled(activate);
                binding.btnSignInWithMobileDevice.setEnabled(activate);
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });

        binding.btnNext.setOnClickListener(v -> {
            // The click is reported to Dynatrace. The exit call sits in finally, so it runs even
            // if the handler throws.
            Callback.onClick_enter(v);
            try {
                onNextClick(viewModel, v);
            } finally {
                Callback.onClick_exit();
            }
        });
        binding.btnPasskey.setOnClickListener(v -> {
            Callback.onClick_enter(v);
            try {
                onPasskeyClick(viewModel, v);
            } finally {
                Callback.onClick_exit();
            }
        });
        binding.btnSignInWithMobileDevice.setOnClickListener(v -> {
            Callback.onClick_enter(v);
            try {
                onMobileDeviceClick(viewModel, v);
            } finally {
                Callback.onClick_exit();
            }
        });

        // Both optional methods start hidden. They appear only when their LiveData first delivers
        // a value.
        binding.btnPasskey.setVisibility(View.GONE);
        binding.btnSignInWithMobileDevice.setVisibility(View.GONE);

        viewModel.getShowPasskeyMethod().observe(getViewLifecycleOwner(), this::showPasskeyButton);
        viewModel.getShowOobMethod().observe(getViewLifecycleOwner(), authenticateMethods -> {
            binding.btnSignInWithMobileDevice.setVisibility(View.VISIBLE);
            // This checks the untrimmed length, so a field holding only spaces still enables the
            // button here.
            if (binding.etUsername.getText().toString().length() > 0)
                binding.btnSignInWithMobileDevice.setEnabled(true);
        });

        // LiveData delivers any current value on subscription, and again each time the page is
        // re-shown. This re-enables the buttons that clicks disabled, with Next and mobile device
        // only when the field has text.
        viewModel.getShowSignInPage().observe(getViewLifecycleOwner(),
                userNameMap -> {
                    binding.btnPasskey.setEnabled(true);

                    if (binding.etUsername.getText().length() > 0) {
                        binding.btnNext.setEnabled(true);
                        binding.btnSignInWithMobileDevice.setEnabled(true);
                    }
                });
    }

    /**
     * The list of methods is ignored; any emission makes the passkey button visible and usable.
     */
    private void showPasskeyButton(List<AdaptiveMethod> authenticateMethods) {
        binding.btnPasskey.setVisibility(View.VISIBLE);
        binding.btnPasskey.setEnabled(true);
    }
}
