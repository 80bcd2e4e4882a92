/*
 * Shows a registration-management fragment from mAppSDKPlus.manageRegistrations in the layout's
 * fragment container, and ends with RESULT_CANCELED when the user backs out or no fragment can be
 * obtained. onCreate reads the three static fields, so callers must assign them before starting
 * the activity.
 */
package com.dorrotro.android.passportsdksvc;

import android.os.Bundle;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.dorrotro.android.client.appsdk.AppSDKException;
import com.dorrotro.android.client.appsdk_plus.AppSDKPlus;
import com.dorrotro.android.client.appsdk_plus.R;
import com.dorrotro.android.client.appsdk_plus.SessionData;
import com.dorrotro.android.client.utils.Logger;

import java.util.HashMap;

public class ManageActivity extends FragmentActivity {
    public static final String TAG = "ManageActivity";

    @Override
    public void onBackPressed() {
        // Back handling is replaced entirely, so backing out always ends the activity with
        // RESULT_CANCELED.
        setResult(RESULT_CANCELED);
        finish();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.nnl_manage_layout);
        if (findViewById(R.id.fragment_container) != null) {
            // After recreation the fragment manager restores the fragment it already holds, so
            // adding another here would stack a duplicate.
            if (savedInstanceState != null)
                return;

            Fragment fragment;
            try {
                fragment = mAppSDKPlus.manageRegistrations(this, mSessionData, mExtras);
            } catch (AppSDKException e) {
                Logger.e(TAG, "manageRegistrations couldn't return fragment", e);
                setResult(RESULT_CANCELED);
                finish();
                return;
            }
            getSupportFragmentManager().beginTransaction().add(R.id.fragment_container, fragment).commit();
        }
    }

    public static AppSDKPlus mAppSDKPlus;
    public static SessionData mSessionData;
    public static HashMap<String, String> mExtras;

}
