/*
 * Screen that hosts a sign-up fragment handed over by BaseSignUpFragment.showModal. On creation it
 * takes the published fragment from ActivityInOutParams and places it in the layout, then sets up
 * a progress observer and an ActivityProxy. The proxy is written into the saved instance state and
 * released on destroy. The observer is enabled on each resume and disabled only once the activity
 * is finishing.
 */
package com.dorrotro.android.client.appsdk.adaptive.signup;

import android.os.Bundle;
import android.os.PersistableBundle;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;

import com.dorrotro.android.client.appsdk.AppSDKException;
import com.dorrotro.android.client.appsdk.adaptive.AdaptiveResult;
import com.dorrotro.android.client.appsdk.adaptive.R;
import com.dorrotro.android.client.utils.ActivityInOutParams;
import com.dorrotro.android.client.utils.ActivityProxy;
import com.dorrotro.android.client.utils.IProgressObserver;
import com.dorrotro.android.client.utils.ProgressObserverFactory;

public class SignUpActivity extends AppCompatActivity {
    public ActivityProxy mActivityProxy = null;

    private IProgressObserver progressObserver;

    /**
     * Holds an SDK exception and an adaptive result side by side for one sign-up outcome.
     */
    public static class PromiseResult {
        public AppSDKException exception;
        public AdaptiveResult adaptiveResult;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_adaptive_auth);

        // The fragment is attached only when onActivityCreate reports true; otherwise no fragment
        // transaction is made here.
        if (ActivityInOutParams.onActivityCreate(this)) {
            BaseSignUpFragment authFragment = (BaseSignUpFragment)ActivityInOutParams.getDataAndRemove(this);
            getSupportFragmentManager().beginTransaction().replace(R.id.fl_auth_fragment, authFragment).commit();
        }
        progressObserver = ProgressObserverFactory.getInstance().createProgressObserver(this);
        mActivityProxy = ActivityProxy.onActivityCreate(this, savedInstanceState);
    }

   @Override
    protected void onDestroy() {
        super.onDestroy();

      if (mActivityProxy != null)
         mActivityProxy.onActivityDestroy(this);

        // A destroy that is not finishing, such as one for a configuration change, keeps the
        // observer; only a finishing activity disables it.
        if (isFinishing()) {
            progressObserver.disable();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        progressObserver.enable(this);
    }


   @Override
   protected void onSaveInstanceState(@NonNull Bundle outState) {
      super.onSaveInstanceState(outState);
      if (mActivityProxy != null)
         mActivityProxy.onActivitySaveSate(outState);
   }

   @Override
   public void onSaveInstanceState(@NonNull Bundle outState, @NonNull PersistableBundle outPersistentState) {
      super.onSaveInstanceState(outState, outPersistentState);
      if (mActivityProxy != null)
         mActivityProxy.onActivitySaveSate(outState);
   }
}
