/*
 * Holds the Android application context for a FIDO SDK and turns an asynchronous communication
 * reply into a blocking call. Both init and assertState reject the main thread, and assertState
 * also requires that init has stored a context. The inner CommunicationResponse stores the reply
 * in fidoOutput and releases a semaphore; waitForResponse blocks on that semaphore and returns the
 * stored result, while cancel can release it early with a CANCELED result. Each deprecated
 * Activity-based overload wraps the Activity in an ActivityProxy, calls the matching ActivityProxy
 * overload and finishes the proxy afterwards, but those ActivityProxy overloads throw
 * UnsupportedOperationException unless a subclass overrides them.
 */
package com.dorrotro.android.client.appsdk.common;

import android.app.Activity;
import android.content.Context;
import android.os.Looper;

import com.dorrotro.android.client.appsdk.FidoIn;
import com.dorrotro.android.client.appsdk.FidoOut;
import com.dorrotro.android.client.appsdk.IAppSDK;
import com.dorrotro.android.client.appsdk.ResultType;
import com.dorrotro.android.client.commlib.ICommunicationClientResponse;
import com.dorrotro.android.client.utils.ActivityProxy;
import com.dorrotro.android.client.utils.Logger;

import java.security.InvalidParameterException;
import java.util.concurrent.Semaphore;

public abstract class AppSdkBase implements IAppSDK
{
    private final String logTag = AppSdkBase.class.getSimpleName();
    protected boolean isInitialized = false;
    protected Context mContext = null;

    protected IAppSDK.ClientLocation mClientLocation;
    
    /*
     * Result handling vars
     */
    
    private final Semaphore responseSemaphore = new Semaphore(0,true);
    /**
     * Hands the result from the thread that releases the semaphore to the thread waiting in
     * waitForResponse; it is written before release and read after acquire.
     */
    private FidoOut fidoOutput;

    public class CommunicationResponse implements ICommunicationClientResponse
    {
        @Override
        public void onError(String aErrDef)
        {
        }

        @Override
        public void onResponse(String aAddr, Object responseData)
        {
            // The response must be a FidoOut, otherwise the cast throws before release and the
            // waiting thread stays blocked.
            fidoOutput = (FidoOut) responseData;
            responseSemaphore.release();
        }

        @Override
        public void onRemoveRequest()
        {                                    
        }

    }

    @Override
    public ResultType init(Context aContext) {
        // init must run off the main thread, like every call checked by assertState.
        if(Looper.myLooper() == Looper.getMainLooper()) {
            throw new InvalidParameterException("Init should call from background thread.");
        }
        // Returns ALREADY_INITIALIZED while isInitialized is true; otherwise it stores the context
        // and returns SUCCESS.
        ResultType lResultType = ResultType.ALREADY_INITIALIZED;
        if (!isInitialized)
        {
            Logger.i("ConfigReporter", "APPSDK Version : 9.1.0.872");
            if (aContext == null)
                throw new IllegalArgumentException("The aContext cannot be null!");
            // The application context is kept rather than the caller's context, so the stored
            // reference is not tied to one Activity.
            mContext = aContext.getApplicationContext();
            lResultType = ResultType.SUCCESS;
        }
        return lResultType;
    }

