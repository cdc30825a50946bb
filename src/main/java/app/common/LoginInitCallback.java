/*
 * Passed to UpdateChecker.checkUpdate; when it is called, it decides how init success is reported.
 * With fast login on and fastLoginType 2, OneKeyLoginHelper is initialized first and
 * InitSuccessCallback reports success afterwards; any other config reports onInitSuccess at once.
 */
package app.common;

import android.util.Log;

import account.OneKeyLoginHelper;

import app.callback.AgreementCallback;

class LoginInitCallback implements AgreementCallback {
  final InitResultCallback initResultCallback;
  
  LoginInitCallback(InitResultCallback initResultCallback) {
    this.initResultCallback = initResultCallback;
  }
  
  @Override
  public void onComplete() {
      if (SdkConfig.getInstance().fastLoginEnabled && SdkConfig.getInstance().fastLoginType == 2) {
          OneKeyLoginHelper.getInstance().init(this.initResultCallback.oaidCallback.activity, new InitSuccessCallback(this));
      } else {
          Log.d("kxd", "cb.onInitSuccess(null);----------------2");
          this.initResultCallback.oaidCallback.callback.onInitSuccess(null);
      } 
  }
}
