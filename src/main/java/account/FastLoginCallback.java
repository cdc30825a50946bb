/*
 * First step of the quick-login chain used when no account is stored: it takes the random username
 * and password, registers them as a fast account, and hands on to AutoLoginCallback. Its three
 * fields are read by the later steps, and every failure ends in the same ResultCallback.
 */
package account;

import android.app.Activity;

import app.callback.AccountCallback;
import app.callback.ResultCallback;

/**
 * 快速登录回调
 */
class FastLoginCallback implements AccountCallback {
    final LoginManager loginManager;
    final Activity activity;
    final ResultCallback callback;

    FastLoginCallback(LoginManager loginManager, Activity activity, ResultCallback callback) {
        this.loginManager = loginManager;
        this.activity = activity;
        this.callback = callback;
    }

    @Override
    public void onAccountReady(String username, String password, String userId, String token, String phoneStatus, String realNameStatus) {
        // A null captcha means no captcha parameter is sent.
        loginManager.registerAccount(activity, username, password, null, true, new AutoLoginCallback(this));
    }

    @Override
    public void onFailed(String message) {
        callback.onFailed(message);
    }
}
