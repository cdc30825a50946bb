/*
 * Sets up the WeChat API from the app id in the manifest meta-data and starts an authorization
 * request for login. initWechat stores the app id, registers the app and installs a WechatCallback
 * in SdkConfig. login sends a request only after initWechat has stored a non-empty app id. login
 * keeps the given callback in a field, then either sends a SendAuth request or fails at once when
 * no app id is set or the app is not installed.
 */
package account;

import android.app.Activity;
import android.util.Log;

import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

import app.common.SdkConfig;
import app.common.UiUtil;
import app.util.AppInfo;
import app.callback.ResultCallback;
import app.callback.WechatCallback;

public class WechatLogin {

    public static WechatLogin instance;

    public static WechatLogin getInstance() {
        if (instance == null) {
            instance = new WechatLogin();
        }
        return instance;
    }

    private String appId = null;
    private IWXAPI api;
    /**
     * Replaced on every login call, including calls that fail right away.
     */
    private ResultCallback callback;

    /**
     * If the meta-data value is empty, api stays null and wechatCallback is left unchanged.
     */
    public void initWechat(Activity activity) {
        appId = AppInfo.getMetaDataValue(activity, "GGOD_WX_APPID");
        if (UiUtil.isEmpty(appId)) {
            Log.d("wechat", "initWechat, wx_app_id is null");
            return;
        }
        api = WXAPIFactory.createWXAPI(activity, appId, true);
        api.registerApp(appId);
        SdkConfig.getInstance().wechatCallback = new WechatCallback() {};
    }

    public void login(Activity activity, ResultCallback callback) {
        this.callback = callback;
        if (UiUtil.isEmpty(appId)) {
            Log.d("wechat", "startWechatLogin, wx_app_id is null");
            callback.onFailed("微信appid未配置");
            return;
        }

        if (api.isWXAppInstalled()) {
            SendAuth.Req req = new SendAuth.Req();
            // The scope asks for user info; the state string goes out with the request and comes
            // back in the app's response.
            req.scope = "snsapi_userinfo";
            req.state = "ufile_wx_login";
            api.sendReq(req);
        } else {
            callback.onFailed("您还未安装微信客户端");
        }
    }

}
