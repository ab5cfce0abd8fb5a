/*
 * Binder interface for an I2C device service, offering open, close, read, write and slave-address
 * calls that each name the device by a string. Stub dispatches incoming transactions to the
 * subclass implementation, and Proxy packs the client's calls into parcels. Both follow the same
 * pattern of token check, no-exception marker and int result, with booleans carried as nonzero
 * ints. read is the one call that returns data: Proxy sends only the buffer's length, Stub
 * allocates a fresh array of that length, and after the implementation fills it the array is sent
 * back and copied into the caller's buffer. write sends the whole array, plus an offset and a
 * length.
 */
package device.common;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface II2CService extends IInterface {
    public boolean close(String device)
            throws RemoteException;

    public boolean open(String device, int flags)
            throws RemoteException;

    public int read(String device, byte[] buffer, int length)
            throws RemoteException;

    public boolean setSlaveAddress(String device, int address)
            throws RemoteException;

    public boolean write(String device, byte[] buffer, int offset, int length)
            throws RemoteException;

    public static abstract class Stub extends Binder implements II2CService {
        private static final String DESCRIPTOR = "device.common.II2CService";
        /**
         * Wire codes shared with the service on the other side; onTransact and Proxy must use the
         * same numbers.
         */
        static final int TRANSACTION_close = 2;
        static final int TRANSACTION_open = 1;
        static final int TRANSACTION_read = 3;
        static final int TRANSACTION_setSlaveAddress = 5;
        static final int TRANSACTION_write = 4;

        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        /**
         * Returns null for a null binder, the in-process Stub when one is registered under this
         * descriptor, and a Proxy otherwise.
         */
        public static II2CService asInterface(IBinder binder) {
            if (binder == null) {
                return null;
            }
            IInterface localInterface = binder.queryLocalInterface(DESCRIPTOR);
            if ((localInterface != null) && ((localInterface instanceof II2CService))) {
                return (II2CService) localInterface;
            }
            return new Proxy(binder);
        }

        public IBinder asBinder() {
            return this;
        }

        public boolean onTransact(int code, Parcel data, Parcel reply, int flags)
                throws RemoteException {
            // Only the read case uses this array; it stays null when the caller passed no buffer.
            byte[] buffer = null;
            switch (code) {
                default:
                    return super.onTransact(code, data, reply, flags);
                case INTERFACE_TRANSACTION:
                    reply.writeString(DESCRIPTOR);
                    return true;
                case TRANSACTION_open:
                    data.enforceInterface(DESCRIPTOR);
                    // The device string is read first and the flags second, as Proxy writes them.
                    boolean opened = open(data.readString(), data.readInt());
                    reply.writeNoException();
                    reply.writeInt(opened ? 1 : 0);
                    return true;
                case TRANSACTION_close:
                    data.enforceInterface(DESCRIPTOR);
                    boolean closed = close(data.readString());
                    reply.writeNoException();
                    reply.writeInt(closed ? 1 : 0);
                    return true;
                case TRANSACTION_read:
                    data.enforceInterface(DESCRIPTOR);
                    String device = data.readString();
                    int bufferLength = data.readInt();
                    // a negative length means the caller passed no buffer
                    if (bufferLength >= 0) {
                        // A fresh zeroed array of the caller's length, not the caller's own
                        // memory; whatever read puts here is copied back in the reply. For
                        // example, a 16-byte buffer arrives as length 16, and 16 bytes go back.
                        buffer = new byte[bufferLength];
                    }
                    // The requested length is the third value, read after the buffer length to
                    // match Proxy's write order; buffer may be null at this point.
                    int readCount = read(device, buffer, data.readInt());
                    reply.writeNoException();
                    reply.writeInt(readCount);
                    // Comes after the count, so Proxy reads the count first and then the bytes.
                    reply.writeByteArray(buffer);
                    return true;
                case TRANSACTION_write:
                    data.enforceInterface(DESCRIPTOR);
                    // createByteArray rebuilds the whole array Proxy sent; offset and length
                    // follow it and are passed on unchanged.
                    boolean written = write(data.readString(), data.createByteArray(), data.readInt(), data.readInt());
                    reply.writeNoException();
                    reply.writeInt(written ? 1 : 0);
                    return true;
                case TRANSACTION_setSlaveAddress:
            }
            // Reached only from the setSlaveAddress case, whose label has no body; a case added
            // after it needs its own return.
            data.enforceInterface(DESCRIPTOR);
            boolean addressSet = setSlaveAddress(data.readString(), data.readInt());
            reply.writeNoException();
            reply.writeInt(addressSet ? 1 : 0);
            return true;
        }

        private static class Proxy implements II2CService {
            private IBinder mRemote;

            Proxy(IBinder remote) {
                this.mRemote = remote;
            }

            public IBinder asBinder() {
                return this.mRemote;
            }

            public boolean close(String device)
                    throws RemoteException {
                // Returns true for a nonzero reply and false for zero; if transact or
                // readException throws, the exception propagates and the final return is not
                // reached.
                boolean success = true;
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeString(device);
                    this.mRemote.transact(TRANSACTION_close, data, reply, 0);
                    reply.readException();
                    int status = reply.readInt();
                    if (status != 0) {
                        return success;
                    }
                    success = false;
                } finally {
                    reply.recycle();
                    data.recycle();
                }
                return success;
            }

            public String getInterfaceDescriptor() {
                return DESCRIPTOR;
            }

            public boolean open(String device, int flags)
                    throws RemoteException {
                boolean success = true;
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeString(device);
                    data.writeInt(flags);
                    this.mRemote.transact(TRANSACTION_open, data, reply, 0);
                    // An exception reported by the service is rethrown here, before the status int
                    // is read.
                    reply.readException();
                    int status = reply.readInt();
                    if (status != 0) {
                        return success;
                    }
                    success = false;
                } finally {
                    reply.recycle();
                    data.recycle();
                }
                return success;
            }

            public int read(String device, byte[] buffer, int length)
                    throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeString(device);
                    // A null buffer is sent as length -1, so the Stub passes null to the
                    // implementation.
                    if (buffer == null) {
                        data.writeInt(-1);
                    } else {
                        data.writeInt(buffer.length);
                    }
                    // The requested length is separate from the buffer size and is written after
                    // it.
                    data.writeInt(length);
                    this.mRemote.transact(TRANSACTION_read, data, reply, 0);
                    reply.readException();
                    int result = reply.readInt();
                    // Copies the returned bytes into the caller's own buffer; readByteArray
                    // expects the same length that was sent.
                    reply.readByteArray(buffer);
                    return result;
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            public boolean setSlaveAddress(String device, int address)
                    throws RemoteException {
                boolean success = true;
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeString(device);
                    // The address goes after the device name, the order onTransact reads them in.
                    data.writeInt(address);
                    this.mRemote.transact(TRANSACTION_setSlaveAddress, data, reply, 0);
                    reply.readException();
                    int status = reply.readInt();
                    if (status != 0) {
                        return success;
                    }
                    success = false;
                } finally {
                    reply.recycle();
                    data.recycle();
                }
                return success;
            }

            public boolean write(String device, byte[] buffer, int offset, int length)
                    throws RemoteException {
                boolean success = true;
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeString(device);
                    // The whole array is sent; offset and length travel after it as separate ints.
                    data.writeByteArray(buffer);
                    data.writeInt(offset);
                    data.writeInt(length);
                    this.mRemote.transact(TRANSACTION_write, data, reply, 0);
                    reply.readException();
                    int status = reply.readInt();
                    if (status != 0) {
                        return success;
                    }
                    success = false;
                } finally {
                    reply.recycle();
                    data.recycle();
                }
                return success;
            }
        }
    }
}
