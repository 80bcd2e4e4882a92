/*
 * A Fragment base that keeps a suggest-registration controller in a ViewModel scoped to this
 * fragment, so that a later view can reach the same controller. When the fragment is removed for
 * good, it cancels the registration through the controller.
 */
package com.dorrotro.android.client.appsdk.adaptive.suggest;

import android.os.Bundle;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.ViewModelProvider;

import com.dorrotro.android.client.appsdk.AppSDKException;
import com.dorrotro.android.client.appsdk.ResultType;
import com.dorrotro.android.client.utils.Promise;

public class BaseSuggestRegFragment extends Fragment {
    protected boolean mAutoStartRegistration;

    protected SuggestRegViewModel mModel;
    protected SuggestRegistrationController mController;

    public BaseSuggestRegFragment(SuggestRegistrationController controller) {
        mController = controller;
    }

    @Deprecated
    public Promise enable() {
        return mController.enable();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // isStateSaved is true when destruction follows a state save, such as a configuration
        // change, so only a real removal cancels. Cancelling rejects the pending promise with
        // CANCELED and uses the ViewModel as the result sink.
        if (!this.isStateSaved())
            mController.onCancel(
                    getContext(), mModel, new AppSDKException(ResultType.CANCELED));
    }

    @Override
    public void onViewCreated(@NonNull View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // A fragment built without a controller reuses the one stored in the ViewModel; otherwise
        // the given controller replaces the stored one.
        mModel = new ViewModelProvider(this).get(SuggestRegViewModel.class);
        if (mController == null) {
            mController = mModel.getController();
        } else {
            mModel.setController(mController);
        }
    }

    public SuggestRegistrationController getController() {
        return mController;
    }

    /**
     * Returns this so calls can be chained.
     */
    public BaseSuggestRegFragment setAutoStartRegistration(boolean autoRegistration) {
        mAutoStartRegistration = autoRegistration;
        return this;
    }
}
