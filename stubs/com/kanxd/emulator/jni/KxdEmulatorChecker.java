// Stand-in for the native emulator check library, which can't be had here: decides from the
// android.os.Build fields an emulator image reports.
package com.kanxd.emulator.jni;

import android.content.Context;
import android.os.Build;

public class KxdEmulatorChecker {

    /** True when this looks like an emulator. */
    public static boolean a(Context context) {
        String fingerprint = String.valueOf(Build.FINGERPRINT);
        String model = String.valueOf(Build.MODEL);
        String hardware = String.valueOf(Build.HARDWARE);
        String product = String.valueOf(Build.PRODUCT);
        return fingerprint.startsWith("generic") || fingerprint.startsWith("unknown")
                || model.contains("Emulator") || model.contains("Android SDK built for")
                || hardware.contains("goldfish") || hardware.contains("ranchu")
                || product.startsWith("sdk") || product.contains("emulator");
    }
}
