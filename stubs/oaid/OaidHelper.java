// Stand-in for the device-id (OAID) SDK, which can't be had here. No vendor OAID service exists
// here, so the device is unsupported and getOaid reports an error (posted to the main looper, as
// from the asynchronous lookup); DeviceInfo then falls back to the Android id.
package oaid;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

public class OaidHelper {

    public static boolean isSupported(Context context) {
        return false;
    }

    public static void getOaid(Context context, final OaidCallback callback) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                callback.onError(new UnsupportedOperationException("no OAID service on this device"));
            }
        });
    }
}
