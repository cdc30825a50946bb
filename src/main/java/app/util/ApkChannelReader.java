/*
 * Finds a channel string stored in the installed APK: the APK path comes from the activity's
 * application info, and ApkChannelUtil's V2 reader is tried before its V1 reader.
 */
package app.util;

import android.app.Activity;
import android.content.pm.ApplicationInfo;

import java.io.File;

import channel.ApkChannelUtil;

public class ApkChannelReader {

    /**
     * Returns null when the application info is null or the lookup throws anything.
     */
    private static String getApkPath(Activity activity) {
        try {
            ApplicationInfo info = activity.getApplicationInfo();
            if (info == null) {
                return null;
            }
            return info.sourceDir;
        } catch (Throwable e) {
            e.printStackTrace();
        }
        return null;
    }

    public static String getApkChannel(Activity activity) {
        String path = getApkPath(activity);
        File apkFile = new File(path);
        return readChannelFromApk(apkFile);
    }
    private static String readChannelFromApk(File file) {
        String channel = ApkChannelUtil.readV2Channel(file);
        // The V1 reader runs only on a null result, so an empty string from the V2 reader is
        // returned as is.
        if (channel == null) {
            channel = ApkChannelUtil.readV1Channel(file);
        }
        return channel;
    }
}
