/*
 * Shows an account registration form inside a ContainerActivity and, after a successful
 * registration, logs the new account in. The constructor loads the layout and may show an age-tips
 * dialog. It then wires the inputs and buttons, applies the SdkConfig flags for terms and captcha,
 * and finally asks LoginManager for a generated account to prefill the form. The register button
 * runs a chain of local checks and then requestRegister. On success, a Timer posts a message two
 * seconds later to the handler, which calls autoLogin on the handler's thread with the form's
 * current values. The agreed flag is shared by the agree button, its label, the privacy dialog and
 * the register check.
 */
package app.account;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Base64;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.huanyu.views.activitys.ContainerActivity;
import com.huanyu.views.zdy.HYGameEditText;
import com.kanxd.emulator.jni.KxdEmulatorChecker;

import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONObject;

import account.LoginManager;
import app.common.SdkConfig;
import app.common.SdkManager;
import app.common.UiUtil;
import app.callback.AccountCallback;
import app.callback.AgreementCallback;
import app.callback.LoginView;
import app.callback.ResultCallback;
import app.popup.AgeTipsDialog;
import app.popup.PrivacyDialog;
import app.util.AppInfo;
import app.util.ClickGuard;
import app.util.ResourceHelper;

public class RegisterView implements LoginView {

    private ContainerActivity activity;

    private Button cancelButton;
    private Button registerButton;
    private Button agreeButton;

    private TextView userAgreementText;
    private TextView privacyText;
    private TextView agreeText;

    private RelativeLayout agreeLayout;
    private RelativeLayout codeLayout;

    private HYGameEditText userInput;
    private HYGameEditText pwdInput;
    private HYGameEditText pwdConfirmInput;
    private HYGameEditText codeInput;

    private ImageView picCodeView;
    private String userAgreementUrl;
    private String privacyUrl;

    /**
     * Must be true before registration goes on. It starts from the SDK's stored privacy choice, is
     * toggled by the agree button and its label, and is set by the privacy dialog. It is forced
     * true when the terms row is hidden.
     */
    private boolean agreed = false;

    /**
     * Kept so onDestroy can dismiss it; stays null when showPopup finds no usable age tips.
     */
    private AgeTipsDialog ageTipsDialog = null;
    @SuppressLint("HandlerLeak")
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case 0://延时后自动登陆

                    // The field text is read when the message arrives, not when registration was
                    // sent. The username is trimmed and the password is not, matching the register
                    // checks.
                    autoLogin(userInput.getText().toString().trim(), pwdInput.getText().toString());

