// Stand-in for the FIDO Alliance AIDL interface org.fidoalliance.aidl.IUAFResponseListener (not served), written as the Java that aidl generates.
package org.fidoalliance.aidl;

import android.content.Intent;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * {@link IUAFResponseListener} receives the result intent of a {@link IUAFOperation#process} call.
 */
public interface IUAFResponseListener extends android.os.IInterface {

    String DESCRIPTOR = "org.fidoalliance.aidl.IUAFResponseListener";

    void onResult(final Intent uafResponse) throws RemoteException;

    abstract class Stub extends android.os.Binder implements IUAFResponseListener {

        static final int CODE_ON_RESULT = IBinder.FIRST_CALL_TRANSACTION;

        public Stub() {
            this.attachInterface(this, DESCRIPTOR);
        }

        public static IUAFResponseListener asInterface(IBinder obj) {
            if (obj == null) {
                return null;
            }
            IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
            if (iin != null && iin instanceof IUAFResponseListener) {
                return (IUAFResponseListener) iin;
            }
            return new Proxy(obj);
        }

        public android.os.IBinder asBinder() {
            return this;
        }

        @Override
        public boolean onTransact(int code, Parcel data, Parcel reply,
                                  int flags) throws RemoteException {
            if (code >= IBinder.FIRST_CALL_TRANSACTION &&
                    code <= IBinder.LAST_CALL_TRANSACTION) {
                data.enforceInterface(DESCRIPTOR);
            }
            switch (code) {
                case INTERFACE_TRANSACTION: {
                    reply.writeString(DESCRIPTOR);
                    return true;
                }
                case CODE_ON_RESULT: {
                    Intent uafResponse = data.readInt() != 0 ? Intent.CREATOR.createFromParcel(data) : null;
                    onResult(uafResponse);
                    return true;
                }
            }
            return super.onTransact(code, data, reply, flags);
        }

        private static class Proxy implements IUAFResponseListener {
            private final IBinder mRemote;

            Proxy(IBinder remote) {
                mRemote = remote;
            }

            public IBinder asBinder() {
                return mRemote;
            }

            @Override
            public void onResult(Intent uafResponse) throws RemoteException {
                Parcel _data = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    if (uafResponse != null) {
                        _data.writeInt(1);
                        uafResponse.writeToParcel(_data, 0);
                    } else {
                        _data.writeInt(0);
                    }
                    mRemote.transact(Stub.CODE_ON_RESULT, _data, null, IBinder.FLAG_ONEWAY);
                } finally {
                    _data.recycle();
                }
            }
        }
    }
}
