/*
 * Offers to bind the number detected by OneKeyLoginHelper and reports the outcome to the caller's
 * ResultCallback. onCreate inflates the layout, reads the agreement, privacy and protocol links
 * once, and wires each clickable text and button through ClickGuard; show then sizes the window.
 * Closing reports onFailed("close"). A successful bindAuth or PhoneBindDialog result reports
 * onSuccess and dismisses, while a bindAuth failure reports onFailed but leaves the dialog open.
 * Binding starts only while the agreement checkbox is checked.
 */
package app.account;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.PixelFormat;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.TextView;

import com.huanyu.views.activitys.ContainerActivity;

import account.GameReporter;
import account.OneKeyLoginHelper;
import app.common.SdkConfig;
import app.common.SdkManager;
import app.common.UiUtil;
import app.popup.PrivacyDialog;
import app.util.ClickGuard;
import app.util.ResourceHelper;
import app.callback.AgreementCallback;
import app.callback.ResultCallback;

public class PnsBindDialog extends Dialog {
    private Activity activity;
    /**
     * Receives every result this dialog reports; see the close, other-bind and bind listeners
     * below.
     */
    private ResultCallback callback;
    private android.view.WindowManager.LayoutParams windowParams;
    private View rootView;
    private CheckBox checkBox;
    private String userAgreementUrl;
    private String privacyUrl;
    /**
     * Holds OneKeyLoginHelper's access code, which the protocol link opens as its page address.
     */
    private String pnsProtocolUrl;
    /**
     * The operator type, shown in brackets on the protocol link and used as that page's title.
     */
    private String pnsProtocolTitle;

    public PnsBindDialog(Activity activity, ResultCallback callback) {
        // The dialog theme is looked up by name at runtime rather than through a generated R
        // constant.
        super(activity, ResourceHelper.getInstance().getStyleId(activity, "HYGame_Dialog"));
        this.activity = activity;
        this.callback = callback;
    }

