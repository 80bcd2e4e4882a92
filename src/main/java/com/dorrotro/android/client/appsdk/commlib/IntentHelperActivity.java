/*
 * Forwards the extras of its launch intent to UAF message processing and hands the outcome back
 * through ActivityInOutParams as a FidoOut. onCreate sends the message only when
 * ActivityInOutParams.onActivityCreate returns true, and finishes at once if the outcome is
 * NOT_INSTALLED. onActivityResult maps the returned result code to a FidoOut status. Back presses
 * are ignored, and onDestroy always posts a CANCELED result as well.
 */
package com.dorrotro.android.client.appsdk.commlib;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;

import androidx.annotation.NonNull;

import com.dorrotro.android.client.appsdk.FidoOut;
import com.dorrotro.android.client.appsdk.ResultType;
import com.dorrotro.android.client.appsdk.uaf.UafIntentParser;
import com.dorrotro.android.client.utils.ActivityInOutParams;
import com.dorrotro.android.client.utils.Logger;
import com.dorrotro.android.client.utils.Outcome;
import com.dorrotro.android.uaf.framework.agent.UafAppSdkIntent;

/**
 * Helper activity for calling remote UAF app using Intent
 */
public class IntentHelperActivity extends Activity {
  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    super.onActivityResult(requestCode, resultCode, data);
    Logger.d("IntentHelperActivity", "IntentHelperActivity onActivityResult(requestCode=" + requestCode + ", resultCode=" + resultCode + ")");
    // finish only schedules the end of the activity, so the result below is still built and set on
    // this instance.
    finish();
    FidoOut fidoOut;
    // OK and CANCELED replies are parsed. A parsed FAILURE that arrives with CANCELED is reported
    // as CANCELED, and any other result code yields PROTOCOL_ERROR with no parsed response.
    if (resultCode == RESULT_OK || resultCode == RESULT_CANCELED) {
      fidoOut = UafIntentParser.parseUafResponseIntent(data);
      if (fidoOut.fidoStatus.equals(ResultType.FAILURE) && resultCode == RESULT_CANCELED) {
        fidoOut.fidoStatus = ResultType.CANCELED;
      }
    } else {
      fidoOut = new FidoOut();
      fidoOut.fidoStatus = ResultType.PROTOCOL_ERROR;
    }
    Logger.i("IntentHelperActivity", "return from onActivity Result");
    ActivityInOutParams.setResult(this, fidoOut);
  }

  @Override
  public void onConfigurationChanged(@NonNull Configuration newConfig) {
    super.onConfigurationChanged(newConfig);
    Logger.d("IntentHelperActivity", "IntentHelperActivity onConfigurationChanged");
  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    Intent requestIntent = getIntent();
    // When this returns false, onCreate sends nothing and sets no result.
    if (ActivityInOutParams.onActivityCreate(this)) {
      Logger.d("IntentHelperActivity","IntentHelperActivity onCreate");
      Intent iMessage = new Intent();
      // Only the extras are copied into a fresh intent; the launch intent's action and component
      // are not carried over.
      iMessage.putExtras(requestIntent);
      Outcome outcome = UafAppSdkIntent.instance().processUAFMessage(this, iMessage);
      if (outcome == Outcome.NOT_INSTALLED) {
        Logger.i("IntentHelperActivity", "Return not installed error");
        finish();
        FidoOut fidoOut = new FidoOut();
        fidoOut.fidoResponse = null;
        // The status is derived from the outcome, and there is no response body.
        fidoOut.fidoStatus = ResultType.fromOutcome(outcome);
        ActivityInOutParams.setResult(this, fidoOut);
        return;
      }
    }
  }

  @Override
  public void onBackPressed() {
    // don't allow back pressed
  }

  @Override
  protected void onDestroy() {
    // Runs on every destroy, including after a result was already set above, posting CANCELED
    // again.
    FidoOut fidoOut = new FidoOut();
    fidoOut.fidoStatus = ResultType.CANCELED;
    ActivityInOutParams.setResult(this, fidoOut);
    super.onDestroy();
  }

}
