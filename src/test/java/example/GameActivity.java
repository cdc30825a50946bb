/*
 * Shows the smallest host the SDK needs. onCreate builds one SdkManager and hands the activity to
 * init twice, as host and as InitCallback. Every init, login, logout and pay result then comes
 * back to the methods below, which only print it.
 */
package example;

import android.app.Activity;
import android.os.Bundle;

import org.json.JSONObject;

import app.callback.InitCallback;
import app.common.SdkManager;

/**
 * The example game: it does the host's part and no more. It creates the SDK, calls init, and once
 * init succeeds calls prepareLaunch, which opens the first login screen. Each callback is printed.
 */
public class GameActivity extends Activity implements InitCallback {
    /**
     * Assigned before init is called, so onInitSuccess always finds it set.
     */
    private SdkManager sdk;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        sdk = new SdkManager();
        sdk.init(this, this);
    }

    public void onInitSuccess(JSONObject data) {
        System.out.println("onInitSuccess " + data);
        // Launching waits for init to succeed; after onInitFailed nothing opens.
        sdk.prepareLaunch();
    }

    public void onInitFailed(String code, String message, String extra) {
        System.out.println("onInitFailed " + code + " " + message);
    }

    public void onLoginSuccess(String userId, String token, String username) {
        System.out.println("onLoginSuccess " + userId + " " + username);
    }

    public void onLoginFailed(String code, String message, String extra) {
        System.out.println("onLoginFailed " + code + " " + message);
    }

    public void onLogoutSuccess() {
        System.out.println("onLogoutSuccess");
    }

    public void onPaySuccess(JSONObject data) {
        System.out.println("onPaySuccess " + data);
    }

    public void onPayFailed(String code, String message, String extra) {
        System.out.println("onPayFailed " + code + " " + message);
    }
}
