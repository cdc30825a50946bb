/*
 * Hosts a web-based user center inside ContainerActivity. It loads a page from
 * ServerConfig.userCenterUrl with account and role values taken from SdkConfig, and exposes this
 * object to the page's JavaScript as "android". The constructor builds the layout, sets the
 * orientation from juhe_config.xml, sets up the WebView and loads the URL. The page then calls the
 * @JavascriptInterface methods to close, log out, change password, open external apps or a
 * browser, dial support, or withdraw privacy consent. These methods change the shared SdkConfig
 * and SdkManager state, and most of them finish the activity. Dialing is split between
 * startCallPhone and onRequestPermissionsResult, with the number passed between them in a field.
 */
package app.popup;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.webkit.JavascriptInterface;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.TextView;

import com.huanyu.views.activitys.ContainerActivity;

import java.util.Collections;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONException;
import org.json.JSONObject;

import app.callback.LoginView;
import app.util.AccountStore;
import app.util.ClickGuard;
import app.util.ResourceHelper;
import app.util.XmlConfigReader;
import app.common.RecordItem;
import app.common.ServerConfig;
import app.common.SdkConfig;
import app.common.SdkManager;
import app.common.UiUtil;
import androidx.core.content.PermissionChecker;
import androidx.core.app.ActivityCompat;
import account.PolicyStore;

public class UserCenterView implements LoginView {
    private WebView webView;
    private ContainerActivity activity;
    private String gameBbs;
    private String userCenterPage;
    /**
     * Written by startCallPhone and read later when dialing, either straight away or after the
     * CALL_PHONE permission result arrives.
     */
    private String phone;
    /**
     * Chosen from the config file in the constructor; it decides the isPortrait value sent to the
     * page.
     */
    private boolean landscape;
    /**
     * Set only by changePassword: it holds the first account record after sorting.
     */
    private RecordItem selectedRecord;
    private List<RecordItem> records;
    private TextView titleView;

    /**
     * Index 0 is the permission both checked and requested before an ACTION_CALL dial.
     */
    private String[] permissions = new String[]{Manifest.permission.CALL_PHONE};

    @SuppressLint("NewApi")
    public UserCenterView(final ContainerActivity activity, Bundle bundle) {


        landscape = true;
        this.activity = activity;

        Log.d("kxd", "HYGameUserCenterView   ===== 1");

        // Must run before any findViewById below, since every view lookup searches this layout.
        activity.setContentView(getResourceId("huanyu_user_center_view", "layout"));

        Log.d("kxd", "HYGameUserCenterView   ===== 2");


        // The defaults mean that a missing key gives "0" and an empty page path.
        gameBbs = bundle.getString("HYGame_Open_GameBBS","0");

        userCenterPage = bundle.getString("HYGame_UserCenter_Page","");

        Log.d("kxd", "SJHYUserCenterWebView   userCenterPage = " + userCenterPage);
	
        // Only the exact string "true" selects landscape; any other or missing value forces
        // portrait.
        if("true".equals(XmlConfigReader.readXmlValue(activity,"juhe_config.xml","JuHe_Landscape"))){
            landscape = true;
            activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
        }else{
            landscape = false;
            activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }



        // 设置Title
        titleView = activity.findViewById(getResourceId("huanyu_user_center_tv", "id"));
        ClickGuard.setThrottledClickListener(titleView, new Runnable() {
            @Override
            public void run() {
                activity.finish();
            }
        }, false);

        // 寻找webview
        webView = activity.findViewById(getResourceId("huanyu_user_center_webview", "id"));

        // 关闭按钮
        ImageView closeImageView = activity.findViewById(ResourceHelper.getInstance().getViewId(activity, "huanyu_user_center_close"));
        ClickGuard.setThrottledClickListener(closeImageView, new Runnable() {
            @Override
            public void run() {
                activity.finish();
            }
        }, false);

        //WebViewClient主要帮助WebView处理各种通知、请求事件的
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view,String url)//页面加载完成
            {
                super.onPageFinished(view, url);
                Log.i("kxd", "setWebViewClient onPageFinished");
            }


            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                Log.i("kxd", "setWebViewClient shouldOverrideUrlLoading == url : " + url);

