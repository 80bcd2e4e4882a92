/*
 * A base fragment that, once its view exists, shares one ManageRegistrationController with a
 * fragment-scoped ManageRegistrationViewModel, so subclasses reach both through mController and
 * mModel.
 */
package com.dorrotro.android.client.appsdk_plus.management;

import android.os.Bundle;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.ViewModelProvider;

public class BaseManageFragment extends Fragment {
    protected ManageRegistrationController mController;
    protected ManageRegistrationViewModel mModel;

    public BaseManageFragment(ManageRegistrationController controller) {
        mController = controller;
    }

    public ManageRegistrationController getController() {
        return mController;
    }

    @Override
    public void onViewCreated(@NonNull View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        mModel = new ViewModelProvider(this).get(ManageRegistrationViewModel.class);
        // A controller given to the constructor is stored in the ViewModel; a null one is read
        // back from it. This lets a recreated fragment recover the earlier controller. mModel is
        // unset until this runs.
        if(mController == null)
            mController = mModel.getController();
        else
            mModel.setController(mController);
    }
}
