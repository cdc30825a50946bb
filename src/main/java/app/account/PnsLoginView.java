/*
 * Sets up a one-key login screen inside ContainerActivity. The constructor inflates the layout,
 * may show an age-tips popup, picks a logo by orientation and logs an "open" session. It then
 * seeds the agreed flag from PolicyStore before wiring each control through ClickGuard. The agreed
 * flag is shared by the agree button, the first agree text and the login button's privacy dialog,
 * and the agree button's drawable is kept in step with it. A successful loginAuth finishes the
 * activity, and onDestroy closes any age-tips popup.
 */
package app.account;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.UnderlineSpan;
import android.util.Log;
import android.view.KeyEvent;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.huanyu.views.activitys.ContainerActivity;

import org.json.JSONObject;

import account.GameReporter;
import account.OneKeyLoginHelper;
import account.PolicyStore;
import app.common.SdkConfig;
import app.common.SdkManager;
import app.common.UiUtil;
import app.popup.AgeTipsDialog;
import app.popup.PrivacyDialog;
import app.util.AppInfo;
import app.util.ClickGuard;
import app.util.ResourceHelper;
import app.callback.AgreementCallback;
import app.callback.LoginView;
import app.callback.ResultCallback;

/**
 * One-key login screen for the number detected by OneKeyLoginHelper. The user must agree to the
 * terms before loginAuth is called. The other-login link replaces this screen with phone or
 * account login.
 */
public class PnsLoginView implements LoginView {
    private ContainerActivity activity;

    /**
     * Seeded from PolicyStore; both agree controls toggle it, and the privacy dialog's onComplete
     * sets it to true.
     */
    private boolean agreed;

    private String userAgreementUrl;
    private String privacyUrl;
    private String pnsProtocolUrl;
    private String pnsProtocolTitle;

    /**
     * The age-tips dialog created by showPopup, or null when none was created or it has been
     * dismissed.
     */
    private AgeTipsDialog popup;

    private Button agreeButton;
    private TextView agreeText1;
    private TextView agreeText2;
    private TextView privacyText;
    private TextView pnsProtocolText;
    private TextView otherLoginText;
    private Button loginButton;
    private TextView numberText;
    private TextView sloganText;

