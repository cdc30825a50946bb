// Stand-in for the carrier one-key sign-in SDK, which can't be had here. There is no carrier
// gateway: init succeeds (1000) for a non-empty app id, and sign-in answers with the SIM's own
// number (TelephonyManager line 1 of the context given at init), masked, and a fresh token, or
// fails when the device has no number. Callbacks are posted to the main looper, as from an
// asynchronous SDK.
package com.chuanglan.shanyan_sdk;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.util.Log;

import com.chuanglan.shanyan_sdk.listener.CheckVerifyListener;
import com.chuanglan.shanyan_sdk.listener.InitListener;
import com.chuanglan.shanyan_sdk.listener.LoginAuthListener;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.UUID;

public class OneKeyLoginManager {

    private static final int SUCCESS = 1000;
    private static final int FAILED = 1001;

    private static OneKeyLoginManager instance;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private Context context;
    private boolean debug;
    private AuthUIConfig config;

    public static synchronized OneKeyLoginManager getInstance() {
        if (instance == null) {
            instance = new OneKeyLoginManager();
        }
        return instance;
    }

    public void setDebug(boolean debug) {
        this.debug = debug;
    }

    public void init(Context context, String appId, final InitListener listener) {
        final boolean ok = appId != null && appId.length() > 0;
        this.context = ok ? context : null;
        log("init appId = " + appId + ", ok = " + ok);
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                listener.getInitStatus(ok ? SUCCESS : FAILED, ok ? "init ok" : "empty app id");
            }
        });
    }

    /**
     * The config is kept but never read, since this stub shows no auth page; in the real SDK this
     * call sets how its sign-in page looks.
     */
    public void setAuthThemeConfig(AuthUIConfig config) {
        this.config = config;
    }

    public void checkVerifyEnable(final CheckVerifyListener listener) {
        final String number = phoneNumber();
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (number == null) {
                    listener.getCheckResult(FAILED, message("no phone number on this device"));
                } else {
                    listener.getCheckResult(SUCCESS, message("ok"));
                }
            }
        });
    }

    public void loginAuth(final LoginAuthListener listener) {
        final String number = phoneNumber();
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (number == null) {
                    listener.getLoginAuthFailed(FAILED, message("no phone number on this device"));
                    return;
                }
                String result;
                try {
                    JSONObject data = new JSONObject();
                    data.put("maskNumber", mask(number));
                    // A random UUID fills the token field, so no server can trade it for the phone
                    // number, unlike the carrier token of a real one-key sign-in.
                    data.put("token", UUID.randomUUID().toString());
                    data.put("operatorType", operator());
                    data.put("accessCode", UUID.randomUUID().toString());
                    result = new JSONObject().put("data", data).toString();
                } catch (JSONException e) {
                    listener.getLoginAuthFailed(FAILED, message(e.toString()));
                    return;
                }
                listener.getLoginAuthSuccess(result);
            }
        });
    }

    /** The stand-in shows no auth page, so there is nothing to close. */
    public void finishAuthActivity() {
        log("finishAuthActivity");
    }

    /** The SIM's number without a +86 prefix, or null when not initialised or none is known. */
    private String phoneNumber() {
        try {
            TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            String number = tm.getLine1Number();
            if (number != null && number.startsWith("+86")) {
                number = number.substring(3);
            }
            return number == null || number.length() < 7 ? null : number;
        } catch (Exception e) {
            log("no phone number: " + e);
            return null;
        }
    }

    private String operator() {
        try {
            TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            return tm.getSimOperator() == null ? "" : tm.getSimOperator();
        } catch (Exception e) {
            return "";
        }
    }

    private static String mask(String number) {
        return number.substring(0, 3) + "****" + number.substring(number.length() - 4);
    }

    private static String message(String text) {
        try {
            return new JSONObject().put("message", text).toString();
        } catch (JSONException e) {
            return "{}";
        }
    }

    private void log(String text) {
        if (debug) {
            Log.d("OneKeyLoginManager", text);
        }
    }
}
