/*
 * Runs after a fast registration succeeds: flags the account as new, shows the generated
 * credentials, then logs in through loginAfterCheck, with ResultForwarder passing the result to
 * the ResultCallback held by FastLoginCallback.
 */
package account;

import app.common.SdkConfig;
import app.common.UiUtil;
import app.callback.AccountCallback;

/**
 * 自动登录回调
 */
class AutoLoginCallback implements AccountCallback {
    final FastLoginCallback fastLoginCallback;

    AutoLoginCallback(FastLoginCallback fastLoginCallback) {
        this.fastLoginCallback = fastLoginCallback;
    }

    @Override
    public void onAccountReady(String username, String password, String userId, String token, String phoneStatus, String realNameStatus) {
        // Set before logging in, so completeLogin reports a registration.
        SdkConfig.getInstance().newAccount = true;
        UiUtil.showNewAccountDialog(fastLoginCallback.activity, username, password, "快速游戏账号");
        fastLoginCallback.loginManager.loginAfterCheck(fastLoginCallback.activity, username, password, new ResultForwarder(this));
    }

    @Override
    public void onFailed(String message) {
        fastLoginCallback.callback.onFailed(message);
    }
}
