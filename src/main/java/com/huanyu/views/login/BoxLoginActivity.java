/*
 * Start and return point of box-app sign-in. Launched plainly, it asks BoxLoginManager to open the
 * box app. When the box app comes back with a URI holding a code, the activity logs in with that
 * code. A failure at either stage shows a centred toast and switches to the account login screen.
 * The activity must still be alive when the box app returns, because the result arrives through
 * onNewIntent.
 */
package com.huanyu.views.login;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import com.huanyu.views.activitys.ContainerActivity;

import account.BoxLoginManager;
import app.callback.ResultCallback;
import app.common.UiUtil;

/**
 * Starts box authorisation, and logs in with the code and user id that the box app returns in the
 * data URI.
 */
public class BoxLoginActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // If the launch intent already carries the box result, the activity logs in directly
        // instead of starting authorisation again.
        if (!handleBoxResult(getIntent())) {
            BoxLoginManager.getInstance().launchBoxLogin(this, new ResultCallback() {
                public void onSuccess(String result) {
                    // The box app is open; its answer comes back through onNewIntent.
                }

                public void onFailed(String message) {
                    fail(message);
                }
            });
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // setIntent keeps getIntent in step with the latest intent for any later reads.
        setIntent(intent);
        handleBoxResult(intent);
    }

    private boolean handleBoxResult(Intent intent) {
        Uri data = intent.getData();
        // No URI or no code means this is not a box reply. userid is not checked and may be null.
        if (data == null || data.getQueryParameter("code") == null) {
            return false;
        }
        BoxLoginManager.getInstance().login(this, data.getQueryParameter("userid"), data.getQueryParameter("code"), new ResultCallback() {
            public void onSuccess(String message) {
                // Position 1 puts the success message at the top, and the activity closes once
                // login succeeds.
                UiUtil.showToast(BoxLoginActivity.this, message, 1);
                finish();
            }

            public void onFailed(String message) {
                fail(message);
            }
        });
        return true;
    }

    // Shows the message and falls back to account login.
    private void fail(String message) {
        UiUtil.showToast(this, message, 2);
        Intent intent = new Intent(this, ContainerActivity.class);
        // Code 1 makes ContainerActivity build DefaultLoginView.
        intent.putExtra("FUNCTION_CODE", 1);
        startActivity(intent);
        // Passing 0, 0 switches screens without any animation.
        overridePendingTransition(0, 0);
        finish();
    }
}
