/*
 * Static lookups of app identity and settings: manifest meta-data values, version and package
 * name, values from XML files in assets through XmlConfigReader, a channel picked from several
 * sources in a fixed order, and signing-certificate key hashes. No field is kept, so each call
 * reads its source again.
 */
package app.util;

import android.app.Activity;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.util.Log;

import com.sjjh.vasdolly.helper.ChannelReaderUtil;

import hume.HumeChannelHelper;
import turbo.TurboChannelHelper;

public class AppInfo {

    /**
     * Reads meta-data key GGOD_APPID and gives empty text when the key or the whole meta-data
     * bundle is absent, or "appid_exception" if the package is not found. Non-string values go
     * through String.valueOf, so an integer 123 in the manifest comes back as "123".
     */
    public static String getAppIdFromManifest(Activity activity) {
        String pkgName = activity.getPackageName();

        ApplicationInfo appInfo;
        String appid = "";
        try {
            appInfo = activity.getPackageManager().getApplicationInfo(pkgName, PackageManager.GET_META_DATA);
            Object value = appInfo.metaData == null ? null : appInfo.metaData.get("GGOD_APPID");
            if(value!=null)
                appid = String.valueOf(value);
            return appid;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
            appid = "appid_exception";
        }
        return appid;
    }

    /**
     * Same lookup as getAppIdFromManifest for key GGOD_APPSECRET, with "appsecret_exception" when
     * the package is not found.
     */
    public static String getAppSecretFromManifest(Activity activity) {
        String pkgName = activity.getPackageName();

        ApplicationInfo appInfo;
        String appsecret = "";
        try {
            appInfo = activity.getPackageManager().getApplicationInfo(pkgName, PackageManager.GET_META_DATA);
            Object value = appInfo.metaData == null ? null : appInfo.metaData.get("GGOD_APPSECRET");
            if(value!=null)
                appsecret = String.valueOf(value);
            return appsecret;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
            appsecret = "appsecret_exception";
        }
        return appsecret;
    }

    /**
     * Flag 0 asks for no extra package details; returns null if the package lookup fails.
     */
    public static String getVersionName(Context context) {
        PackageInfo packageInfo = null;
        try {
            packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
            return null;
        }
        return packageInfo.versionName;
    }

    public static String getPackageName(Context context) {
        return context.getPackageName();
    }

    /**
     * Null when the asset file or the JuHe_AppId tag is missing, as XmlConfigReader returns.
     */
    public static String getJuheAppId(Activity activity){
        return XmlConfigReader.readXmlValue(activity, "juhe_config.xml", "JuHe_AppId");
    }

    /**
     * General form of the manifest lookups above, except that a missing package also gives empty
     * text instead of a marker string.
     */
    public static String getMetaDataValue(Context context, String key) {
        String pkgName = context.getPackageName();

        ApplicationInfo appInfo;
        String value = "";
        try {
            appInfo = context.getPackageManager().getApplicationInfo(pkgName, PackageManager.GET_META_DATA);
            Object rawValue = appInfo.metaData == null ? null : appInfo.metaData.get(key);
            if(rawValue != null)
                value = String.valueOf(rawValue);
            return value;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
            value = "";
        }
        return value;
    }

    /**
     * Tries each source in turn and returns the first non-empty answer: HumeChannelHelper, the APK
     * channel from ApkChannelReader, TurboChannelHelper, StringHolder, then ChannelReaderUtil.
     * When every source comes back null or empty, the result is "0".
     */
    public static String getChannel(Activity activity) {
        String channel = HumeChannelHelper.getChannel(activity);
        Log.d("kxd","HYGame HumeSDK.getChannel = " + channel);
        if(channel != null && !channel.isEmpty()){
            return channel;
        }

        channel = ApkChannelReader.getApkChannel(activity);
        Log.d("kxd","HYGame Tencent.getChannel = " + channel);
        if(channel != null && !channel.isEmpty()){
            return channel;
        }

        channel = TurboChannelHelper.getChannel(activity);
        Log.d("kxd","HYGame ks TurboHelper.getChannel = " + channel);
        if(channel != null && !channel.isEmpty()){
            return channel;
        }

        channel = StringHolder.getValue();
        Log.d("kxd","HYGame huawei channel = " + channel);
        if(channel != null && !channel.isEmpty()){
            return channel;
        }

        // This last source is also rejected when it gives the literal text "null", which the
        // earlier checks accept.
        channel = ChannelReaderUtil.getChannel(activity, -2012129796);
        Log.d("kxd","HYGame promoteId = " + channel);
        if (channel != null && !channel.equals("") && !channel.equals("null")) {
            return channel;
        }

        return "0";
    }

    public static boolean isYunPayOpen(Activity activity) {
        // True only for the exact text "true"; a missing file or tag gives false.
        String yunPay = XmlConfigReader.readXmlValue(activity, "channel_config.xml", "Yun_Pay_Open");
        return yunPay != null && yunPay.equals("true");
    }

    /**
     * Only the exact text "true" in JuHe_Landscape means landscape. A missing file or tag gives
     * false.
     */
    public static boolean isLandscape(Activity activity) {
        String landscape = XmlConfigReader.readXmlValue(activity, "juhe_config.xml", "JuHe_Landscape");
        boolean isLandscape = "true".equals(landscape);
        Log.d("kxd", "isLandscape = " + isLandscape);
        return isLandscape;
    }

    /**
     * Logs (tag "kxd") the Base64 SHA hash of each certificate this app is signed with, the key
     * hash a sign-in service is registered with. Failures are logged, never thrown.
     */
    public static void printKeyHash(Context context) {
        try {
            PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(), PackageManager.GET_SIGNATURES);
            if (info.signatures == null || info.signatures.length == 0) {
                Log.d("kxd", "printKeyHash: no signatures");
                return;
            }
            for (android.content.pm.Signature signature : info.signatures) {
                // A new digest for each certificate, so each logged hash covers exactly one
                // certificate.
                java.security.MessageDigest md = java.security.MessageDigest.getInstance("SHA");
                md.update(signature.toByteArray());
                Log.d("kxd", "KeyHash: " + android.util.Base64.encodeToString(md.digest(), android.util.Base64.NO_WRAP));
            }
        } catch (Exception e) {
            Log.d("kxd", "printKeyHash failed: " + e);
        }
    }

}
