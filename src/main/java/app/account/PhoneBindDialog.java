/*
 * Shows a modal dialog where the user enters an 11-digit phone number, requests an SMS code and
 * binds that number to the account. A code request goes through WebApi.sendSmsCode. If the server
 * answers with code 401, fetchPicCode loads a picture captcha into an overlay, and the overlay's
 * submit button repeats the request with the typed answer and the requestId tied to that image. A
 * successful code request starts a 60-second Timer whose ticks, relayed by countdownHandler, count
 * down on the get-code button. Binding calls WebApi.bindPhone and on success reports the bind,
 * sets SdkConfig's phoneBound flag and calls listener.onSuccess. The next, close and back buttons
 * instead call listener.onFailed with their own tag.
 */
package app.account;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.PixelFormat;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Base64;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.huanyu.views.zdy.HYGameEditText;

import java.util.Timer;
import java.util.TimerTask;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

import app.callback.ResultCallback;
import app.callback.ResultCallback2;
import app.common.SdkConfig;
import app.common.UiUtil;
import account.GameReporter;
import app.util.ClickGuard;
import app.util.ResourceHelper;
import app.util.WebApi;

public class PhoneBindDialog extends Dialog {

    /**
     * Window attributes captured in onCreate. show later overwrites gravity, width and height on
     * the same window.
     */
    private WindowManager.LayoutParams windowParams = null;
    private Button getCodeButton;
    /**
     * Told how the dialog ended: onSuccess("") after a bind, or onFailed with "next", "close" or
     * "back" from the matching button.
     */
    private ResultCallback listener;
    private Timer countdownTimer;
    private int countdownSeconds;
    private View contentView;
    /**
     * Captcha session id. It is null until fetchPicCode runs and then holds the UUID of the latest
     * image. That value is passed along with every sendSmsCode call made afterwards.
     */
    private String requestId = null;
    private Activity activity;

    public PhoneBindDialog(Activity context, ResultCallback listener) {
        // Uses the "HYGame_Dialog" style, looked up by name through ResourceHelper.
        super(context, ResourceHelper.getInstance().getStyleId(context, "HYGame_Dialog"));
        this.activity = context;
        this.listener = listener;
    }

