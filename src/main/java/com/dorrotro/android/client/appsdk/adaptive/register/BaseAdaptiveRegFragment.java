/*
 * Base dialog fragment that obtains the RegistrationViewModel and keeps the RegistrationController
 * in it, so a fragment recreated through the no-argument path still finds the controller given to
 * the first instance. mController and mModel are set only once onViewCreated has run.
 */
package com.dorrotro.android.client.appsdk.adaptive.register;

import android.os.Bundle;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.fragment.app.DialogFragment;
import androidx.lifecycle.ViewModelProvider;

public class BaseAdaptiveRegFragment extends DialogFragment {

    protected RegistrationController mController = null;

    protected RegistrationViewModel mModel = null;

    public BaseAdaptiveRegFragment(RegistrationController controller)
    {
        mController = controller;
    }

    @Override
    public void onViewCreated(@NonNull View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        mModel =  new ViewModelProvider(this).get(RegistrationViewModel.class);

        // A passed controller is stored in the ViewModel; a missing one is read back from it.
        if (mController == null)
        {
            mController = mModel.getController();
        }
        else
        {
            mModel.setController(mController);
        }
    }

    public RegistrationController getController(){
        return mController;
    }

}
