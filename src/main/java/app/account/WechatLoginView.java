/*
 * Builds a login screen inside a ContainerActivity: the constructor inflates the layout, shows an
 * optional age-tips popup and a logo for the current orientation, then wires click handlers. The
 * handlers share the agreed flag. It starts from PolicyStore, the agree button and its label
 * toggle it, and it is forced true when the terms row is hidden. Both login controls call
 * WechatLogin only while agreed is true; otherwise they show a PrivacyDialog or a toast. Login
 * results are posted back to the UI thread, where success finishes the activity, and onDestroy
 * dismisses the age-tips dialog.
 */
package app.account;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.huanyu.views.activitys.ContainerActivity;

import org.json.JSONObject;

import account.PolicyStore;
import account.WechatLogin;
import app.callback.AgreementCallback;
import app.callback.LoginView;
import app.callback.ResultCallback;
import app.common.SdkConfig;
import app.common.SdkManager;
import app.common.UiUtil;
import app.popup.AgeTipsDialog;
import app.popup.PrivacyDialog;
import app.util.AppInfo;
import app.util.ClickGuard;
import app.util.ResourceHelper;

/**
 * Implements the LoginView hooks for the hosting activity; most hooks are empty, and key and back
 * events are reported as handled.
 */
public class WechatLoginView implements LoginView {

    private ContainerActivity activity;

    private Button agreeButton;
    /**
     * Gate for both login controls, read and written by every click handler and by the
     * PrivacyDialog callback, so it must stay in step with the agree button's drawable.
     */
    private boolean agreed = false;
    private TextView agreeText;
    private TextView userAgreementText;
    private TextView agreeTextPrivacyPolicy;
    /**
     * Assigned only on the UI thread by showAgeTipsPopup and cleared by dismissAgeTipsDialog;
     * stays null when no age tips are returned.
     */
    private AgeTipsDialog ageTipsDialog = null;
    /**
     * Read once in the constructor from SdkManager; when a URL is null, tapping its link does
     * nothing.
     */
    private String userAgreementUrl;
    private String privacyPolicyUrl;

    private RelativeLayout termsRow;
    private TextView wechatText;
    private Button wechatButton;


    /**
     * Resolves a resource by name at run time in the activity's package; getIdentifier returns 0
     * when no match exists, so the names must match the packaged resources exactly.
     */
    public int getResourceId(String name, String type)
    {
        return activity.getResources().getIdentifier(name, type, activity.getPackageName());
    }

