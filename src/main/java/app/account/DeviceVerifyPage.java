/*
 * Drives a device verification screen inside a ContainerActivity. It inflates the layout, shows
 * the phone number from the launching intent in masked form, and lets the user request an SMS code
 * and submit it. Requesting a code calls WebApi.sendSms; on success it starts a 60-second Timer
 * whose ticks pass through countdownHandler to relabel the get-code button and finally re-enable
 * it. Confirming calls WebApi.checkPhoneToken; on success it notifies LoginManager's callback and
 * finishes the activity with result code 30, while the back button finishes with 40. attemptsLeft
 * limits wrong entries per requested code, and onDestroy stops any running countdown.
 */
package app.account;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.huanyu.views.activitys.ContainerActivity;
import com.huanyu.views.zdy.HYGameEditText;

import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONException;
import org.json.JSONObject;

import app.callback.LoginView;
import app.callback.ResultCallback2;
import app.common.UiUtil;
import account.LoginManager;
import app.util.AppInfo;
import app.util.ClickGuard;
import app.util.ResourceHelper;
import app.util.WebApi;

public class DeviceVerifyPage implements LoginView {

    private ContainerActivity activity;
    private TextView msgView, errorView;
    private HYGameEditText codeEdit;
    private Button backButton, getCodeButton, confirmButton;
    /**
     * Seconds left in the current countdown. startCountdown sets it to 60, and only
     * countdownHandler decrements it.
     */
    private int countdownSeconds;
    private Timer countdownTimer;
    /**
     * Taken from the launching intent's "phone" extra and used for masking, for the empty check
     * and for both WebApi calls.
     */
    private String phone;
    private String maskedPhone;
    /**
     * Wrong-code tries left for the current SMS code. Each get-code tap resets it to 3, and
     * confirm is refused locally once it reaches 0.
     */
    private int attemptsLeft = 3;

