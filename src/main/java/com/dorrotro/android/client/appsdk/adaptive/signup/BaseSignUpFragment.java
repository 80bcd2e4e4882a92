/*
 * Hosts a sign-up screen inside SignUpActivity and ties its lifetime to a SignUpController.
 * showModal hands this fragment to the activity through ActivityInOutParams, onViewCreated keeps
 * the controller in a SignUpLiveData view model, and onDestroy cancels the controller's pending
 * promise.
 */
package com.dorrotro.android.client.appsdk.adaptive.signup;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.ViewModelProvider;

import com.dorrotro.android.client.utils.ActivityInOutParams;
import com.dorrotro.android.client.utils.ActivityProxy;

public class BaseSignUpFragment extends Fragment {
    protected SignUpLiveData mModel = null;
    protected SignUpController mController;

    public BaseSignUpFragment(SignUpController controller) {
        super();
        mController = controller;
    }

    public void closeModal() {
        Activity  activity = getActivity();
        if (activity != null) {
            if (!activity.isFinishing()) {
                activity.finish();
            }
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // A saved state means the fragment is being recreated rather than closed, so only a real
        // teardown rejects the sign-up promise; after a successful sign-up the promise is already
        // cleared and onCancel does nothing.
        if (!isStateSaved()) {
            mController.onCancel();
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onViewCreated(@NonNull View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        mModel = new ViewModelProvider(this).get(SignUpLiveData.class);
        final SignUpController controller = mController;
        // A fragment built without a controller takes the one kept in the view model; otherwise
        // its controller is stored there for a later instance.
        if (controller==null) {
            mController = mModel.getController();
        } else {
            mModel.setController(controller);
        }
    }

    /**
     * SignUpActivity.onCreate picks up the fragment published on this intent.
     */
    public void showModal(ActivityProxy proxy) {
        Intent intent = proxy.createIntent(SignUpActivity.class);
        ActivityInOutParams.publish(this,intent);
        proxy.startActivity(intent);
    }

    public SignUpController getController() {
        return mController;
    }
}
