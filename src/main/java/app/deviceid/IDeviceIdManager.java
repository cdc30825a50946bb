/*
 * Describes a Binder interface for fetching a device identifier by key from another process.
 * asInterface returns the in-process object when the binder holds one registered under the
 * descriptor string. Otherwise it wraps the binder in a proxy that sends getIdentifier as
 * transaction code 2 and reads the reply string.
 */
package app.deviceid;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface IDeviceIdManager extends IInterface {
    String getIdentifier(String key) throws RemoteException;

    public abstract static class DeviceIdManagerStub extends Binder implements IDeviceIdManager {
        /**
         * Returns null for a null binder.
         */
        public static IDeviceIdManager asInterface(IBinder binder) {
            if (binder == null) {
                return null;
            } else {
                IInterface iInterface = binder.queryLocalInterface("com.coolpad.deviceidsupport.IDeviceIdManager");
                // The local object is used directly only when it also implements this interface;
                // any other binder gets a new proxy.
                return iInterface != null && iInterface instanceof IDeviceIdManager ? (IDeviceIdManager)iInterface : new DeviceIdManagerStub.DeviceIdManagerProxy(binder);
            }
        }

        /**
         * Returns the static sDefaultImpl, which is null until something assigns it.
         */
        public static IDeviceIdManager getDefaultImpl() {
            return DeviceIdManagerProxy.sDefaultImpl;
        }

        private static class DeviceIdManagerProxy implements IDeviceIdManager {
            public static IDeviceIdManager sDefaultImpl;
            private IBinder remote;

            DeviceIdManagerProxy(IBinder remote) {
                this.remote = remote;
            }

            @Override
            public IBinder asBinder() {
                return this.remote;
            }

            @Override
            public String getIdentifier(String key) throws RemoteException {
                // Both parcels are pooled objects and are recycled in the finally block on every
                // path, including exceptions.
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();

                try {
                    // The descriptor token must match the one the remote side checks before it
                    // reads the key.
                    data.writeInterfaceToken("com.coolpad.deviceidsupport.IDeviceIdManager");
                    data.writeString(key);
                    // When transact returns false and a default implementation exists, the call is
                    // forwarded to it. Otherwise any remote exception is rethrown by readException
                    // and the reply string is returned.
                    if (this.remote.transact(2, data, reply, 0) || DeviceIdManagerStub.getDefaultImpl() == null) {
                        reply.readException();
                        return reply.readString();
                    }

                    return DeviceIdManagerStub.getDefaultImpl().getIdentifier(key);
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }
        }
    }
}