    @SuppressLint("HandlerLeak")
    private final Handler countdownHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            if (msg.arg1 == 0) {
                countdownSeconds--;
                // Example: starting from 60, the ticks show 59 down to 1. The 60th tick reaches 0,
                // cancels the timer and restores the plain, enabled label.
                if (countdownSeconds <= 0) {
                    if (countdownTimer != null) {
                        countdownTimer.cancel();
                        countdownTimer = null;
                    }
                    getCodeButton.setEnabled(true);
                    getCodeButton.setText(activity.getResources().getString(getResourceId("huanyu_get_code", "string")));
                } else {
                    getCodeButton.setText(String.format(activity.getResources().getString(getResourceId("huanyu_get_code_second", "string")), countdownSeconds));
                }
            }
        }
    };

    public DeviceVerifyPage(ContainerActivity activity, Bundle saved) {
        this.activity = activity;
        activity.setContentView(getResourceId("huanyu_device_verification", "layout"));
        phone = activity.getIntent().getStringExtra("phone");
        // Masking applies only to 11-character numbers and keeps the first three and last four
        // digits. For any other length maskedPhone stays null when it is formatted into msgView.
        if (phone.length() == 11) {
            maskedPhone = phone.substring(0, 3) + "xxxx" + phone.substring(7);
        }
        ImageView logo = activity.findViewById(getResourceId("huanyu_deviceverification_logo", "id"));
        if (AppInfo.isLandscape(activity))
            logo.setImageBitmap(UiUtil.getLandscapeLogo());
        else
            logo.setImageBitmap(UiUtil.getPortraitLogo());
        msgView = activity.findViewById(getResourceId("huanyu_deviceverification_tv1", "id"));
        msgView.setText(String.format(activity.getResources().getString(getResourceId("huanyu_device_verification_msg1", "string")), maskedPhone));
        errorView = activity.findViewById(getResourceId("huanyu_deviceverification_tv2", "id"));
        // Stays hidden until the server rejects a code, so no stale error text shows when the page
        // opens.
        errorView.setVisibility(View.INVISIBLE);
        codeEdit = activity.findViewById(getResourceId("huanyu_device_verification_et_code", "id"));
        backButton = activity.findViewById(getResourceId("huanyu_deviceverification_bt_back", "id"));
        ClickGuard.setThrottledClickListener(backButton,new Runnable() {
            @Override
            public void run() {
                Intent intent = new Intent();
                // Result code 40 marks leaving through the on-screen back button, as distinct from
                // 30, which is used after a successful check.
                activity.setResult(40, intent);
                activity.finish();
            }
        },false);

        getCodeButton = activity.findViewById(getResourceId("huanyu_device_verification_bt_getCode", "id"));
        ClickGuard.setThrottledClickListener(getCodeButton,new Runnable() {
            @Override
            public void run() {
                // Each new code request restores three tries and hides any earlier error message.
                attemptsLeft = 3;
                errorView.setVisibility(View.INVISIBLE);
                // Only the empty case is checked here; the phone number's length is not validated
                // before sending.
                if (phone.length() == 0) {
                    UiUtil.showToast(activity, ResourceHelper.getInstance().getStringResource(activity, "huanyu_no_phone"), 2, 3);
                    return;
                }
                // Disabled before the request goes out to block repeat taps. No reply, or an
                // unsuccessful or unparsable one, re-enables it. Success leaves it disabled until
                // the countdown ends.
                getCodeButton.setEnabled(false);
                WebApi.getInstance().sendSms(activity, phone, new ResultCallback2() {
                    @Override
                    public void result(String results) {
                        if (results == null) {
                            getCodeButton.setEnabled(true);
                            UiUtil.showToast(activity, ResourceHelper.getInstance().getStringResource(activity, "huanyu_hosturl_error"), 2, 3);
                            return;
                        }
                        try {
                            JSONObject json = new JSONObject(results);
                            // optBoolean treats a missing or non-boolean "success" as false, so
                            // such replies take the failure path and re-enable the button.
                            if (!json.optBoolean("success")) {
                                getCodeButton.setEnabled(true);
                                UiUtil.showToast(activity, json.optString("msg"), 2, 3);
                            } else {
                                startCountdown();
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                            getCodeButton.setEnabled(true);
                        }
                        return;
                    }
                });
            }
        },true);

        confirmButton = activity.findViewById(getResourceId("huanyu_device_verification_bt_confirm", "id"));
        ClickGuard.setThrottledClickListener(confirmButton,new Runnable() {
            @Override
            public void run() {
                // Checks run in order: an empty code first, then exhausted attempts, and only then
                // is a network request made.
                if (codeEdit.getText().toString().length() == 0) {
                    UiUtil.showToast(activity, ResourceHelper.getInstance().getStringResource(activity, "huanyu_no_code"), 2, 3);
                    return;
                }
                if (attemptsLeft <= 0) {
                    UiUtil.showToast(activity, ResourceHelper.getInstance().getStringResource(activity, "huanyu_device_verification_fail"), 2, 3);
                    return;
                }
                WebApi.getInstance().checkPhoneToken(activity, phone, codeEdit.getText().toString(), new ResultCallback2() {
                    @Override
                    public void result(String results) {
                        if (results == null) {
                            UiUtil.showToast(activity, ResourceHelper.getInstance().getStringResource(activity, "huanyu_hosturl_error"), 2, 3);
                            return;
                        }
                        try {
                            JSONObject json = new JSONObject(results);
                            if (!json.optBoolean("success")) {
                                // Each rejected code costs one attempt. With 3 left, successive
                                // failures show 2, 1 and then 0, after which the next confirm is
                                // refused without contacting the server.
                                attemptsLeft--;
                                if (attemptsLeft >= 0) {
                                    errorView.setVisibility(View.VISIBLE);
                                    errorView.setText(String.format(activity.getResources().getString(getResourceId("huanyu_device_verification_msg2", "string")), attemptsLeft));
                                }
                                UiUtil.showToast(activity, json.optString("msg"), 2, 3);
                            } else {
                                UiUtil.showToast(activity, ResourceHelper.getInstance().getStringResource(activity, "huanyu_device_verification_success"), 3);
                                // The login callback is notified before the activity finishes with
                                // result code 30.
                                LoginManager.getInstance().getCallback().onComplete();
                                Intent intent = new Intent();
                                activity.setResult(30, intent);
                                activity.finish();
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        return;
                    }
                });
            }
        },true);


    }

    /**
     * Schedules a tick every second after a one-second delay. The TimerTask runs on the Timer's
     * own thread, so it only posts a message and leaves every view change to countdownHandler.
     */
    private void startCountdown() {
        countdownTimer = new Timer();
        countdownSeconds = 60;
        countdownTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                Message message = new Message();
                message.arg1 = 0;
                countdownHandler.sendMessage(message);
            }
        }, 1000, 1000);
    }

    @Override
    public void onResume() {
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

    }

    @Override
    public void onDestroy() {
        // Stops the ticks once the page is torn down, so countdownHandler no longer updates its
        // views.
        if (countdownTimer != null) {
            countdownTimer.cancel();
            countdownTimer = null;
        }
    }

    @Override
    public boolean onBackPressed() {
        return true;
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        return true;
    }

    @Override
    public void onNewIntent(Intent intent) {

    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
    }

    /**
     * Looks up a resource by name and type in the app's own package. Resources.getIdentifier
     * returns 0 when nothing matches.
     */
    public int getResourceId(String name, String type) {
        return this.activity.getResources().getIdentifier(name, type, this.activity.getPackageName());
    }
}