    /**
     * Must run on the UI thread because it calls setContentView and findViewById; the layout is
     * inflated first because every lookup below depends on it.
     */
    public WechatLoginView(final ContainerActivity activity, Bundle savedInstanceState)
    {
        this.activity = activity;

        activity.setContentView(getResourceId("huanyu_wechat_login_view", "layout"));
        // The dialog itself is posted with runOnUiThread, so it is shown after the constructor's
        // current run finishes.
        showAgeTipsPopup(activity);
        //logo
        ImageView wechatLogo = activity.findViewById(getResourceId("huanyu_wechat_login_logo", "id"));
        // Without a custom bitmap for the current orientation, the image defined in the layout
        // stays.
        if(AppInfo.isLandscape(activity)) {
            if (UiUtil.getLandscapeLogo() != null) {
                wechatLogo.setImageBitmap(UiUtil.getLandscapeLogo());
            }
        }
        else {
            if (UiUtil.getPortraitLogo() != null) {
                wechatLogo.setImageBitmap(UiUtil.getPortraitLogo());
            }
        }

        // The stored choice seeds the in-memory flag; the terms-row check below can still override
        // it to true.
        agreed = PolicyStore.getInstance().isPolicyAgreed(activity);
        userAgreementUrl = SdkManager.getInstance().getAgreementUrl();
        privacyPolicyUrl = SdkManager.getInstance().getPolicyUrl();

       //agreebutton
        agreeButton = activity.findViewById(getResourceId("huanyu_wechat_login_bt_agree","id"));
        // The drawable mirrors the flag, so the checked state is visible on first display.
        if(agreed) {
            agreeButton.setBackgroundResource(getResourceId("huanyu_bt_agree", "drawable"));
        }
        else {
            agreeButton.setBackgroundResource(getResourceId("huanyu_bt_not_agree", "drawable"));
        }
        // Toggle: unticking also clears the stored agreement, while ticking changes only the
        // in-memory flag and the drawable.
        ClickGuard.setThrottledClickListener(agreeButton, new Runnable() {
            public void run() {
                if(agreed) {
                    agreed = false;
                    agreeButton.setBackgroundResource(getResourceId("huanyu_bt_not_agree", "drawable"));
                    PolicyStore.getInstance().setPolicyAgreed(activity, false);
                }
                else {
                    agreed = true;
                    agreeButton.setBackgroundResource(getResourceId("huanyu_bt_agree", "drawable"));
                }

            }
        }, false);

        // The label runs the same toggle as the button, so tapping either one flips the same flag.
        agreeText = activity.findViewById(getResourceId("huanyu_wechat_login_tv_agree1", "id"));
        ClickGuard.setThrottledClickListener(agreeText, new Runnable() {
            public void run() {
                //tapping the agreement text toggles the agreement as well
                if(agreed) {
                    agreed = false;
                    agreeButton.setBackgroundResource(getResourceId("huanyu_bt_not_agree", "drawable"));
                    PolicyStore.getInstance().setPolicyAgreed(activity, false);
                }
                else {
                    agreed = true;
                    agreeButton.setBackgroundResource(getResourceId("huanyu_bt_agree", "drawable"));
                }

            }
        }, false);

        userAgreementText = activity.findViewById(getResourceId("huanyu_wechat_login_tv_agree2", "id"));
        ClickGuard.setThrottledClickListener(userAgreementText, new Runnable() {
            public void run() {
                //user agreement
                if(userAgreementUrl != null) {
                    // Launches a new ContainerActivity with FUNCTION_CODE 3 plus the URL and a
                    // localized title as extras, using request code 2.
                    Intent intent = new Intent();
                    Bundle bundle = new Bundle();
                    bundle.putInt("FUNCTION_CODE", 3);
                    bundle.putString("SJXY_URL", userAgreementUrl);
                    bundle.putString("SJXY_TITLE", ResourceHelper.getInstance().getStringResource(activity,"huanyu_yhxy"));
                    intent.putExtras(bundle);
                    intent.setClass(activity, ContainerActivity.class);
                    activity.startActivityForResult(intent, 2);
                    // Passing 0 for both animations removes the transition when the page opens.
                    activity.overridePendingTransition(0, 0);
                }
            }
        }, false);

        // Same launch as the user agreement, but with the privacy URL and its own title string.
        agreeTextPrivacyPolicy = activity.findViewById(getResourceId("huanyu_wechat_login_tv_yinsi", "id"));
        ClickGuard.setThrottledClickListener(agreeTextPrivacyPolicy, new Runnable() {
            public void run() {
                //privacy policy
                if(privacyPolicyUrl != null) {
                    Intent intent = new Intent();
                    Bundle bundle = new Bundle();
                    bundle.putInt("FUNCTION_CODE", 3);
                    bundle.putString("SJXY_URL", privacyPolicyUrl);
                    bundle.putString("SJXY_TITLE", ResourceHelper.getInstance().getStringResource(activity,"huanyu_yszc"));
                    intent.putExtras(bundle);
                    intent.setClass(activity, ContainerActivity.class);
                    activity.startActivityForResult(intent, 2);
                    activity.overridePendingTransition(0, 0);
                }
            }
        }, false);

        termsRow = activity.findViewById(getResourceId("huanyu_wechat_login_rl6", "id"));
        // When showTerms is off, the row is hidden and agreement is assumed, so login is never
        // blocked by a choice the user cannot see.
        if(SdkConfig.getInstance().showTerms) {
            termsRow.setVisibility(View.VISIBLE);
        }
        else {
            termsRow.setVisibility(View.GONE);

            agreed = true;
        }

        // The text and the button below run identical handlers.
        wechatText = activity.findViewById(getResourceId("huanyu_wechat_login_tv_wechat", "id"));
        ClickGuard.setThrottledClickListener(wechatText, new Runnable() {
            public void run() {

                if(agreed) {
                    // Each result branch posts its work with runOnUiThread before it shows a toast
                    // or finishes the activity.
                    WechatLogin.getInstance().login(activity, new ResultCallback() {
                        @Override
                        public void onFailed(final String error) {
                            activity.runOnUiThread(new Runnable() {
                                @Override
                                public void run()
                                {
                                    UiUtil.showToast(activity, error, 2, 3);
                                }
                            });
                        }

                        @Override
                        public void onSuccess(final String msg) {
                            activity.runOnUiThread(new Runnable() {
                                @Override
                                public void run()
                                {
                                    UiUtil.showToast(activity, msg, 1);
                                    // Finishing the activity closes the login screen after a
                                    // successful login.
                                    activity.finish();
                                }
                            });
                        }
                    });
                }
                else {
                    // Without agreement, alertTerms chooses between a dialog that grants agreement
                    // when it completes and a plain toast prompt.
                    if(SdkConfig.getInstance().alertTerms) {
                        PrivacyDialog dialog = new PrivacyDialog(activity, new AgreementCallback() {
                            public void onComplete()
                            {
                                // Agreement from the dialog updates the flag and the drawable but
                                // is not written to PolicyStore here.
                                agreed = true;
                                agreeButton.setBackgroundResource(getResourceId("huanyu_bt_agree", "drawable"));
                            }
                        });
                        dialog.show();
                    }
                    else {
                        UiUtil.showToast(activity, ResourceHelper.getInstance().getStringResource(activity, "huanyu_agree_toast"), 2, 3);
                    }
                }
            }
        }, true);

        // Same agreement gate and login flow as the text control above.
        wechatButton = activity.findViewById(getResourceId("huanyu_wechat_login_bt_wechat","id"));
        ClickGuard.setThrottledClickListener(wechatButton, new Runnable() {
            public void run() {
                if(agreed) {
                    WechatLogin.getInstance().login(activity, new ResultCallback() {
                        @Override
                        public void onFailed(final String error) {
                            activity.runOnUiThread(new Runnable() {
                                @Override
                                public void run()
                                {
                                    UiUtil.showToast(activity, error, 2, 3);
                                }
                            });
                        }

                        @Override
                        public void onSuccess(final String msg) {
                            activity.runOnUiThread(new Runnable() {
                                @Override
                                public void run()
                                {
                                    UiUtil.showToast(activity, msg, 1);
                                    activity.finish();
                                }
                            });
                        }
                    });
                }
                else {
                    if(SdkConfig.getInstance().alertTerms) {
                        PrivacyDialog dialog = new PrivacyDialog(activity, new AgreementCallback() {
                            public void onComplete()
                            {
                                agreed = true;
                                agreeButton.setBackgroundResource(getResourceId("huanyu_bt_agree", "drawable"));
                            }
                        });
                        dialog.show();
                    }
                    else {
                        UiUtil.showToast(activity, ResourceHelper.getInstance().getStringResource(activity, "huanyu_agree_toast"), 2, 3);
                    }
                }
            }
        }, true);

    }


