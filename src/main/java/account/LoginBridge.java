/*
 * Keeps one shared LoginBridge that gives the one-key sign-in page its UI config. The instance is
 * created on first request and reused after that.
 */
package account;

import android.content.Context;

import com.chuanglan.shanyan_sdk.AuthUIConfig;

/**
 * Supplies the look of the one-key sign-in auth page to OneKeyLoginHelper.
 */
public class LoginBridge {

    private static LoginBridge instance;

    /**
     * Synchronized, so two threads calling this at the same moment cannot each create an instance.
     */
    public static synchronized LoginBridge getInstance() {
        if (instance == null) {
            instance = new LoginBridge();
        }
        return instance;
    }

    /**
     * The auth page's UI config; the default look, as nothing in the SDK customises it.
     */
    public AuthUIConfig getAuthUIConfigD(Context context) {
        // Each call returns a new config, so changes one caller makes never reach the next.
        return new AuthUIConfig();
    }
}
