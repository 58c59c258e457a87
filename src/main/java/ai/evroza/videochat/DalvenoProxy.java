package ai.evroza.videochat;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * Binder interface of the "dalveno.proxy" service (local proxy slots): getState hands out a slot
 * id, applyOption/updateOption point a slot at host:port, isActive(id) checks and releases it.
 */
public interface DalvenoProxy extends IInterface {
    String DESCRIPTOR = "com.dalveno.IDalvenoProxy";

    int getState() throws RemoteException;

    boolean isActive(int id) throws RemoteException;

    void applyOption(int id, String host, int port) throws RemoteException;

    void updateOption(int id, String host, int port) throws RemoteException;

    abstract class Stub extends Binder implements DalvenoProxy {
        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        public static DalvenoProxy asInterface(IBinder obj) {
            if (obj == null) return null;
            IInterface local = obj.queryLocalInterface(DESCRIPTOR);
            return local instanceof DalvenoProxy ? (DalvenoProxy) local : new Proxy(obj);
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
            if (code < 1 || code > 4) {
                return super.onTransact(code, data, reply, flags);
            }
            data.enforceInterface(DESCRIPTOR);
            switch (code) {
                case 1:
                    int state = getState();
                    reply.writeNoException();
                    reply.writeInt(state);
                    break;
                case 2:
                    boolean active = isActive(data.readInt());
                    reply.writeNoException();
                    reply.writeInt(active ? 1 : 0);
                    break;
                case 3:
                    applyOption(data.readInt(), data.readString(), data.readInt());
                    reply.writeNoException();
                    break;
                default:
                    updateOption(data.readInt(), data.readString(), data.readInt());
                    reply.writeNoException();
                    break;
            }
            return true;
        }

        static class Proxy implements DalvenoProxy {
            private final IBinder remote;

            Proxy(IBinder remote) {
                this.remote = remote;
            }

            @Override
            public IBinder asBinder() {
                return remote;
            }

            private Parcel call(int code, Object... args) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    for (Object arg : args) {
                        if (arg instanceof Integer) data.writeInt((Integer) arg);
                        else data.writeString((String) arg);
                    }
                    remote.transact(code, data, reply, 0);
                    reply.readException();
                    return reply;
                } catch (RemoteException | RuntimeException e) {
                    reply.recycle();
                    throw e;
                } finally {
                    data.recycle();
                }
            }

            @Override
            public int getState() throws RemoteException {
                Parcel reply = call(1);
                try {
                    return reply.readInt();
                } finally {
                    reply.recycle();
                }
            }

            @Override
            public boolean isActive(int id) throws RemoteException {
                Parcel reply = call(2, id);
                try {
                    return reply.readInt() != 0;
                } finally {
                    reply.recycle();
                }
            }

            @Override
            public void applyOption(int id, String host, int port) throws RemoteException {
                call(3, id, host, port).recycle();
            }

            @Override
            public void updateOption(int id, String host, int port) throws RemoteException {
                call(4, id, host, port).recycle();
            }
        }
    }
}
