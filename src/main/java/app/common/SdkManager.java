/*
 * Entry point of a game SDK. It loads stored privacy settings and starts the init chain that fills
 * SdkConfig, then drives login routing, logout, payment, the float button, real-name checks and
 * role reporting. init must run first, since most methods use the activity it stores and the init
 * chain assigns prefs and the anti-addiction fields. prepareLaunch resets the session and, once
 * both logo files exist, calls startLoginFlow, which picks a ContainerActivity function code or
 * another login screen from SdkConfig and pendingLoginRedirect. Work started from background
 * callbacks reaches the UI through runOnUiThread.
 */
package app.common;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.util.Log;

import com.huanyu.views.activitys.ContainerActivity;
import com.huanyu.views.login.BoxLoginActivity;

import java.io.File;

import org.json.JSONException;
import org.json.JSONObject;

import account.BoxLoginManager;
import account.GameReporter;
import account.LoginManager;
import account.PayOrder;
import account.PolicyStore;
import account.WechatLogin;

import app.callback.InitCallback;
import app.callback.LoginCallback;
import app.callback.ResultCallback2;
import app.callback.ResultCallback;
import app.cloud.CloudGameManager;
import app.account.PhoneBindDialog;
import app.account.PnsBindDialog;
import app.popup.FloatButtonDialog;
import app.util.AccountStore;
import app.util.DeviceInfo;
import app.util.ResourceHelper;
import app.util.WebApi;
import app.util.XmlConfigReader;

public class SdkManager {
    private static SdkManager instance = null;
    private Activity activity;
    private InitCallback initCallback;
    private LoginCallback loginCallback;
    private boolean privacyChecked = false;

    /**
     * Registers itself as the shared instance; constructing a second SdkManager replaces the one
     * that getInstance returns.
     */
    public SdkManager() {
        instance = this;
    }

    /**
     * Returns null until an SdkManager has been constructed; it never creates one.
     */
    public static SdkManager getInstance() {
        return instance;
    }

