/*
 * Base fragment for the adaptive authentication screens that ties a fragment to an
 * AuthenticationController and keeps that controller in an AuthenticationViewModel across
 * recreation. A fragment built with a controller stores it in the ViewModel in onViewCreated, and
 * one rebuilt through the no-argument constructor reads it back from there. showModal hosts the
 * fragment in AdaptiveAuthActivity and closeModal finishes the hosting activity. onDestroy cancels
 * the controller when the fragment is going away for good.
 */
package com.dorrotro.android.client.appsdk.adaptive.authenticate;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.ViewModelProvider;

import com.dorrotro.android.client.utils.ActivityInOutParams;
import com.dorrotro.android.client.utils.Promise;

public class BaseAdaptiveAuthFragment extends Fragment  {

    protected AuthenticationController mController;
    protected AuthenticationViewModel mModel = null;
    protected boolean isModal = false;


    protected BaseAdaptiveAuthFragment() {
        mController = null;   // taken from the view model in onViewCreated
    }

    public BaseAdaptiveAuthFragment(AuthenticationController controller) {
        mController = controller;
    }

    public AuthenticationController getController() {
        return mController;
    }

    public void closeModal() {
        Activity activity = getActivity();
        // Skips finish when there is no activity or it is already finishing, so a second call has
        // no further effect.
        if ( activity != null && ( !activity.isFinishing() )) {
            activity.finish();
        }
    }

    @Deprecated
    public Promise enable(Activity activity) {
        return enable(activity, AuthenticationController.AutoStart.AUTO_NONE);
    }

    @Deprecated
    public Promise enable(Activity activity, AuthenticationController.AutoStart autoStart) {
        return mController.enable(activity, autoStart);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // isStateSaved is true when this destroy is part of a recreation; the controller is then
        // kept for the new fragment instead of being cancelled.
        if ( !isStateSaved() && mController != null ) {        // Not going to be recreated
            mController.onCancel(requireActivity(), null);
        }
    }

    @Override
    public void onViewCreated(@NonNull View view, Bundle bundle) {
        super.onViewCreated(view, bundle);
        // Scoped to this fragment, so the same ViewModel instance returns after a configuration
        // change and carries the controller over.
        mModel = new ViewModelProvider(this).get(AuthenticationViewModel.class);
        if (mController == null) {
            mController = mModel.getController();
        } else {
            mModel.setController(mController);  // set controller for observation
        }
    }

    // For modal
    public void showModal(@NonNull Activity activity) {   // show Modal
        isModal = true;
        Intent intent = new Intent(activity, AdaptiveAuthActivity.class);
        // Hands this fragment to ActivityInOutParams together with the intent before the activity
        // is started.
        ActivityInOutParams.publish(this, intent);
        activity.startActivity(intent);
    }

}
