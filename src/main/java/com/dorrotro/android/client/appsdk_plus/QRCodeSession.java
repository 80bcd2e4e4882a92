/*
 * Tracks one out-of-band QR registration or authentication. getBitmap renders the server-supplied
 * QR image, and waitForResult polls the server status every two seconds on a Timer thread until a
 * final result arrives. The timer task reports success or failure to the OperationResultListener
 * singleton, stores authenticationData or error, then cancels the timer and releases
 * resultSemaphore, which the caller's thread waits on. cancelWait sends a cancel request and sets
 * cancelRequested so the next poll ends with CANCELED; the caller's listener, the timeout or a
 * direct call can trigger it.
 */
package com.dorrotro.android.client.appsdk_plus;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Base64;

import com.google.gson.JsonObject;
import com.dorrotro.android.client.appsdk.AppSDK2;
import com.dorrotro.android.client.appsdk.AppSDKException;
import com.dorrotro.android.client.appsdk.OperationType;
import com.dorrotro.android.client.appsdk.ResultType;
import com.dorrotro.android.client.utils.Logger;

import java.util.HashMap;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;

public class QRCodeSession {
    private final AppSDKPlus appSDKPlus;
    private final RestResponse.ModeResult modeResult;
    private final AppSDK2.Operation operation;
    private final String serverUrl;
    private final IRestClient restClient;
    private final String oobStatusHandle;
    private final SessionData sessionData;
    private final HashMap<String, String> extras;
    /**
     * Starts with no permits; a final poll outcome releases one, which waitForResult takes.
     */
    private final Semaphore resultSemaphore = new Semaphore(0, true);
    private AuthenticationData authenticationData = null;

    private AppSDKException error = null;
    private Timer timer;
    /**
     * Set by cancelWait on any thread and read by the timer thread, hence volatile.
     */
    private volatile boolean cancelRequested = false;
    /**
     * Makes onPending fire once even though the in-progress status returns on many polls.
     */
    private boolean pendingNotified = false;

    protected QRCodeSession(AppSDKPlus appSDKPlus,
                            SessionData sessionData,
                            RestResponse.ModeResult modeResult,
                            AppSDK2.Operation operation,
                            String oobStatusHandle,
                            String serverUrl,
                            IRestClient restClient,
                            HashMap<String, String> extras) {
        this.appSDKPlus = appSDKPlus;
        this.modeResult = modeResult;
        this.operation = operation;
        this.sessionData = sessionData;
        this.serverUrl = serverUrl;
        this.oobStatusHandle = oobStatusHandle;
        this.restClient = restClient;
        this.extras = extras;
    }

    public Bitmap getBitmap() {
        // qrImage is Base64 text; if BitmapFactory cannot decode the bytes the result is
        // INVALID_QR, and the image is stretched to 600 by 600 pixels without filtering.
        byte[] decodeBytes = Base64.decode(modeResult.qrCode.qrImage, Base64.DEFAULT);
        if (decodeBytes == null)
            throw new AppSDKException(ResultType.INVALID_QR);
        Bitmap bitmap = BitmapFactory.decodeByteArray(decodeBytes, 0, decodeBytes.length);
        if (bitmap == null)
            throw new AppSDKException(ResultType.INVALID_QR, "Failed to create bitmap");
        return Bitmap.createScaledBitmap(bitmap, 600, 600, false);
    }

