/*
 * Binder plumbing for a one-method callback that carries a single int across processes. Stub is
 * the receiving side: a subclass implements onChanged, and onTransact unpacks incoming calls and
 * invokes it. asInterface turns an IBinder into a usable callback. It returns the local object
 * when the binder lives in this process. Otherwise it wraps the binder in Proxy, which packs the
 * value into a parcel and sends it one-way without waiting for a reply.
 */
package device.common;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface IExGpioInterruptCallback extends IInterface {
    void onChanged(int value)
            throws RemoteException;

    public static abstract class Stub extends Binder implements IExGpioInterruptCallback {
        /**
         * Interface token that Proxy writes and enforceInterface checks, so both sides must use
         * this exact string.
         */
        private static final String DESCRIPTOR = "device.common.IExGpioInterruptCallback";
        /**
         * Wire code; the service on the other side must use the same number.
         */
        static final int TRANSACTION_onChanged = 1;

        public Stub() {
            // Registers this object under DESCRIPTOR, so queryLocalInterface on the same binder
            // returns it directly instead of a Proxy.
            attachInterface(this, DESCRIPTOR);
        }

        public static IExGpioInterruptCallback asInterface(IBinder binder) {
            if (binder == null) {
                return null;
            }
            IInterface localInterface = binder.queryLocalInterface(DESCRIPTOR);
            if ((localInterface != null) && ((localInterface instanceof IExGpioInterruptCallback))) {
                return (IExGpioInterruptCallback) localInterface;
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
                    return super.onTransact(code, data, reply, flags);
                case INTERFACE_TRANSACTION:
                    reply.writeString(DESCRIPTOR);
                    return true;
                // The last case has no body and leaves the switch, so the code below handles
                // onChanged; a case added after it needs its own return.
                case TRANSACTION_onChanged:
            }
            // Throws before the payload is read if the parcel's interface token differs from
            // DESCRIPTOR.
            data.enforceInterface(DESCRIPTOR);
            onChanged(data.readInt());
            return true;
        }

        private static class Proxy implements IExGpioInterruptCallback {
            private IBinder mRemote;

            Proxy(IBinder remote) {
                this.mRemote = remote;
            }

            public IBinder asBinder() {
                return this.mRemote;
            }

            public String getInterfaceDescriptor() {
                return DESCRIPTOR;
            }

            public void onChanged(int value)
                    throws RemoteException {
                // The parcel comes from Android's pool and is recycled in finally, even when
                // transact throws.
                Parcel data = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeInt(value);
                    // one-way call, no reply parcel
                    this.mRemote.transact(TRANSACTION_onChanged, data, null, IBinder.FLAG_ONEWAY);
                    return;
                } finally {
                    data.recycle();
                }
            }
        }
    }
}
