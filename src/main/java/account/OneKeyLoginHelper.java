/*
 * Wraps the Chuanglan (Shanyan) one-key login SDK around one shared instance. init reads the SDK
 * app id from manifest meta-data, initializes the SDK and records in SdkConfig.pnsLoginSupported
 * whether one-key login can be offered. Either bindAuth or loginAuth then opens the SDK auth page.
 * Each stores selected fields of the success JSON in this object's fields, which callers read
 * through the getters after the callback fires.
 */
package account;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

import com.chuanglan.shanyan_sdk.OneKeyLoginManager;
import com.chuanglan.shanyan_sdk.listener.CheckVerifyListener;
import com.chuanglan.shanyan_sdk.listener.InitListener;
import com.chuanglan.shanyan_sdk.listener.LoginAuthListener;

import org.json.JSONException;
import org.json.JSONObject;

import app.callback.AgreementCallback;
import app.callback.ResultCallback;
import app.common.SdkConfig;
import app.common.UiUtil;
import app.util.AppInfo;

/**
 * 创蓝一键登录SDK管理类
 */
public class OneKeyLoginHelper {

    /**
     * Shared instance; the auth results below live on it, so all callers see the latest flow's
     * values.
     */
    public static OneKeyLoginHelper instance;
    /**
     * SDK app id from the manifest, set by init.
     */
    private String appId;
    private String token;
    private String operatorType;
    private String accessCode;
    /**
     * Masked phone number; written by both auth flows, so it reflects whichever one succeeded
     * last.
     */
    private String maskedPhone;

    public static OneKeyLoginHelper getInstance() {
        if (instance == null) {
            instance = new OneKeyLoginHelper();
        }
        return instance;
    }

    /**
     * On success stores maskedPhone and token. On failure the callback gets the SDK's failure text
     * and the auth page is closed.
     */
    public void bindAuth(final Activity activity, final ResultCallback callback) {
        Log.d("chuanglan", "clPnsBindAuth ========== ");
        // Opens the SDK auth page; the listener receives either a failure code and text or the
        // success JSON.
        OneKeyLoginManager.getInstance().loginAuth(new LoginAuthListener() {
            @Override
            public void getLoginAuthFailed(int code, String result) {

                Log.d("chuanglan", "loginAuth code = " + code + ", msg = " + result);

                // The failure text is parsed only for logging; the callback receives the raw text
                // whether or not it parses.
                try {
                    JSONObject json = new JSONObject(result);
                    Log.d("chuanglan", "loginAuth failed");
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                Log.d("chuanglan", "loginAuth, onFailed");
                callback.onFailed(result);
                OneKeyLoginManager.getInstance().finishAuthActivity();
            }

            @Override
            public void getLoginAuthSuccess(String result) {

                Log.d("chuanglan", "loginAuth48 ==== " + result);

                JSONObject json = null;
                try {
                    // If the success text is not valid JSON, the exception is only printed: no
                    // callback is called and the auth page is not closed.
                    json = new JSONObject(result);
                    JSONObject data = json.optJSONObject("data");

                    // Fields are stored before the callback so the getters already return them
                    // when onSuccess runs.
                    maskedPhone = data.optString("maskNumber");
                    token = data.optString("token");

                    callback.onSuccess("");
                    OneKeyLoginManager.getInstance().finishAuthActivity();
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * Same flow as bindAuth, but on success it keeps operatorType, accessCode and maskNumber
     * instead of token.
     */
    public void loginAuth(final Activity activity, final ResultCallback callback) {
        Log.d("chuanglan", "clPnsLoginAuth ========== ");
        OneKeyLoginManager.getInstance().loginAuth(new LoginAuthListener() {
            @Override
            public void getLoginAuthFailed(int code, String result) {

                Log.d("chuanglan", "loginAuth code = " + code + ", msg = " + result);

                try {
                    JSONObject json = new JSONObject(result);
                    Log.d("chuanglan", "loginAuth failed");
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                Log.d("chuanglan", "loginAuth, onFailed");
                callback.onFailed(result);
                OneKeyLoginManager.getInstance().finishAuthActivity();
            }

            @Override
            public void getLoginAuthSuccess(String result) {

                Log.d("chuanglan", "loginAuth49 ==== " + result);

                JSONObject json = null;
                try {
                    json = new JSONObject(result);
                    JSONObject data = json.optJSONObject("data");

                    // A missing key yields an empty string from optString rather than null.
                    operatorType = data.optString("operatorType");
                    accessCode = data.optString("accessCode");
                    maskedPhone = data.optString("maskNumber");

                    callback.onSuccess("");
                    OneKeyLoginManager.getInstance().finishAuthActivity();
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * Each getter returns null until its flow has succeeded: token only after bindAuth,
     * operatorType and accessCode only after loginAuth.
     */
    public String getToken() {
        return token;
    }

    public String getOperatorType() {
        return operatorType;
    }

    public String getAccessCode() {
        return accessCode;
    }

    public String getMaskedPhone() {
        return maskedPhone;
    }

    public void init(final Context context, final AgreementCallback callback) {

        // Without this manifest meta-data entry the SDK is never initialized, one-key login is
        // marked unsupported and onComplete is called.
        appId = AppInfo.getMetaDataValue(context, "GGOD_CL_PNS_APPID");
        if (UiUtil.isEmpty(appId)) {
            Log.d("chuanglan", "initPnsSDK, clPnsAppId is null");
            SdkConfig.getInstance().pnsLoginSupported = false;
            callback.onComplete();
            return;
        }

        // SDK debug mode is switched on unconditionally.
        OneKeyLoginManager.getInstance().setDebug(true);
        // Initialization is asynchronous; the result arrives in getInitStatus.
        OneKeyLoginManager.getInstance().init(context, appId, new InitListener() {

            @Override
            public void getInitStatus(int code, String result) {
                Log.d("chuanglan", "initstatus code = " + code + ", result = " + result);
                // This code is not 1000, so the else branch below also runs and calls onComplete
                // once after the key hash is printed.
                if (code == 1011) {
                    // On code 1011 the app's key hash is printed to the log.
                    AppInfo.printKeyHash(context);
                    Log.d("chuanglan", "clPNSInitFailed");
                    SdkConfig.getInstance().pnsLoginSupported = false;
                }
                // Only 1000 counts as success and marks one-key login supported. onComplete fires
                // before the theme and environment check run, and the check result is only logged.
                if (code == 1000) {
                    SdkConfig.getInstance().pnsLoginSupported = true;
                    callback.onComplete();

                    Log.d("chuanglan", "clPnsCheckEnvAvailable ========== ");
                    // The auth page theme comes from LoginBridge and must be set before the auth
                    // page is opened.
                    OneKeyLoginManager.getInstance().setAuthThemeConfig(LoginBridge.getInstance().getAuthUIConfigD(context));

                    OneKeyLoginManager.getInstance().checkVerifyEnable(new CheckVerifyListener() {
                        @Override
                        public void getCheckResult(int code, String result) {
                            Log.d("chuanglan", "code = " + code + ", result = " + result);
                        }
                    });
                } else {
                    Log.d("chuanglan", "clPnsCheckEnvFailed");
                    SdkConfig.getInstance().pnsLoginSupported = false;
                    callback.onComplete();
                }
            }
        });
    }

}
