/*
 * Last step of the quick-login chain: reaches back through AutoLoginCallback to
 * FastLoginCallback's ResultCallback, reporting only the username on success and passing failure
 * messages on unchanged.
 */
package account;

import app.callback.AccountCallback;

/**
 * 结果转发器
 */
class ResultForwarder implements AccountCallback {
    final AutoLoginCallback autoLoginCallback;

    ResultForwarder(AutoLoginCallback autoLoginCallback) {
        this.autoLoginCallback = autoLoginCallback;
    }

    @Override
    public void onAccountReady(String username, String password, String userId, String token, String phoneStatus, String realNameStatus) {
        autoLoginCallback.fastLoginCallback.callback.onSuccess(username);
    }

    @Override
    public void onFailed(String message) {
        autoLoginCallback.fastLoginCallback.callback.onFailed(message);
    }
}
