/*
 * Hand-written Binder interface for a push channel with four calls: connection check, start, stop
 * and sendRequest. Stub is the service side: onTransact checks the interface token, unpacks the
 * arguments and calls the implementation. PushChannelProxy is the client side; it packs the same
 * arguments in the same order and reads the reply. Both sides must agree on the descriptor string,
 * the transaction codes and the argument order, so a change on one side needs the same change on
 * the other.
 */
package ai.evroza.videochat;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface PushChannel extends IInterface {

    public boolean isConnected() throws RemoteException;

    public void start() throws RemoteException;

    public void stop() throws RemoteException;

    /**
     * Passes an int code and two byte arrays, either of which may be null, and returns the int
     * produced by the implementation.
     */
    public int sendRequest(final int argCode, final byte[] argPlain, byte[] argSecured) throws RemoteException;

    public static abstract class Stub extends Binder implements PushChannel {

        /**
         * Registers this object under the descriptor, so queryLocalInterface in the same process
         * returns it directly.
         */
        public Stub() {
            this.attachInterface(this, "com.dalveno.library.push.IDalvenoPushChannel");
        }

        /**
         * A null binder gives null. A binder from this process yields the local Stub with no
         * marshalling, and any other binder is wrapped in a proxy that makes IPC calls.
         */
        public static ai.evroza.videochat.PushChannel asInterface(IBinder obj) {
            if ((obj == null)) {
                return null;
            }
            IInterface iin = obj.queryLocalInterface("com.dalveno.library.push.IDalvenoPushChannel");
            if (((iin != null) && (iin instanceof ai.evroza.videochat.PushChannel))) {
                return ((PushChannel) iin);
            }
            return new ai.evroza.videochat.PushChannel.Stub.PushChannelProxy(obj);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        @Override
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            switch (code) {
                // Answers the framework's interface query with the descriptor, without a token
                // check.
                case INTERFACE_TRANSACTION: {
                    reply.writeString("com.dalveno.library.push.IDalvenoPushChannel");
                    return true;
                }
                case TRANSACTION_isConnected: {
                    // enforceInterface throws SecurityException when the caller wrote a different
                    // token.
                    data.enforceInterface("com.dalveno.library.push.IDalvenoPushChannel");
                    boolean _result = this.isConnected();
                    reply.writeNoException();
                    // The boolean travels as int 1 or 0, and the proxy treats any non-zero value
                    // as true.
                    reply.writeInt(((_result) ? (1) : (0)));
                    return true;
                }
                case TRANSACTION_start: {
                    data.enforceInterface("com.dalveno.library.push.IDalvenoPushChannel");
                    this.start();
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_stop: {
                    data.enforceInterface("com.dalveno.library.push.IDalvenoPushChannel");
                    this.stop();
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_sendRequest: {
                    data.enforceInterface("com.dalveno.library.push.IDalvenoPushChannel");
                    int _arg0;
                    // Reads in the order the proxy writes: int, first array, second array.
                    // createByteArray returns null for an array that was written as null.
                    _arg0 = data.readInt();
                    byte[] _arg1;
                    _arg1 = data.createByteArray();
                    byte[] _arg2;
                    _arg2 = data.createByteArray();

                    int _result = this.sendRequest(_arg0, _arg1, _arg2);
                    // The no-exception marker is written before the result, so the proxy's
                    // readException sees success and then reads the int. An exception thrown by
                    // the implementation skips these writes.
                    reply.writeNoException();
                    reply.writeInt(_result);
                    return true;
                }
            }
            // Unknown codes fall through to Binder's default handling.
            return super.onTransact(code, data, reply, flags);
        }

        // transaction codes 1 thru 4
        static final int TRANSACTION_isConnected = IBinder.FIRST_CALL_TRANSACTION + 0;
        /**
         * These four codes are part of the wire contract with the remote side.
         */
        static final int TRANSACTION_start = IBinder.FIRST_CALL_TRANSACTION + 1;
        static final int TRANSACTION_stop = IBinder.FIRST_CALL_TRANSACTION + 2;
        static final int TRANSACTION_sendRequest = IBinder.FIRST_CALL_TRANSACTION + 3;

        /**
         * Client side. Every call uses flags 0, so it is synchronous and blocks until the remote
         * side replies.
         */
        static class PushChannelProxy implements ai.evroza.videochat.PushChannel {

            private IBinder remote;

            PushChannelProxy(final IBinder remote) {
                this.remote = remote;
            }

            @Override
            public IBinder asBinder() {
                return remote;
            }

            @Override
            public boolean isConnected() throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken("com.dalveno.library.push.IDalvenoPushChannel");
                    remote.transact(Stub.TRANSACTION_isConnected, _data, _reply, 0);
                    // Rethrows a failure reported by the remote side before any result is read.
                    _reply.readException();
                    return (0 != _reply.readInt());

                } finally {
                    // Both parcels are recycled on every path, including when transact throws
                    // RemoteException.
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public void start() throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken("com.dalveno.library.push.IDalvenoPushChannel");
                    remote.transact(Stub.TRANSACTION_start, _data, _reply, 0);
                    _reply.readException();

                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public void stop() throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken("com.dalveno.library.push.IDalvenoPushChannel");
                    remote.transact(Stub.TRANSACTION_stop, _data, _reply, 0);
                    _reply.readException();

                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public int sendRequest(int a, byte[] b, byte[] c) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken("com.dalveno.library.push.IDalvenoPushChannel");
                    // Write order must match the reads in onTransact.
                    _data.writeInt(a);
                    _data.writeByteArray(b);
                    _data.writeByteArray(c);

                    remote.transact(Stub.TRANSACTION_sendRequest, _data, _reply, 0);
                    _reply.readException();
                    return _reply.readInt();

                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

        }
    }
}
