/*
 * A base fragment that shares one FidoRegistrationController with a FidoRegistrationViewModel
 * scoped to this fragment. A controller passed to the constructor is stored into the view model. A
 * fragment built with null takes the controller back from the view model, so it survives a
 * recreation that used the no-argument constructor.
 */
package com.dorrotro.android.client.appsdk_plus.registration;

import android.os.Bundle;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.ViewModelProvider;

public class BaseFidoRegFragment extends Fragment {
    protected FidoRegistrationViewModel mModel;
    protected FidoRegistrationController mController;

    public BaseFidoRegFragment( FidoRegistrationController controller){
        mController = controller;
    }

    @Override
    public void onViewCreated(@NonNull View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // A ViewModelProvider scoped to this fragment returns the same view model instance across
        // configuration changes.
        mModel = new ViewModelProvider(this).get(FidoRegistrationViewModel.class);
        if(mController == null){
            mController = mModel.getController();
        }else{
            mModel.setController(mController);
        }
    }

    public FidoRegistrationController getController(){
        return mController;
    }
}