    @Override
    @SuppressLint({"NewApi", "JavascriptInterface"})
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // 隐藏导航栏并全屏
        getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_FULLSCREEN);

        LayoutInflater inflater = LayoutInflater.from(activity);
        // Inflated with a null parent, so the root view's own layout width and height are not
        // applied; show sets the window size instead.
        rootView = inflater.inflate(ResourceHelper.getInstance().getLayoutId(activity, "huanyu_cl_pns_bind_dialog"), null);
        setContentView(rootView);
        // Back presses and outside touches do not dismiss it; it closes through the dismiss calls
        // in the listeners below.
        setCancelable(false);

        Window window = getWindow();
        // The attributes are edited and written back with setAttributes; the later call in show
        // sets gravity again and adds the size.
        windowParams = window.getAttributes();
        windowParams.format = PixelFormat.RGBA_8888;
        windowParams.type = WindowManager.LayoutParams.TYPE_APPLICATION;
        windowParams.gravity = Gravity.CENTER;
        window.setAttributes(windowParams);

        // Read once here, so a link that changes after creation is not seen by this dialog.
        userAgreementUrl = SdkManager.getInstance().getAgreementUrl();
        privacyUrl = SdkManager.getInstance().getPolicyUrl();
        pnsProtocolUrl = OneKeyLoginHelper.getInstance().getAccessCode();
        pnsProtocolTitle = OneKeyLoginHelper.getInstance().getOperatorType();

        Button closeBtn = rootView.findViewById(ResourceHelper.getInstance().getViewId(activity, "huanyu_cl_pns_bind_close"));
        ClickGuard.setThrottledClickListener(closeBtn, new Runnable() {
            @Override
            public void run() {
                // Reports the fixed string "close"; the PhoneBindDialog path forwards the same
                // string when that dialog is closed.
                callback.onFailed("close");
                dismiss();
            }
        },false);

        checkBox = rootView.findViewById(ResourceHelper.getInstance().getViewId(activity, "huanyu_cl_pns_bind_checkbox"));
        // Starts unchecked every time the dialog is created; no stored agreement is read here.
        checkBox.setChecked(false);

        TextView agreeText = rootView.findViewById(ResourceHelper.getInstance().getViewId(activity, "huanyu_cl_pns_bind_tv_agree1"));
        ClickGuard.setThrottledClickListener(agreeText, new Runnable() {
            @Override
            public void run() {
                // Tapping the text toggles the checkbox, so the label acts as part of the box.
                if (PnsBindDialog.this.checkBox.isChecked()) {
                    PnsBindDialog.this.checkBox.setChecked(false);
                } else {
                    PnsBindDialog.this.checkBox.setChecked(true);
                }
            }
        },false);

        TextView userAgreementText = rootView.findViewById(ResourceHelper.getInstance().getViewId(activity, "huanyu_cl_pns_bind_tv_agree2"));
        ClickGuard.setThrottledClickListener(userAgreementText, new Runnable() {
            @Override
            public void run() {
                // Opens a new ContainerActivity for result with request code 2, passing
                // FUNCTION_CODE 3, the link and its title. With no URL the tap does nothing, and
                // overridePendingTransition(0, 0) turns off the open animation. The privacy and
                // protocol links repeat these steps with their own URL and title.
                if (PnsBindDialog.this.userAgreementUrl != null) {
                    Intent intent = new Intent();
                    Bundle bundle = new Bundle();
                    bundle.putInt("FUNCTION_CODE", 3);
                    bundle.putString("SJXY_URL", userAgreementUrl);
                    bundle.putString("SJXY_TITLE", ResourceHelper.getInstance().getStringResource(activity, "huanyu_yhxy"));
                    intent.putExtras(bundle);
                    intent.setClass(activity, ContainerActivity.class);
                    activity.startActivityForResult(intent, 2);
                    activity.overridePendingTransition(0, 0);
                }
            }
        },false);

        TextView privacyText = rootView.findViewById(ResourceHelper.getInstance().getViewId(activity, "huanyu_cl_pns_bind_tv_yinsi"));
        ClickGuard.setThrottledClickListener(privacyText, new Runnable() {
            @Override
            public void run() {
                if (PnsBindDialog.this.privacyUrl != null) {
                    Intent intent = new Intent();
                    Bundle bundle = new Bundle();
                    bundle.putInt("FUNCTION_CODE", 3);
                    bundle.putString("SJXY_URL", privacyUrl);
                    bundle.putString("SJXY_TITLE", ResourceHelper.getInstance().getStringResource(activity, "huanyu_yszc"));
                    intent.putExtras(bundle);
                    intent.setClass(activity, ContainerActivity.class);
                    activity.startActivityForResult(intent, 2);
                    activity.overridePendingTransition(0, 0);
                }
            }
        },false);

        TextView pnsProtocolText = rootView.findViewById(ResourceHelper.getInstance().getViewId(activity, "huanyu_cl_pns_bind_tv_pns_protocol"));
        pnsProtocolText.setText("《" + pnsProtocolTitle + "》");
        ClickGuard.setThrottledClickListener(pnsProtocolText, new Runnable() {
            @Override
            public void run() {
                if (PnsBindDialog.this.pnsProtocolUrl != null) {
                    Intent intent = new Intent();
                    Bundle bundle = new Bundle();
                    bundle.putInt("FUNCTION_CODE", 3);
                    bundle.putString("SJXY_URL", pnsProtocolUrl);
                    bundle.putString("SJXY_TITLE", pnsProtocolTitle);
                    intent.putExtras(bundle);
                    intent.setClass(activity, ContainerActivity.class);
                    activity.startActivityForResult(intent, 2);
                    activity.overridePendingTransition(0, 0);
                }
            }
        },false);

        TextView otherBindText = rootView.findViewById(ResourceHelper.getInstance().getViewId(activity, "huanyu_cl_pns_bind_tv_other"));
        ClickGuard.setThrottledClickListener(otherBindText, new Runnable() {
            @Override
            public void run() {
                // Opens a second dialog on top of this one. Its success is passed on and closes
                // this dialog too. Of its failures, only "close" is passed on; any other leaves
                // this dialog open.
                new PhoneBindDialog(activity, new ResultCallback() {
                    @Override
                    public void onSuccess(String value) {
                        callback.onSuccess(value);
                        dismiss();
                    }

                    @Override
                    public void onFailed(String value) {
                        if (value.equals("close")) {
                            callback.onFailed(value);
                            dismiss();
                        }
                    }
                }).show();
            }
        },false);

        TextView numberText = rootView.findViewById(ResourceHelper.getInstance().getViewId(activity, "huanyu_cl_pns_bind_tv_number"));
        // The number view shows the masked number as returned; the sign-in token stays off screen.
        numberText.setText(OneKeyLoginHelper.getInstance().getMaskedPhone());
        TextView slogan = rootView.findViewById(ResourceHelper.getInstance().getViewId(activity, "huanyu_cl_pns_bind_tv_slogan"));
        // The slogan view shows the same masked number as the number view.
        slogan.setText(OneKeyLoginHelper.getInstance().getMaskedPhone());

        Button bindBtn = rootView.findViewById(ResourceHelper.getInstance().getViewId(activity, "huanyu_cl_pns_bind_bt_bind"));
        ClickGuard.setThrottledClickListener(bindBtn, new Runnable() {
            @Override
            public void run() {
                // Without agreement nothing is bound. With alertTerms set, PrivacyDialog's
                // onComplete ticks the box and the user must tap bind again; otherwise a toast
                // asks for agreement.
                if (!PnsBindDialog.this.checkBox.isChecked()) {
                    if (SdkConfig.getInstance().alertTerms) {
                        new PrivacyDialog(activity, new AgreementCallback() {
                            @Override
                            public void onComplete() {
                                PnsBindDialog.this.checkBox.setChecked(true);
                            }
                        }).show();
                    }else {
                        UiUtil.showToast(activity, ResourceHelper.getInstance().getStringResource(activity, "huanyu_agree_toast"), 2, 3);
                    }
                } else {
                    OneKeyLoginHelper.getInstance().bindAuth(activity, new ResultCallback() {
                        @Override
                        public void onSuccess(String value) {
                            // On success the bind is reported and phoneBound is set before the
                            // caller's onSuccess runs, so the caller already sees the flag. The
                            // value string is also shown as the toast text.
                            GameReporter.getInstance().reportAccount(activity, "bind");
                            SdkConfig.getInstance().phoneBound = true;
                            PnsBindDialog.this.callback.onSuccess(value);
                            UiUtil.showToast(activity, value, 2, 3);
                            dismiss();
                        }

                        @Override
                        public void onFailed(String value) {
                            // The failure is passed on and shown, but the dialog stays open so the
                            // user can retry.
                            PnsBindDialog.this.callback.onFailed(value);
                            UiUtil.showToast(activity, value, 2, 3);
                        }
                    });
                }
            }
        }, false);
    }

    @Override
    public void show() {
        // Dialog.show runs onCreate on the first show, so the size set here is applied after the
        // attributes set there. The 334 x 280 dp size is converted to pixels by dpToPx.
        super.show();
        // getAttributes returns the window's parameters; they are changed here and applied by the
        // setAttributes call below.
        WindowManager.LayoutParams params = getWindow().getAttributes();
        params.gravity = Gravity.CENTER; //设置显示的位置

        params.height = UiUtil.dpToPx(activity, 280);
        params.width = UiUtil.dpToPx(activity, 334);

        //将属性设置给窗体
        getWindow().setAttributes(params);
    }
}
