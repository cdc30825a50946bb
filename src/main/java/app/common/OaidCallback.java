/*
 * Passed to DeviceInfo.initOaid by SdkManager.init; on completion it starts server init with an
 * InitResultCallback. Its three fields are the state that every later callback in the init chain
 * reads.
 */
package app.common;

import android.app.Activity;
import android.util.Log;

import app.callback.AgreementCallback;
import app.callback.InitCallback;

class OaidCallback implements AgreementCallback {
  final SdkManager sdkManager;
  final Activity activity;
  final InitCallback callback;
  
  OaidCallback(SdkManager sdkManager, Activity activity, InitCallback callback) {
    this.sdkManager = sdkManager;
    this.activity = activity;
    this.callback = callback;
  }
  
  @Override
  public void onComplete() {
      Log.d("kxd", "HYGame getOaid complete");
      ServerConfig.initServers(activity, new InitResultCallback(this));
  }
}
