/*
 * Defines a two-method Binder interface for starting and stopping a channel, with the usual stub
 * and proxy pair. A caller turns an IBinder into a DiagramChannel through asInterface, getting the
 * local object when it lives in this process or a proxy otherwise. The proxy marshals each call as
 * a transaction code with the interface token, and the stub's onTransact maps the code back onto
 * the method it implements.
 */
package ai.evroza.videochat;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface DiagramChannel extends IInterface {
    public abstract void startChannel() throws RemoteException;

    public abstract void stopChannel() throws RemoteException;

    public static abstract class DiagramChannelStub extends Binder implements DiagramChannel {
        private static final String DESCRIPTOR = "com.dalveno.library.datagram.IDalvenoDiagramChannel";

        public DiagramChannelStub() {
            attachInterface(this, DESCRIPTOR);
        }

        /**
         * Null in gives null out; queryLocalInterface finds an object only for a stub living in
         * this process.
         */
        public static DiagramChannel asInterface(IBinder obj) {
            if (obj == null) {
                return null;
            }
            IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
            if (iin == null || !(iin instanceof DiagramChannel)) {
                return new DiagramChannelProxy(obj);
            }
            return (DiagramChannel) iin;
        }

        public IBinder asBinder() {
            return this;
        }

        /**
         * Codes 1 and 2 must match those the proxy sends; each checks the interface token, calls
         * the method and writes a reply carrying no exception. The large code answers with the
         * descriptor without a token check, and unknown codes go to Binder.
         */
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            switch (code) {
                case 1:
                    data.enforceInterface(DESCRIPTOR);
                    startChannel();
                    reply.writeNoException();
                    return true;
                case 2:
                    data.enforceInterface(DESCRIPTOR);
                    stopChannel();
                    reply.writeNoException();
                    return true;
                case 1598968902:
                    reply.writeString(DESCRIPTOR);
                    return true;
                default:
                    return super.onTransact(code, data, reply, flags);
            }
        }

        static class DiagramChannelProxy implements DiagramChannel {
            private IBinder remote;

            DiagramChannelProxy(IBinder remote) {
                this.remote = remote;
            }

            public IBinder asBinder() {
                return this.remote;
            }

            public void startChannel() throws RemoteException {
                Parcel parcel = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    parcel.writeInterfaceToken(DiagramChannelStub.DESCRIPTOR);
                    // Flags 0 makes the call wait for the reply, and readException rethrows an
                    // exception the remote side reported; both parcels are recycled even when the
                    // call throws.
                    this.remote.transact(1, parcel, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    parcel.recycle();
                }
            }

            public void stopChannel() throws RemoteException {
                Parcel parcel = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    parcel.writeInterfaceToken(DiagramChannelStub.DESCRIPTOR);
                    this.remote.transact(2, parcel, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    parcel.recycle();
                }
            }
        }
    }
}