    /**
     * Precondition check for work that blocks: it throws on the main thread, and it throws
     * InitNotCalledException until init has set mContext.
     */
    protected void assertState() {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            throw new InvalidParameterException("Process should be called from background thread.");
        }
        if (mContext == null) {
            throw new IAppSDK.InitNotCalledException();
        }
    }

    @Override
    public abstract FidoOut process(FidoIn aFidoInput);
    
    @Override
    public void cancel() {
        Logger.i(logTag, "cancel");
        // Releases only when a thread is blocked in acquire; with no waiter, a release would leave
        // a spare permit, and the next waitForResponse would return this CANCELED result at once.
        if (responseSemaphore.hasQueuedThreads()) {
            fidoOutput = new FidoOut();
            fidoOutput.fidoStatus = ResultType.CANCELED;
            responseSemaphore.release();
        }
        Logger.i(logTag, "Ongoing process has been cancelled");
    }

    /**
     * The semaphore starts with zero permits, so each call blocks until one onResponse or cancel
     * releases it. An interrupt instead produces a FAILURE result.
     */
    protected FidoOut waitForResponse() {
        try {
            responseSemaphore.acquire();
        } catch (InterruptedException lExc) {
            Logger.e(logTag, "Error processing the request", lExc);
            fidoOutput = new FidoOut();
            fidoOutput.fidoStatus = ResultType.FAILURE;
        }
        return fidoOutput;
    }

    @Override
    public void autoSetSignature(ActivityProxy activityProxy, String aFacetId) {
        throw new UnsupportedOperationException();
    }

    @Override
    @Deprecated
    public void autoSetSignature(Activity aContext, String aFacetId) {
        // Like the other Activity overloads, this goes through runAutoSetSignature to the
        // four-argument ActivityProxy overload, with null for the omitted arguments.
        runAutoSetSignature(aContext, aFacetId, null, null);
    }

    @Override
    public void autoSetSignature(ActivityProxy activityProxy, String aFacetId, String aDefaultLang) {
        throw new UnsupportedOperationException();
    }

    @Override
    @Deprecated
    public void autoSetSignature(Activity aContext, String aFacetId, String aDefaultLang) {
        runAutoSetSignature(aContext, aFacetId, aDefaultLang, null);
    }

    @Override
    public void autoSetSignature(ActivityProxy activityProxy, String aFacetId, String aDefaultLang, String[] aTrustRoots) {
        throw new UnsupportedOperationException();
    }

    @Override
    @Deprecated
    public void autoSetSignature(Activity aContext, String aFacetId, String aDefaultLang, String[] aTrustRoots) {
        runAutoSetSignature(aContext, aFacetId, aDefaultLang, aTrustRoots);
    }

    @Override
    public boolean hasPlatformAuthenticator(ActivityProxy activityProxy) {
        throw new UnsupportedOperationException();
    }

    @Override
    @Deprecated
    public boolean hasPlatformAuthenticator(Activity aContext) {
        // The proxy is finished in finally, so it is released even when the ActivityProxy overload
        // throws.
        ActivityProxy activityProxy = ActivityProxy.createFromActivity(aContext);
        try {
            return hasPlatformAuthenticator(activityProxy);
        } finally {
            activityProxy.finish();
        }
    }

    @Override
    public ResultType checkAuthPossible(ActivityProxy aActivityProxy, String aUserID) {
        throw new UnsupportedOperationException();
    }

    @Override
    @Deprecated
    public ResultType checkAuthPossible(Activity aContext, String aUserID) {
        ActivityProxy activityProxy = ActivityProxy.createFromActivity(aContext);
        try {
            // Passes a null facet ID to the three-argument ActivityProxy overload, not to the
            // two-argument one.
            return checkAuthPossible(activityProxy, aUserID, null);
        } finally {
            activityProxy.finish();
        }
    }

    @Override
    public ResultType checkAuthPossible(ActivityProxy aActivityProxy, String aUserID, String aFacetId) {
        throw new UnsupportedOperationException();
    }

    @Override
    @Deprecated
    public ResultType checkAuthPossible(Activity aContext, String aUserID, String aFacetId) {
        ActivityProxy activityProxy = ActivityProxy.createFromActivity(aContext);
        try {
            return checkAuthPossible(activityProxy, aUserID, aFacetId);
        } finally {
            activityProxy.finish();
        }
    }

    /**
     * Shared by all three Activity-based autoSetSignature overloads, so each creates, uses and
     * finishes its proxy in the same way.
     */
    private void runAutoSetSignature(Activity aContext, String aFacetId, String aDefaultLang, String[] aTrustRoots) {
        ActivityProxy activityProxy = ActivityProxy.createFromActivity(aContext);
        try {
            autoSetSignature(activityProxy, aFacetId, aDefaultLang, aTrustRoots);
        } finally {
            activityProxy.finish();
        }
    }
    
}
