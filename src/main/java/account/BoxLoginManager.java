/*
 * Handles login through a separate game-box client app and reports box-user events to a fixed
 * server. launchBoxLogin opens the client through a URL scheme. login then verifies a code and
 * user id, taken from its arguments or from the private preferences file named by boxLocalKey, and
 * hands the result to LoginManager.completeLogin. The four report methods each build a parameter
 * map from fields of the shared SdkConfig singleton, sign it with buildSign and post it, ignoring
 * the reply. login writes SdkConfig.registerTime, which reportRegister later parses, so a register
 * report needs a successful login first.
 */
package account;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.util.Log;

import java.io.File;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

import app.callback.AccountCallback;
import app.callback.ResultCallback;
import app.callback.ResultCallback2;
import app.common.SdkConfig;
import app.common.UiUtil;
import app.util.AppInfo;
import app.util.DeviceInfo;
import app.util.Md5Util;
import app.util.ResourceHelper;
import app.util.WebApi;

/**
 * 盒子授权登录sdk管理类
 */
public class BoxLoginManager {
    /**
     * Shared instance, created on the first getInstance call; it is public and static, so other
     * code can also read or replace it.
     */
    public static BoxLoginManager instance;

    /**
     * Returns the same instance on every later call once it has been created.
     */
    public static BoxLoginManager getInstance() {
        if (instance == null) {
            instance = new BoxLoginManager();
        }
        return instance;
    }

    // 盒子登录信息的local key
    static final String boxLocalKey = "sjbox_login_info";

    // 登录code的key
    static final String loginCodeKey = "sjbox_login_code";
    /**
     * Preferences key for the box user id; login reads it when no userId is passed in.
     */
    static final String loginUserKey = "sjbox_login_userid";

    // 盒子api服务器地址
    private static final String boxServerUrl = "https://api.gamebox.example/BoxLog/boxAction";

    // 盒子sdk授权登录信息上报api秘钥，请替换成sdk授权登录提供的秘钥
    private static final String BOX_SDK_API_SECRET = "BOX_SDK_API_SECRET";

    /**
     * 清除本地存储的盒子信息
     */
    private void clearLoginInfo(Activity activity) {
        // Both the preference entries and the backing XML file under the app's data directory are
        // removed, so no stored code or user id remains after a verification attempt.
        SharedPreferences pref = activity.getSharedPreferences(boxLocalKey, Context.MODE_PRIVATE);
        if (pref == null) {
            return;
        }
        SharedPreferences.Editor editor = pref.edit();
        editor.clear();
        editor.apply();
        // 删除文件
        File internalFile = new File(activity.getFilesDir().getParent() + "/shared_prefs/"+boxLocalKey+".xml");
        Log.d("scheme", "deleteBoxLoginInfoFromLocal, file = " + internalFile.getPath());
        if (internalFile.exists()) {
            internalFile.delete();
        }
    }

    /**
     * 从本地存储获取盒子登录信息
     */
    private String getLoginInfo(Activity activity, String key) {
        // Returns the stored value or null when the key is absent; the log records only whether a
        // value was found, not the value itself.
        String res = null;
        SharedPreferences pref = activity.getSharedPreferences(boxLocalKey, Context.MODE_PRIVATE);
        res = pref.getString(key, null);
        Log.d("boxlogin", "key = " + key + ", found = " + (res != null));
        if (res == null) {
            return null;
        } else {
            return res;
        }
    }

    /**
     * 盒子sign生成算法
     */
    private String buildSign(Map<String, String> param) {
        // Drops the "sign" key and every null or empty value, sorts the remaining keys, and joins
        // them as key=value pairs with "&". It then appends "&secret=" plus the constant and
        // returns the lowercase MD5. Example: {type=3, action=2, user_id="", sign=x} gives
        // "action=2&type=3&secret=…" before hashing. Values are not URL-encoded.
        Map<String, String> newParam = new HashMap<String, String>();
        for (String key : param.keySet()) {
            String value = param.get(key);
            if ("sign".equals(key)) {
                continue;//如果是sign跳过
            }

            if (value == null || value.isEmpty()) {
                continue;//空跳过
            }

            newParam.put(key, value);
        }

        // Sorting the keys (String natural order) makes the signature independent of HashMap
        // iteration order, so the server can rebuild the same string.
        Object[] arr = newParam.keySet().toArray();
        //排序
        Arrays.sort(arr);

        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < arr.length; i++) {
            if (i > 0) {
                sb.append("&");
            }
            String thisKey = (String) arr[i];
            String thisValue = newParam.get(thisKey);
            sb.append(thisKey).append("=").append(thisValue);
        }

