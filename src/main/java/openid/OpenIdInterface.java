/*
 * Binder interface that asks a separate service for an open id, given a package name, signature
 * and type. asInterface returns the service's own object when that object is in the same process.
 * Otherwise asInterface wraps the binder in OpenIdProxy, which marshals the call into a Parcel and
 * sends it as transaction 1.
 */
package openid;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface OpenIdInterface extends IInterface {

  String getOpenId(String packageName, String signature, String type) throws RemoteException;

  public abstract static class OpenIdStub extends Binder implements OpenIdInterface {

    public static OpenIdInterface asInterface(IBinder iBinder) {
      // A null binder gives null instead of a proxy.
      if (iBinder == null) {
        return null;
      } else {
        IInterface localInterface = iBinder.queryLocalInterface("com.heytap.openid.IOpenID");
        // queryLocalInterface finds an object only within the same process; otherwise calls go
        // through a new proxy around the binder.
        return localInterface != null && localInterface instanceof OpenIdInterface ? (OpenIdInterface)localInterface : new OpenIdProxy(iBinder);
      }
    }

    public static OpenIdInterface getDefaultImpl() {
      return OpenIdProxy.defaultImpl;
    }

    private static class OpenIdProxy implements OpenIdInterface {
      private IBinder remote;
      public static OpenIdInterface defaultImpl;

      OpenIdProxy(IBinder binder) {
        this.remote = binder;
      }

      @Override
      public IBinder asBinder() {
        return this.remote;
      }

      @Override
      public String getOpenId(String packageName, String signature, String type) throws RemoteException {
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();

        try {
          // The token lets the receiving side check which interface is called; the three strings
          // follow in parameter order.
          data.writeInterfaceToken("com.heytap.openid.IOpenID");
          data.writeString(packageName);
          data.writeString(signature);
          data.writeString(type);
          // fall back to the default implementation when the remote call is not handled
          if (!this.remote.transact(1, data, reply, 0) && OpenIdStub.getDefaultImpl() != null) {
            return OpenIdStub.getDefaultImpl().getOpenId(packageName, signature, type);
          } else {
            // readException rethrows any exception the remote side wrote, before the string result
            // is read.
            reply.readException();
            return reply.readString();
          }
        } finally {
          // Both parcels are recycled on every path, including when the call throws.
          reply.recycle();
          data.recycle();
        }
      }
    }
  }
}
