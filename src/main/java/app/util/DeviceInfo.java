/*
 * Picks a device identifier and saves it in the SJHY_DEVICE_ID preferences, so later calls return
 * the saved value. initOaid fetches the OAID asynchronously into a field and calls back on
 * success, error or setup failure. getDeviceId reads that field, so calling it before the callback
 * fires moves on to the Android ID or a random UUID, and that value stays saved.
 */
package app.util;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.provider.Settings;
import android.util.Log;

import app.common.UiUtil;
import app.callback.AgreementCallback;
import java.util.UUID;
import oaid.OaidCallback;
import oaid.OaidHelper;
import oaid.OaidSdk;

public class DeviceInfo {
    public static DeviceInfo instance;
    public String androidId = "";

    public String oaid = "";

    /**
     * Keeps the Android ID in the field once read; an empty value is read again on the next call.
     */
    private String getAndroidId(Activity activity){

        if(UiUtil.isEmpty(androidId)){
            androidId = Settings.System.getString(activity.getContentResolver(), "android_id");
        }
        Log.d("HYGameDeviceInfo", "getDeviceId ----- androidId = " + androidId);

        return androidId;
    }

    public static DeviceInfo getInstance(){
        if(instance == null){
            instance = new DeviceInfo();
        }
        return instance;
    }

    /**
     * 优先使用缓存的device id，其次oaid，oaid获取不到兜底用android id，最后用随机UUID
     */
    public String getDeviceId(Activity activity){
        // The stored text "0" doubles as the default, meaning nothing has been saved yet.
        SharedPreferences dataSp = activity.getSharedPreferences("SJHY_DEVICE_ID", Context.MODE_PRIVATE);
        String result = dataSp.getString("device_id", "0");
        if (!"0".equals(result)) {
            Log.d("HYGameDeviceInfo", "getDeviceId ----- device_id = " + result);
            return result;
        }

        // Rejects an empty OAID or one that holds a run of ten zeros once dashes are removed.
        if(oaid != null && !oaid.isEmpty() && !(oaid.replace("-","").contains("0000000000"))){
            result = oaid;
            SharedPreferences.Editor editor = dataSp.edit();
            editor.putString("device_id", result);
            editor.apply();
            Log.d("HYGameDeviceInfo", "getDeviceId ----- oaid = " + result);
            return result;
        }

        result = getAndroidId(activity);
        if(result != null && !result.isEmpty() && !(result.replace("-","").contains("0000000000"))) {
            SharedPreferences.Editor editor = dataSp.edit();
            editor.putString("device_id", result);
            editor.apply();
            Log.d("HYGameDeviceInfo", "getDeviceId ----- android_id = " + result);
            return result;
        }

        // Last resort; the UUID is saved, so it remains the device id on every later call.
        result = UUID.randomUUID().toString();
        SharedPreferences.Editor editor = dataSp.edit();
        editor.putString("device_id", result);
        editor.apply();

        return result;
    }

    /**
     * On error or on an exception thrown during setup, the field is reset to empty before the
     * callback runs, so getDeviceId falls through to the next source.
     */
    public void initOaid(Activity activity, AgreementCallback callback){
        Log.d("HYGameDeviceInfo", "HYGame使用Kxdoaid initOaid");

        try{
            Log.d("HYGameDeviceInfo", "HYGame使用三方oaid getOaid");
            OaidSdk.init();
            Log.d("HYGameDeviceInfo", "HYGame oaid_supported = " + OaidHelper.isSupported(activity));
            OaidHelper.getOaid(activity, new OaidCallback() {
                @Override
                public void onComplete(String _oaid) {
                    oaid = _oaid;

                    Log.d("HYGameDeviceInfo", "HYGame 异步 onOAIDGetComplete = " + oaid);
                    callback.onComplete();
                }

                @Override
                public void onError(Exception e) {
                    Log.d("HYGameDeviceInfo", "HYGame 异步 onOAIDGetError = " + e.toString());
                    oaid = "";
                    callback.onComplete();
                }
            });

        }catch (Exception e){
            Log.d("HYGameDeviceInfo", "HYGame getOaid exception, " + e.toString());
            oaid = "";
            callback.onComplete();
        }
    }
}
