/*
 * Handles the server-init reply by turning it into login and display settings on the shared
 * SdkConfig, then starts follow-up work that runs after any reply, good or bad. That work
 * downloads three images and requests the anti-addiction flags through AntiFlagCallback. It also
 * runs the update check, whose completion leads through LoginInitCallback to onInitSuccess, and
 * sets up the SJ_SETTINGS preferences. On a first launch, as recorded by FIRST_IN, it starts
 * FirstInRunnable on a new thread. A failed request skips all of this and reports onInitFailed.
 */
package app.common;

import android.content.Context;
import android.util.Log;

import account.UpdateChecker;

import org.json.JSONException;
import org.json.JSONObject;

import app.callback.ResultCallback;
import app.util.IntListParser;
import app.util.WebApi;
import app.util.XmlConfigReader;

/**
 * Built by OaidCallback; every later callback reaches the manager, the activity and the caller's
 * InitCallback through the oaidCallback field.
 */
class InitResultCallback implements ResultCallback {
  final OaidCallback oaidCallback;
  
  InitResultCallback(OaidCallback oaidCallback) {
    this.oaidCallback = oaidCallback;
  }
  
  /**
   * The server message is dropped: the caller always gets "-403" as both code and message.
   */
  @Override
  public void onFailed(String message) {
    oaidCallback.callback.onInitFailed("-403", "-403", "");
  }
  
  @Override
  public void onSuccess(String response) {
    try {
        JSONObject result = new JSONObject(response);
        // success false, or a reply without data, applies the fallback config: login types 1, 2 and
        // 3, fast login off, terms and real-name shown.
        if (!result.optBoolean("success") || result.optJSONObject("data") == null){
          SdkConfig.getInstance().deviceLoginEnabled = false;
          SdkConfig.getInstance().showTerms = true;
          SdkConfig.getInstance().showRealName = true;
          SdkConfig.getInstance().fastLoginType = 2;
          SdkConfig.getInstance().firstLoginType = 2;
          SdkConfig.getInstance().fastLoginEnabled = false;
          SdkConfig.getInstance().captchaEnabled = false;
          SdkConfig.getInstance().loginTypes.add(1);
          SdkConfig.getInstance().loginTypes.add(2);
          SdkConfig.getInstance().loginTypes.add(3);
          SdkConfig.getInstance().action = 0;
        } else {
            JSONObject data = result.optJSONObject("data");
            // These string flags count as on only when they equal "1"; a missing key reads as off,
            // so devicelogin "0" and an absent devicelogin both disable device login.
            if (data.optString("devicelogin").equals("1")) {
              SdkConfig.getInstance().deviceLoginEnabled = true;
            } else {
              SdkConfig.getInstance().deviceLoginEnabled = false;
            }
            if (data.optString("simulator_register").equals("1")) {
              SdkConfig.getInstance().simulatorRegisterEnabled = true;
            } else {
              SdkConfig.getInstance().simulatorRegisterEnabled = false;
            }
            if (data.optString("show_terms").equals("1")) {
              SdkConfig.getInstance().showTerms = true;
            } else {
              SdkConfig.getInstance().showTerms = false;
            }
            if (data.optString("show_real").equals("1")) {
              SdkConfig.getInstance().showRealName = true;
            } else {
              SdkConfig.getInstance().showRealName = false;
            }
            // optBoolean gives false when the key is missing or its value can't be read as a
            // boolean.
            SdkConfig.getInstance().fastLoginEnabled = data.optBoolean("new_local_mobile_login");
            SdkConfig.getInstance().captchaEnabled = data.optBoolean("is_captcha");
            SdkConfig.getInstance().alertTerms = data.optBoolean("is_alert_terms");
            SdkConfig.getInstance().activityExchangeNum = data.optInt("activity_exchange_num");
            SdkConfig.getInstance().showBubbles = data.optBoolean("is_show_bubbles");
            // Missing or non-numeric type fields default to 2; action defaults to 0.
            SdkConfig.getInstance().fastLoginType = data.optInt("fast_login_type", 2);
            SdkConfig.getInstance().firstLoginType = data.optInt("first_login_type", 2);
            // Unlike the fallback path, which adds to the current list, this replaces the list
            // with the parsed new_login_type array.
            SdkConfig.getInstance().loginTypes = IntListParser.toIntList(data.optJSONArray("new_login_type"));
            SdkConfig.getInstance().action = data.optInt("action", 0);
        }
    } catch (JSONException e) {
      // Only the JSONObject constructor can throw here, so this path runs before any field has
      // been written; it then applies the fallback login settings.
      e.printStackTrace();
      SdkConfig.getInstance().deviceLoginEnabled = false;
      SdkConfig.getInstance().showTerms = true;
      SdkConfig.getInstance().showRealName = true;
      SdkConfig.getInstance().fastLoginType = 2;
      SdkConfig.getInstance().loginTypes.add(1);
      SdkConfig.getInstance().loginTypes.add(2);
      SdkConfig.getInstance().loginTypes.add(3);
      SdkConfig.getInstance().firstLoginType = 2;
      SdkConfig.getInstance().fastLoginEnabled = false;
      SdkConfig.getInstance().captchaEnabled = false;
    }
    // These steps run after every reply, including text that isn't JSON. The two logo names are
    // the files prepareLaunch waits for before it starts login.
    WebApi.getInstance().downloadPicture(WebApi.getInstance().getImageUrlX(), "logo_landscape.png");
    WebApi.getInstance().downloadPicture(WebApi.getInstance().getImageUrlY(), "logo_portrait.png");
    WebApi.getInstance().downloadPicture(WebApi.getInstance().getFloatIconUrl(), "float_normal.png");
    // A missing package id falls back to "0", so the anti-addiction URL then ends in package_id/0.
    String packageId = XmlConfigReader.readXmlValue(oaidCallback.activity, "juhe_config.xml", "JuHe_Package_Id");
    if (packageId == null)
        packageId = "0"; 
    String url = ServerConfig.jhServerUrl + "Api/Data/anti_addiction/package_id/" + packageId;
    WebApi.getInstance().postRawUrl(oaidCallback.activity, url, null, new AntiFlagCallback(this));
    // The update check's completion goes to LoginInitCallback, which is where init success is
    // finally reported to the caller.
    UpdateChecker.getInstance().checkUpdate(oaidCallback.activity, new LoginInitCallback(this));
    // prefs must be assigned before the thread below starts, because FirstInRunnable uses it to
    // clear FIRST_IN.
    oaidCallback.sdkManager.prefs = oaidCallback.activity.getSharedPreferences("SJ_SETTINGS", Context.MODE_PRIVATE);
    Log.e("kxd", "sj_sharePreferences, FIRST_IN : " + oaidCallback.sdkManager.prefs.getBoolean("FIRST_IN", true));
    // FIRST_IN defaults to true, so a device with no stored flag uploads its device info once;
    // FirstInRunnable then stores false.
    if (oaidCallback.sdkManager.prefs.getBoolean("FIRST_IN", true))
        (new Thread(new FirstInRunnable(this))).start(); 
  }
}
