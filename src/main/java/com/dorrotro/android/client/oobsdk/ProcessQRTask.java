/*
 * Parses a scanned QR message into out-of-band request data, authenticates it through the
 * processor and reports the outcome to a completion listener. The chained setters must supply the
 * processor, message and extras before doInBackground runs. Success and SDK failures both go
 * through processResult, and the activity proxy is finished afterwards.
 */
package com.dorrotro.android.client.oobsdk;

import com.dorrotro.android.client.appsdk.AppSDKException;
import com.dorrotro.android.client.appsdk.ResultType;
import com.dorrotro.android.client.utils.ActivityProxy;
import com.dorrotro.android.client.utils.BaseTask;
import com.dorrotro.android.client.utils.Logger;

import java.util.HashMap;

class ProcessQRTask extends BaseTask<ActivityProxy> {
    private static final String TAG = "ProcessQRTask";
    private OobReceiver.ICompletionListener completionListener;
    private HashMap<String, String> extras;
    OOBRequestProcessor.OobData oobData;
    private OOBRequestProcessor processor;
    private String qrMessage;

    ProcessQRTask() {
    }

    protected void processResult(ActivityProxy activityProxy, OOBRequestProcessor.OobData result, ResultType resultType) {
        Logger.i(TAG, "refID: " + result.oobRefId);
        // With no listener, the outcome is only logged.
        if (this.completionListener == null) {
            Logger.w(TAG, "OobSDKListener is not initialized");
        } else {
            this.completionListener.onComplete(activityProxy, resultType, result.oobRefId, result.operation);
        }
    }

    @Override
    protected void doInBackground(ActivityProxy... args) {
        Logger.i(TAG, "doInBackground()");
        ActivityProxy activityProxy = args[0];
        // Starts from an empty OobData so that a failure during parsing still hands processResult
        // a non-null object to read the reference id from.
        this.oobData = new OOBRequestProcessor.OobData();
        try {
            try {
                OOBRequestProcessor.OobData oobData = this.processor.parseOobData(this.qrMessage);
                // Stored before authenticate so that a failure reported afterwards carries the
                // parsed reference id.
                this.oobData = oobData;
                this.processor.authenticate(activityProxy, oobData, this.extras);
                processResult(activityProxy, this.oobData, ResultType.SUCCESS);
            } catch (AppSDKException e) {
                Logger.e(TAG, "OOB proccess failed", e);
                processResult(activityProxy, this.oobData, e.getResultType());
            }
        } finally {
            // Runs after success, an AppSDKException or any other throw, so the proxy is finished
            // whatever the outcome.
            activityProxy.finish();
        }
    }

    @Override
    protected void handleException(RuntimeException e, ActivityProxy... args) {
        Logger.e(TAG, "OOB proccess failed", e);
        // Reports FAILURE with whichever OobData was last stored, which is the empty placeholder
        // if parsing never completed.
        processResult(args[0], this.oobData, ResultType.FAILURE);
    }

    ProcessQRTask setProcessor(OOBRequestProcessor processor) {
        this.processor = processor;
        return this;
    }

    ProcessQRTask setCompletionListener(OobReceiver.ICompletionListener listener) {
        this.completionListener = listener;
        return this;
    }

    ProcessQRTask setQrMessage(String qrMessage) {
        this.qrMessage = qrMessage;
        return this;
    }

    ProcessQRTask setExtras(HashMap<String, String> extras) {
        this.extras = extras;
        return this;
    }
}
