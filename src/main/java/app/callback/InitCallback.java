/*
 * Every failure carries a code, a message and an extra string. Init and pay successes carry a
 * JSONObject, and login success carries user id, token and username.
 */
package app.callback;

import org.json.JSONObject;

/**
 * Implemented by the game to receive the SDK's init, login, logout and payment results.
 */
public interface InitCallback {
    void onInitSuccess(JSONObject data);

    void onInitFailed(String code, String message, String extra);

    void onLoginSuccess(String userId, String token, String username);

    void onLoginFailed(String code, String message, String extra);

    void onLogoutSuccess();

    void onPaySuccess(JSONObject data);

    void onPayFailed(String code, String message, String extra);
}
