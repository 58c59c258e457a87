/*
 * Defines a Binder interface for a remote calling and messaging connection service, with the
 * marshalling code that carries each call between processes. A client gets an implementation from
 * DalvenoServiceConnectionStub.asInterface, which returns the local object when the binder is in
 * the same process and otherwise wraps the binder in DalvenoServiceConnectionProxy. Each proxy
 * method writes the interface token and its arguments into a Parcel, calls transact with a fixed
 * numeric code, then reads an exception marker and the result. On the service side onTransact
 * switches on that code, checks the token, reads the arguments in the same order, calls the
 * abstract method and writes the marker and result back. The codes and the order and types of
 * arguments must match exactly on both sides, because the parcel carries only raw values in
 * sequence.
 */
package ai.evroza.videochat;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * Every method except getVersion declares RemoteException, so callers must handle it whenever the
 * implementation lives behind a proxy in another process.
 */
public interface DalvenoServiceConnection extends IInterface
{
    /**
     * The callback crosses as a strong binder, and the service side receives whatever
     * DalvenoServiceCallbackStub.asInterface makes of that binder; a null callback is sent as a
     * null binder.
     */
    void registerListener(DalvenoServiceCallback callback) throws RemoteException;

    /**
     * Through the proxy the array is written with its length and rebuilt with createByteArray, so
     * the service works on its own copy; a null array is written as a null marker and read back as
     * null.
     */
    boolean sendData(long peerCookie, byte[] data) throws RemoteException;

    boolean isPeerOnline(long peerCookie) throws RemoteException;

    boolean endCall(long callHandle) throws RemoteException;

    /**
     * Marshalled as two longs followed by a string, in parameter order; the stub reads them back
     * in that same order under code 5.
     */
    boolean placeCall(long peerCookie, long callHandle, String callerInfo) throws RemoteException;

    String getSessionId() throws RemoteException;

    String getUserId() throws RemoteException;
    long getServerTime() throws RemoteException;
    String getNickname() throws RemoteException;
    String getDeviceId() throws RemoteException;
    /**
     * isPrivate travels as int 1 or 0, and userId and password are written as plain strings into
     * the parcel.
     */
    boolean login(boolean isPrivate, String userId, String password) throws RemoteException;
    boolean isConnected() throws RemoteException;
    /**
     * Unlike the other methods this one declares no RemoteException, so the proxy has to rethrow
     * transport failures without declaring them.
     */
    int getVersion();
    void setStreamMuted(int id, boolean isMuted) throws RemoteException;
    void setServerAddress(String serverAddress) throws RemoteException;
    void reconnect() throws RemoteException;
    /**
     * Marshalled as long, int, callback binder, int, string; the fourth int is written after the
     * binder, and the stub must read it in that exact position.
     */
    boolean sendMessage(long peerCookie, int peerType, ServiceProbeCallback messageCallback, int flags, String messageId) throws RemoteException;
    void clearSession() throws RemoteException;
    byte[] readAvatar(String accountId) throws RemoteException;
    String[] getContacts() throws RemoteException;
    String getLastError() throws RemoteException;
    boolean hasContact(String contactId) throws RemoteException;
    void removeContact(String contactId) throws RemoteException;
    /**
     * peerId is an int here, not the long used by sendData and placeCall; the int the service
     * returns is passed back to the caller unchanged.
     */
    int sendRequest(int peerId, int requestType, String messageID) throws RemoteException;
    int getPeerState(int peerType) throws RemoteException;
    String getPeerName(int peerId) throws RemoteException;

    /** The stub under its usual short name. */
    abstract class Stub extends DalvenoServiceConnectionStub {
    }

    /**
     * Base class for the service-side implementation: a subclass supplies the interface methods
     * and this class maps each incoming transaction code to one of them.
     */
    static abstract class DalvenoServiceConnectionStub extends Binder implements RemoteConnectionService
    {
        public DalvenoServiceConnectionStub() {
            // Registering under the descriptor lets queryLocalInterface in the same process hand
            // back this object; the descriptor must equal the token every proxy method writes, or
            // enforceInterface rejects the call.
            this.attachInterface(this, "com.dalveno.IDalvenoServiceConnection");
        }