                    break;
                default:
                    break;
            }
        }
    };

    public RegisterView(ContainerActivity activity, Bundle savedInstanceState) {
        this.activity = activity;

        // This must come first so the findViewById lookups below find the inflated views;
        // savedInstanceState is never read in this class.
        activity.setContentView(getResourceId("huanyu_register_view", "layout"));

        ImageView imgView = activity.findViewById(getResourceId("huanyu_register_logo", "id"));
        if (AppInfo.isLandscape(activity)) {
            if (UiUtil.getLandscapeLogo() != null) {
                imgView.setImageBitmap(UiUtil.getLandscapeLogo());
            }
        } else {
            if (UiUtil.getPortraitLogo() != null) {
                imgView.setImageBitmap(UiUtil.getPortraitLogo());
            }
        }

        // The age-tips dialog, if any, is posted to the UI thread before the form is wired.
        showPopup(activity);

        userInput = activity.findViewById(getResourceId("huanyu_account_register_et_user", "id"));
        pwdInput = activity.findViewById(getResourceId("huanyu_account_register_et_pwd1", "id"));
        pwdConfirmInput = activity.findViewById(getResourceId("huanyu_account_register_et_pwd2", "id"));
        codeInput = activity.findViewById(getResourceId("huanyu_account_register_et_code", "id"));

        // The stored choice can be overridden further down, when the terms row is hidden.
        agreed = SdkManager.getInstance().isPrivacyChecked();
        userAgreementUrl = SdkManager.getInstance().getAgreementUrl();
        privacyUrl = SdkManager.getInstance().getPolicyUrl();

        cancelButton = activity.findViewById(getResourceId("huanyu_account_register_bt_cancel", "id"));
        ClickGuard.setThrottledClickListener(cancelButton, new Runnable() {
            @Override
            public void run() {
                activity.finish();
            }
        }, false);

        registerButton = activity.findViewById(getResourceId("huanyu_account_register_bt_register", "id"));
        ClickGuard.setThrottledClickListener(registerButton, new Runnable() {
            @Override
            public void run() {
                String username = userInput.getText().toString().trim();
                String psw = pwdInput.getText().toString();

                // When simulator registration is disabled and KxdEmulatorChecker.a returns true,
                // the attempt stops with a toast, before terms or any field is checked.
                if (!SdkConfig.getInstance().simulatorRegisterEnabled) {
                    boolean isSimulator = KxdEmulatorChecker.a(activity);
                    if (isSimulator) {
                        UiUtil.showToast(activity, ResourceHelper.getInstance().getStringResource(activity, "huanyu_emulator_forbidden"), 2, 3);
                        return;
                    }
                }

                // Without agreement, either the privacy dialog opens (when alertTerms is set), or
                // a toast is shown. The dialog's completion sets agreed and shows the agreed
                // image. Either way this click ends, and the user must press register again.
                if (!agreed) {
                    if (SdkConfig.getInstance().alertTerms) {
                        PrivacyDialog dialog = new PrivacyDialog(activity, new AgreementCallback() {
                            @Override
                            public void onComplete() {
                                agreed = true;
                                agreeButton.setBackgroundResource(getResourceId("huanyu_bt_agree", "drawable"));
                            }
                        });
                        dialog.show();
                    } else {
                        UiUtil.showToast(activity, ResourceHelper.getInstance().getStringResource(activity, "huanyu_agree_toast"), 2, 3);
                    }
                    return;
                }

                // The remaining checks stop at the first failure, in this order: empty name, empty
                // password, empty confirmation, mismatch, non-alphanumeric name, all-digit name,
                // name length, password length, then captcha.
                if (username.length() == 0) {
                    UiUtil.showToast(activity, ResourceHelper.getInstance().getStringResource(activity, "huanyu_no_account"), 2, 3);
                    return;
                }

                if (pwdInput.getText().toString().length() == 0) {
                    UiUtil.showToast(activity, ResourceHelper.getInstance().getStringResource(activity, "huanyu_no_password"), 2, 3);
                    return;
                }

                if (pwdConfirmInput.getText().toString().length() == 0) {
                    UiUtil.showToast(activity, ResourceHelper.getInstance().getStringResource(activity, "huanyu_no_password"), 2, 3);
                    return;
                }

                // The passwords are compared untrimmed, so a trailing space in only one field
                // counts as a mismatch.
                if (!pwdInput.getText().toString().equals(pwdConfirmInput.getText().toString())) {
                    UiUtil.showToast(activity, ResourceHelper.getInstance().getStringResource(activity, "huanyu_password_diff"), 2, 3);
                    return;
                }

                if (!isAlphanumeric(username)) {
                    UiUtil.showToast(activity, ResourceHelper.getInstance().getStringResource(activity, "huanyu_username_have_wrong_element"), 2, 3);
                    return;
                }

                // An all-digit name, of any length, is refused. Anything else throws, is swallowed
                // below, and goes on to the length check.
                try {
                    new java.math.BigInteger(username);
                    UiUtil.showToast(activity, ResourceHelper.getInstance().getStringResource(activity, "huanyu_username_cannot_be_number"), 2, 3);
                    return;
                } catch (Exception e) {
                    // not a plain number, go on with the checks
                }

                // Both bounds are inclusive. "abc123" (6 characters) passes and a 21-character
                // name fails; the same message key is used for too long as for too short.
                if (username.length() < 6 || username.length() > 20) {
                    UiUtil.showToast(activity, ResourceHelper.getInstance().getStringResource(activity, "huanyu_username_length_too_short"), 2, 3);
                    return;
                }

                // The password length is measured untrimmed, in the same 6 to 20 range, so spaces
                // count toward it.
                if (psw.length() < 6 || psw.length() > 20) {
                    UiUtil.showToast(activity, ResourceHelper.getInstance().getStringResource(activity, "huanyu_password_length_too_short"), 2, 3);
                    return;
                }

                // Only emptiness is checked here; the trimmed captcha text goes to the server in
                // requestRegister.
                if (SdkConfig.getInstance().captchaEnabled) {
                    if (codeInput.getText().toString().length() == 0) {
                        UiUtil.showToast(activity, ResourceHelper.getInstance().getStringResource(activity, "huanyu_enter_pic_code"), 2, 3);
                        return;
                    }
                }

                requestRegister();
            }
        }, true);

        agreeButton = activity.findViewById(getResourceId("huanyu_account_register_bt_agree", "id"));

        // The initial image mirrors agreed as loaded from the SDK.
        if (agreed) {
            agreeButton.setBackgroundResource(getResourceId("huanyu_bt_agree", "drawable"));
        } else {
            agreeButton.setBackgroundResource(getResourceId("huanyu_bt_not_agree", "drawable"));
        }

        // The agree button and its label run the same toggle: each tap flips agreed and swaps the
        // image to match.
        ClickGuard.setThrottledClickListener(agreeButton, new Runnable() {
            @Override
            public void run() {
                if (agreed) {
                    agreed = false;
                    agreeButton.setBackgroundResource(getResourceId("huanyu_bt_not_agree", "drawable"));
                } else {
                    agreed = true;
                    agreeButton.setBackgroundResource(getResourceId("huanyu_bt_agree", "drawable"));
                }
            }
        }, false);

        agreeText = activity.findViewById(getResourceId("huanyu_account_register_tv_agree1", "id"));

        ClickGuard.setThrottledClickListener(agreeText, new Runnable() {
            @Override
            public void run() {
                if (agreed) {
                    agreed = false;
                    agreeButton.setBackgroundResource(getResourceId("huanyu_bt_not_agree", "drawable"));
                } else {
                    agreed = true;
                    agreeButton.setBackgroundResource(getResourceId("huanyu_bt_agree", "drawable"));
                }
            }
        }, false);

        userAgreementText = activity.findViewById(getResourceId("huanyu_account_register_tv_agree2", "id"));

        ClickGuard.setThrottledClickListener(userAgreementText, new Runnable() {
            @Override
            public void run() {
                // A null URL makes the tap do nothing. Otherwise a new ContainerActivity is
                // started for result with request code 2, with FUNCTION_CODE 3 and the URL under
                // SJXY_URL. Transition animations are turned off by passing 0, 0.
                if (userAgreementUrl != null) {
                    Intent intent = new Intent();

                    Bundle bundle = new Bundle();
                    bundle.putInt("FUNCTION_CODE", 3);
                    bundle.putString("SJXY_URL", userAgreementUrl);

                    intent.putExtras(bundle);
                    intent.setClass(activity, ContainerActivity.class);
                    activity.startActivityForResult(intent, 2);
                    activity.overridePendingTransition(0, 0);
                }
            }
        }, false);
        privacyText = activity.findViewById(getResourceId("huanyu_account_register_tv_yinsi", "id"));
        ClickGuard.setThrottledClickListener(privacyText, new Runnable() {
            @Override
            public void run() {
                // Same launch as the user-agreement link, but with the privacy URL.
                if (privacyUrl != null) {
                    Intent intent = new Intent();

                    Bundle bundle = new Bundle();
                    bundle.putInt("FUNCTION_CODE", 3);
                    bundle.putString("SJXY_URL", privacyUrl);

                    intent.putExtras(bundle);
                    intent.setClass(activity, ContainerActivity.class);
                    activity.startActivityForResult(intent, 2);
                    activity.overridePendingTransition(0, 0);
                }
            }
        }, false);

        agreeLayout = activity.findViewById(getResourceId("huanyu_account_register_rl4", "id"));

        // Hiding the terms row also sets agreed to true, overriding the stored choice, because the
        // row's toggle can no longer be reached.
        if (SdkConfig.getInstance().showTerms) {
            agreeLayout.setVisibility(View.VISIBLE);
        } else {
            agreeLayout.setVisibility(View.GONE);
            agreed = true;
        }

        codeLayout = activity.findViewById(getResourceId("huanyu_account_register_rl_code", "id"));

        // The captcha row is shown and a first image is requested only when captchaEnabled is set;
        // the register check reads the same flag.
        if (SdkConfig.getInstance().captchaEnabled) {
            codeLayout.setVisibility(View.VISIBLE);
            refreshPicCode();
        } else {
            codeLayout.setVisibility(View.GONE);
        }

        picCodeView = activity.findViewById(getResourceId("huanyu_account_register_iv_pic_code", "id"));
        // Each tap asks for a new captcha image, replacing the shown one on success.
        ClickGuard.setThrottledClickListener(picCodeView, new Runnable() {
            @Override
            public void run() {
                refreshPicCode();
            }
        }, true);

        // The form is prefilled last, after all listeners are set.
        prefillAccount();
    }

    /**
     * Asks LoginManager for a generated account and fills the user, password and confirmation
     * fields on the UI thread, so the two password fields match from the start. A failure only
     * shows a toast, and the fields keep whatever they held.
     */
    private void prefillAccount() {
        LoginManager.getInstance().registerRandomAccount(activity, new AccountCallback() {
            @Override
            public void onAccountReady(String username, String password, String userId, String token, String phoneStatus, String realNameStatus) {
                activity.runOnUiThread(new Runnable() {
                    public void run() {
                        userInput.setText(username);
                        pwdInput.setText(password);
                        pwdConfirmInput.setText(password);
                    }
                });

            }

            @Override
            public void onFailed(String message) {
                UiUtil.showToast(activity, message, 2, 3);
            }
        });
    }

    /**
     * Runs on the UI thread. It dismisses the dialog only if it is showing, then clears the
     * reference, so a second call does nothing.
     */
    private void dismissDialog(Activity activity) {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (ageTipsDialog != null && ageTipsDialog.isShowing()) {
                    ageTipsDialog.dismiss();
                    ageTipsDialog = null;
                }
            }
        });
    }

    /**
     * Accepts only ASCII letters and digits, so accented letters, CJK characters, underscores and
     * spaces fail. An empty string returns true, but empty names are already refused earlier in
     * the register check.
     */
    private boolean isAlphanumeric(String str) {
        for (int i = 0; i < str.length(); i++) {
            char c = str.charAt(i);
            if (!((c >= 'A' && c <= 'Z') || (c >= 'a' && c <= 'z') || (c >= '0' && c <= '9'))) {
                return false;
            }
        }
        return true;
    }

    /**
     * Shows the dialog only when getAgeTips is non-null and its success flag is true. It reads
     * icon, content_url, pos_x and pos_y from the data object; optString gives "" and optDouble
     * gives NaN for a missing key. The dialog is built on the UI thread and kept for onDestroy.
     */
    private void showPopup(Activity activity) {
        JSONObject ageTipsInfo = SdkManager.getInstance().getAgeTips();
        if (ageTipsInfo != null && ageTipsInfo.optBoolean("success")) {
            JSONObject data = ageTipsInfo.optJSONObject("data");
            String icon = data.optString("icon");
            String contentUrl = data.optString("content_url");
            Double posX = data.optDouble("pos_x");
            Double posY = data.optDouble("pos_y");

            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    ageTipsDialog = new AgeTipsDialog(activity, icon, contentUrl, posX, posY);
                    ageTipsDialog.show();
                }
            });
        }
    }

    /**
     * On success, and on the UI thread, shows a welcome toast formatted with the username, sets
     * result code 10 and finishes. The format string is looked up through SdkConfig's
     * currentActivity, not this activity. A failure shows a toast and leaves the form open.
     */
    private void autoLogin(String username, String pwd) {
        LoginManager.getInstance().loginWithUsername(activity, username, pwd, new AccountCallback() {
            @Override
            public void onAccountReady(String username, String password, String userId, String token, String phoneStatus, String realNameStatus) {
                activity.runOnUiThread(new Runnable() {
                    public void run() {
                        String msg = String.format(ResourceHelper.getInstance().getStringResource(SdkConfig.getInstance().currentActivity, "huanyu_welcome_back"), username);
                        UiUtil.showToast(activity, msg, 1);

                        activity.setResult(10, new Intent());
                        activity.finish();
                    }
                });
            }

            @Override
            public void onFailed(String message) {
                UiUtil.showToast(activity, message, 2, 3);
            }
        });
    }

    private void requestRegister() {
        String username = userInput.getText().toString().trim();
        String password = pwdInput.getText().toString();
        // code stays null when captcha is off, so registerAccount then gets no captcha value.
        String code = null;
        if (SdkConfig.getInstance().captchaEnabled) {
            code = codeInput.getText().toString().trim();
        }

        LoginManager.getInstance().registerAccount(activity, username, password, code, false, new AccountCallback() {
            @Override
            public void onAccountReady(String username, String password, String userId, String token, String phoneStatus, String realNameStatus) {
                // A success dialog is shown first, and auto-login follows 2000 ms later. The Timer
                // thread does not touch views; it hands off to the handler instead.
                UiUtil.showDialog(activity, "注册", "成功！账号信息截图已保存到相册中，账号丢失可以查看截图找回，请妥善保管!\n为了您的账号安全，请前往个人中心绑定手机和邮箱！", "huanyu_register_rl");

                new Timer().schedule(new TimerTask() {
                    @Override
                    public void run() {
                        Message message = new Message();
                        message.arg1 = 0;
                        handler.sendMessage(message);
                    }
                }, 2000);

            }

            @Override
            public void onFailed(String message) {
                UiUtil.showToast(activity, message, 2, 3);
            }
        });
    }

    private void refreshPicCode() {
        LoginManager.getInstance().fetchCaptchaImage(activity, new ResultCallback() {
            @Override
            public void onFailed(String message) {

            }

            @Override
            public void onSuccess(String data) {
                // the image comes as a data URI; skip its prefix before decoding
                byte[] imageBytes = Base64.decode(data.substring(22), Base64.DEFAULT);
                // decodeByteArray returns null for bytes it cannot decode, and that null is still
                // set on the view, clearing the image. A failed fetch leaves the current image
                // unchanged.
                Bitmap bitmap = BitmapFactory.decodeByteArray(imageBytes, 0, imageBytes.length);
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        picCodeView.setImageBitmap(bitmap);
                    }
                });
            }
        });
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {

    }

    @Override
    public void onResume() {

    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

    }

    @Override
    public void onDestroy() {
        // Dismisses the age-tips dialog when the view is torn down.
        Log.d("kxd", "register view ondestory");
        dismissDialog(activity);
    }

    @Override
    public boolean onBackPressed() {
        // Every back press and every key returns true here, where RealNameView returns false.
        return true;
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        return true;
    }

    @Override
    public void onNewIntent(Intent intent) {

    }

    /**
     * Same lookup as in RealNameView: name and type in the activity's package, or 0 when no such
     * resource exists.
     */
    public int getResourceId(String name, String type) {
        return activity.getResources().getIdentifier(name, type, activity.getPackageName());
    }
}