                if(url.startsWith("mqqwpa:") || url.startsWith("mqq:") || url.startsWith("mqqapi:")){
                    if(canHandleUri(activity,"mqq://")){
                        Log.d("kxd", "QQ installed");
                        Intent it = new Intent();
                        it.setAction(Intent.ACTION_VIEW);
                        it.setData(Uri.parse(url));
                        activity.startActivity(it);

                        return true;
                    }else{
                        Log.d("kxd", "QQ not installed");
                        UiUtil.showToast(activity, "请先安装QQ客户端!", 2, 3);
                        return true;
                    }
                }

                // Another site's page opens in the browser, away from this page's bridge.
                if (url.startsWith("http") && !Uri.parse(ServerConfig.userCenterUrl).getHost().equals(Uri.parse(url).getHost())) {
                    openBrowser(url);
                    return true;
                }

                // All other URLs, such as same-host pages, follow the default WebViewClient
                // handling and load in this WebView.
                return super.shouldOverrideUrlLoading(view, url);
            }
        });

        //WebChromeClient主要帮助WebView处理Javascript的对话框、网站图标、网站标题等等
        webView.setWebChromeClient(new WebChromeClient() {

            @Override
            public void onProgressChanged(WebView view, int newProgress) {
                super.onProgressChanged(view, newProgress);

            }

            @Override
            public void onShowCustomView(View view, CustomViewCallback callback){
                Log.i("kxd", "setWebChromeClient onShowCustomView");
            }

            @Override
            public void onHideCustomView() {
                Log.i("kxd", "setWebChromeClient onHideCustomView");
            }

            @Override
            public boolean onJsAlert(WebView view, String url, String message, JsResult result) {
                Log.i("kxd", "setWebChromeClient onJsAlert");
                return super.onJsAlert(null, url, message, result);
            }

            @Override
            public boolean onJsConfirm(WebView view, String url, String message, JsResult result) {
                Log.i("kxd", "setWebChromeClient onJsConfirm");
                return super.onJsConfirm(view, url, message, result);
            }
        });



        WebSettings webSettings = webView.getSettings();
        // 启动js交互
        webSettings.setJavaScriptEnabled(true);
        // 启动js弹出窗口
        webSettings.setJavaScriptCanOpenWindowsAutomatically(true);
        // 设置允许访问文件数据
        webSettings.setAllowFileAccess(true);
        // 支持缩放, 默认为true,是下面那个的前提
        webSettings.setSupportZoom(true);
        // 设置内置的缩放控制
        webSettings.setBuiltInZoomControls(false);
        // 隐藏原生的缩放控制器
        webSettings.setDisplayZoomControls(false);
        // 支持viewport
        webSettings.setUseWideViewPort(true);
        // 多窗口
        webSettings.setSupportMultipleWindows(false);
        // 启用 DOM 存储空间
        webSettings.setDomStorageEnabled(true);
        // 启用地理定位
        webSettings.setGeolocationEnabled(true);
        // 设置数据库路径
        webSettings.setDatabasePath(this.activity.getDir("databases", Context.MODE_PRIVATE).getPath());
        // 设置定位的数据库路径
        webSettings.setGeolocationDatabasePath(this.activity.getDir("geolocation", Context.MODE_PRIVATE).getPath());
        //设置插件
        webSettings.setPluginState(WebSettings.PluginState.ON_DEMAND);
        // 混合内容使用兼容模式（不加载非加密的脚本等主动内容）
        webSettings.setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);

        // 注册js接口
        webView.addJavascriptInterface(this, "android");
        //拼接参数

        String url = ServerConfig.userCenterUrl + userCenterPage;

        // Only the server and role values are passed through Uri.encode; the token, appId,
        // channelId and appKey are inserted as they are.
        url = url+"?access_token=" + SdkConfig.getInstance().accessToken + "&jh_appid=" + SdkConfig.getInstance().appId
                + "&package_id=" + SdkConfig.getInstance().channelId + "&server_id=" + Uri.encode(SdkConfig.getInstance().serverId)
                + "&role_id=" + Uri.encode(SdkConfig.getInstance().roleId) + "&server_name=" + Uri.encode(SdkConfig.getInstance().serverName)
                + "&role_name=" + Uri.encode(SdkConfig.getInstance().roleName) + "&jh_userid="  + SdkConfig.getInstance().appKey;

        if(gameBbs.equals("HYGame_Open_GameBBS")){
            url = url + "&open=1";
        }


        JSONObject extendJsonObj = new JSONObject();

        try {
            // Landscape sends false and portrait sends true, so the query ends with, for example,
            // &extend={"isPortrait":false}.
            extendJsonObj.put("isPortrait",landscape?false:true);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // The JSON text is appended without URL encoding.
        url = url + "&extend=" + extendJsonObj;
	
        //拼接好url后调用webView进行实际的加载
        Log.d("gamesdk", ServerConfig.userCenterUrl + userCenterPage);
        webView.loadUrl(url);
    }
    /**
     * Asks the PackageManager whether any activity can handle ACTION_VIEW on this URI. The check
     * uses a fixed probe URI rather than the link actually being opened.
     */
    private boolean canHandleUri(Context context, String uri) {
        boolean result = false;

        Uri uriObj = Uri.parse(uri);

        Intent intent = new Intent(Intent.ACTION_VIEW, uriObj);

        // check to see if there's an activity (app) available to handle this intent
        PackageManager packageManager = context.getPackageManager();
        if (intent.resolveActivity(packageManager) != null) {
            result = true;
        }
        return result;
    }

    @Override
    public void onResume() {

    }

    @Override
    public void onDestroy() {

    }

    @Override
    public boolean onBackPressed() {
        // Always returns true and does nothing else. The back key is handled in onKeyDown instead.
        return true;
    }

    public int getResourceId(String name,String defType){
        // getIdentifier returns 0 when no resource has this name and type.
        return activity.getResources().getIdentifier(name,defType,activity.getPackageName());

    }
    /**
     * Called both by the page and by shouldOverrideUrlLoading for other-host links. The intent is
     * started on the UI thread, and CATEGORY_BROWSABLE limits the handlers to browser-capable
     * activities.
     */
    @JavascriptInterface
    public void openBrowser(final String url) {
        Log.d("kxd", "openBrowser = "+url);
        this.activity.runOnUiThread(new Runnable(){@Override public void run(){
            Uri uri = Uri.parse(url);
            Intent it = new Intent(Intent.ACTION_VIEW, uri);
            it.addCategory(Intent.CATEGORY_BROWSABLE);
            activity.startActivity(it);
        }});

    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

    }

    @JavascriptInterface
    public void close(String str){
        Log.d("kxd", "js close: " + str);
        activity.finish();
    }

    @JavascriptInterface
    public void logout(String str){
        Log.d("kxd", "logout, startSwitchUser = " + str);
        // 清除登录信息 需要重新登录
        SdkConfig.getInstance().newAccount = false;
        SdkConfig.getInstance().username = null;
        SdkConfig.getInstance().userId = null;
        SdkConfig.getInstance().accessToken = null;
        SdkConfig.getInstance().phoneBound = false;

        // Unlike changePassword, logout also resets the stored policy agreement, so consent is
        // asked again on the next login.
        PolicyStore.getInstance().setPolicyAgreed(activity,false);


        SdkManager.getInstance().getInitCallback().onLogoutSuccess();

        SdkConfig.getInstance().loggedIn = false;

        SdkManager.getInstance().dismissFloatView();

        SdkManager.getInstance().setPendingLoginRedirect(true);

        // 关闭用户中心
        activity.finish();
    }

    @JavascriptInterface
    public void openBox(String str){
        Log.d("kxd", "openBox: " + str);



        final String bundleId, installingUrl, startUrl;
        try {
            JSONObject obj = new JSONObject(str);
            bundleId = obj.optString("bundle_id","");
            installingUrl = obj.optString("download_url","");
            startUrl = obj.optString("startUrl","");


            if(UiUtil.isAppInstalled(activity,bundleId)){
                if("".equals(startUrl)){
                    Log.d("kxd", "openBox -------- 打开盒子");
                    // 打开盒子
                    PackageManager packageManager = activity.getPackageManager();
                    Intent intent = packageManager.getLaunchIntentForPackage(bundleId);
                    // getLaunchIntentForPackage returns null for a package without a launcher
                    // activity; nothing opens in that case.
                    if (intent != null){
                        activity.startActivity(intent);
                    }
                }else{
                    Log.d("kxd", "openBox -------- 跳转到指定页面");
                    // 跳转到指定页面
                    Uri uri = Uri.parse(startUrl);
                    Intent it = new Intent(Intent.ACTION_VIEW, uri);
                    activity.startActivity(it);
                }
            }else{
                Log.d("kxd", "openBox -------- 未安装盒子，跳转下载");
                // 未安装盒子，跳转下载
                if(!"".equals(installingUrl)){
                    Uri uri = Uri.parse(installingUrl);
                    Intent it = new Intent(Intent.ACTION_VIEW, uri);
                    it.addCategory(Intent.CATEGORY_BROWSABLE);
                    activity.startActivity(it);
                }
            }

        } catch (JSONException e) {
            // Malformed JSON from the page is rethrown as an unchecked exception on the bridge
            // thread.
            throw new RuntimeException(e);
        }
    }

    @JavascriptInterface
    public void hideRedPoint(String str){
        //隐藏红点
        Log.d("kxd", "hideRedPoint, str = " + str);
        // Hides the float view and then asks SdkManager to fetch the float position again.
        SdkManager.getInstance().dismissFloatView();

        SdkManager.getInstance().fetchFloatPosition();
    }
    @JavascriptInterface
    public void changePassword(String str){//改密码
        Log.d("kxd", "changePassword, startLoginOut = " + str);
        // 清除登录信息 需要重新登录
        SdkConfig.getInstance().newAccount = false;
        SdkConfig.getInstance().username = null;
        SdkConfig.getInstance().userId = null;
        SdkConfig.getInstance().accessToken = null;
        SdkConfig.getInstance().phoneBound = false;

        SdkManager.getInstance().getInitCallback().onLogoutSuccess();

        SdkConfig.getInstance().loggedIn = false;

        SdkManager.getInstance().dismissFloatView();

        List<RecordItem> records = AccountStore.getInstance().getAccounts();
        this.records = records;
        if (records != null) {
            // Sorting uses RecordItem's own ordering, and only the first element afterwards is
            // rewritten.
            Collections.sort(records);
            selectedRecord = records.get(0);
            // A checked record is updated in place, while an unchecked one goes through
            // addAccount. Both calls pass the same field values.
            if (selectedRecord.isChecked() == true) {
                AccountStore.getInstance().updateRecord(selectedRecord.getName(), "0", selectedRecord.isChecked() ? "1" : "0", selectedRecord.isVisible() ? "1" : "0", selectedRecord.isEnabled() ? "1" : "0", selectedRecord.isSelected() ? "1" : "0");
            } else {
                AccountStore.getInstance().addAccount(selectedRecord.getName(), "0", selectedRecord.isChecked() ? "1" : "0", selectedRecord.isVisible() ? "1" : "0", selectedRecord.isEnabled() ? "1" : "0", selectedRecord.isSelected() ? "1" : "0");
            }
        }

        activity.finish();
    }

    @JavascriptInterface
    public void startCallPhone(final String str) {
        Log.d("kxd", "startCallPhone = " + str);
        // A page calls this on its bridge thread; the dialog is built and shown on the UI thread.
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    JSONObject obj = new JSONObject(str);
                    // The number is saved in the field so that onRequestPermissionsResult can dial
                    // it if permission has to be asked for first.
                    phone = obj.optString("phone");

                    // 拨打电话
                    final AlertDialog dialog = new AlertDialog.Builder(activity)
                            .setMessage("即将拨打客服电话:" + obj.optString("phone"))
                            .setPositiveButton("确定", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialogInterface, int i) {
                                    // Without CALL_PHONE, request code 39 is used, and the dial is
                                    // done later in onRequestPermissionsResult. With the
                                    // permission, it dials at once.
                                    if (PermissionChecker.checkSelfPermission(activity, permissions[0]) != PackageManager.PERMISSION_GRANTED) {
                                        ActivityCompat.requestPermissions(activity, permissions, 39);
                                        Log.d("kxd", "gamesdk 1");
                                    } else {
                                        Log.d("kxd", "gamesdk 2");
                                        Intent intent = new Intent();
                                        intent.setAction(Intent.ACTION_CALL);
                                        intent.setData(Uri.parse("tel:" + phone));
                                        activity.startActivity(intent);
                                    }
                                }
                            })
                            .setNegativeButton("取消", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialogInterface, int i) {

                                }
                            })
                            .create();

                    // The dialog window is made non-focusable before it is shown.
                    dialog.getWindow().setFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE, WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);
                    dialog.getWindow().getDecorView().setSystemUiVisibility(
                            View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                    );

                    // Every system UI visibility change puts back the immersive sticky, fullscreen
                    // and hidden-navigation flags, so the bars hide again after they appear.
                    dialog.getWindow().getDecorView().setOnSystemUiVisibilityChangeListener(new View.OnSystemUiVisibilityChangeListener() {
                        @Override
                        public void onSystemUiVisibilityChange(int visibility) {
                            dialog.getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                                    | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                                    | View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);
                        }
                    });
                    dialog.show();

                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });

    }

    @JavascriptInterface
    public void cancelAuthorization(String str){
        Log.d("kxd", "startSwitchUser = " + str);
        SharedPreferences prefs = activity.getSharedPreferences("jh_privacy", Context.MODE_PRIVATE);
        final SharedPreferences.Editor edit = prefs.edit();

        // commit() writes synchronously, so the flag is stored before the process is killed.
        edit.putBoolean("privacy_ok", false).commit();

        //退出游戏
        activity.finish();

        // 延时500ms后杀死进程
        new Timer().schedule(new TimerTask() {
            @Override
            public void run() {

                // Runs on the Timer's thread. killProcess ends the app process, and System.exit is
                // also called.
                android.os.Process.killProcess(android.os.Process.myPid());
                System.exit(0);

            }
        },500);

    }
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back finishes the activity and returns false. Every other key returns true and is
        // reported as handled.
        if(event.getKeyCode() == KeyEvent.KEYCODE_BACK){
            activity.finish();
            return false;
        }

        return true;
    }

    @Override
    public void onNewIntent(Intent intent) {

    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        Log.e("kxd", "gamesdk requestCode = " + requestCode);
        switch (requestCode) {
            // Matches the request code used in startCallPhone.
            case 39: {
                // The permission counts as granted only if the results are non-empty and every
                // entry is PERMISSION_GRANTED; an empty array, as when the request is cancelled,
                // counts as denied.
                boolean grant = grantResults.length > 0;
                for (int result : grantResults) {
                    Log.d("kxd", "gamesdk grant = " + grantResults);
                    if (result != PackageManager.PERMISSION_GRANTED) {
                        grant = false;
                        break;
                    }
                }
                if (grant) {
                    //拨打电话
                    Intent intent = new Intent();
                    intent.setAction(Intent.ACTION_CALL);
                    // Dials the number that startCallPhone stored in the phone field.
                    intent.setData(Uri.parse("tel:"+phone));
                    activity.startActivity(intent);
                } else {
                    //权限被拒绝
                    String phoneReason = ResourceHelper.getInstance().getStringResource(activity, "huanyu_warning_permission_call_phone");
                    UiUtil.showToast(activity, phoneReason, 3, 3);
                }
                break;
            }
        }
    }
}
