/*
 * Binder interface for a GPIO service: enabling it, setting a pin's direction, edge and value,
 * reading pin values, and registering interrupt callbacks. Stub is the service side. Its
 * onTransact matches the transaction code, checks the interface token and reads the arguments in
 * the order Proxy wrote them. It then calls the subclass's implementation and writes a
 * no-exception marker followed by the result. Proxy is the client side: each method writes the
 * token and arguments, sends a blocking transaction, rethrows any exception the service reported
 * and reads back one int. Booleans travel as ints, 1 for true and 0 for false, and any nonzero int
 * is read back as true.
 */
package device.common;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface IExGpioService extends IInterface {
    public int getValue(int gpio)
            throws RemoteException;

    public boolean isEnabled()
            throws RemoteException;

    public boolean registerCallback(IExGpioInterruptCallback callback)
            throws RemoteException;

    public int setEdge(int gpio, int edge)
            throws RemoteException;

    public boolean setEnabled(boolean enabled)
            throws RemoteException;

    public int setInputDirection(int gpio, int mode)
            throws RemoteException;

    public int setOutputDirection(int gpio, int mode)
            throws RemoteException;

    public int setValue(int gpio, int value)
            throws RemoteException;

    public boolean unregisterCallback(IExGpioInterruptCallback callback)
            throws RemoteException;

    public static abstract class Stub extends Binder implements IExGpioService {
        /**
         * Token written first into every request parcel by Proxy and checked by enforceInterface
         * in each case of onTransact.
         */
        private static final String DESCRIPTOR = "device.common.IExGpioService";
        /**
         * These codes are the wire contract, not declaration order. The Proxy and onTransact both
         * use them, and the service on the other side must use the same numbers.
         */
        static final int TRANSACTION_getValue = 6;
        static final int TRANSACTION_isEnabled = 1;
        static final int TRANSACTION_registerCallback = 8;
        static final int TRANSACTION_setEdge = 7;
        static final int TRANSACTION_setEnabled = 2;
        static final int TRANSACTION_setInputDirection = 3;
        static final int TRANSACTION_setOutputDirection = 4;
        static final int TRANSACTION_setValue = 5;
        static final int TRANSACTION_unregisterCallback = 9;

        public Stub() {
            // Registers this object under DESCRIPTOR, so an in-process caller of asInterface gets
            // it back without parceling.
            attachInterface(this, DESCRIPTOR);
        }

        /**
         * Returns null for a null binder, the local implementation when the binder belongs to a
         * Stub in this process, and a Proxy otherwise.
         */
        public static IExGpioService asInterface(IBinder binder) {
            if (binder == null) {
                return null;
            }
            // queryLocalInterface yields an object only when the binder is a Stub in this process
            // that was registered under the same descriptor.
            IInterface localInterface = binder.queryLocalInterface(DESCRIPTOR);
            if ((localInterface != null) && ((localInterface instanceof IExGpioService))) {
                return (IExGpioService) localInterface;
            }
            return new Proxy(binder);
        }

        public IBinder asBinder() {
            return this;
        }

        public boolean onTransact(int code, Parcel data, Parcel reply, int flags)
                throws RemoteException {
            switch (code) {
                default:
                    // Codes this stub does not define go to Binder's default handling.
                    return super.onTransact(code, data, reply, flags);
                case INTERFACE_TRANSACTION:
                    // Answers the framework's interface query with the descriptor, without a token
                    // check.
                    reply.writeString(DESCRIPTOR);
                    return true;
                case TRANSACTION_isEnabled:
                    // Each case checks the token first; a mismatch throws before any argument is
                    // read or the implementation runs.
                    data.enforceInterface(DESCRIPTOR);
                    boolean enabled = isEnabled();
                    // writeNoException must come before the result, because Proxy calls
                    // readException before readInt; without the marker Proxy would misread the
                    // result.
                    reply.writeNoException();
                    reply.writeInt(enabled ? 1 : 0);
                    return true;
                case TRANSACTION_setEnabled:
                    data.enforceInterface(DESCRIPTOR);
                    // Any nonzero int from the caller is taken as true, so 1 and 2 both enable.
                    boolean enabledSet = setEnabled(data.readInt() != 0);
                    reply.writeNoException();
                    reply.writeInt(enabledSet ? 1 : 0);
                    return true;
                case TRANSACTION_setInputDirection:
                    data.enforceInterface(DESCRIPTOR);
                    // Java evaluates the two readInt calls left to right, so gpio is read first
                    // and mode second, the order Proxy writes them; swapping the writes on either
                    // side would swap the parameters.
                    int inputResult = setInputDirection(data.readInt(), data.readInt());
                    reply.writeNoException();
                    reply.writeInt(inputResult);
                    return true;
                case TRANSACTION_setOutputDirection:
                    data.enforceInterface(DESCRIPTOR);
                    int outputResult = setOutputDirection(data.readInt(), data.readInt());
                    reply.writeNoException();
                    reply.writeInt(outputResult);
                    return true;
                case TRANSACTION_setValue:
                    data.enforceInterface(DESCRIPTOR);
                    // The service's int result is passed back unchanged; this stub gives it no
                    // meaning of its own.
                    int valueResult = setValue(data.readInt(), data.readInt());
                    reply.writeNoException();
                    reply.writeInt(valueResult);
                    return true;
                case TRANSACTION_getValue:
                    data.enforceInterface(DESCRIPTOR);
                    int value = getValue(data.readInt());
                    reply.writeNoException();
                    reply.writeInt(value);
                    return true;
                case TRANSACTION_setEdge:
                    data.enforceInterface(DESCRIPTOR);
                    // The edge argument is passed through as a raw int, with no range check here.
                    int edgeResult = setEdge(data.readInt(), data.readInt());
                    reply.writeNoException();
                    reply.writeInt(edgeResult);
                    return true;
                case TRANSACTION_registerCallback:
                    data.enforceInterface(DESCRIPTOR);
                    // The received binder is wrapped by the callback Stub's asInterface, so the
                    // implementation gets a local object or a callback Proxy; a null binder sent
                    // by the client arrives as null.
                    boolean registered = registerCallback(IExGpioInterruptCallback.Stub.asInterface(data.readStrongBinder()));
                    reply.writeNoException();
                    reply.writeInt(registered ? 1 : 0);
                    return true;
                // The last case has no body and falls out of the switch into the code below; a case
                // added after it needs its own return.
                case TRANSACTION_unregisterCallback:
            }
            // Reached only from the unregisterCallback case, whose label has no body; it is
            // handled the same way as registration.
            data.enforceInterface(DESCRIPTOR);
            boolean unregistered = unregisterCallback(IExGpioInterruptCallback.Stub.asInterface(data.readStrongBinder()));
            reply.writeNoException();
            reply.writeInt(unregistered ? 1 : 0);
            return true;
        }

        private static class Proxy implements IExGpioService {
            /**
             * Binder of the remote service; asBinder returns it rather than this Proxy.
             */
            private IBinder mRemote;

            Proxy(IBinder remote) {
                this.mRemote = remote;
            }

            public IBinder asBinder() {
                return this.mRemote;
            }

            /**
             * Blocking call: flags 0 makes transact wait until the service has filled reply.
             */
            public int getValue(int gpio)
                    throws RemoteException {
                // Both parcels come from Android's pool and are recycled in finally, even when
                // transact or readException throws.
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeInt(gpio);
                    this.mRemote.transact(TRANSACTION_getValue, data, reply, 0);
                    // If the service wrote an exception instead of the no-exception marker, it is
                    // rethrown here; the int result is read only after that check.
                    reply.readException();
                    int result = reply.readInt();
                    return result;
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            /**
             * Reports the same descriptor the Stub uses, without a round trip.
             */
            public String getInterfaceDescriptor() {
                return DESCRIPTOR;
            }

            public boolean isEnabled()
                    throws RemoteException {
                // success starts true and is cleared only when the status is zero, so any nonzero
                // reply returns true.
                boolean success = true;
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    this.mRemote.transact(TRANSACTION_isEnabled, data, reply, 0);
                    reply.readException();
                    int status = reply.readInt();
                    if (status != 0) {
                        return success;
                    }
                    success = false;
                    return success;
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            public boolean registerCallback(IExGpioInterruptCallback callback)
                    throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    // A null callback is sent as a null binder; otherwise the callback's own
                    // binder goes across, so the service can call it.
                    data.writeStrongBinder(callback != null ? callback.asBinder() : null);
                    this.mRemote.transact(TRANSACTION_registerCallback, data, reply, 0);
                    reply.readException();
                    return reply.readInt() != 0;
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            public int setEdge(int gpio, int edge)
                    throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeInt(gpio);
                    data.writeInt(edge);
                    this.mRemote.transact(TRANSACTION_setEdge, data, reply, 0);
                    reply.readException();
                    int result = reply.readInt();
                    return result;
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            public boolean setEnabled(boolean enabled)
                    throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    // Encodes the flag as 1 or 0 to match the Stub's readInt() != 0 check.
                    data.writeInt(enabled ? 1 : 0);
                    this.mRemote.transact(TRANSACTION_setEnabled, data, reply, 0);
                    reply.readException();
                    // Any nonzero reply counts as true.
                    return reply.readInt() != 0;
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            public int setInputDirection(int gpio, int mode)
                    throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    // gpio must be written before mode to match the read order in onTransact.
                    data.writeInt(gpio);
                    data.writeInt(mode);
                    this.mRemote.transact(TRANSACTION_setInputDirection, data, reply, 0);
                    reply.readException();
                    int result = reply.readInt();
                    return result;
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            public int setOutputDirection(int gpio, int mode)
                    throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeInt(gpio);
                    data.writeInt(mode);
                    this.mRemote.transact(TRANSACTION_setOutputDirection, data, reply, 0);
                    reply.readException();
                    int result = reply.readInt();
                    return result;
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            public int setValue(int gpio, int value)
                    throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeInt(gpio);
                    // value follows gpio, the order onTransact reads them in.
                    data.writeInt(value);
                    this.mRemote.transact(TRANSACTION_setValue, data, reply, 0);
                    reply.readException();
                    int result = reply.readInt();
                    return result;
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            public boolean unregisterCallback(IExGpioInterruptCallback callback)
                    throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    // Sends the callback's binder exactly as registerCallback does, with null sent
                    // as a null binder.
                    data.writeStrongBinder(callback != null ? callback.asBinder() : null);
                    this.mRemote.transact(TRANSACTION_unregisterCallback, data, reply, 0);
                    reply.readException();
                    // The result is read only after readException, as in every other method here.
                    return reply.readInt() != 0;
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }
        }
    }
}
