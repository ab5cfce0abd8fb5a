package device.common;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * Binder callback handed to IExGpioService.registerCallback; the descriptor string must match on
 * both sides or enforceInterface rejects the call.
 */
public interface IExGpioInterruptCallback extends IInterface {
    void onChanged(int value)
            throws RemoteException;

    public static abstract class Stub extends Binder implements IExGpioInterruptCallback {
        private static final String DESCRIPTOR = "device.common.IExGpioInterruptCallback";
        /**
         * Wire code; it must stay 1, because the Proxy passes the literal 1 to transact.
         */
        static final int TRANSACTION_onChanged = 1;

        public Stub() {
            // Lets queryLocalInterface return this object, so callers in the same process skip
            // marshalling.
            attachInterface(this, "device.common.IExGpioInterruptCallback");
        }

        public static IExGpioInterruptCallback asInterface(IBinder binder) {
            // A null binder yields a null callback rather than a Proxy around nothing.
            if (binder == null) {
                return null;
            }
            IInterface localInterface = binder.queryLocalInterface("device.common.IExGpioInterruptCallback");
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
                // IBinder.INTERFACE_TRANSACTION answers a descriptor query without checking the
                // token.
                case 1598968902:
                    reply.writeString("device.common.IExGpioInterruptCallback");
                    return true;
                // The last case has no body and leaves the switch, so the code below handles code
                // 1; a case added after it needs its own return.
                case 1:
            }
            data.enforceInterface("device.common.IExGpioInterruptCallback");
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
                return "device.common.IExGpioInterruptCallback";
            }

            public void onChanged(int value)
                    throws RemoteException {
                Parcel data = Parcel.obtain();
                try {
                    data.writeInterfaceToken("device.common.IExGpioInterruptCallback");
                    data.writeInt(value);
                    // one-way call, no reply parcel
                    this.mRemote.transact(1, data, null, 1);
                    return;
                } finally {
                    data.recycle();
                }
            }
        }
    }
}
