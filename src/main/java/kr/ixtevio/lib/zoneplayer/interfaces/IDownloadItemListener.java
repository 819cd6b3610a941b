/*
 * Defines a Binder IPC callback interface for download progress, status and file information. Stub
 * is the receiving side: onTransact checks the descriptor token, reads the arguments in the order
 * Proxy writes them and calls the matching method. Proxy is the sending side: it writes the
 * arguments into a Parcel and makes a synchronous transact call. asInterface returns the local
 * object when the binder lives in the same process and wraps it in a Proxy otherwise. A
 * process-wide default implementation can take a call when the remote side does not handle a
 * transaction code.
 */
package kr.ixtevio.lib.zoneplayer.interfaces;

import android.os.RemoteException;

public interface IDownloadItemListener extends android.os.IInterface {
    /**
     * Default implementation for IDownloadItemListener.
     */
    class Default implements IDownloadItemListener {
        @Override
        public void onUpdateProgress(int downloadSeq, long sizeOffset, long sizeTotal) throws RemoteException {}

        @Override
        public void onNotifyStatus(int downloadSeq, int resultCode, int errorCode, String errorMsg, int scheduleSeq, String fileUUId) throws RemoteException {}

        @Override
        public void onGetFileInformation(int downloadSeq, int scheduleSeq, int fileUnitSeq, long fileChunkOffset, long isChunked, long fileSize, long fileChunkSize) throws RemoteException {}

        @Override
        public android.os.IBinder asBinder() {
            // No Binder stands behind this no-op implementation, so it has nothing to return.
            return null;
        }
    }

    abstract class Stub extends android.os.Binder implements IDownloadItemListener {
        /**
         * Both sides must use this exact string: Proxy writes it as the interface token,
         * enforceInterface checks it, and it is the reply to INTERFACE_TRANSACTION.
         */
        private static final String DESCRIPTOR = "kr.ixtevio.lib.zoneplayer.interfaces.IDownloadItemListener";

        /**
         * Codes run upward from FIRST_CALL_TRANSACTION in method order; sender and receiver must
         * agree on them, so reordering breaks calls unless both sides change together.
         */
        static final int TRANSACTION_onUpdateProgress = (android.os.IBinder.FIRST_CALL_TRANSACTION + 0);
        static final int TRANSACTION_onNotifyStatus = (android.os.IBinder.FIRST_CALL_TRANSACTION + 1);
        static final int TRANSACTION_onGetFileInformation = (android.os.IBinder.FIRST_CALL_TRANSACTION + 2);

        /**
         * Construct the stub at attach it to the interface.
         */
        public Stub() {
            // Registering under the descriptor lets queryLocalInterface find this object when the
            // caller is in the same process.
            this.attachInterface(this, DESCRIPTOR);
        }

        /**
         * Cast an IBinder object into an kr.ixtevio.lib.zoneplayer.interfaces.IDownloadItemListener interface, generating a proxy if needed.
         */
        public static IDownloadItemListener asInterface(android.os.IBinder obj) {
            if ((obj == null)) {
                return null;
            }

            // A local match is returned directly and skips parceling; any other binder gets a
            // Proxy that marshals each call.
            android.os.IInterface iin = obj.queryLocalInterface(DESCRIPTOR);

            if (((iin != null) && (iin instanceof IDownloadItemListener))) {
                return ((IDownloadItemListener) iin);
            }

            return new Proxy(obj);
        }

        @Override
        public android.os.IBinder asBinder() {
            return this;
        }

        @Override
        public boolean onTransact(int code, android.os.Parcel data, android.os.Parcel reply, int flags) throws RemoteException {
            switch (code) {
                case TRANSACTION_onUpdateProgress: {
                    // Throws SecurityException if the caller's token is not DESCRIPTOR, before any
                    // argument is read.
                    data.enforceInterface(DESCRIPTOR);

                    // Read order must match Proxy.onUpdateProgress exactly: one int, then two
                    // longs.
                    int downloadSeq = data.readInt();
                    long sizeOffset = data.readLong();
                    long sizeTotal = data.readLong();

                    this.onUpdateProgress(downloadSeq, sizeOffset, sizeTotal);
                    reply.writeNoException();

                    return true;
                }

                case TRANSACTION_onNotifyStatus: {
                    data.enforceInterface(DESCRIPTOR);

                    int downloadSeq = data.readInt();
                    int resultCode = data.readInt();
                    int errorCode = data.readInt();
                    // readString returns null when the sender wrote null, so errorMsg and fileUUId
                    // may be null.
                    String errorMsg = data.readString();
                    int scheduleSeq = data.readInt();
                    String fileUUId = data.readString();

                    this.onNotifyStatus(downloadSeq, resultCode, errorCode, errorMsg, scheduleSeq, fileUUId);
                    reply.writeNoException();

                    return true;
                }

                case TRANSACTION_onGetFileInformation: {
                    data.enforceInterface(DESCRIPTOR);

                    // Seven values arrive as three ints followed by four longs, mirroring
                    // Proxy.onGetFileInformation.
                    int downloadSeq = data.readInt();
                    int scheduleSeq = data.readInt();
                    int fileUnitSeq = data.readInt();
                    long fileChunkOffset = data.readLong();
                    long isChunked = data.readLong();
                    long fileSize = data.readLong();
                    long fileChunkSize = data.readLong();

                    this.onGetFileInformation(downloadSeq, scheduleSeq, fileUnitSeq, fileChunkOffset, isChunked, fileSize, fileChunkSize);
                    reply.writeNoException();

                    return true;
                }

                // Answers the standard descriptor query without reading any arguments.
                case INTERFACE_TRANSACTION: {
                    reply.writeString(DESCRIPTOR);

                    return true;
                }
            }

            // Codes not handled here fall through to Binder's base handling.
            return super.onTransact(code, data, reply, flags);
        }

