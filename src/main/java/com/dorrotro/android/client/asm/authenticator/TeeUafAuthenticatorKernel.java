/*
 * Forwards UAF requests to a separate crypto service reached through an Android bound service.
 * ServiceBind starts the binding and, off the main thread, blocks on a semaphore that
 * onServiceConnected releases once the binder is stored. processRequest then sends the request
 * Base64-encoded through the binder's process call and decodes the Base64 reply. The connection
 * must exist before processRequest is called, since it returns null while no service is connected.
 */
package com.dorrotro.android.client.asm.authenticator;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.os.Looper;
import android.os.RemoteException;
import android.util.Base64;

import com.dorrotro.android.client.asm.core.AKDigestMethod;
import com.dorrotro.android.client.asm.sdk.IAKDigestMethod;
import com.dorrotro.android.client.asm.sdk.IAuthenticatorKernel;
import com.dorrotro.android.client.asm.sdk.IMatcher;
import com.dorrotro.android.client.utils.Logger;
import com.dorrotro.android.tee.fidocryptoservice.IFidoCryptoService;

import java.nio.ByteBuffer;
import java.util.EnumSet;
import java.util.Map;
import java.util.concurrent.Semaphore;

public class TeeUafAuthenticatorKernel implements IAuthenticatorKernel {
    private static final String TAG = TeeUafAuthenticatorKernel.class.getSimpleName();
    /**
     * Static, so each new instance replaces the application context that every instance uses.
     */
    private static Context mContext;

    /**
     * Fair and starting with no permits; each onServiceConnected adds one, so a waiting
     * ServiceBind resumes only after the binder is stored.
     */
    private final Semaphore mSemaphore = new Semaphore(0, true);
    private final ServiceConnection mRemoteConnection;
    private IFidoCryptoService mRemoteService;

    public TeeUafAuthenticatorKernel(Context context, IMatcher matcher) {
        mContext = context.getApplicationContext();
        mRemoteConnection = new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName name, IBinder service) {
                mRemoteService = IFidoCryptoService.Stub.asInterface(service);
                mSemaphore.release();
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
                // Cleared on disconnect, so processRequest returns null until the system
                // reconnects and onServiceConnected runs again.
                mRemoteService = null;
            }
        };
    }

    public void ServiceBind() {
        Intent intent = new Intent("com.dorrotro.android.tee.fidocryptoservice.IFidoCryptoService");
        intent.setPackage("com.dorrotro.android.tee.fidocryptoservice");

        // Already connected, so no new binding is requested.
        if (mRemoteService != null) {
            return;
        }

        mContext.bindService(intent, mRemoteConnection, Context.BIND_AUTO_CREATE);

        // ServiceConnection callbacks arrive on the main thread, so waiting there would never see
        // the release; the call returns at once and the binding completes later.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            Logger.w(TAG, "ServiceBind: the function is called on the main thread.");
            return;
        }

        try {
            mSemaphore.acquire();
        } catch (InterruptedException e) {
            // An interrupted wait is rethrown unchecked, and the binding request stays in place.
            throw new IllegalArgumentException("ServiceBind: wait for remote connection was interrupted.", e);
        }
    }

    @Override
    public EnumSet<AttachmentHint> getAttachmentHint() {
        return EnumSet.of(AttachmentHint.ATTACHMENT_HINT_INTERNAL);
    }

    @Override
    public boolean requiresKeyHandleForDereg() {
        return false;
    }

    @Override
    public IAKDigestMethod getDigestMethod() {

      return new AKDigestMethod();
    }

    @Override
    public byte[] processRequest(byte[] request, final Map<IAuthenticatorKernel.AKDataKeys, Object> additionalParams) {

        if (mRemoteService == null) {
            Logger.e(TAG, "processRequest: The remote service is unavailable");
            return null;
        }

        try {
            // The request is copied into a buffer of its exact length, then encoded with
            // Base64.DEFAULT, which inserts line breaks into longer output.
            ByteBuffer requestBuf = ByteBuffer.allocate(request.length);
            requestBuf.put(request);

            String requestBase64 = Base64.encodeToString(requestBuf.array(), Base64.DEFAULT);

            String responseBase64 = mRemoteService.process(requestBase64);

            return Base64.decode(responseBase64, Base64.DEFAULT);
        } catch (RemoteException ex) {
            // Binder failures are logged and reported as null, the same as a missing service.
            Logger.e(TAG, "Failed to process the UAF request", ex);
            return null;
        }
    }

    @Override
    public boolean postProcess() {
        return true;
    }
}