    @SuppressLint("HandlerLeak")
    private Handler countdownHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            if (msg.arg1 == 0) {
                if (activity == null) {
                    return;
                }
                countdownSeconds--;
                if (countdownSeconds <= 0) {
                    if (countdownTimer != null) {
                        countdownTimer.cancel();
                        countdownTimer = null;
                    }

                    getCodeButton.setEnabled(true);
                    getCodeButton.setText(ResourceHelper.getInstance().getStringResource(activity, "huanyu_get_code"));

                } else {
                    getCodeButton.setText(String.format(ResourceHelper.getInstance().getStringResource(activity, "huanyu_get_code_second"), countdownSeconds));
                }
            }
        }

    };

    @Override
    public void dismiss() {
        // Cancelling here stops the ticks on every dismissal path, including the exit buttons and
        // a successful bind.
        super.dismiss();
        if (countdownTimer != null) {
            countdownTimer.cancel();
            countdownTimer = null;
        }
    }


    @Override
    public void show() {
        super.show();
        // The size is applied after super.show(). On the first show, that call runs onCreate,
        // which sets its own window attributes, so this 334 by 280 dp size is the last one set.
        WindowManager.LayoutParams attributes = this.getWindow().getAttributes();
        attributes.gravity = Gravity.CENTER;
        attributes.height = UiUtil.dpToPx(activity, 280.0F);
        attributes.width = UiUtil.dpToPx(activity, 334.0F);
        this.getWindow().setAttributes(attributes);
    }

    @SuppressLint({"NewApi", "JavascriptInterface"})
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_FULLSCREEN);
        this.contentView = LayoutInflater.from(activity).inflate(ResourceHelper.getInstance().getLayoutId(this.activity, "huanyu_phone_bind_dialog"), null);
        setContentView(this.contentView);
        // The back key and outside touches do not close the dialog. Within this class it closes
        // only through the next, close or back buttons or after a successful bind.
        setCancelable(false);
        Window window = this.getWindow();
        this.windowParams = window.getAttributes();
        this.windowParams.format = PixelFormat.RGBA_8888;
        // TYPE_APPLICATION keeps this as an ordinary application window of the hosting activity.
        this.windowParams.type = WindowManager.LayoutParams.TYPE_APPLICATION;
        this.windowParams.gravity = Gravity.CENTER;
        window.setAttributes(this.windowParams);

        final HYGameEditText phoneEdit = this.contentView.findViewById(ResourceHelper.getInstance().getViewId(activity, "huanyu_phone_bind_et_phone"));
        final HYGameEditText codeEdit = this.contentView.findViewById(ResourceHelper.getInstance().getViewId(activity, "huanyu_phone_bind_et_code"));
        getCodeButton = this.contentView.findViewById(ResourceHelper.getInstance().getViewId(activity, "huanyu_phone_bind_bt_getCode"));
        ClickGuard.setThrottledClickListener(getCodeButton, new Runnable() {
            @Override
            public void run() {
                // The phone checks run before the button is disabled: an empty field first, then
                // any length other than exactly 11 characters.
                if (phoneEdit.getText().toString().isEmpty()) {
                    UiUtil.showToast(activity, ResourceHelper.getInstance().getStringResource(activity, "huanyu_no_phone"), 2, 3);
                    return;
                }
                if (phoneEdit.getText().toString().length() != 11) {
                    UiUtil.showToast(activity, ResourceHelper.getInstance().getStringResource(activity, "huanyu_error_phone"), 2, 3);
                    return;
                }
                // Disabled while the request is pending. Every failing reply re-enables it, and a
                // success keeps it disabled until the countdown ends.
                getCodeButton.setEnabled(false);
                // The first attempt sends an empty captcha answer. requestId holds whatever the
                // last fetchPicCode set, or null if no image has been loaded.
                WebApi.getInstance().sendSmsCode(activity, phoneEdit.getText().toString(), "0", "", requestId, new ResultCallback2() {
                    @Override
                    public void result(String results) {
                        // The reply is handled on the UI thread because it changes views and shows
                        // toasts.
                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                if (results == null) {
                                    getCodeButton.setEnabled(true);
                                    UiUtil.showToast(activity, ResourceHelper.getInstance().getStringResource(activity, "huanyu_hosturl_error"), 2, 3);
                                    return;
                                }
                                try {
                                    JSONObject json = new JSONObject(results);
                                    if (!json.optBoolean("success")) {
                                        getCodeButton.setEnabled(true);
                                        // Code 401 opens the picture captcha instead of showing
                                        // the server message. The SMS request is then repeated
                                        // from the overlay's submit button.
                                        if (json.optInt("code") == 401) {
                                            fetchPicCode();
                                        } else {
                                            UiUtil.showToast(activity, json.optString("msg"), 2, 3);
                                        }
                                    } else {
                                        startCountdown();
                                    }
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                    getCodeButton.setEnabled(true);
                                    UiUtil.showToast(activity, "Code JSONException", 2, 3);
                                }
                            }
                        });
                    }
                });
            }
        }, true);

        Button bindButton = this.contentView.findViewById(ResourceHelper.getInstance().getViewId(activity, "huanyu_phone_bind_bt_confirm"));
        ClickGuard.setThrottledClickListener(bindButton, new Runnable() {
            @Override
            public void run() {
                if (phoneEdit.getText().toString().isEmpty()) {
                    UiUtil.showToast(activity, ResourceHelper.getInstance().getStringResource(activity, "huanyu_no_phone"), 2, 3);
                    return;
                }
                if (phoneEdit.getText().toString().length() != 11) {
                    UiUtil.showToast(activity, ResourceHelper.getInstance().getStringResource(activity, "huanyu_error_phone"), 2, 3);
                    return;
                }
                // Binding needs the same phone format as the code request plus a non-empty code.
                // It does not check whether a code was requested or whether a countdown is
                // running.
                if (codeEdit.getText().toString().isEmpty()) {
                    UiUtil.showToast(activity, ResourceHelper.getInstance().getStringResource(activity, "huanyu_no_code"), 2, 3);
                    return;
                }
                WebApi.getInstance().bindPhone(activity, phoneEdit.getText().toString(), codeEdit.getText().toString(), new ResultCallback2() {
                    @Override
                    public void result(String results) {
                        if (results == null) {
                            UiUtil.showToast(activity, ResourceHelper.getInstance().getStringResource(activity, "huanyu_hosturl_error"), 2, 3);
                            return;
                        }
                        try {
                            JSONObject json = new JSONObject(results);
                            if (!json.optBoolean("success")) {
                                UiUtil.showToast(activity, json.optString("msg"), 2, 3);
                            } else {
                                // On success the steps run in this order: report the bind, mark
                                // the phone as bound in SdkConfig, show the server message, notify
                                // the listener, then dismiss, which also stops the countdown.
                                GameReporter.getInstance().reportAccount(activity, "bind");
                                SdkConfig.getInstance().phoneBound = true;
                                UiUtil.showToast(activity, json.optString("msg"), 2, 3);
                                listener.onSuccess("");
                                dismiss();
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                            UiUtil.showToast(activity, "Bind JSONException", 2, 3);
                        }
                    }
                });
            }
        }, true);

        TextView nextTextView = this.contentView.findViewById(ResourceHelper.getInstance().getViewId(activity, "huanyu_phone_bind_tv_next"));
        ClickGuard.setThrottledClickListener(nextTextView, new Runnable() {
            @Override
            public void run() {
                // Each exit button passes its own tag to onFailed before closing the dialog.
                listener.onFailed("next");
                dismiss();
            }
        }, false);

        Button closeButton = this.contentView.findViewById(ResourceHelper.getInstance().getViewId(activity, "huanyu_phone_bind_close"));
        ClickGuard.setThrottledClickListener(closeButton, new Runnable() {
            @Override
            public void run() {
                listener.onFailed("close");
                dismiss();
            }
        }, false);

        Button backButton = this.contentView.findViewById(ResourceHelper.getInstance().getViewId(activity, "huanyu_phone_bind_back"));
        ClickGuard.setThrottledClickListener(backButton, new Runnable() {
            @Override
            public void run() {
                listener.onFailed("back");
                dismiss();
            }
        }, false);

        /*
            手机号触发图形验证
         */
        this.picCodeLayout = this.contentView.findViewById(ResourceHelper.getInstance().getViewId(activity, "huanyu_phone_bind_rl_pic_code"));
        this.picCodeBg = this.contentView.findViewById(ResourceHelper.getInstance().getViewId(activity, "huanyu_phone_bind_rl_pic_code_bg"));

        Button picCodeCloseButton = this.contentView.findViewById(ResourceHelper.getInstance().getViewId(activity, "huanyu_phone_bind_picrl_close"));
        ClickGuard.setThrottledClickListener(picCodeCloseButton, new Runnable() {
            @Override
            public void run() {
                // Closing the captcha only hides the overlay and its background; requestId keeps
                // the id of the last image.
                picCodeLayout.setVisibility(View.GONE);
                picCodeBg.setVisibility(View.GONE);
            }
        }, false);

        this.picCodeImage = this.contentView.findViewById(ResourceHelper.getInstance().getViewId(activity, "huanyu_phone_bind_picrl_iv_pic"));
        // Tapping the image fetches a fresh one under a new requestId, which replaces the old
        // challenge.
        ClickGuard.setThrottledClickListener(this.picCodeImage, new Runnable() {
            @Override
            public void run() {
                fetchPicCode();
            }
        }, true);

        this.picCodeEdit = this.contentView.findViewById(ResourceHelper.getInstance().getViewId(activity, "huanyu_phone_bind_picrl_et_code"));

        Button picCodeSubmitButton = this.contentView.findViewById(ResourceHelper.getInstance().getViewId(activity, "huanyu_phone_bind_picrl_submit"));
        ClickGuard.setThrottledClickListener(picCodeSubmitButton, new Runnable() {
            @Override
            public void run() {
                // Reads the phone field without checking it again and sends the trimmed captcha
                // answer with the current requestId.
                getCodeButton.setEnabled(false);
                WebApi.getInstance().sendSmsCode(activity, phoneEdit.getText().toString(), "0", picCodeEdit.getText().toString().trim(), requestId, new ResultCallback2() {
                    @Override
                    public void result(String results) {
                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                if (results == null) {
                                    getCodeButton.setEnabled(true);
                                    UiUtil.showToast(activity, ResourceHelper.getInstance().getStringResource(activity, "huanyu_hosturl_error"), 2, 3);
                                    return;
                                }
                                try {
                                    JSONObject json = new JSONObject(results);
                                    if (!json.optBoolean("success")) {
                                        getCodeButton.setEnabled(true);
                                        // A wrong answer that comes back as 401 loads a new image,
                                        // because fetchPicCode generates a fresh requestId each
                                        // time.
                                        if (json.optInt("code") == 401) {
                                            fetchPicCode();
                                        } else {
                                            UiUtil.showToast(activity, json.optString("msg"), 2, 3);
                                        }
                                    } else {
                                        // On success the overlay is hidden before the countdown
                                        // starts.
                                        picCodeLayout.setVisibility(View.GONE);
                                        picCodeBg.setVisibility(View.GONE);
                                        startCountdown();
                                    }
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                    getCodeButton.setEnabled(true);
                                    UiUtil.showToast(activity, "Code JSONException", 2, 3);
                                }
                            }
                        });
                    }
                });
            }
        }, true);

    }

    /**
     * Captcha overlay views. onCreate assigns them, and fetchPicCode and the overlay's buttons use
     * them.
     */
    private RelativeLayout picCodeLayout;
    private RelativeLayout picCodeBg;
    private ImageView picCodeImage;
    private HYGameEditText picCodeEdit;

    private void fetchPicCode() {
        // A new UUID on each fetch ties this image to the next sendSmsCode call and replaces any
        // earlier id.
        requestId = UUID.randomUUID().toString();

        WebApi.getInstance().fetchCaptchaImage(this.activity, requestId, new ResultCallback2() {
            @Override
            public void result(String results) {
                PhoneBindDialog.this.activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // With no reply the overlay stays as it was and no message is shown.
                        if (results == null) {
                            return;
                        }
                        try {
                            JSONObject json = new JSONObject(results);
                            // On success the overlay is shown, the answer field is cleared and the
                            // decoded image is displayed. On failure or bad JSON the overlay is
                            // hidden and a message is shown.
                            if (json.optBoolean("success")) {
                                String image = json.optJSONObject("data").optString("image");
                                // skip the data-URI prefix before the Base64 payload
                                byte[] imageBytes = Base64.decode(image.substring(22), Base64.DEFAULT);
                                // BitmapFactory.decodeByteArray returns null for bytes it cannot
                                // decode, which leaves the image view blank.
                                Bitmap bitmap = BitmapFactory.decodeByteArray(imageBytes, 0, imageBytes.length);
                                PhoneBindDialog.this.picCodeLayout.setVisibility(View.VISIBLE);
                                PhoneBindDialog.this.picCodeBg.setVisibility(View.VISIBLE);
                                PhoneBindDialog.this.picCodeEdit.setText("");
                                PhoneBindDialog.this.picCodeImage.setImageBitmap(bitmap);
                            } else {
                                PhoneBindDialog.this.picCodeLayout.setVisibility(View.GONE);
                                PhoneBindDialog.this.picCodeBg.setVisibility(View.GONE);
                                UiUtil.showToast(PhoneBindDialog.this.activity, json.optString("msg"), 2, 3);
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                            PhoneBindDialog.this.picCodeLayout.setVisibility(View.GONE);
                            PhoneBindDialog.this.picCodeBg.setVisibility(View.GONE);
                            UiUtil.showToast(PhoneBindDialog.this.activity, "getCodeImage json error", 2, 3);
                        }
                    }
                });
            }
        });
    }

    /**
     * Fires every 1000 ms after a 1000 ms delay on the Timer's own thread and only posts a
     * message. countdownHandler does the view work and cancels the timer when it reaches zero.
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
}