    /**
     * Must run before the other methods, which use the activity and InitCallback stored here.
     * Privacy data comes from JSON cached as init_info in the jh_init_info preferences, and
     * DeviceInfo.initOaid then starts the init chain.
     */
    public void init(Activity activity, InitCallback callback) {
        this.activity = activity;
        this.initCallback = callback;
        SdkConfig.getInstance().currentActivity = activity;
        // This appId is only a starting value; setUserInfo overwrites it.
        SdkConfig.getInstance().appId = XmlConfigReader.readXmlValue(activity, "juhe_config.xml", "JuHe_AppId");

        String initInfo = activity.getSharedPreferences("jh_init_info", Context.MODE_PRIVATE).getString("init_info", null);
        Log.d("kxd", "jh_init_info = " + initInfo);
        // With nothing cached, the privacy box starts checked and both URLs become null, not the
        // empty strings they start with.
        if (initInfo == null) {
            this.privacyChecked = true;
            policyUrl = null;
            agreementUrl = null;
        } else {
            // Only the JSONObject constructor can throw here. If the cached text isn't valid JSON,
            // privacyChecked stays false and the URL, file message and age-tips fields keep their
            // earlier values.
            try {
                JSONObject initJson = new JSONObject(initInfo);
                // A missing privacy section or data object reads as an empty one.
                JSONObject privacy = initJson.optJSONObject("privacy_info");
                JSONObject privacyData = privacy == null || privacy.optJSONObject("data") == null ? new JSONObject() : privacy.optJSONObject("data");
                // Only "1" pre-checks the box. For example,
                // {"privacy_info":{"data":{"default_checked_status":"1"}}} gives privacyChecked
                // true, and since policy_url and agreement_url are missing, both URLs become null.
                if (privacyData.optString("default_checked_status", "0").equals("1")) {
                    this.privacyChecked = true;
                } else {
                    this.privacyChecked = false;
                }
                this.policyUrl = privacyData.optString("policy_url", null);
                this.agreementUrl = privacyData.optString("agreement_url", null);
                this.fileAccessMessage = privacyData.optString("file_access_message", null);
                // The age tips sit at the top level of the cached JSON, not under privacy_info,
                // and are null when absent.
                this.ageTips = initJson.optJSONObject("age_approprivate_tips");
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        // OaidCallback carries this manager, the activity and the caller's callback through the
        // chain, which ends in onInitSuccess or onInitFailed on that callback.
        DeviceInfo.getInstance().initOaid(activity, new OaidCallback(this, activity, callback));
        WechatLogin.getInstance().initWechat(activity);
    }

    /**
     * FirstInRunnable calls this on a background thread. The empty callback means the reply
     * reaches no one, and FIRST_IN is cleared as soon as this returns.
     */
    final void uploadDeviceInfo() {
        WebApi.getInstance().reportInstall(this.activity, new ResultCallback2() {
                    public void result(String response) {}
                });
    }

    /**
     * Replaced in init: null when nothing is cached, otherwise agreement_url, or null when that
     * key is missing.
     */
    private String agreementUrl = "";

    private String policyUrl = "";

    private String fileAccessMessage = "";

    private JSONObject ageTips = null;

    /**
     * Written by AntiFlagCallback from the data field of the anti-addiction reply; false until
     * that reply has been parsed.
     */
    boolean antiFlag = false;

    boolean antiFlagExtra = false;

    /**
     * Holds msg2 from the same reply and is exposed through getAntiMsg; it stays empty when the
     * reply has no msg2.
     */
    String antiMsg = "";

    /**
     * Set true by logout. startLoginFlow clears it whenever it routes by config, so only the first
     * launch after a logout skips the auto-login screen.
     */
    private boolean pendingLoginRedirect = false;

    /**
     * Assigned the SJ_SETTINGS preferences in InitResultCallback.onSuccess, before FirstInRunnable
     * uses it; null until then.
     */
    SharedPreferences prefs = null;

    /**
     * Resets the session to logged-out and recomputes the bubble state. It then waits on another
     * thread for the logos before handing over to startLoginFlow. Call it after init, since it
     * uses the stored activity.
     */
    public void prepareLaunch() {
        SdkConfig.getInstance().newAccount = false;
        SdkConfig.getInstance().username = null;
        SdkConfig.getInstance().userId = null;
        SdkConfig.getInstance().accessToken = null;
        SdkConfig.getInstance().phoneBound = false;
        // Bubbles need both the server switch and a positive exchange count; showBubbles true with
        // activityExchangeNum 0 still gives false.
        if (SdkConfig.getInstance().showBubbles && SdkConfig.getInstance().activityExchangeNum > 0) {
            SdkConfig.getInstance().bubblesActive = true;
        } else {
            SdkConfig.getInstance().bubblesActive = false;
        }
        ServerConfig.initRootPath(this.activity);
        AccountStore.getInstance().clearAccount(this.activity);
        (new Thread(new Runnable() {
                    // Polling runs on its own thread so the UI never blocks. The file names match
                    // two of the images downloaded in InitResultCallback.onSuccess. The check
                    // repeats every 100 ms with no time limit, so login starts only once both
                    // files exist.
                    public void run() {
                        String logoDir = SdkConfig.getInstance().currentActivity.getFilesDir() + "/sjsdk";
                        File landscapeLogo = new File(logoDir, "logo_landscape.png");
                        File portraitLogo = new File(logoDir, "logo_portrait.png");
                        // Wait until both logos are on disk before starting the login flow
                        while (!landscapeLogo.exists() || !portraitLogo.exists()) {
                            try {
                                Thread.sleep(100L);
                                Log.d("kxd", "sleep ---->");
                            } catch (InterruptedException e) {
                                throw new RuntimeException(e);
                            }
                        }
                        // startLoginFlow starts activities, so it is posted back to the UI thread.
                        SdkManager.this.activity.runOnUiThread(new Runnable() {
                                    public void run() {
                                        SdkManager.this.startLoginFlow();
                                    }
                                });
                    }
                }))
            .start();
    }

    /**
     * Asks the server to end the session for the current userId. A null reply shows the host error
     * toast. A reply without success true, or text that isn't JSON, leaves the session as it was.
     */
    public void logout() {
        WebApi.getInstance().logout(this.activity, SdkConfig.getInstance().userId, new ResultCallback2() {
                    public void result(String response) {
                        if (response == null) {
                            UiUtil.showToast(SdkManager.this.activity, ResourceHelper.getInstance().getStringResource(SdkManager.this.activity, "huanyu_hosturl_error"), 3);
                        } else {
                            try {
                                JSONObject json = new JSONObject(response);
                                // On success, the session fields and the policy agreement are
                                // cleared and onLogoutSuccess fires. pendingLoginRedirect is then
                                // set, so the next startLoginFlow routes by config instead of
                                // opening the auto-login screen.
                                if (json.optBoolean("success")) {
                                    SdkConfig.getInstance().newAccount = false;
                                    SdkConfig.getInstance().username = null;
                                    SdkConfig.getInstance().userId = null;
                                    SdkConfig.getInstance().accessToken = null;
                                    SdkConfig.getInstance().phoneBound = false;
                                    PolicyStore.getInstance().setPolicyAgreed(SdkManager.this.activity, false);
                                    SdkManager.getInstance().getInitCallback().onLogoutSuccess();
                                    SdkManager.getInstance().setPendingLoginRedirect(true);
                                    SdkConfig.getInstance().loggedIn = false;
                                } 
                            } catch (JSONException e) {
                                e.printStackTrace();
                            } 
                        } 
                    }
                });
    }

    /**
     * Posts to the UI thread so it can be called from any thread. It opens ContainerActivity with
     * function code 6 and the current access token, with the transition animation suppressed.
     */
    public void openGameBbs() {
        this.activity.runOnUiThread(new Runnable() {
                    public void run() {
                        Intent intent = new Intent();
                        Bundle bundle = new Bundle();
                        bundle.putInt("FUNCTION_CODE", 6);
                        bundle.putString("HYGame_AccessToken", SdkConfig.getInstance().accessToken);
                        bundle.putString("HYGame_Open_GameBBS", "HYGame_Open_GameBBS");
                        bundle.putString("HYGame_UserCenter_Page", "");
                        intent.putExtras(bundle);
                        intent.setClass(SdkManager.this.activity, ContainerActivity.class);
                        SdkManager.this.activity.startActivity(intent);
                        SdkManager.this.activity.overridePendingTransition(0, 0);
                    }
                });
    }

    /**
     * In a cloud environment it shows a toast and returns before any order is created. Otherwise
     * PayOrder creates the order: a failure shows its message, and a success opens
     * ContainerActivity with function code 7 and the returned order id.
     */
    public void pay(final String server_id, final String role_id, final String role_name, final String merch_code, int price, final String currency, final String order_desc, final String extra_info, final String ext_string, final String notify_url) {
        if (CloudGameManager.getInstance().isCloudEnvironment()) {
            UiUtil.showToast(this.activity, "云游戏环境下不支持支付，请下载正式包", 3);
            return;
        }
        PayOrder.getInstance().createOrder(this.activity, merch_code, price, role_id, role_name, server_id, order_desc, currency, extra_info, notify_url, new ResultCallback() {
                    public void onFailed(String message) {
                        UiUtil.showToast(SdkManager.this.activity, message, 3);
                    }
                
                    public void onSuccess(String orderId) {
                        Intent intent = new Intent();
                        Bundle bundle = new Bundle();
                        bundle.putInt("FUNCTION_CODE", 7);
                        bundle.putString("HYGame_Order_Id", orderId);
                        intent.putExtras(bundle);
                        intent.setClass(SdkManager.this.activity, ContainerActivity.class);
                        SdkManager.this.activity.startActivity(intent);
                        SdkManager.this.activity.overridePendingTransition(0, 0);
                    }
                });
    }

    /**
     * Built once by fetchFloatPosition and then reused; dismissFloatView and clearFloatView set it
     * to null so the next fetch builds a new button.
     */
    private FloatButtonDialog floatView = null;

    /**
     * Reads the package id from the XML config, using "0" when it is absent, and asks the server
     * where to place the button. A null reply shows the host error toast; text that isn't JSON
     * shows nothing. Creating and showing the button always happen on the UI thread.
     */
    public void fetchFloatPosition() {
        String packageId = XmlConfigReader.readXmlValue(this.activity, "juhe_config.xml", "JuHe_Package_Id");
        if (packageId == null)
            packageId = "0"; 
        String url = ServerConfig.jhServerUrl + "api/security/uc_position?package_id=" + packageId;
        WebApi.getInstance().postRawJsonUrl(this.activity, url, null, new ResultCallback2() {
                    public void result(String res) {
                        if (res == null) {
                            UiUtil.showToast(SdkManager.this.activity, ResourceHelper.getInstance().getStringResource(SdkManager.this.activity, "huanyu_hosturl_error"), 3);
                        } else {
                            Log.d("kxd", "jhFloatViewPosition res = " + res);
                            try {
                                JSONObject json = new JSONObject(res);
                                // A missing or non-numeric field takes the default place's value.
                                if (json.optBoolean("success") && json.optJSONObject("data") != null) {
                                    // For example, data {"default_uc_position":2} gives type 2 and
                                    // y 1.0.
                                    final int type = json.optJSONObject("data").optInt("default_uc_position", 1);
                                    final float y = (float) json.optJSONObject("data").optDouble("default_uc_y", 1.0);
                                    SdkManager.this.activity.runOnUiThread(new Runnable() {
                                                public void run() {
                                                    // An existing button is reused, so any type and y
                                                    // fetched later are ignored until floatView is
                                                    // cleared; show is skipped when the button is
                                                    // already on screen.
                                                    if (SdkManager.this.floatView == null)
                                                        SdkManager.this.floatView = new FloatButtonDialog(SdkManager.this.activity, type, y); 
                                                    if (!SdkManager.this.floatView.isShowing())
                                                        SdkManager.this.floatView.show(); 
                                                }
                                            });
                                } else {
                                    // When success is false or data is missing, the button still
                                    // appears, at type 1 and y 1.0.
                                    SdkManager.this.activity.runOnUiThread(new Runnable() {
                                                public void run() {
                                                    if (SdkManager.this.floatView == null)
                                                        SdkManager.this.floatView = new FloatButtonDialog(SdkManager.this.activity, 1, 1.0F); 
                                                    if (!SdkManager.this.floatView.isShowing())
                                                        SdkManager.this.floatView.show(); 
                                                }
                                            });
                                } 
                            } catch (JSONException e) {
                                e.printStackTrace();
                            } 
                        } 
                    }
                });
    }

    /**
     * Box login comes first: it needs fast login on with type 1, login type 5 in loginTypes, and a
     * stored box login. Failure shows a toast and reports onLoginFailed with "-1"; success only
     * shows a toast here. Either way the method returns without checking the saved account.
     */
    public void startLoginFlow() {
        if (SdkConfig.getInstance().fastLoginEnabled && SdkConfig.getInstance().fastLoginType == 1
                && SdkConfig.getInstance().loginTypes.contains(Integer.valueOf(5)) && BoxLoginManager.getInstance().isLoggedIn(this.activity)) {
            Log.d("kxd", "存在本地盒子登录信息 ======= ");
            BoxLoginManager.getInstance().login(this.activity, null, null, new ResultCallback() {
                        public void onFailed(String message) {
                            Log.d("kxd", "存在本地盒子登录信息 ======= 登录失败， " + message);
                            UiUtil.showToast(SdkManager.this.activity, message, 2, 3);
                            SdkManager.getInstance().getInitCallback().onLoginFailed("-1", message, "");
                        }
                    
                        public void onSuccess(String message) {
                            Log.d("kxd", "存在本地盒子登录信息 ======= 登录成功， " + message);
                            UiUtil.showToast(SdkManager.this.activity, message, 1);
                        }
                    });
            return;
        }
        // A saved account and no pending redirect opens function code 9, the auto-login countdown.
        // Every other case clears the flag and routes by config.
        if (!AccountStore.getInstance().isEmpty()) {
            if (!this.pendingLoginRedirect) {
                startContainerCode9(this.activity);
            } else {
                this.pendingLoginRedirect = false;
                routeLoginByConfig();
            }
        } else {
            this.pendingLoginRedirect = false;
            routeLoginByConfig();
        }
    }

    /**
     * The checks run in a fixed order and each returns on a match: cloud environment, then
     * loginTypes exactly [4] (code 17), then fast login (box login for type 1, else code 18 with
     * pns support, else code 4), then firstLoginType 1 (code 4), and finally code 1. The fallback
     * config from InitResultCallback has loginTypes [1,2,3], fast login off and firstLoginType 2,
     * so it ends at code 1.
     */
    private void routeLoginByConfig() {
        if (CloudGameManager.getInstance().isCloudEnvironment()) {
            Log.d("kxd", "支持抖音云游戏环境 ======= ");
            CloudGameManager.getInstance().startCloudGame();
            return;
        } 
        boolean fastLogin = SdkConfig.getInstance().fastLoginEnabled;
        boolean pnsSupported = SdkConfig.getInstance().pnsLoginSupported;
        Log.d("kxd", "isOpenFastLogin = " + fastLogin + ", " + "isSupportPnsLogin = " + pnsSupported);
        // Only a one-entry list holding 4 matches; [4, 1] falls through to the fast-login checks.
        if (SdkConfig.getInstance().loginTypes.size() == 1 && SdkConfig.getInstance().loginTypes.contains(Integer.valueOf(4))) {
            startContainerCode17(this.activity);
            return;
        } 
        if (SdkConfig.getInstance().fastLoginEnabled) {
            if (SdkConfig.getInstance().fastLoginType == 1) {
                openBoxLogin(this.activity);
                return;
            } 
            // With fast login on and a type other than 1, such as 2, pns support picks code 18
            // over code 4.
            if (pnsSupported) {
                startContainerCode18(this.activity);
                return;
            } 
            startContainerCode4(this.activity);
            return;
        } 
        if (SdkConfig.getInstance().firstLoginType == 1) {
            startContainerCode4(this.activity);
            return;
        } 
        startContainerCode1(this.activity);
    }

    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {}

    /**
     * Stores every value as given, null included, and overwrites the appId that init read from the
     * XML config.
     */
    public void setUserInfo(String appId, String channelId, String appKey, String roleId, String roleName, String serverId, String serverName) {
        SdkConfig.getInstance().appKey = appKey;
        SdkConfig.getInstance().appId = appId;
        SdkConfig.getInstance().channelId = channelId;
        SdkConfig.getInstance().roleId = roleId;
        SdkConfig.getInstance().roleName = roleName;
        SdkConfig.getInstance().serverId = serverId;
        SdkConfig.getInstance().serverName = serverName;
    }

    /**
     * Stores the parameters in SdkConfig before reporting so later requests read the same values.
     */
    public void reportRoleInfo(String roleId, String roleName, String roleLevel, String serverId, String serverName, String roleCreateTime) {
        SdkConfig.getInstance().roleId = roleId;
        SdkConfig.getInstance().roleName = roleName;
        SdkConfig.getInstance().serverId = serverId;
        SdkConfig.getInstance().serverName = serverName;
        SdkConfig.getInstance().roleCreateTime = roleCreateTime;
        GameReporter.getInstance().reportRoleUpgrade(this.activity, roleId, roleName, roleLevel, serverId, serverName, roleCreateTime);
    }

    /**
     * Stores the role fields the same way reportRoleInfo does and reports a role login. It then
     * asks LoginManager to show the phone-binding dialog, on every call.
     */
    public void reportLoginEvent(String roleId, String roleName, String roleLevel, String serverId, String serverName, String roleCreateTime) {
        SdkConfig.getInstance().roleId = roleId;
        SdkConfig.getInstance().roleName = roleName;
        SdkConfig.getInstance().serverId = serverId;
        SdkConfig.getInstance().serverName = serverName;
        SdkConfig.getInstance().roleCreateTime = roleCreateTime;
        GameReporter.getInstance().reportRoleLogin(this.activity, roleId, roleName, roleLevel, serverId, serverName, roleCreateTime);
        LoginManager.getInstance().showBindPhoneDialog(this.activity);
    }

    /**
     * logout passes true here; startLoginFlow resets it to false when it routes by config.
     */
    public void setPendingLoginRedirect(boolean pending) {
        this.pendingLoginRedirect = pending;
    }

    /**
     * The startContainerCode helpers differ only in FUNCTION_CODE; each opens ContainerActivity
     * from the given activity with the transition animation suppressed. Code 9 comes from
     * startLoginFlow and the others from routeLoginByConfig.
     */
    private void startContainerCode1(Activity activity) {
        Intent intent = new Intent();
        Bundle bundle = new Bundle();
        bundle.putInt("FUNCTION_CODE", 1);
        intent.putExtras(bundle);
        intent.setClass(activity, ContainerActivity.class);
        activity.startActivity(intent);
        activity.overridePendingTransition(0, 0);
    }

    private void startContainerCode4(Activity activity) {
        Intent intent = new Intent();
        Bundle bundle = new Bundle();
        bundle.putInt("FUNCTION_CODE", 4);
        intent.putExtras(bundle);
        intent.setClass(activity, ContainerActivity.class);
        activity.startActivity(intent);
        activity.overridePendingTransition(0, 0);
    }

    private void startContainerCode9(Activity activity) {
        Intent intent = new Intent();
        Bundle bundle = new Bundle();
        bundle.putInt("FUNCTION_CODE", 9);
        intent.putExtras(bundle);
        intent.setClass(activity, ContainerActivity.class);
        activity.startActivity(intent);
        activity.overridePendingTransition(0, 0);
    }

    private void startContainerCode18(Activity activity) {
        Intent intent = new Intent();
        Bundle bundle = new Bundle();
        bundle.putInt("FUNCTION_CODE", 18);
        intent.putExtras(bundle);
        intent.setClass(activity, ContainerActivity.class);
        activity.startActivity(intent);
        activity.overridePendingTransition(0, 0);
    }

    private void startContainerCode17(Activity activity) {
        Intent intent = new Intent();
        Bundle bundle = new Bundle();
        bundle.putInt("FUNCTION_CODE", 17);
        intent.putExtras(bundle);
        intent.setClass(activity, ContainerActivity.class);
        activity.startActivity(intent);
        activity.overridePendingTransition(0, 0);
    }

    /**
     * Opens BoxLoginActivity directly, with no function-code bundle.
     */
    private void openBoxLogin(Activity activity) {
        Intent intent = new Intent();
        intent.setClass(activity, BoxLoginActivity.class);
        activity.startActivity(intent);
        activity.overridePendingTransition(0, 0);
    }

    /**
     * Shows PnsBindDialog when fast login is on and pns login is supported, otherwise
     * PhoneBindDialog. The dialog is always shown from the UI thread and hosted by the stored
     * activity; failures pass straight through to the caller.
     */
    public void showLoginDialog(final Context context, final ResultCallback callback) {
        this.activity.runOnUiThread(new Runnable() {
                    public void run() {
                        if (SdkConfig.getInstance().fastLoginEnabled && SdkConfig.getInstance().pnsLoginSupported) {
                            (new PnsBindDialog(SdkManager.this.activity, new ResultCallback() {
                                    public void onFailed(String message) {
                                        callback.onFailed(message);
                                    }
                                
                                    public void onSuccess(String message) {
                                        // Dismissing first sets floatView to null, so the fetch
                                        // that follows builds a fresh button rather than reusing
                                        // the old one; the caller hears of success last.
                                        SdkManager.getInstance().dismissFloatView();
                                        SdkManager.getInstance().fetchFloatPosition();
                                        callback.onSuccess(message);
                                    }
                                })).show();
                        } else {
                            (new PhoneBindDialog(SdkManager.this.activity, new ResultCallback() {
                                    public void onFailed(String message) {
                                        callback.onFailed(message);
                                    }
                                
                                    public void onSuccess(String message) {
                                        SdkManager.getInstance().dismissFloatView();
                                        SdkManager.getInstance().fetchFloatPosition();
                                        callback.onSuccess(message);
                                    }
                                })).show();
                        } 
                    }
                });
    }

    /**
     * Keeps the callback for getLoginCallback, then opens ContainerActivity for a result with
     * request code 1, function code 8, the access token and identifyFlag. The token is read from
     * SdkConfig.instance directly, which init has already created.
     */
    public void startRealNameVerify(Context context, int identifyFlag, LoginCallback callback) {
        this.loginCallback = callback;
        Intent intent = new Intent();
        Bundle bundle = new Bundle();
        bundle.putInt("FUNCTION_CODE", 8);
        bundle.putString("HYGame_AccessToken", SdkConfig.instance.accessToken);
        bundle.putInt("HYGame_Identify_Flag", identifyFlag);
        intent.putExtras(bundle);
        intent.setClass(this.activity, ContainerActivity.class);
        this.activity.startActivityForResult(intent, 1);
        this.activity.overridePendingTransition(0, 0);
    }

    /**
     * Stores the role fields and reports them through GameReporter.reportRoleCreate, then has
     * BoxLoginManager report the role info as well.
     */
    public void reportPayInfo(String roleId, String roleName, String roleLevel, String serverId, String serverName, String roleCreateTime) {
        SdkConfig.getInstance().roleId = roleId;
        SdkConfig.getInstance().roleName = roleName;
        SdkConfig.getInstance().serverId = serverId;
        SdkConfig.getInstance().serverName = serverName;
        SdkConfig.getInstance().roleCreateTime = roleCreateTime;
        GameReporter.getInstance().reportRoleCreate(this.activity, roleId, roleName, roleLevel, serverId, serverName, roleCreateTime);
        BoxLoginManager.getInstance().reportRoleInfo(this.activity);
    }

    /**
     * Only drops the reference, on the calling thread; unlike dismissFloatView, it calls no
     * dismiss.
     */
    public void clearFloatView(Context context) {
        this.floatView = null;
    }

    public JSONObject getAgeTips() {
        return this.ageTips;
    }

    /**
     * Looks up the label of the context's own application through PackageManager.
     */
    public String getAppName(Context context) {
        ApplicationInfo applicationInfo = null;
        PackageManager packageManager = null;
        try {
            packageManager = context.getApplicationContext().getPackageManager();
            applicationInfo = packageManager.getApplicationInfo(context.getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {}
        return (String)packageManager.getApplicationLabel(applicationInfo);
    }

    public boolean isPrivacyChecked() {
        return this.privacyChecked;
    }

    public InitCallback getInitCallback() {
        return this.initCallback;
    }

    public LoginCallback getLoginCallback() {
        return this.loginCallback;
    }

    public String getPolicyUrl() {
        return this.policyUrl;
    }

    public String getAntiMsg() {
        return this.antiMsg;
    }

    public String getAgreementUrl() {
        return this.agreementUrl;
    }

    /**
     * Runs on the UI thread. It dismisses the button only when it is showing, but sets the
     * reference to null either way, so fetchFloatPosition's null check builds a new button next
     * time.
     */
    public void dismissFloatView() {
        this.activity.runOnUiThread(new Runnable() {
                    public void run() {
                        if (SdkManager.this.floatView != null) {
                            if (SdkManager.this.floatView.isShowing())
                                SdkManager.this.floatView.dismiss(); 
                            SdkManager.this.floatView = null;
                        } 
                    }
                });
    }
}
