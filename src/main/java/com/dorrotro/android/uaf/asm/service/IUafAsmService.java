/*
 * Defines a one-method binder interface that carries an ASM request string to a service and its
 * response string back. Stub is the service-side base, whose onTransact unpacks calls and invokes
 * sendRequest. Proxy is the client side that packs the call into parcels, and asInterface picks
 * between the local object and a Proxy. Both sides must write and read the token, request and
 * reply in the same order.
 */
package com.dorrotro.android.uaf.asm.service;

import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * {@link IUafAsmService} is the AIDL interface of the ASM service: one ASM request (JSON) in, the ASM response (JSON) out.
 */
public interface IUafAsmService extends android.os.IInterface {

    String DESCRIPTOR = "com.dorrotro.android.uaf.asm.service.IUafAsmService";

    String sendRequest(final String message) throws RemoteException;

    abstract class Stub extends android.os.Binder implements IUafAsmService {

        static final int CODE_SEND_REQUEST = IBinder.FIRST_CALL_TRANSACTION;

        /**
         * Registering this object under DESCRIPTOR lets queryLocalInterface find it, so a caller
         * in the same process gets the object itself instead of a Proxy.
         */
        public Stub() {
            this.attachInterface(this, DESCRIPTOR);
        }

        public static IUafAsmService asInterface(IBinder obj) {
            if (obj == null) {
                return null;
            }
            IInterface iin =
                    obj.queryLocalInterface(DESCRIPTOR);
            if (iin != null && iin instanceof IUafAsmService) {
                return (IUafAsmService) iin;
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
                // Call codes in the user range must start with the token written by
                // writeInterfaceToken; enforceInterface throws SecurityException on a mismatch.
                data.enforceInterface(DESCRIPTOR);
            }
            switch (code) {
                case INTERFACE_TRANSACTION: {
                    reply.writeString(DESCRIPTOR);
                    return true;
                }
                case CODE_SEND_REQUEST: {
                    String _result = sendRequest(data.readString());
                    // The no-exception marker goes before the result so that the Proxy's
                    // readException passes and the next read gets the string.
                    reply.writeNoException();
                    reply.writeString(_result);
                    return true;
                }
            }
            return super.onTransact(code, data, reply, flags);
        }

        private static class Proxy implements IUafAsmService {
            private IBinder mRemote;

            Proxy(IBinder remote) {
                mRemote = remote;
            }

            public IBinder asBinder() {
                return mRemote;
            }

            public String getInterfaceDescriptor() {
                return DESCRIPTOR;
            }

            @Override
            public String sendRequest(String message) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                String _result;
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeString(message);
                    // Flags 0 make the call synchronous, so it blocks until the reply is written;
                    // the finally block recycles both parcels even if it throws.
                    mRemote.transact(Stub.CODE_SEND_REQUEST, _data, _reply, 0);
                    _reply.readException();
                    _result = _reply.readString();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
                return _result;
            }
        }
    }
}
