/*
 * Hosts an adaptive authentication fragment handed over through ActivityInOutParams, placing it in
 * the layout's container and routing back presses to the fragment's controller as a cancel. A
 * progress observer created in onCreate is enabled on every resume and disabled only when the
 * activity is finishing, not when it is destroyed for recreation.
 */
package com.dorrotro.android.client.appsdk.adaptive.authenticate;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import com.dorrotro.android.client.appsdk.AppSDKException;
import com.dorrotro.android.client.appsdk.adaptive.AdaptiveResult;
import com.dorrotro.android.client.appsdk.adaptive.R;
import com.dorrotro.android.client.utils.ActivityInOutParams;
import com.dorrotro.android.client.utils.IProgressObserver;
import com.dorrotro.android.client.utils.ProgressObserverFactory;

public class AdaptiveAuthActivity extends AppCompatActivity {

    /**
     * Stays null when onCreate received no fragment, in which case back presses fall through to
     * default behaviour.
     */
    private BaseAdaptiveAuthFragment fragment;

    private IProgressObserver progressObserver;

    public static class PromiseResult {
        public AppSDKException exception;
        public AdaptiveResult adaptiveResult;
    }

    @SuppressWarnings("deprecation")
    @Override
    public void onBackPressed() {
        if (fragment == null) {
            super.onBackPressed();
            return;
        }
        // Cancellation goes through the controller rather than finishing the activity directly.
        fragment.mController.onCancel(this, null);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_adaptive_auth);

        if(ActivityInOutParams.onActivityCreate(this)) {
            fragment = (BaseAdaptiveAuthFragment) ActivityInOutParams.getDataAndRemove(this);
            getSupportFragmentManager().beginTransaction().replace(R.id.fl_auth_fragment, fragment).commit();
        }
        progressObserver = ProgressObserverFactory.getInstance().createProgressObserver(this);
        // Touches outside the window do not finish it, leaving back press as the cancel path.
        setFinishOnTouchOutside(false);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (isFinishing()) {
            progressObserver.disable();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        progressObserver.enable(this);
    }
}