    public PnsLoginView(final ContainerActivity activity, Bundle bundle) {
        this.agreed = false;
        this.popup = null;
        this.activity = activity;
        activity.setContentView(getResourceId("huanyu_cl_pns_login_view", "layout"));
        // Runs before the views are wired. The popup is created through runOnUiThread, which runs
        // at once when the caller is already on the UI thread.
        showPopup(activity);
        ImageView logo = activity.findViewById(getResourceId("huanyu_cl_pns_login_logo", "id"));
        if(AppInfo.isLandscape(activity)){
            // If no logo bitmap exists for the current orientation, the layout's own image stays.
            if(UiUtil.getLandscapeLogo()!=null)logo.setImageBitmap(UiUtil.getLandscapeLogo());
        }else{
            if(UiUtil.getPortraitLogo()!=null)logo.setImageBitmap(UiUtil.getPortraitLogo());
        }
        GameReporter.getInstance().reportSession(activity, "open");
        // The stored agreement decides the starting state, so a user who agreed earlier does not
        // need to tick again.
        agreed = PolicyStore.getInstance().isPolicyAgreed(activity);

        userAgreementUrl = SdkManager.getInstance().getAgreementUrl();
        privacyUrl = SdkManager.getInstance().getPolicyUrl();
        pnsProtocolUrl = OneKeyLoginHelper.getInstance().getAccessCode();
        pnsProtocolTitle = OneKeyLoginHelper.getInstance().getOperatorType();

        agreeButton = activity.findViewById(getResourceId("huanyu_cl_pns_login_bt_agree", "id"));
        // The button background shows the flag's state, with one drawable for agreed and another
        // for not agreed.
        if (agreed) {
            agreeButton.setBackgroundResource(getResourceId("huanyu_bt_agree", "drawable"));
        } else {
            agreeButton.setBackgroundResource(getResourceId("huanyu_bt_not_agree", "drawable"));
        }
        ClickGuard.setThrottledClickListener(agreeButton, new Runnable() {
            @Override
            public void run() {
                // Unticking writes false to PolicyStore, while ticking changes only this screen's
                // flag; nothing in this view writes true back.
                if (PnsLoginView.this.agreed) {
                    PnsLoginView.this.agreed = false;
                    PnsLoginView.this.agreeButton.setBackgroundResource(getResourceId("huanyu_bt_not_agree", "drawable"));
                    PolicyStore.getInstance().setPolicyAgreed(activity,false);
                } else {
                    PnsLoginView.this.agreed = true;
                    PnsLoginView.this.agreeButton.setBackgroundResource(getResourceId("huanyu_bt_agree", "drawable"));

                }
            }
        },false);

        agreeText1 = activity.findViewById(getResourceId("huanyu_cl_pns_login_tv_agree1", "id"));
        ClickGuard.setThrottledClickListener(agreeText1, new Runnable() {
            @Override
            public void run() {
                // The same toggle as the agree button, so tapping the text behaves like tapping
                // the box.
                if (agreed) {
                    agreed = false;
                    agreeButton.setBackgroundResource(getResourceId("huanyu_bt_not_agree", "drawable"));
                    PolicyStore.getInstance().setPolicyAgreed(activity, false);
                } else {
                    agreed = true;
                    agreeButton.setBackgroundResource(getResourceId("huanyu_bt_agree", "drawable"));
                }
            }
        },false);

        agreeText2 = activity.findViewById(getResourceId("huanyu_cl_pns_login_tv_agree2", "id"));
        ClickGuard.setThrottledClickListener(agreeText2, new Runnable() {
            @Override
            public void run() {
                // Opens a ContainerActivity for result with request code 2, passing FUNCTION_CODE
                // 3, the link and its title, with no transition animation; a null URL makes the
                // tap do nothing. The privacy and protocol links below follow the same steps.
                if (userAgreementUrl != null) {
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

        privacyText = activity.findViewById(getResourceId("huanyu_cl_pns_login_tv_yinsi", "id"));
        ClickGuard.setThrottledClickListener(privacyText, new Runnable() {
            @Override
            public void run() {
                if (privacyUrl != null) {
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
        pnsProtocolText = activity.findViewById(getResourceId("huanyu_cl_pns_login_tv_pns_protocol", "id"));
        // The operator type is shown in corner brackets as the protocol link's text, and is also
        // used as that page's title.
        pnsProtocolText.setText("《" + pnsProtocolTitle + "》");
        ClickGuard.setThrottledClickListener(pnsProtocolText, new Runnable() {
            @Override
            public void run() {
                if (pnsProtocolUrl != null) {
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

        otherLoginText = activity.findViewById(getResourceId("huanyu_cl_pns_login_tv_other", "id"));
        ClickGuard.setThrottledClickListener(otherLoginText, new Runnable() {
            @Override
            public void run() {
                onOtherLoginClick(activity);
            }
        },false);

        String other_login_text = ResourceHelper.getInstance().getStringResource(activity, "huanyu_str_other_login");

        SpannableString underlined = new SpannableString(other_login_text);
        // The underline spans the whole text, from index 0 to its length; SPAN_EXCLUSIVE_EXCLUSIVE
        // keeps text inserted at either edge from taking it.
        underlined.setSpan(new UnderlineSpan(), 0, underlined.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        otherLoginText.setText(underlined);

        loginButton = activity.findViewById(getResourceId("huanyu_cl_pns_login_bt_login", "id"));
        ClickGuard.setThrottledClickListener(loginButton, new Runnable() {
            @Override
            public void run() {
                // Without agreement no login starts. With alertTerms set, PrivacyDialog's
                // onComplete marks agreement and updates the button, and the user taps login
                // again; otherwise a toast asks for agreement.
                if (!agreed) {
                    if (SdkConfig.getInstance().alertTerms) {
                        new PrivacyDialog(activity, new AgreementCallback() {
                            @Override
                            public void onComplete() {
                                agreed = true;
                                agreeButton.setBackgroundResource(getResourceId("huanyu_bt_agree", "drawable"));
                            }
                        }).show();
                    }else {
                        UiUtil.showToast(activity, ResourceHelper.getInstance().getStringResource(activity, "huanyu_agree_toast"), 2, 3);
                    }
                } else {
                    // Both results are posted to the UI thread, since they show toasts and may
                    // finish the activity.
                    OneKeyLoginHelper.getInstance().loginAuth(activity, new ResultCallback() {
                        @Override
                        public void onSuccess(final String value) {
                            activity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    // Logs a "login" session, then shows the toast on SdkConfig's
                                    // current activity because this activity finishes right after.
                                    GameReporter.getInstance().reportSession(activity, "login");
                                    UiUtil.showToast(SdkConfig.getInstance().currentActivity, value, 1);
                                    activity.finish();
                                }
                            });
                        }

                        @Override
                        public void onFailed(final String value) {
                            activity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                   // On failure only a toast is shown; the screen stays so the
                                   // user can retry or pick another login.
                                   UiUtil.showToast(activity, value, 2, 3);
                                }
                            });
                        }

                    });
                }
            }
        },true);

        numberText = activity.findViewById(getResourceId("huanyu_cl_pns_login_tv_number", "id"));
        numberText.setText(OneKeyLoginHelper.getInstance().getMaskedPhone());

        sloganText = activity.findViewById(getResourceId("huanyu_cl_pns_login_tv_slogan", "id"));
        // The slogan shows the same masked number as the number view.
        sloganText.setText(OneKeyLoginHelper.getInstance().getMaskedPhone());
    }

    /**
     * Starts a new ContainerActivity with FUNCTION_CODE 1 and then finishes this one;
     * overridePendingTransition(0, 0) drops the switch animation.
     */
    private void openAccountLogin(Activity activity) {
        Log.d("LoginDebug", "accountLoginBtClick ------ ");
        Intent intent = new Intent();
        Bundle bundle = new Bundle();
        bundle.putInt("FUNCTION_CODE", 1);
        intent.putExtras(bundle);
        intent.setClass(activity, ContainerActivity.class);
        activity.startActivity(intent);
        activity.overridePendingTransition(0, 0);
        activity.finish();
    }

    /**
     * The same steps as openAccountLogin, but with FUNCTION_CODE 4.
     */
    private void openPhoneLogin(Activity activity) {
        Log.d("LoginDebug", "gotoPhoneLogin ------ ");
        Intent intent = new Intent();
        Bundle bundle = new Bundle();
        bundle.putInt("FUNCTION_CODE", 4);
        intent.putExtras(bundle);
        intent.setClass(activity, ContainerActivity.class);
        activity.startActivity(intent);
        activity.overridePendingTransition(0, 0);
        activity.finish();
    }

    private void dismissPopup(final Activity activity) {
        // Posted to the UI thread, where the popup was created. The isShowing check skips a popup
        // that is already gone, and clearing the reference makes a second call do nothing.
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (popup != null && popup.isShowing()) {
                    popup.dismiss();
                    popup = null;
                }
            }
        });
    }

    private void onOtherLoginClick(Activity activity) {
        // A firstLoginType of 1 leads to phone login; any other value leads to account login.
        if (SdkConfig.getInstance().firstLoginType == 1) {
            openPhoneLogin(activity);
        } else {
            openAccountLogin(activity);
        }
    }

    private void showPopup(final Activity activity) {
        // Shows the popup only when getAgeTips returns a JSON object whose success is true. For
        // data {"icon":"a.png","pos_x":0.2}, icon is "a.png", contentUrl is "" (optString's
        // default), posX is 0.2 and posY is NaN (optDouble's default), each boxed into a Double.
        JSONObject jsonObject = SdkManager.getInstance().getAgeTips();
        if (jsonObject != null && jsonObject.optBoolean("success")) {
            JSONObject data = jsonObject.optJSONObject("data");
            final String icon = data.optString("icon");
            final String contentUrl = data.optString("content_url");
            final Double posX = data.optDouble("pos_x");
            final Double posY = data.optDouble("pos_y");
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    popup = new AgeTipsDialog(activity, icon, contentUrl, posX, posY);
                    popup.show();
                }
            });
        }
    }

    @Override
    public void onResume() {
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        Log.d("LoginDebug", "HYGameDefaultLoginView onResult");
    }

    /**
     * Closes any age-tips popup when the host activity is destroyed, so the dialog does not
     * outlive its window.
     */
    @Override
    public void onDestroy() {
        Log.d("LoginDebug", "default login view ondestory");
        this.dismissPopup(activity);
    }

    @Override
    public boolean onBackPressed() {
        // Always returns true, as onKeyDown does for every key.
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
     * Resolves a resource by name and type in the host package; getIdentifier returns 0 when no
     * such resource exists.
     */
    public int getResourceId(String name, String type) {
        return this.activity.getResources().getIdentifier(name, type, this.activity.getPackageName());
    }
}
