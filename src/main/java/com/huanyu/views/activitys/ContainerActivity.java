/*
 * One activity hosts every SDK screen. onCreate reads FUNCTION_CODE from the launch intent and
 * builds the matching LoginView, passing it this activity and the intent's extras. Every
 * lifecycle, activity-result, permission, new-intent, key and back callback is then forwarded to
 * that screen. An unknown or absent code finishes the activity with no screen, so each forwarder
 * checks for null first.
 */
package com.huanyu.views.activitys;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;

import app.account.AutoLoginView;
import app.account.DefaultLoginView;
import app.account.DeviceVerifyPage;
import app.account.PhoneLoginView;
import app.account.PnsLoginView;
import app.account.RealNameView;
import app.account.RegisterView;
import app.account.WechatLoginView;
import app.callback.LoginView;
import app.findpassword.FindPasswordByEmail;
import app.findpassword.FindPasswordByPhone;
import app.findpassword.FindPasswordByServer;
import app.findpassword.FindPwdMethodsPage;
import app.findpassword.FindPwdWebPage;
import app.popup.AgeFitPage;
import app.popup.AgreementPage;
import app.popup.StoreWebView;
import app.popup.UpdateView;
import app.popup.UserCenterView;

/**
 * Hosts every SDK screen: the int extra FUNCTION_CODE picks the view, which then gets each
 * lifecycle call.
 */
public class ContainerActivity extends Activity {
    /**
     * Set once in onCreate and never replaced; stays null when the code was not recognised.
     */
    private LoginView view;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // getExtras returns null when the intent has no extras, and the screens receive that null
        // as is.
        Bundle extras = getIntent().getExtras();
        // A missing extra reads as 0, which falls to default and finishes the activity. Example:
        // BoxLoginActivity sends 1, which builds DefaultLoginView; AccountJobsTest reaches
        // PhoneLoginView with 4.
        switch (getIntent().getIntExtra("FUNCTION_CODE", 0)) {
            case 1: view = new DefaultLoginView(this, extras); break;
            case 2: view = new RegisterView(this, extras); break;
            case 3: view = new AgreementPage(this, extras); break;
            case 4: view = new PhoneLoginView(this, extras); break;
            case 5: view = new FindPwdWebPage(this, extras); break;
            case 6: view = new UserCenterView(this, extras); break;
            case 7: view = new StoreWebView(this, extras); break;
            case 8: view = new RealNameView(this, extras); break;
            case 9: view = new AutoLoginView(this, extras); break;
            case 10: view = new DeviceVerifyPage(this, extras); break;
            case 11: view = new AgeFitPage(this, extras); break;
            case 12: view = new FindPwdMethodsPage(this, extras); break;
            case 13: view = new FindPasswordByPhone(this, extras); break;
            case 14: view = new FindPasswordByEmail(this, extras); break;
            case 15: view = new FindPasswordByServer(this, extras); break;
            case 16: view = new UpdateView(this, extras); break;
            case 17: view = new WechatLoginView(this, extras); break;
            case 18: view = new PnsLoginView(this, extras); break;
            // Finishes with no screen; the lifecycle callbacks that still arrive skip the null
            // view.
            default: finish();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Called after super, so the screen resumes only once the activity itself has.
        if (view != null) view.onResume();
    }

    @Override
    protected void onDestroy() {
        // The screen is torn down before super.onDestroy, while the activity is still fully
        // usable.
        if (view != null) view.onDestroy();
        super.onDestroy();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (view != null) view.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // setIntent is not called here, so getIntent still returns the launch intent; the screen
        // gets the new intent only as this argument.
        if (view != null) view.onNewIntent(intent);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (view != null) view.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The screen sees the key first, and the default handling runs only when the screen
        // returns false.
        return (view != null && view.onKeyDown(keyCode, event)) || super.onKeyDown(keyCode, event);
    }

    @Override
    public void onBackPressed() {
        // A screen returning true keeps the activity open; false lets the usual back handling
        // finish it.
        if (view == null || !view.onBackPressed()) {
            super.onBackPressed();
        }
    }
}
