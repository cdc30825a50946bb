/*
 * Holds the SDK's server addresses in public static fields and fills them at startup. initRootPath
 * records the app's external files directory in rootPath and makes sure an sjsdk folder exists
 * beneath it. initServers reads two channel URLs and their user-center URLs from
 * channel_config.xml. It asks WebApi for config from the first channel URL, falls back to the
 * second, and reports the outcome through the caller's ResultCallback. It also builds a
 * primary/backup pair of aggregate hosts from SdkConfig's appId and lets UrlChecker choose
 * jhServerUrl.
 */
package app.common;

import android.app.Activity;
import android.util.Log;

import java.io.File;
import java.util.Arrays;
import java.util.List;

import app.callback.ResultCallback;
import app.callback.ResultCallback2;

import app.util.ResourceHelper;
import app.util.UrlChecker;
import app.util.WebApi;
import app.util.XmlConfigReader;

public class ServerConfig {
    /**
     * Empty until a channel config callback in initServers runs; each branch there stores the
     * channel URL with a trailing slash guaranteed.
     */
    public static String serverUrl = "";

    /**
     * Initial value only: initServers overwrites it from channel_config.xml before any request and
     * again in each config callback.
     */
    public static String userCenterUrl = "http://usercenter.example";
    /**
     * Replaced only when UrlChecker answers; on failure it is reset to this same primary host.
     */
    public static String jhServerUrl = "https://sdk.primary.example/";
    public static String rootPath = "";

    /**
     * Stores the external files path in rootPath; mkdir creates just the last level, the sjsdk
     * folder, and is skipped when it already exists.
     */
    public static void initRootPath(Activity context) {
        File file = context.getExternalFilesDir(null);
        String filePath = file.getPath();
        rootPath = filePath;
        Log.d("SdkLog", "GameSDK_File_Root_Path = " + filePath);

        String sjsdkPath = filePath + "/sjsdk";
        File targetFile = new File(sjsdkPath);
        if (!targetFile.exists()) {
            targetFile.mkdir();
        }
    }

    public static void initServers(final Activity activity, ResultCallback callback) {

        String juheAppId = SdkConfig.getInstance().appId;

        Log.d("SdkLog", "juheAppId = " + juheAppId);

        String channlServerURL1 = XmlConfigReader.readXmlValue(activity, "channel_config.xml", "Channel_HY_URL1");
        String channlServerURL2 = XmlConfigReader.readXmlValue(activity, "channel_config.xml", "Channel_HY_URL2");

        // Index 0 is tried first, and index 1 only after the first fetch yields null content.
        final List<String> serverUrlList = Arrays.asList(channlServerURL1,channlServerURL2);

        List<String> juheServerUrlList;

        if(juheAppId == null){
            juheServerUrlList = Arrays.asList("https://sdk.primary.example/","https://sdk.backup.example/");
        }else{
            if (juheAppId.equals("0")){
                juheServerUrlList = Arrays.asList("https://sdk.primary.example/","https://sdk.backup.example/");
            } else{
                juheServerUrlList = Arrays.asList("https://sdk"+juheAppId+".primary.example/","https://sdk"+juheAppId+".backup.example/");
            }
        }

        // Set before the request so userCenterUrl has a value while the lookup is pending; each
        // outcome below writes it again.
        userCenterUrl = XmlConfigReader.readXmlValue(activity, "channel_config.xml", "Channel_HY_USERCENTER_URL1");

        // 先请求第一个通道地址，失败后改用第二个
        WebApi.getInstance().fetchInternalConfig(activity, serverUrlList.get(0), new ResultCallback2() {
            @Override
            public void result(String content) {
                if (content == null){
                    WebApi.getInstance().fetchInternalConfig(activity, serverUrlList.get(1), new ResultCallback2() {
                        @Override
                        public void result(String content) {
                            if (content == null){
                                if(!channlServerURL1.endsWith("/")){
                                    serverUrl = channlServerURL1 + "/";
                                }else{
                                    serverUrl = channlServerURL1;
                                }
                                userCenterUrl = XmlConfigReader.readXmlValue(activity, "channel_config.xml", "Channel_HY_USERCENTER_URL1");
                                Log.d("SdkLog", "1 SERVER_URL_USE = " + serverUrl);
                                callback.onFailed("");
                                UiUtil.showToast(activity, ResourceHelper.getInstance().getStringResource(activity, "huanyu_hosturl_error"), 3);
                            }else{
                                // The second channel answered, so its URL and the second
                                // user-center URL are used together and the content goes to
                                // onSuccess.
                                if(!serverUrlList.get(1).endsWith("/")){
                                    serverUrl = serverUrlList.get(1) + "/";
                                }else{
                                    serverUrl = serverUrlList.get(1);
                                }
                                userCenterUrl = XmlConfigReader.readXmlValue(activity, "channel_config.xml", "Channel_HY_USERCENTER_URL2");
                                callback.onSuccess(content);
                            }
                        }
                    });
                }else{
                    // The first channel answered, so the second is never contacted.
                    if(!serverUrlList.get(0).endsWith("/")){
                        serverUrl = serverUrlList.get(0) + "/";
                    }else{
                        serverUrl = serverUrlList.get(0);
                    }
                    userCenterUrl = XmlConfigReader.readXmlValue(activity, "channel_config.xml", "Channel_HY_USERCENTER_URL1");
                    callback.onSuccess(content);
                }
            }
        });

        // 检测聚合服务器地址，全部不可用时使用默认地址
        UrlChecker.getInstance().checkUrls(activity, juheServerUrlList, new ResultCallback() {
            @Override
            public void onFailed(String message) {
                // No candidate passed the check, so the fixed primary host is used whatever the
                // appId was.
                jhServerUrl = "https://sdk.primary.example/";
                Log.d("SdkLog", "1 JH_SERVER_URL_USE = " + jhServerUrl);
            }

            @Override
            public void onSuccess(String validUrl) {
                // validUrl is stored as given, without the trailing-slash handling applied to
                // serverUrl.
                jhServerUrl = validUrl;
                Log.d("SdkLog", "0 JH_SERVER_URL_USE = " + jhServerUrl);
            }
        });


    }
}
