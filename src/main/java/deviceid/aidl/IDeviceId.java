/*
 * Binder interface to a remote device id service: getId returns an id string and isSupported
 * reports support. Stub.asInterface returns the local object when the binder lives in this process
 * and otherwise wraps the binder in Proxy, which writes the interface descriptor, calls transact
 * with a fixed code and reads the reply. When transact returns false and a default implementation
 * is set, the call goes to that instead.
 */
package deviceid.aidl;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface IDeviceId extends IInterface {
    
    String getId() throws RemoteException;
    boolean isSupported() throws RemoteException;

    
    abstract class Stub extends Binder implements IDeviceId {
        
        public static IDeviceId asInterface(IBinder iBinder) {
            if (iBinder == null) {
                return null;
            }
            // A binder in this process answers with its local object for this descriptor; a remote
            // binder gives null, which leads to a Proxy.
            IInterface localInterface = iBinder.queryLocalInterface("com.zui.deviceidservice.IDeviceidInterface");

            if (localInterface == null || !(localInterface instanceof IDeviceId)) {
                return new Proxy(iBinder);
            }
            return (IDeviceId) localInterface;
        }

        public static IDeviceId getDefaultImpl() {
            return Proxy.sDefaultImpl;
        }

        // Forwards the calls to the remote device id service over the binder
        private static class Proxy implements IDeviceId {
            /**
             * Fallback for transactions the remote side does not handle; while it is null, the
             * reply is read even when transact returns false.
             */
            public static IDeviceId sDefaultImpl;
            private IBinder remote;

            Proxy(IBinder iBinder) {
                this.remote = iBinder;
            }

            @Override
            public String getId() throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    // The token lets the remote side check that the caller uses the same
                    // descriptor before handling the call.
                    data.writeInterfaceToken("com.zui.deviceidservice.IDeviceidInterface");
                    // Code 1 must match the service's number for this call; readException first
                    // rethrows any exception the service wrote into the reply.
                    if (this.remote.transact(1, data, reply, 0) || Stub.getDefaultImpl() == null) {
                        reply.readException();
                        return reply.readString();
                    }
                    return Stub.getDefaultImpl().getId();
                } finally {
                    // Both parcels return to the pool on every path, including the delegated call.
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public IBinder asBinder() {
                return this.remote;
            }

            @Override
            public boolean isSupported() throws RemoteException {
                boolean supported;
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken("com.zui.deviceidservice.IDeviceidInterface");
                    if (this.remote.transact(3, data, reply, 0) || Stub.getDefaultImpl() == null) {
                        reply.readException();
                        // The boolean travels as an int, and any non-zero value means true.
                        if (reply.readInt() != 0) {
                            supported = true;
                        } else {
                            supported = false;
                        }
                        return supported;
                    }
                    return Stub.getDefaultImpl().isSupported();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }
        }
    }
}
