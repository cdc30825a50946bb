/*
 * Parses the anti-addiction reply into the SdkManager fields antiFlag, antiFlagExtra and antiMsg,
 * reaching the manager through the init callback chain. A null reply only shows the host error
 * toast and changes nothing.
 */
package app.common;

import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

import app.callback.ResultCallback2;
import app.util.ResourceHelper;

class AntiFlagCallback implements ResultCallback2 {
  final InitResultCallback initResultCallback;
  
  AntiFlagCallback(InitResultCallback initResultCallback) {
    this.initResultCallback = initResultCallback;
  }
  
  @Override
  public void result(String res) {
      if (res == null) {
          UiUtil.showToast(this.initResultCallback.oaidCallback.activity, ResourceHelper.getInstance().getStringResource(this.initResultCallback.oaidCallback.activity, "huanyu_hosturl_error"), 3);
      } else {
          Log.d("kxd", "getAntiFlag res = " + res);
          try {
              JSONObject json = new JSONObject(res);
              // getBoolean throws when data or data2 is missing or can't be read as a boolean, and
              // the catch skips the rest. So a reply without data2 still sets antiFlag but leaves
              // antiFlagExtra and antiMsg as they were.
              this.initResultCallback.oaidCallback.sdkManager.antiFlag = json.getBoolean("data");
              this.initResultCallback.oaidCallback.sdkManager.antiFlagExtra = json.getBoolean("data2");
              if (json.has("msg2"))
                  this.initResultCallback.oaidCallback.sdkManager.antiMsg = json.getString("msg2"); 
          } catch (JSONException e) {
              e.printStackTrace();
          } 
      } 
  }
}
