/*
 * Defines a Binder IPC contract with two calls that each return a string: one takes a JSON string,
 * the other takes an index byte plus a raw request array. On the calling side, Stub.asInterface
 * hands back the local object when the binder lives in the same process and otherwise wraps it in
 * Proxy, which writes the arguments into a Parcel and sends a transaction. On the service side,
 * Stub.onTransact checks the interface token, reads the arguments in the same order, dispatches to
 * the abstract methods and writes the result back. Default is an implementation that returns null
 * from every method.
 */
package com.dorrotro.android.tee.fidocryptoservice;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * {@link IFidoCryptoService} is the high level interface for the application to get FIDO Crypt Service Binder
 */
public interface IFidoCryptoService extends android.os.IInterface {

    /**
     * Written first into every request by Proxy and checked by onTransact, so both sides must use
     * this exact string or enforceInterface rejects the call.
     */
    String DESCRIPTOR = "com.dorrotro.android.tee.fidocryptoservice.IFidoCryptoService";


    String process(final String json) throws RemoteException;

    String processMatcher(final byte authenticatorIndex, final byte[] asmRequest) throws RemoteException;

    abstract class Stub extends android.os.Binder implements IFidoCryptoService {

        /**
         * Transaction codes are the only thing tying a Proxy call to its onTransact branch:
         * process uses FIRST_CALL_TRANSACTION and processMatcher the next value, and both sides
         * must agree.
         */
        static final int CODE_PROCESS_MATCHER = IBinder.FIRST_CALL_TRANSACTION + 1;

        static final int CODE_PROCESS = IBinder.FIRST_CALL_TRANSACTION;

        public Stub() {
            // Registering this object under DESCRIPTOR lets queryLocalInterface in the same
            // process return it directly, so asInterface skips parceling.
            this.attachInterface(this, DESCRIPTOR);
        }

        public static IFidoCryptoService asInterface(IBinder obj) {
            if (obj == null) {
                return null;
            }
            IInterface iin =
                    obj.queryLocalInterface(DESCRIPTOR);
            // A local object registered under this descriptor but of another type falls through to
            // a Proxy.
            if (iin != null && iin instanceof IFidoCryptoService) {
                return (IFidoCryptoService) iin;
            }
            return new Proxy(obj);
        }

        public android.os.IBinder asBinder() {
            return this;
        }

        @Override
        public boolean onTransact(int code, Parcel data, Parcel reply,
                                  int flags) throws RemoteException {
            String _result;
            // Only application call codes carry an interface token; system codes such as
            // INTERFACE_TRANSACTION are answered without the check.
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
                    // The read order must mirror what Proxy writes.
                    _result = process(data.readString());
                    // The no-exception header goes before the result, because Proxy calls
                    // readException before readString.
                    reply.writeNoException();
                    reply.writeString(_result);
                    return true;
                }
                case CODE_PROCESS_MATCHER: {
                    // The byte is read before the array, matching writeByte followed by
                    // writeByteArray; a null array written by the caller comes back as null.
                    _result = processMatcher(data.readByte(), data.createByteArray());
                    reply.writeNoException();
                    reply.writeString(_result);
                    return true;
                }
            }
            // Codes not handled above go to Binder's own handling.
            return super.onTransact(code, data, reply, flags);
        }

        private static class Proxy implements IFidoCryptoService {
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
            public String process(String json) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                String _result;
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeString(json);
                    // Flags 0 makes the call synchronous, so this blocks until the service writes
                    // its reply.
                    mRemote.transact(Stub.CODE_PROCESS, _data, _reply, 0);
                    // Rethrows an exception the remote side recorded; otherwise it consumes the
                    // header written by writeNoException.
                    _reply.readException();
                    _result = _reply.readString();
                } finally {
                    // Both parcels are recycled even when transact or readException throws.
                    _reply.recycle();
                    _data.recycle();
                }
                return _result;
            }

            @Override
            public String processMatcher(byte authenticatorIndex, byte[] asmRequest) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                String _result;
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeByte(authenticatorIndex);
                    _data.writeByteArray(asmRequest);
                    mRemote.transact(Stub.CODE_PROCESS_MATCHER, _data, _reply, 0);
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

    /**
     * asBinder also returns null here, so this implementation cannot be passed to another process.
     */
    class Default implements IFidoCryptoService {

        @Override
        public String process(final String json) throws RemoteException {
            return null;
        }

        @Override
        public String processMatcher(final byte authenticatorIndex, final byte[] asmRequest) throws RemoteException {
            return null;
        }

        @Override
        public IBinder asBinder() {
            return null;
        }
    }
}