    /**
     * Permission results, resume and new intents need no handling in this view.
     */
    @Override
    public void onRequestPermissionsResult(final int requestCode, final String[] permissions, final int[] grantResults) {

    }

    @Override
    public void onResume() {

    }

    @Override
    public void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        // Only logs the call; the request code, result code and data are not inspected.
        Log.d("kxd", "HYGameWechatLoginView onResult");
    }

    @Override
    public void onDestroy() {
        Log.d("kxd", "wechat login view ondestory");

        // Dismisses the age-tips dialog so it does not remain showing after the view is destroyed.
        dismissAgeTipsDialog(activity);
    }

    @Override
    public boolean onKeyDown(final int keyCode, final KeyEvent event) {
        // Returns true for every key event, reporting each one as handled.
        return true;
    }

    @Override
    public boolean onBackPressed() {
        // Back presses are likewise reported as handled.
        return true;
    }

    @Override
    public void onNewIntent(final Intent intent) {

    }

    /**
     * Posted to the UI thread; the null and isShowing checks make repeat calls do nothing, and the
     * field is cleared after dismissal.
     */
    private void dismissAgeTipsDialog(Activity activity)
    {
        activity.runOnUiThread(new Runnable()
        {
            @Override
            public void run() {
                if (ageTipsDialog != null && ageTipsDialog.isShowing()) {
                    ageTipsDialog.dismiss();
                    ageTipsDialog = null;
                }
            }
        });
    }

    private void showAgeTipsPopup(final Activity activity)
    {
        JSONObject result = SdkManager.getInstance().getAgeTips();
        // The data fields are read only when the result's success flag is true; optDouble yields
        // NaN for a missing position, and that value is passed to the dialog unchanged.
        if (result != null && result.optBoolean("success")) {
            JSONObject data = result.optJSONObject("data");
            final String icon = data.optString("icon");
            final String contentUrl = data.optString("content_url");
            final Double posX = data.optDouble("pos_x");
            final Double posY = data.optDouble("pos_y");
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // Assigned before show() so that dismissAgeTipsDialog can find and close it
                    // later.
                    ageTipsDialog = new AgeTipsDialog(activity, icon, contentUrl,posX, posY);
                    ageTipsDialog.show();
                }
            });
        }
    }
}
