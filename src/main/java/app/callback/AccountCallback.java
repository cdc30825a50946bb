package app.callback;

/**
 * A logged-in account: user id, token, username, password, phone-bound flag and real-name flag
 * as the login call hands them on.
 */
public interface AccountCallback {
    void onAccountReady(String userId, String token, String username, String password, String phoneBound, String realName);

    void onFailed(String message);
}