        // The secret pair is appended after the sorted pairs and is not itself part of the sort.
        sb.append("&secret=").append(BOX_SDK_API_SECRET);
        return Md5Util.md5Lower(sb.toString());
    }


    /**
     * 判断是否已登录盒子
     */
    public boolean isLoggedIn(Activity activity) {

        // Only the presence of a stored login code counts; the stored user id is not checked.
        return getLoginInfo(activity, loginCodeKey) != null;
    }

    /**
     * 跳转到盒子授权登录页
     */
    public void launchBoxLogin(Activity activity, ResultCallback callback) {
        // The aggregation app id is read from the app's configuration and passed to the box client
        // in the query string.
        String appId = AppInfo.getJuheAppId(activity);
        String urlScheme = "com.sjbox.az://gameLogin?appid="+appId;
        Log.d("scheme", "jumpToBoxLogin, urlScheme = " + urlScheme);

        // The intent is started only if some app can handle the scheme; otherwise the callback
        // reports that the client is not installed.
        if (UiUtil.canOpenUrl(activity, urlScheme)) {
            try {
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(urlScheme));
                activity.startActivity(intent);
                // Success here only means the client was opened; the actual verification happens
                // later through login.
                callback.onSuccess("");
            } catch (Exception e) {
                callback.onFailed("无法打开盒子客户端");
            }
        } else {
            callback.onFailed("未安装盒子客户端");
        }
    }

    /**
     * 盒子授权登录事件上报
     */
    public void reportLoginAction(Activity activity) {

        // Every report method returns early without sending when SdkConfig.action is 0.
        if (SdkConfig.getInstance().action == 0) {
            return;
        }

        Map<String, String> map = new HashMap<String, String>();
        map.put("user_id", SdkConfig.getInstance().userId);
        map.put("device_id", DeviceInfo.getInstance().getDeviceId(activity));
        map.put("juhe_app_id", SdkConfig.getInstance().appId);
        // login_time is the current device time, not a server time.
        map.put("login_time", UiUtil.formatTime(System.currentTimeMillis(), "yyyy-MM-dd HH:mm:ss"));
        map.put("action", SdkConfig.getInstance().action + "");
        // Type codes used by the four report methods: 1 register, 2 role, 3 login, 4 pay order.
        map.put("type", "3");
        // The sign is computed before "sign" is put into the map; buildSign would skip that key
        // anyway.
        map.put("sign", buildSign(map));

        // The server response is discarded; a failed report is not retried or surfaced.
        WebApi.getInstance().postToUrlWithParams(activity, boxServerUrl, map, new ResultCallback2() {
            @Override
            public void result(String jsonStr) {
            }
        });
    }

    /**
     * 盒子用户支付订单事件上报
     */
    public void reportPayOrder(Activity activity, String orderNum, String orderTime, String orderPrice) {

        if (SdkConfig.getInstance().action == 0) {
            return;
        }

        Map<String, String> map = new HashMap<String, String>();
        map.put("user_id", SdkConfig.getInstance().userId);
        map.put("device_id", DeviceInfo.getInstance().getDeviceId(activity));
        map.put("juhe_app_id", SdkConfig.getInstance().appId);
        // Only the pay report carries the platform field.
        map.put("platform", "android");

        map.put("order_num", orderNum);
        map.put("order_time", orderTime);
        map.put("order_price", orderPrice);

        map.put("action", SdkConfig.getInstance().action + "");
        map.put("type", "4");
        map.put("sign", buildSign(map));

        WebApi.getInstance().postToUrlWithParams(activity, boxServerUrl, map, new ResultCallback2() {
            @Override
            public void result(String jsonStr) {
            }
        });
    }

    /**
     * 盒子用户注册事件上报
     */
    public void reportRegister(Activity activity) {
        // Must run after a successful login, since it parses the registerTime that login stores.
        if (SdkConfig.getInstance().action == 0) {
            return;
        }

        Map<String, String> map = new HashMap<String, String>();
        map.put("user_id", SdkConfig.getInstance().userId);
        map.put("device_id", DeviceInfo.getInstance().getDeviceId(activity));
        map.put("juhe_app_id", SdkConfig.getInstance().appId);
        // registerTime holds seconds, which are multiplied to milliseconds. It is filled from
        // createDate in login. A null or non-numeric value throws NumberFormatException before
        // anything is sent.
        map.put("register_time", UiUtil.formatTime(Long.parseLong(SdkConfig.getInstance().registerTime) * 1000, "yyyy-MM-dd HH:mm:ss"));
        map.put("action", SdkConfig.getInstance().action + "");
        map.put("type", "1");
        map.put("sign", buildSign(map));

        WebApi.getInstance().postToUrlWithParams(activity, boxServerUrl, map, new ResultCallback2() {
            @Override
            public void result(String jsonStr) {
            }
        });
    }

    /**
     * 盒子用户创建角色事件上报
     */
    public void reportRoleInfo(Activity activity) {
        if (SdkConfig.getInstance().action == 0) {
            return;
        }

        Map<String, String> map = new HashMap<String, String>();
        map.put("user_id", SdkConfig.getInstance().userId);
        map.put("device_id", DeviceInfo.getInstance().getDeviceId(activity));
        map.put("juhe_app_id", SdkConfig.getInstance().appId);

        map.put("role_id", SdkConfig.getInstance().roleId);
        map.put("role_name", SdkConfig.getInstance().roleName);
        map.put("server_id", SdkConfig.getInstance().serverId);
        map.put("server_name", SdkConfig.getInstance().serverName);

        // Sent as stored in SdkConfig, unlike register_time, which is converted from seconds to a
        // formatted string.
        map.put("role_create_time", SdkConfig.getInstance().roleCreateTime);

        map.put("action", SdkConfig.getInstance().action + "");
        map.put("type", "2");
        map.put("sign", buildSign(map));

        WebApi.getInstance().postToUrlWithParams(activity, boxServerUrl, map, new ResultCallback2() {
            @Override
            public void result(String jsonStr) {
            }
        });
    }

    /**
     * 登录核验接口
     * @param userId 有userId则不读本地的，否则从本地获取（入口有面板既自己传userId，入口无面板既需读本地信息传id）
     */
    public void login(final Activity activity, String userId, String code, final ResultCallback callback) {
        // An explicit userId wins; otherwise the stored box user id is used, which may be null if
        // nothing was saved.
        String bbsUserId;
        if (userId == null) {
            bbsUserId = getLoginInfo(activity, loginUserKey);
        } else {
            bbsUserId = userId;
        }
        String loginCode;
        // Same rule for the code: the argument wins over the stored value.
        if (code == null) {
            loginCode = getLoginInfo(activity, loginCodeKey);
        } else {
            loginCode = code;
        }
        Map<String, String> param = new HashMap<String, String>();
        param.put("app_id", AppInfo.getAppIdFromManifest(activity));
        param.put("imei", DeviceInfo.getInstance().getDeviceId(activity));
        param.put("channel", AppInfo.getChannel(activity));
        param.put("version", "5.1.4");
        param.put("gamename", activity.getPackageName());
        param.put("code", loginCode);
        param.put("bbs_user_id", bbsUserId);
        // promote_id is filled with the same channel value as channel.
        param.put("promote_id", AppInfo.getChannel(activity));
        // Signed with WebApi's own buildSign, not this class's box signing.
        param.put("sign", WebApi.getInstance().buildSign(activity, param));

        WebApi.getInstance().login(activity, param, new ResultCallback2() {
            @Override
            public void result(String jsonStr) {
                // Local box info is cleared on every response, including a null response and
                // failures, so a stored code is used for one verification only.
                clearLoginInfo(activity);    // 清除盒子登录信息
                // A null response is treated as a host error and reported with a localized string.
                if (jsonStr == null) {
                    callback.onFailed(ResourceHelper.getInstance().getStringResource(activity, "huanyu_hosturl_error"));
                    return;
                }
                try {
                    JSONObject json = new JSONObject(jsonStr);
                    if (!json.optBoolean("success")) {
                        callback.onFailed(json.optString("msg"));
                    } else {
                        JSONObject data = json.optJSONObject("data");
                        final String uname = data.optString("username");
                        final String pwd = data.optString("password");
                        // The is_new flag is saved globally; for a new account a dialog shows the
                        // generated username and password.
                        SdkConfig.getInstance().newAccount = data.optBoolean("is_new");

                        if (SdkConfig.getInstance().newAccount) {
                            UiUtil.showNewAccountDialog(activity, uname, pwd,"盒子授权登录");
                        }

                        // Stored for reportRegister, which reads it as seconds.
                        SdkConfig.getInstance().registerTime = data.optString("createDate");

                        // The literal "1" is passed through to completeLogin unchanged. On success
                        // the caller receives the formatted welcome text rather than account data.
                        LoginManager.getInstance().completeLogin(activity, uname, pwd, data.optString("user_id"),
                                data.optString("access_token"), data.optString("isbindphone"), data.optString("isidentity"), "1", new AccountCallback() {
                                    @Override
                                    public void onAccountReady(String username, String password, String userId, String token, String phoneStatus, String realNameStatus) {
                                        // 欢迎回来，xxx
                                        callback.onSuccess(String.format(ResourceHelper.getInstance().getStringResource(SdkConfig.getInstance().currentActivity, "huanyu_welcome_back"), username));
                                    }

                                    @Override
                                    public void onFailed(String msg) {
                                        callback.onFailed(msg);
                                    }
                                });
                    }
                } catch (JSONException e) {
                    // A malformed response is reported with a fixed English message instead of the
                    // server text.
                    e.printStackTrace();
                    callback.onFailed("boxLogin Verify JSONException");
                }
            }
        });
    }
}