    /**
     * wait for QR authentication / registration to complete.
     * this method should be called from a background thread, as this method must be allowed to block until
     * the result is available.
     */
    public void waitForResult(IOnQRPendingListener listener) {

        // Only OOB_AUTH reports as AUTH; every other operation is reported to listeners as REG.
        OperationResultListener.ListenerOperationType operationType = operation.equals(AppSDK2.Operation.OOB_AUTH) ? OperationResultListener.ListenerOperationType.AUTH : OperationResultListener.ListenerOperationType.REG;
        timer = new Timer();

        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                // Pending statuses return early and keep the timer polling; any other outcome stops it.
                try {
                    try {
                        // Checked on each tick; cancelWait sends the cancel request synchronously,
                        // then this same poll throws CANCELED through the flag.
                        if (listener.isCanceled())
                            cancelWait();

                        if (cancelRequested) {
                            cancelRequested = false;
                            throw new AppSDKException(ResultType.CANCELED);
                        }
                        // The status operation is derived from the name, e.g. OOB_AUTH polls
                        // STATUS_OOB_AUTH; without that constant valueOf throws
                        // IllegalArgumentException, which reaches the outer catch.
                        JsonObject request = new RestRequest()
                                .setOperation(OperationType.valueOf("STATUS_" + operation.name()))
                                .setOobStatusHandle(oobStatusHandle)
                                .toJSON();
                        JsonObject httpResponse = restClient.sendRequest(request, new RestParams().setServerUrl(serverUrl).setSessionData(sessionData).setSessionKeys(appSDKPlus.mSessionKeys));
                        RestResponse response = RestResponse.fromJSON(httpResponse);
                        if (response.statusCode == null) {
                            Logger.e("QRCodeSession", "Server Error");
                            throw new AppSDKException(ResultType.SERVER_ERROR);
                        }
                        // A response id starting with CANCEL_STATUS is treated as cancellation.
                        if (response.id != null && response.id.startsWith("CANCEL_STATUS"))
                            throw new AppSDKException(ResultType.CANCELED);
                        ResultType statusResultType = response.getResultType();
                        if (statusResultType != ResultType.SUCCESS) {
                            Logger.e("QRCodeSession", "Server Error: " + response.statusCode);
                            throw new AppSDKException(statusResultType);
                        }
                        // In-progress and pending statuses return before the timer is cancelled,
                        // so polling continues; in-progress also passes its additional info to the
                        // listener once.
                        if (response.statusCode.equals(RestResponse.UAF_IN_PROGRESS_STATUS_CODE)) {
                            if (!pendingNotified) {
                                pendingNotified = true;
                                listener.onPending(response.additionalInfo);
                            }
                            return;
                        } else if (response.statusCode.equals(RestResponse.UAF_PENDING_STATUS_CODE)) {
                            return;
                        }
                        // Any other successful status is final: results are kept for
                        // getAuthenticationData, and the username, push handle and second-device
                        // id go to listeners.
                        authenticationData = new AuthenticationData();
                        authenticationData.sessionData = response.sessionData;
                        authenticationData.additionalInfo = response.additionalInfo;
                        IOperationResultListener.OperationData result = new IOperationResultListener.OperationData();
                        if (response.userName != null) {
                            authenticationData.profileData = new HashMap<>();
                            authenticationData.profileData.put("userName", response.userName);
                            result.username = response.userName;
                        }
                        result.additionalInfo = new JsonObject();
                        if (response.push != null && response.push.get("pushHandle") != null) {
                            result.additionalInfo.add("pushHandle", response.push.get("pushHandle"));
                        }
                        if (response.additionalInfo != null &&
                                response.additionalInfo.get("device") != null
                                && response.additionalInfo.get("device").getAsJsonObject().get("id") != null) {
                            result.additionalInfo.add("secondDevice", response.additionalInfo.get("device").getAsJsonObject().get("id"));
                        }
                        OperationResultListener.getInstance(appSDKPlus.mContext).onComplete(operationType, result, extras);


                    } catch (AppSDKException ex) {
                        // Failures are tagged with operationType in their additional data,
                        // reported and stored as error; control then falls through to cancel the
                        // timer and release the waiter.
                        JsonObject jsonObject = ex.getAdditionalData();
                        if (jsonObject == null) {
                            jsonObject = new JsonObject();
                        }
                        jsonObject.addProperty("operationType", operation.name());
                        ex.setAdditionalData(jsonObject);
                        OperationResultListener.getInstance(appSDKPlus.mContext).onFailure(operationType, ex, extras);
                        if (ex.getMessage() != null)
                            Logger.e("QRCodeSession", ex.getMessage(), ex);
                        error = ex;
                    }
                } catch (Throwable t) {
                    // Other throwables become SERVER_ERROR unless error is already set, which
                    // avoids notifying twice; the waiter is released before the throwable is
                    // rethrown on the timer thread.
                    boolean notify = error == null;
                    if (notify)
                        error = new AppSDKException(ResultType.SERVER_ERROR, String.valueOf(t.getMessage()));
                    timer.cancel();
                    resultSemaphore.release();
                    if (notify)
                        OperationResultListener.getInstance(appSDKPlus.mContext).onFailure(operationType, error, extras);
                    throw t;
                }
                timer.cancel();
                resultSemaphore.release();
            }
        }, 0, 2000);

        try {
            // Blocks the caller up to 150 seconds for a permit released after a final outcome.
            if (!resultSemaphore.tryAcquire(150, TimeUnit.SECONDS)) {
                Logger.e("QRCodeSession", "QR Code scanning timed out.");
                cancelWait();
                // the next poll ends with CANCELED; don't wait for ever on a poll that hangs
                if (!resultSemaphore.tryAcquire(60, TimeUnit.SECONDS)) {
                    timer.cancel();
                    // If no poll finishes within the extra 60 seconds, the caller gets CANCELED
                    // directly and error is not set.
                    throw new AppSDKException(ResultType.CANCELED);
                }
            }
        } catch (InterruptedException e) {
            Logger.e("QRCodeSession", "Failed to try acquire a semaphore ",e);
            timer.cancel();
            // Restores the interrupt flag so callers higher up still see the interruption.
            Thread.currentThread().interrupt();
            throw new AppSDKException(ResultType.CANCELED);
        }

        // On success error stays null and the method returns normally; results are then read
        // through getAuthenticationData.
        if (error != null)
            throw error;
    }

    public void cancelWait() {
        try {
            // Before waitForResult creates the timer this does nothing, so an earlier cancel sends
            // no request; errors from the cancel call are only logged, and the CANCELED outcome
            // comes from the flag.
            if (this.timer != null) {
                cancelRequested = true;
                JsonObject request = new RestRequest()
                        .setOperation(OperationType.valueOf("CANCEL_STATUS_" + operation.name()))
                        .setOobStatusHandle(oobStatusHandle)
                        .toJSON();
                JsonObject httpResponse = restClient.sendRequest(request, new RestParams().setServerUrl(serverUrl).setSessionData(sessionData).setSessionKeys(appSDKPlus.mSessionKeys));
                RestResponse.fromJSON(httpResponse);
            }
        } catch (AppSDKException ex) {
            Logger.e("QRCodeSession", "Server Error", ex);
        }
    }

    public AuthenticationData getAuthenticationData() {
        return authenticationData;
    }

    public RestResponse.ModeResult getModeResult() {
        return modeResult;
    }

    /**
     * Called on the timer thread: isCanceled on every tick and onPending at most once.
     */
    public interface IOnQRPendingListener {
        void onPending(JsonObject additionalInfo);
        boolean isCanceled();
    }
}
