package ai.evroza.videochat;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/** Binder callback through which the service reports connection probe results to the UI. */
public interface ServiceProbeCallback extends IInterface {
    String DESCRIPTOR = "com.dalveno.IServiceProbeCallback";

    void reportProbeResult(long tag, int type, int result, int index, String detail) throws RemoteException;

    abstract class Stub extends Binder implements ServiceProbeCallback {
        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        public static ServiceProbeCallback asInterface(IBinder obj) {
            if (obj == null) return null;
            IInterface local = obj.queryLocalInterface(DESCRIPTOR);
            return local instanceof ServiceProbeCallback ? (ServiceProbeCallback) local : new Proxy(obj);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        @Override
        protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            if (code == INTERFACE_TRANSACTION) {
                reply.writeString(DESCRIPTOR);
                return true;
            }
            if (code == 1) {
                data.enforceInterface(DESCRIPTOR);
                reportProbeResult(data.readLong(), data.readInt(), data.readInt(), data.readInt(), data.readString());
                reply.writeNoException();
                return true;
            }
            return super.onTransact(code, data, reply, flags);
        }

        static class Proxy implements ServiceProbeCallback {
            private final IBinder remote;

            Proxy(IBinder remote) {
                this.remote = remote;
            }

            @Override
            public IBinder asBinder() {
                return remote;
            }

            @Override
            public void reportProbeResult(long tag, int type, int result, int index, String detail) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeLong(tag);
                    data.writeInt(type);
                    data.writeInt(result);
                    data.writeInt(index);
                    data.writeString(detail);
                    remote.transact(1, data, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }
        }
    }
}