        /**
         * Returns null for a null binder, so callers must check the result before use.
         */
        public static DalvenoServiceConnection asInterface(IBinder obj) {
            if (obj == null) {
                return null;
            } else {
                IInterface iin = obj.queryLocalInterface("com.dalveno.IDalvenoServiceConnection");
                // A binder living in this process yields the stub itself, so its methods run
                // directly with no parceling; any other binder gets a new proxy on each call.
                return iin != null && iin instanceof DalvenoServiceConnection?(DalvenoServiceConnection)iin:new DalvenoServiceConnection.DalvenoServiceConnectionStub.DalvenoServiceConnectionProxy(obj);
            }
        }

        @Override
        public IBinder asBinder() {
            // The stub is itself a Binder, so it is its own transport object.
            return this;
        }

        @Override
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            switch(code) {
                // This is IBinder.INTERFACE_TRANSACTION; it answers with the descriptor and,
                // unlike the numbered calls, carries no interface token to check.
                case 1598968902:
                    reply.writeString("com.dalveno.IDalvenoServiceConnection");
                    return true;
                case 1:
                    // enforceInterface consumes the token at the head of the parcel and throws
                    // SecurityException if it differs from this descriptor, so it must run before
                    // any argument is read.
                    data.enforceInterface("com.dalveno.IDalvenoServiceConnection");
                    this.registerListener(DalvenoServiceCallback.DalvenoServiceCallbackStub.asInterface(data.readStrongBinder()));
                    reply.writeNoException();
                    return true;
                case 2:
                    data.enforceInterface("com.dalveno.IDalvenoServiceConnection");
                    long _arg0 = data.readLong();
                    // createByteArray returns null when the proxy wrote a null array.
                    byte[] _arg1 = data.createByteArray();
                    boolean _result = this.sendData(_arg0, _arg1);
                    reply.writeNoException();
                    // Booleans go back as int 1 or 0; the proxy decodes any nonzero value as true.
                    reply.writeInt(_result ? 1 : 0);
                    return true;
                case 3:
                    data.enforceInterface("com.dalveno.IDalvenoServiceConnection");
                    long _arg0_ = data.readLong();
                    boolean __result = this.isPeerOnline(_arg0_);
                    reply.writeNoException();
                    reply.writeInt(__result ? 1 : 0);
                    return true;
                case 4:
                    data.enforceInterface("com.dalveno.IDalvenoServiceConnection");
                    long _arg0__ = data.readLong();
                    boolean result__ = this.endCall(_arg0__);
                    reply.writeNoException();
                    reply.writeInt(result__ ? 1 : 0);
                    return true;
                case 5:
                    data.enforceInterface("com.dalveno.IDalvenoServiceConnection");
                    long _arg0___ = data.readLong();
                    long _arg1_ = data.readLong();
                    String _arg2___ = data.readString();
                    boolean result___ = this.placeCall(_arg0___, _arg1_, _arg2___);
                    reply.writeNoException();
                    reply.writeInt(result___ ? 1 : 0);
                    return true;
                case 6:
                    data.enforceInterface("com.dalveno.IDalvenoServiceConnection");
                    String result____ = this.getSessionId();
                    reply.writeNoException();
                    reply.writeString(result____);
                    return true;
                case 7:
                    data.enforceInterface("com.dalveno.IDalvenoServiceConnection");
                    String userID = this.getUserId();
                    reply.writeNoException();
                    reply.writeString(userID);
                    return true;
                case 8:
                    data.enforceInterface("com.dalveno.IDalvenoServiceConnection");
                    long serverTime = this.getServerTime();
                    reply.writeNoException();
                    reply.writeLong(serverTime);
                    return true;
                case 9:
                    data.enforceInterface("com.dalveno.IDalvenoServiceConnection");
                    String nickName = this.getNickname();
                    reply.writeNoException();
                    reply.writeString(nickName);
                    return true;
                case 10:
                    data.enforceInterface("com.dalveno.IDalvenoServiceConnection");
                    String deviceId = this.getDeviceId();
                    reply.writeNoException();
                    reply.writeString(deviceId);
                    return true;
                case 11:
                    data.enforceInterface("com.dalveno.IDalvenoServiceConnection");
                    // Any nonzero int is read as true, matching the 1 or 0 the proxy writes.
                    boolean isPrivate = data.readInt() != 0;
                    String userIdP = data.readString();
                    String password = data.readString();
                    boolean result_ = this.login(isPrivate, userIdP, password);
                    reply.writeNoException();
                    reply.writeInt(result_ ? 1 : 0);
                    return true;
                case 12:
                    data.enforceInterface("com.dalveno.IDalvenoServiceConnection");
                    boolean isConnected = this.isConnected();
                    reply.writeNoException();
                    reply.writeInt(isConnected ? 1 : 0);
                    return true;
                case 13:
                    data.enforceInterface("com.dalveno.IDalvenoServiceConnection");
                    int version = this.getVersion();
                    reply.writeNoException();
                    reply.writeInt(version);
                    return true;
                case 14:
                    data.enforceInterface("com.dalveno.IDalvenoServiceConnection");
                    // Java evaluates arguments left to right, so the first readInt gets the stream
                    // id and the second the muted flag, the same order the proxy writes them.
                    this.setStreamMuted(data.readInt(), data.readInt() != 0);
                    reply.writeNoException();
                    return true;
                case 15:
                    data.enforceInterface("com.dalveno.IDalvenoServiceConnection");
                    this.setServerAddress(data.readString());
                    reply.writeNoException();
                    return true;
                case 16:
                    data.enforceInterface("com.dalveno.IDalvenoServiceConnection");
                    this.reconnect();
                    reply.writeNoException();
                    return true;
                case 17:
                    data.enforceInterface("com.dalveno.IDalvenoServiceConnection");
                    long _peerCookie = data.readLong();
                    int _peerType = data.readInt();
                    // The callback binder is turned back into a ServiceProbeCallback before the
                    // call, so the implementation can call it back across processes.
                    ServiceProbeCallback _callback = ServiceProbeCallback.Stub.asInterface(data.readStrongBinder());
                    int _convId = data.readInt();
                    String _msg = data.readString();
                    boolean _messageResult = this.sendMessage(_peerCookie, _peerType, _callback, _convId, _msg);
                    reply.writeNoException();
                    reply.writeInt(_messageResult ? 1 : 0);
                    return true;
                case 18:
                    data.enforceInterface("com.dalveno.IDalvenoServiceConnection");
                    this.clearSession();
                    reply.writeNoException();
                    return true;
                case 19:
                    data.enforceInterface("com.dalveno.IDalvenoServiceConnection");
                    byte[] _accountID = this.readAvatar(data.readString());
                    reply.writeNoException();
                    // writeByteArray records a null result as a null marker, which the proxy's
                    // createByteArray turns back into null.
                    reply.writeByteArray(_accountID);
                    return true;
                case 20:
                    data.enforceInterface("com.dalveno.IDalvenoServiceConnection");
                    String[] _contacts = getContacts();
                    reply.writeNoException();
                    // The string array is written with its length, so the proxy can rebuild it
                    // with createStringArray.
                    reply.writeStringArray(_contacts);
                    return true;
                case 21:
                    data.enforceInterface("com.dalveno.IDalvenoServiceConnection");
                    String lastError = getLastError();
                    reply.writeNoException();
                    reply.writeString(lastError);
                    return true;
                case 22:
                    data.enforceInterface("com.dalveno.IDalvenoServiceConnection");
                    String userIdD = data.readString();
                    boolean hasContact = hasContact(userIdD);
                    reply.writeNoException();
                    reply.writeInt(hasContact ? 1 : 0);
                    return true;
                case 23:
                    data.enforceInterface("com.dalveno.IDalvenoServiceConnection");
                    String userIdT = data.readString();
                    removeContact(userIdT);
                    reply.writeNoException();
                    return true;
                case 24:
                    data.enforceInterface("com.dalveno.IDalvenoServiceConnection");
                    // Read as an int, matching the int peerId the proxy writes for sendRequest.
                    int peerCookie = data.readInt();
                    int requestType = data.readInt();
                    String messageId = data.readString();
                    int requestId = sendRequest(peerCookie, requestType, messageId);
                    reply.writeNoException();
                    reply.writeInt(requestId);
                    return true;
                case 25:
                    data.enforceInterface("com.dalveno.IDalvenoServiceConnection");
                    int peer = data.readInt();
                    int requestState = getPeerState(peer);
                    reply.writeNoException();
                    reply.writeInt(requestState);
                    return true;
                case 26:
                    data.enforceInterface("com.dalveno.IDalvenoServiceConnection");
                    int peerCookie1 = data.readInt();
                    String peername = getPeerName(peerCookie1);
                    reply.writeNoException();
                    reply.writeString(peername);
                    return true;
                default:
                    // Unknown codes go to Binder, which handles its own system transactions and
                    // returns false for anything else.
                    return super.onTransact(code, data, reply, flags);
            }
        }

