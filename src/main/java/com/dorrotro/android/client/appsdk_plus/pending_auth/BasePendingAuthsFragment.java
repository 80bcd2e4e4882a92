package com.dorrotro.android.client.appsdk_plus.pending_auth;

import android.os.Bundle;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.ViewModelProvider;

public class BasePendingAuthsFragment extends Fragment {

    protected PendingAuthsController mController;
    protected PendingAuthsViewModel mModel;

    public BasePendingAuthsFragment(PendingAuthsController controller) {
        this.mController = controller;
    }

    @Override
    public void onViewCreated(@NonNull View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        mModel = new ViewModelProvider(this).get(PendingAuthsViewModel.class);

        // If the controller passed from the caller, use it. Otherwise, it's
        // expected that the caller has created a controller and stored it in
        // the viewmodel.
        if (mController == null) {
            mController = mModel.getController();
        } else {
            mModel.setController(mController);
        }
    }

    public PendingAuthsController getController() {
        return mController;
    }
}
