/*
 * Defines a Binder interface with one call that looks up another service binder by name, and the
 * code that carries that call between processes. A client calls
 * DalvenoServicePortalStub.asInterface on a binder, gets the local object or a proxy, and calls
 * getService; the proxy sends the name under code 1 and reads a strong binder back. The stub's
 * onTransact checks the interface token, hands the name to the subclass's getService and writes
 * the returned binder into the reply.
 */
package ai.evroza.videochat;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface DalvenoServicePortal extends IInterface
{
    /**
     * The returned binder can be passed to another interface's asInterface to get a typed
     * connection.
     */
    IBinder getService(String serviceName) throws RemoteException;

    static abstract class DalvenoServicePortalStub extends Binder implements DalvenoServicePortal
    {
        public DalvenoServicePortalStub() {
            // The descriptor must match the token written by DalvenoServicePortalProxy, or
            // enforceInterface rejects the call.
            this.attachInterface(this, "com.dalveno.IDalvenoServicePortal");
        }

        public static DalvenoServicePortal asInterface(IBinder obj) {
            if (obj == null) {
                return null;
            } else {
                // A binder in this process yields the stub itself; any other binder is wrapped in
                // a new proxy on each call.
                IInterface iin = obj.queryLocalInterface("com.dalveno.IDalvenoServicePortal");
                return iin != null && iin instanceof DalvenoServicePortal?(DalvenoServicePortal)iin:new DalvenoServicePortal.DalvenoServicePortalStub.DalvenoServicePortalProxy(obj);
            }
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        @Override
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            switch(code) {
                // The name must be read after enforceInterface, since the token sits first in the
                // parcel.
                case 1:
                    data.enforceInterface("com.dalveno.IDalvenoServicePortal");
                    IBinder _result = this.getService(data.readString());
                    reply.writeNoException();
                    // A null result is written as a null binder, and the proxy reads it back as
                    // null.
                    reply.writeStrongBinder(_result);
                    return true;
                case 1598968902:
                    reply.writeString("com.dalveno.IDalvenoServicePortal");
                    return true;
                default:
                    return super.onTransact(code, data, reply, flags);
            }
        }

        static class DalvenoServicePortalProxy implements DalvenoServicePortal
        {
            private IBinder remote;

            DalvenoServicePortalProxy(IBinder remote) {
                this.remote = remote;
            }

            @Override
            public IBinder asBinder() {
                return this.remote;
            }

            @Override
            public IBinder getService(String serviceName) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();

                try {
                    _data.writeInterfaceToken("com.dalveno.IDalvenoServicePortal");
                    _data.writeString(serviceName);
                    this.remote.transact(1, _data, _reply, 0);
                    _reply.readException();
                    // Returns null when the service had no binder for that name.
                    IBinder mReply = _reply.readStrongBinder();
                    return mReply;
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }

            }
        }
    }
}