        /**
         * Client-side implementation that turns each interface call into a synchronous transaction
         * on the wrapped binder.
         */
        static class DalvenoServiceConnectionProxy implements RemoteConnectionService
        {
            /**
             * Binder for the service object in the other process; it is set once in the
             * constructor and reused for every call.
             */
            private IBinder remote;

            DalvenoServiceConnectionProxy(IBinder remote) {
                this.remote = remote;
            }

            @Override
            public IBinder asBinder() {
                // Returns the wrapped remote binder, not this proxy, so passing the proxy on to
                // another process sends the real service binder.
                return this.remote;
            }

            @Override
            public void registerListener(DalvenoServiceCallback callback) throws RemoteException
            {
                // Both parcels come from Android's shared pool and must be recycled in the finally
                // block, even when transact or readException throws.
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken("com.dalveno.IDalvenoServiceConnection");
                    // A null callback is sent as a null binder instead of throwing on asBinder.
                    _data.writeStrongBinder(callback != null?callback.asBinder():null);
                    // Flags 0 makes the call synchronous: transact blocks until the service has
                    // written its reply, so the reply can be read right after it returns.
                    this.remote.transact(1, _data, _reply, 0);
                    // Rethrows any exception the service side reported in the reply; when it finds
                    // the no-exception marker, reading goes on to the result.
                    _reply.readException();
                } finally {
                    // The reply is recycled first and then the data; the return value has already
                    // been read into a local, so recycling cannot affect it.
                    _reply.recycle();
                    _data.recycle();
                }

            }