        /**
         * Stores only the first non-null implementation: setDefaultImpl(A) returns true, a later
         * call with anything, null included, throws, and setDefaultImpl(null) before any store
         * returns false and stores nothing.
         */
        public static boolean setDefaultImpl(IDownloadItemListener impl) {
            // Only one user of this interface can use this function at a time. This is a heuristic to detect if two different users in the same process use this function.
            if (Proxy.sDefaultImpl != null) {
                throw new IllegalStateException("setDefaultImpl() called twice");
            }

            if (impl != null) {
                Proxy.sDefaultImpl = impl;

                return true;
            }

            return false;
        }

        public static IDownloadItemListener getDefaultImpl() {
            return Proxy.sDefaultImpl;
        }

        /**
         * Class implementing the IDownloadItemListener interface.
         */
        private static class Proxy implements IDownloadItemListener {
            private android.os.IBinder mRemote;

            /**
             * Static, so one default is shared by every Proxy in the process.
             */
            public static IDownloadItemListener sDefaultImpl;

            Proxy(android.os.IBinder remote) {
                this.mRemote = remote;
            }

            @Override
            public android.os.IBinder asBinder() {
                return mRemote;
            }

            public String getInterfaceDescriptor() {
                return DESCRIPTOR;
            }

            @Override
            public void onUpdateProgress(int downloadSeq, long sizeOffset, long sizeTotal) throws RemoteException {
                // Both Parcels come from the pool and go back in the finally block, even when
                // transact throws.
                android.os.Parcel _data = android.os.Parcel.obtain();
                android.os.Parcel _reply = android.os.Parcel.obtain();

                try {
                    // The token must come first, because the Stub checks it before reading any
                    // argument.
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeInt(downloadSeq);
                    _data.writeLong(sizeOffset);
                    _data.writeLong(sizeTotal);

                    // Flag 0 makes the call synchronous. Only when the remote does not handle the
                    // code and a default is set does the call run locally; otherwise readException
                    // rethrows any exception the remote wrote.
                    if (!mRemote.transact(Stub.TRANSACTION_onUpdateProgress, _data, _reply, 0) && (getDefaultImpl() != null)) {
                        getDefaultImpl().onUpdateProgress(downloadSeq, sizeOffset, sizeTotal);

                        return;
                    }

                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public void onNotifyStatus(int downloadSeq, int resultCode, int errorCode, String errorMsg, int scheduleSeq, String fileUUId) throws RemoteException {
                android.os.Parcel _data = android.os.Parcel.obtain();
                android.os.Parcel _reply = android.os.Parcel.obtain();

                try {
                    // Write order is int, int, int, string, int, string and must match the Stub's
                    // reads.
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeInt(downloadSeq);
                    _data.writeInt(resultCode);
                    _data.writeInt(errorCode);
                    _data.writeString(errorMsg);
                    _data.writeInt(scheduleSeq);
                    _data.writeString(fileUUId);

                    if (!mRemote.transact(Stub.TRANSACTION_onNotifyStatus, _data, _reply, 0) && (getDefaultImpl() != null)) {
                        getDefaultImpl().onNotifyStatus(downloadSeq, resultCode, errorCode, errorMsg, scheduleSeq, fileUUId);

                        return;
                    }

                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public void onGetFileInformation(int downloadSeq, int scheduleSeq, int fileUnitSeq, long fileChunkOffset, long isChunked, long fileSize, long fileChunkSize) throws RemoteException {
                android.os.Parcel _data = android.os.Parcel.obtain();
                android.os.Parcel _reply = android.os.Parcel.obtain();

                try {
                    // Write order is three ints, then four longs, matching the Stub's reads.
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeInt(downloadSeq);
                    _data.writeInt(scheduleSeq);
                    _data.writeInt(fileUnitSeq);
                    _data.writeLong(fileChunkOffset);
                    _data.writeLong(isChunked);
                    _data.writeLong(fileSize);
                    _data.writeLong(fileChunkSize);

                    if (!mRemote.transact(Stub.TRANSACTION_onGetFileInformation, _data, _reply, 0) && (getDefaultImpl() != null)) {
                        getDefaultImpl().onGetFileInformation(downloadSeq, scheduleSeq, fileUnitSeq, fileChunkOffset, isChunked, fileSize, fileChunkSize);

                        return;
                    }

                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }
        }
    }

    void onUpdateProgress(int downloadSeq, long sizeOffset, long sizeTotal) throws RemoteException;
    void onNotifyStatus(int downloadSeq, int resultCode, int errorCode, String errorMsg, int scheduleSeq, String fileUUId) throws RemoteException;
    void onGetFileInformation(int downloadSeq, int scheduleSeq, int fileUnitSeq, long fileChunkOffset, long isChunked, long fileSize, long fileChunkSize) throws RemoteException;
}
