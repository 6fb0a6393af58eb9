/*
 * Binder interface that exposes read-only forum data (id, name, URL, last update time and topic
 * count) across process boundaries. Callers get an instance through Stub.asInterface: in the same
 * process they get the Stub implementation itself, otherwise a Proxy that turns each getter into a
 * transaction. Each getter has a fixed transaction code from 1 to 5, which Proxy sends and
 * Stub.onTransact dispatches on, so both sides must agree on these numbers and on the descriptor
 * string. A server provides the five getters by subclassing Stub.
 */
package ru.pelnetia.app4pda.items;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface IForumInfo extends IInterface {
    int getForumId() throws RemoteException;

    String getForumName() throws RemoteException;

    String getForumUrl() throws RemoteException;

    long getLastUpdate() throws RemoteException;

    int getTopicCount() throws RemoteException;

    /**
     * Server-side base class: a subclass supplies the getters, and this class unpacks incoming
     * transactions into calls on them.
     */
    public static abstract class Stub extends Binder implements IForumInfo {
        /**
         * Interface token that every Proxy call writes and onTransact checks; asInterface also
         * uses it as the key to find a local implementation.
         */
        private static final String DESCRIPTOR = "ru.pelnetia.app4pda.models.IForumInfo";

        /**
         * Client-side object that forwards each getter to the remote binder and decodes the reply.
         */
        private static class Proxy implements IForumInfo {
            /**
             * Fallback implementation, consulted only when the remote side does not handle a
             * transaction code.
             */
            public static IForumInfo sDefaultImpl;
            private IBinder remote;

            Proxy(IBinder remoteImpl) {
                this.remote = remoteImpl;
            }

            @Override
            public IBinder asBinder() {
                return this.remote;
            }

            @Override
            public int getForumId() throws RemoteException {
                int _result;
                // Both parcels come from the Parcel pool and are returned to it in the finally
                // block, even when the call throws.
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    // transact returns false when the remote side does not handle code 1, and the
                    // call is answered locally only in that case and only if a default
                    // implementation exists. Otherwise the reply is read: readException rethrows
                    // any exception the server recorded, and only then is the int result read.
                    if (this.remote.transact(1, _data, _reply, 0) || Stub.getDefaultImpl() == null) {
                        _reply.readException();
                        _result = _reply.readInt();
                    } else {
                        // The early return still runs the finally block, so the parcels are
                        // recycled on this path too.
                        _result = Stub.getDefaultImpl().getForumId();
                        return _result;
                    }
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
                return _result;
            }

            @Override
            public String getForumName() throws RemoteException {
                String _result;
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    // Same pattern as getForumId but with code 2; the reply carries a string,
                    // which comes back null if the server wrote null.
                    if (this.remote.transact(2, _data, _reply, 0) || Stub.getDefaultImpl() == null) {
                        _reply.readException();
                        _result = _reply.readString();
                    } else {
                        _result = Stub.getDefaultImpl().getForumName();
                        return _result;
                    }
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
                return _result;
            }

            @Override
            public String getForumUrl() throws RemoteException {
                String _result;
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    // Same pattern with code 3; the string is read only after readException has
                    // confirmed the server did not fail.
                    if (this.remote.transact(3, _data, _reply, 0) || Stub.getDefaultImpl() == null) {
                        _reply.readException();
                        _result = _reply.readString();
                    } else {
                        _result = Stub.getDefaultImpl().getForumUrl();
                        return _result;
                    }
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
                return _result;
            }

            @Override
            public long getLastUpdate() throws RemoteException {
                long _result;
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    // Same pattern with code 4; the reply must be read with readLong to match the
                    // writeLong in onTransact, or the parcel would be misread.
                    if (this.remote.transact(4, _data, _reply, 0) || Stub.getDefaultImpl() == null) {
                        _reply.readException();
                        _result = _reply.readLong();
                    } else {
                        _result = Stub.getDefaultImpl().getLastUpdate();
                        return _result;
                    }
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
                return _result;
            }

            @Override
            public int getTopicCount() throws RemoteException {
                int _result;
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    // Same pattern with code 5, reading the int topic count.
                    if (this.remote.transact(5, _data, _reply, 0) || Stub.getDefaultImpl() == null) {
                        _reply.readException();
                        _result = _reply.readInt();
                    } else {
                        _result = Stub.getDefaultImpl().getTopicCount();
                        return _result;
                    }
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
                return _result;
            }
        }

        public static IForumInfo getDefaultImpl() {
            return Proxy.sDefaultImpl;
        }

        /**
         * Registers this object under DESCRIPTOR so that queryLocalInterface in asInterface finds
         * it when caller and server share a process.
         */
        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        /**
         * Returns null for a null binder, the local object when the binder lives in this process
         * and implements IForumInfo, and a new Proxy otherwise.
         */
        public static IForumInfo asInterface(IBinder obj) {
            if (obj == null) {
                return null;
            }
            IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
            if (iin == null || !(iin instanceof IForumInfo)) {
                return new Proxy(obj);
            }
            return (IForumInfo) iin;
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        @Override
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            switch (code) {
                case 1:
                    data.enforceInterface(DESCRIPTOR);
                    int _result = getForumId();
                    reply.writeNoException();
                    reply.writeInt(_result);
                    return true;
                case 2:
                    data.enforceInterface(DESCRIPTOR);
                    String _result2 = getForumName();
                    reply.writeNoException();
                    reply.writeString(_result2);
                    return true;
                case 3:
                    data.enforceInterface(DESCRIPTOR);
                    String _result3 = getForumUrl();
                    reply.writeNoException();
                    reply.writeString(_result3);
                    return true;
                case 4:
                    data.enforceInterface(DESCRIPTOR);
                    long _result4 = getLastUpdate();
                    reply.writeNoException();
                    reply.writeLong(_result4);
                    return true;
                case 5:
                    data.enforceInterface(DESCRIPTOR);
                    int _result5 = getTopicCount();
                    reply.writeNoException();
                    reply.writeInt(_result5);
                    return true;
                // INTERFACE_TRANSACTION is the framework's descriptor query; it is answered with
                // DESCRIPTOR and no token check.
                case INTERFACE_TRANSACTION:
                    reply.writeString(DESCRIPTOR);
                    return true;
                default:
                    return super.onTransact(code, data, reply, flags);
            }
        }
    }
}