            @Override
            public boolean sendData(long peerCookie, byte[] data) throws RemoteException
            {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    boolean mResult;
                    _data.writeInterfaceToken("com.dalveno.IDalvenoServiceConnection");
                    _data.writeLong(peerCookie);
                    _data.writeByteArray(data);
                    this.remote.transact(2, _data, _reply, 0);
                    _reply.readException();
                    // The service writes 1 or 0, so any nonzero int counts as true.
                    mResult = _reply.readInt() != 0;
                    return mResult;
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }

            }

            @Override
            public boolean isPeerOnline(long peerCookie) throws RemoteException
            {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    boolean mResult;
                    _data.writeInterfaceToken("com.dalveno.IDalvenoServiceConnection");
                    _data.writeLong(peerCookie);
                    this.remote.transact(3, _data, _reply, 0);
                    _reply.readException();
                    mResult = _reply.readInt() != 0;
                    return mResult;
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }

            }

            @Override
            public boolean endCall(long callHandle) throws RemoteException
            {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    boolean mResult;
                    _data.writeInterfaceToken("com.dalveno.IDalvenoServiceConnection");
                    _data.writeLong(callHandle);
                    this.remote.transact(4, _data, _reply, 0);
                    _reply.readException();
                    mResult = _reply.readInt() != 0;
                    return mResult;
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }

            }

            @Override
            public boolean placeCall(long peerCookie, long callHandle, String callerInfo) throws RemoteException
            {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    boolean mResult;
                    _data.writeInterfaceToken("com.dalveno.IDalvenoServiceConnection");
                    _data.writeLong(peerCookie);
                    _data.writeLong(callHandle);
                    _data.writeString(callerInfo);
                    this.remote.transact(5, _data, _reply, 0);
                    _reply.readException();
                    mResult = _reply.readInt() != 0;
                    return mResult;
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }

            }

            @Override
            public String getSessionId() throws RemoteException
            {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken("com.dalveno.IDalvenoServiceConnection");
                    this.remote.transact(6, _data, _reply, 0);
                    _reply.readException();
                    String mResult = _reply.readString();
                    return mResult;
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }

            }

            @Override
            public String getUserId() throws RemoteException
            {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken("com.dalveno.IDalvenoServiceConnection");
                    this.remote.transact(7, _data, _reply, 0);
                    _reply.readException();
                    String mResult = _reply.readString();
                    return mResult;
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public long getServerTime() throws RemoteException
            {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken("com.dalveno.IDalvenoServiceConnection");
                    this.remote.transact(8, _data, _reply, 0);
                    _reply.readException();
                    long mResult = _reply.readLong();
                    return mResult;
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public String getNickname() throws RemoteException
            {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken("com.dalveno.IDalvenoServiceConnection");
                    this.remote.transact(9, _data, _reply, 0);
                    _reply.readException();
                    String mResult = _reply.readString();
                    return mResult;
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public String getDeviceId() throws RemoteException
            {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken("com.dalveno.IDalvenoServiceConnection");
                    this.remote.transact(10, _data, _reply, 0);
                    _reply.readException();
                    String mResult = _reply.readString();
                    return mResult;
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public boolean login(boolean isPrivate, String userId, String password) throws RemoteException
            {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    boolean mResult;
                    _data.writeInterfaceToken("com.dalveno.IDalvenoServiceConnection");
                    // Booleans have no dedicated slot here; they are sent as int 1 or 0 and the
                    // stub reads any nonzero value as true.
                    _data.writeInt(isPrivate ? 1 : 0);
                    _data.writeString(userId);
                    _data.writeString(password);
                    this.remote.transact(11, _data, _reply, 0);
                    _reply.readException();
                    mResult = _reply.readInt() != 0;
                    return mResult;
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public boolean isConnected() throws RemoteException
            {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    boolean mResult;
                    _data.writeInterfaceToken("com.dalveno.IDalvenoServiceConnection");
                    this.remote.transact(12, _data, _reply, 0);
                    _reply.readException();
                    mResult = _reply.readInt() != 0;
                    return mResult;
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public int getVersion()
            {
                // getVersion() declares no checked exceptions, so failures are rethrown undeclared
                try {
                    Parcel _data = Parcel.obtain();
                    Parcel _reply = Parcel.obtain();
                    try {
                        _data.writeInterfaceToken("com.dalveno.IDalvenoServiceConnection");
                        this.remote.transact(13, _data, _reply, 0);
                        _reply.readException();
                        // The version comes back as a raw int, written with writeInt on the
                        // service side.
                        int mResult = _reply.readInt();
                        return mResult;
                    } finally {
                        _reply.recycle();
                        _data.recycle();
                    }
                } catch (Throwable thrown) {
                    // sneakyThrow never returns; writing throw in front of it only tells the
                    // compiler that this path ends, so the method needs no return after the catch.
                    throw sneakyThrow(thrown);
                }
            }

            @Override
            public void setStreamMuted(int streamID, boolean isMuted) throws RemoteException
            {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken("com.dalveno.IDalvenoServiceConnection");
                    _data.writeInt(streamID);
                    _data.writeInt(isMuted ? 1 : 0);
                    this.remote.transact(14, _data, _reply, 0);
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public void setServerAddress(String serverAddress) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken("com.dalveno.IDalvenoServiceConnection");
                    data.writeString(serverAddress);
                    this.remote.transact(15, data, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public void reconnect() throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken("com.dalveno.IDalvenoServiceConnection");
                    this.remote.transact(16, data, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public boolean sendMessage(long peerCookie, int peerType, ServiceProbeCallback messageCallback, int convId, String msg) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    boolean mResult;
                    data.writeInterfaceToken("com.dalveno.IDalvenoServiceConnection");
                    data.writeLong(peerCookie);
                    data.writeInt(peerType);
                    // Passing the callback's binder lets the service call back into this process;
                    // a null callback is sent as a null binder.
                    data.writeStrongBinder(messageCallback != null ? messageCallback.asBinder() : null);
                    data.writeInt(convId);
                    data.writeString(msg);
                    this.remote.transact(17, data, reply, 0);
                    reply.readException();
                    mResult = reply.readInt() != 0;
                    return mResult;
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public void clearSession() throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken("com.dalveno.IDalvenoServiceConnection");
                    this.remote.transact(18, data, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public byte[] readAvatar(String accountID) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken("com.dalveno.IDalvenoServiceConnection");
                    data.writeString(accountID);
                    this.remote.transact(19, data, reply, 0);
                    reply.readException();
                    // Returns null when the service returned a null array, because the null marker
                    // survives the round trip.
                    byte[] mResult = reply.createByteArray();
                    return mResult;
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public String[] getContacts() throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken("com.dalveno.IDalvenoServiceConnection");
                    this.remote.transact(20, data, reply, 0);
                    reply.readException();
                    // The array is rebuilt from the length-prefixed strings the service wrote; a
                    // null array from the service comes back as null.
                    String[] mResult = reply.createStringArray();
                    return mResult;
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public String getLastError() throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken("com.dalveno.IDalvenoServiceConnection");
                    this.remote.transact(21, data, reply, 0);
                    reply.readException();
                    String result = reply.readString();
                    return result;
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public boolean hasContact(String userId) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken("com.dalveno.IDalvenoServiceConnection");
                    data.writeString(userId);
                    this.remote.transact(22, data, reply, 0);
                    reply.readException();
                    boolean mResult = reply.readInt() != 0;
                    return mResult;
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public void removeContact(String userId) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken("com.dalveno.IDalvenoServiceConnection");
                    data.writeString(userId);
                    this.remote.transact(23, data, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public int sendRequest(int peerId, int requestType, String messageid) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken("com.dalveno.IDalvenoServiceConnection");
                    data.writeInt(peerId);
                    data.writeInt(requestType);
                    data.writeString(messageid);
                    this.remote.transact(24, data, reply, 0);
                    reply.readException();
                    // The int is read while the reply parcel is still valid; the finally block
                    // recycles it only after this value has been computed.
                    return reply.readInt();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public int getPeerState(int peerCookie) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken("com.dalveno.IDalvenoServiceConnection");
                    data.writeInt(peerCookie);
                    this.remote.transact(25, data, reply, 0);
                    reply.readException();
                    return reply.readInt();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public String getPeerName(int peerCookie) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken("com.dalveno.IDalvenoServiceConnection");
                    data.writeInt(peerCookie);
                    this.remote.transact(26, data, reply, 0);
                    reply.readException();
                    return reply.readString();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @SuppressWarnings("unchecked")
            private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
                // The cast is unchecked and erased at run time, so the original exception object
                // is thrown unchanged; the declared RuntimeException return is never produced.
                throw (T) thrown;
            }
        }
    }
}
