/*
 * Callback with two outcomes: six account strings on success, or one failure message.
 */
package app.callback;

/**
 * A logged-in account: username, password, user id, token, phone-bound flag and real-name flag
 * as the login call hands them on.
 */
public interface AccountCallback {
    void onAccountReady(String username, String password, String userId, String token, String phoneBound, String realName);

    void onFailed(String message);
}
