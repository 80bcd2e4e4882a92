// Stand-in for the FIDO Alliance AIDL interface org.fidoalliance.aidl.IUAFOperation (not served), written as the Java that aidl generates.
package org.fidoalliance.aidl;

import android.content.Intent;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * {@link IUAFOperation} is the interface of a FIDO UAF client bound with action org.fidoalliance.aidl.FIDO_OPERATION.
 */
public interface IUAFOperation extends android.os.IInterface {

    String DESCRIPTOR = "org.fidoalliance.aidl.IUAFOperation";

    void process(final Intent uafRequest, final IUAFResponseListener uafResponseListener) throws RemoteException;

    abstract class Stub extends android.os.Binder implements IUAFOperation {

        static final int CODE_PROCESS = IBinder.FIRST_CALL_TRANSACTION;

        public Stub() {
            this.attachInterface(this, DESCRIPTOR);
        }

        public static IUAFOperation asInterface(IBinder obj) {
            if (obj == null) {
                return null;
            }
            IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
            if (iin != null && iin instanceof IUAFOperation) {
                return (IUAFOperation) iin;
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
                case CODE_PROCESS: {
                    Intent uafRequest = data.readInt() != 0 ? Intent.CREATOR.createFromParcel(data) : null;
                    process(uafRequest, IUAFResponseListener.Stub.asInterface(data.readStrongBinder()));
                    reply.writeNoException();
                    return true;
                }
            }
            return super.onTransact(code, data, reply, flags);
        }

        private static class Proxy implements IUAFOperation {
            private final IBinder mRemote;

            Proxy(IBinder remote) {
                mRemote = remote;
            }

            public IBinder asBinder() {
                return mRemote;
            }

            @Override
            public void process(Intent uafRequest, IUAFResponseListener uafResponseListener) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    if (uafRequest != null) {
                        _data.writeInt(1);
                        uafRequest.writeToParcel(_data, 0);
                    } else {
                        _data.writeInt(0);
                    }
                    _data.writeStrongBinder(uafResponseListener != null ? uafResponseListener.asBinder() : null);
                    mRemote.transact(Stub.CODE_PROCESS, _data, _reply, 0);
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }
        }
    }
}
