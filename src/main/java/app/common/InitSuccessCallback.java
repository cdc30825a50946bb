/*
 * Ends the init chain after OneKeyLoginHelper.init completes: it reports init success, with null,
 * to the caller's InitCallback, reached through the LoginInitCallback chain.
 */
package app.common;

import android.util.Log;

import app.callback.AgreementCallback;

class InitSuccessCallback implements AgreementCallback {
  final LoginInitCallback loginInitCallback;
  
  InitSuccessCallback(LoginInitCallback loginInitCallback) {
    this.loginInitCallback = loginInitCallback;
  }
  
  @Override
  public void onComplete() {
      Log.d("kxd", "cb.onInitSuccess(null);----------------1");
      this.loginInitCallback.initResultCallback.oaidCallback.callback.onInitSuccess(null);
  }
}
