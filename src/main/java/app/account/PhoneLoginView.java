/*
 * Runs an SMS-code phone login screen inside a ContainerActivity and answers the LoginView hooks
 * that activity forwards to it. The constructor inflates the layout, reads the stored agreement
 * choice and the document URLs, and wires every control: the terms checkbox and links, the
 * get-code and login buttons, a picture-captcha overlay, a register link, and a grid of other
 * login tiles built by buildLoginTypes from SdkConfig. The get-code, SMS login, quick login and
 * WeChat actions all check the shared agreed flag first. A code request goes through LoginManager
 * and, when it fails with "401", through the captcha overlay before it is retried. A successful
 * request starts a Timer whose ticks post to timerHandler, which counts the button down on the UI
 * thread; onDestroy cancels that timer and dismisses the age tips dialog.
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

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.huanyu.views.activitys.ContainerActivity;
import com.huanyu.views.login.BoxLoginActivity;
import com.huanyu.views.zdy.HYGameEditText;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONObject;

import account.LoginManager;
import account.PolicyStore;
import account.WechatLogin;
import app.callback.AccountCallback;
import app.callback.AgreementCallback;
import app.callback.ItemClickListener;
import app.callback.LoginView;
import app.callback.ResultCallback;
import app.common.SdkConfig;
import app.common.SdkManager;
import app.common.UiUtil;
import app.model.LoginType;
import app.loginview.LoginTypeAdapter;
import app.loginview.SpacingItemDecoration;
import app.popup.AgeTipsDialog;
import app.popup.PrivacyDialog;
import app.util.AppInfo;
import app.util.ClickGuard;
import app.util.IntListUtil;
import app.util.ResourceHelper;

public class PhoneLoginView implements LoginView {

    private Button getCodeButton;
    private Button registerButton;

    private ContainerActivity activity;
    private RecyclerView loginTypesList;

    private HYGameEditText phoneInput;
    private HYGameEditText picCodeInput;

    private HYGameEditText codeInput;

    private RelativeLayout picCodeLayout;
    private RelativeLayout picCodeBgLayout;
    private ImageView picCodeImage;
    private RelativeLayout agreeLayout;
    private Button agreeButton;

    private TextView userAgreementText;
    private TextView privacyText;
    private TextView agreeText;

    private String userAgreementUrl;
    private String privacyUrl;

    /**
     * Shared gate read by every guarded handler. It starts from the stored policy choice and is
     * forced true when the terms row is hidden. The checkbox, its label and each PrivacyDialog
     * completion set it.
     */
    private boolean agreed = false;
    /**
     * Non-null only while an SMS countdown runs. The last tick, a successful SMS login and
     * onDestroy each cancel it before clearing it.
     */
    private Timer countdownTimer;

    /**
     * Assigned on the UI thread by showAgeTipsDialog and cleared by dismissAgeTipsDialog once it
     * has been dismissed.
     */
    private AgeTipsDialog ageTipsDialog = null;

    /**
     * Set to 60 by startCountdown and decremented only inside timerHandler, so the Timer thread
     * never touches it directly.
     */
    private int remainingSeconds;

    // Ticks the SMS code countdown on the button once per second
    @SuppressLint("HandlerLeak")
    private Handler timerHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            // Only messages with arg1 0 are acted on, which is what startCountdown's task posts.
            // The no-argument Handler binds to the looper of the thread that builds this view, the
            // same thread that calls setContentView, so the button is updated there and not on the
            // Timer thread.
            if (msg.arg1 == 0) {
                if (activity != null) {
                    // Worked count: from 60, the first tick shows 59 through the formatted string.
                    // The sixtieth tick reaches 0, cancels the timer and restores the plain label
                    // with the button enabled, about sixty seconds after the send succeeded.
                    remainingSeconds--;
                    if (remainingSeconds <= 0) {
                        if (countdownTimer != null) {
                            countdownTimer.cancel();
                            countdownTimer = null;
                        }
                        getCodeButton.setEnabled(true);
                        getCodeButton.setText(ResourceHelper.getInstance().getStringResource(activity, "huanyu_get_code"));
                    } else {
                        getCodeButton.setText(String.format(ResourceHelper.getInstance().getStringResource(activity, "huanyu_get_code_second"), new Object[] {remainingSeconds}));
                    }
                }
            }
        }
    };

    /**
     * All wiring happens here, so this must run on the UI thread while the activity is alive.
     * Agreement state and URLs are read before any listener that uses them is attached.
     */
    public PhoneLoginView(ContainerActivity activity, Bundle savedInstanceState) {
        this.activity = activity;
        activity.setContentView(getResourceId("huanyu_phone_login_view", "layout"));

        // The stored choice is only a starting value; the terms-visibility check further down may
        // still force it to true.
        agreed = PolicyStore.getInstance().isPolicyAgreed(activity);
        userAgreementUrl = SdkManager.getInstance().getAgreementUrl();
        privacyUrl = SdkManager.getInstance().getPolicyUrl();

        // Shows a dialog only when the SDK's age-tips JSON reports success; see showAgeTipsDialog.
        showAgeTipsDialog(activity);

        ImageView iconImage = activity.findViewById(getResourceId("huanyu_phone_login_logo", "id"));

        // The logo follows the current orientation; when the matching bitmap is null, the image
        // from the layout stays in place.
        if (AppInfo.isLandscape(activity)) {
            if(UiUtil.getLandscapeLogo() != null) {
                iconImage.setImageBitmap(UiUtil.getLandscapeLogo());
            }
        } else {
            if(UiUtil.getPortraitLogo() != null) {
                iconImage.setImageBitmap(UiUtil.getPortraitLogo());
            }
        }

        agreeButton = activity.findViewById(getResourceId("huanyu_phone_login_by_code_bt_agree", "id"));
        if (agreed) {
            agreeButton.setBackgroundResource(getResourceId("huanyu_bt_agree", "drawable"));
        } else {
            agreeButton.setBackgroundResource(getResourceId("huanyu_bt_not_agree", "drawable"));
        }
        // Unchecking also writes false through PolicyStore. Checking changes only the field and
        // the icon and leaves the stored value as it was.
        ClickGuard.setThrottledClickListener(agreeButton, new Runnable() {
            @Override
            public void run() {
                if (agreed) {
                    agreed = false;
                    agreeButton.setBackgroundResource(getResourceId("huanyu_bt_not_agree", "drawable"));
                    PolicyStore.getInstance().setPolicyAgreed(activity, false);
                } else {
                    agreed = true;
                    agreeButton.setBackgroundResource(getResourceId("huanyu_bt_agree", "drawable"));
                }
            }
        }, false);

        agreeText = activity.findViewById(getResourceId("huanyu_phone_login_by_code_tv_agree1", "id"));
        // The label beside the checkbox runs the same toggle, so tapping either one flips the
        // shared flag and icon.
        ClickGuard.setThrottledClickListener(agreeText, new Runnable() {
            @Override
            public void run() {
                if (agreed) {
                    agreed = false;
                    agreeButton.setBackgroundResource(getResourceId("huanyu_bt_not_agree", "drawable"));
                    PolicyStore.getInstance().setPolicyAgreed(activity, false);
                } else {
                    agreed = true;
                    agreeButton.setBackgroundResource(getResourceId("huanyu_bt_agree", "drawable"));
                }
            }
        }, false);

        userAgreementText = activity.findViewById(getResourceId("huanyu_phone_login_by_code_tv_agree2", "id"));
        // Opens the agreement page in a new ContainerActivity with FUNCTION_CODE 3 and the URL
        // under SJXY_URL, using request code 2, which onActivityResult does not act on. A null URL
        // makes the tap do nothing.
        ClickGuard.setThrottledClickListener(userAgreementText, new Runnable() {
            @Override
            public void run() {
                if (userAgreementUrl != null) {
                    Intent intent = new Intent();
                    Bundle bd = new Bundle();
                    bd.putInt("FUNCTION_CODE", 3);
                    bd.putString("SJXY_URL", userAgreementUrl);
                    intent.putExtras(bd);
                    intent.setClass(activity, ContainerActivity.class);
                    activity.startActivityForResult(intent, 2);
                    activity.overridePendingTransition(0, 0);
                }
            }
        }, false);

        privacyText = activity.findViewById(getResourceId("huanyu_phone_login_by_code_tv_yinsi", "id"));
        // Same launch as the agreement link, but with the privacy URL.
        ClickGuard.setThrottledClickListener(privacyText, new Runnable() {
            @Override
            public void run() {
                if (privacyUrl != null) {
                    Intent intent = new Intent();
                    Bundle bd = new Bundle();
                    bd.putInt("FUNCTION_CODE", 3);
                    bd.putString("SJXY_URL", privacyUrl);
                    intent.putExtras(bd);
                    intent.setClass(activity, ContainerActivity.class);
                    activity.startActivityForResult(intent, 2);
                    activity.overridePendingTransition(0, 0);
                }
            }
        }, false);

        agreeLayout = activity.findViewById(getResourceId("huanyu_phone_login_by_code_rl5", "id"));

        // When the SDK hides the terms row, the flag is forced true, so none of the agreement
        // gates below ever blocks. INVISIBLE keeps the row's space in the layout.
        if (SdkConfig.getInstance().showTerms) {
            agreeLayout.setVisibility(View.VISIBLE);
        } else {
            agreeLayout.setVisibility(View.INVISIBLE);
            agreed = true;
        }

        phoneInput = activity.findViewById(getResourceId("huanyu_phone_login_by_code_et_phone", "id"));

        codeInput = activity.findViewById(getResourceId("huanyu_phone_login_et_code", "id"));

        Button loginButton = activity.findViewById(getResourceId("huanyu_phone_login_by_code_bt_login", "id"));

        // Agreement gate shared by every guarded action. With alertTerms, a PrivacyDialog opens,
        // and its completion only sets the flag and icon, so the user has to tap the action again.
        // Without alertTerms, a toast asks for agreement.
        ClickGuard.setThrottledClickListener(loginButton, new Runnable() {
            @Override
            public void run() {
                if (!agreed) {
                    if (SdkConfig.getInstance().alertTerms) {
                        new PrivacyDialog(activity, new AgreementCallback() {
                            @Override
                            public void onComplete() {
                                agreed = true;
                                agreeButton.setBackgroundResource(getResourceId("huanyu_bt_agree", "drawable"));
                            }
                        }).show();
                    } else {
                        UiUtil.showToast(activity, ResourceHelper.getInstance().getStringResource(activity, "huanyu_agree_toast"), 2, 3);
                    }

                } else {
                    // The empty check uses the untrimmed text, while the phone and code sent below
                    // are trimmed.
                    if (codeInput.getText().toString().length() == 0) {
                        UiUtil.showToast(activity, ResourceHelper.getInstance().getStringResource(activity, "huanyu_no_code"), 2, 3);
                    } else {

                        // On success, the welcome toast is formatted with the returned username
                        // and shown on SdkConfig's current activity. The countdown is then
                        // cancelled before this activity finishes, so no further tick is posted.
                        // onFailed shows its toast directly, without runOnUiThread.
                        LoginManager.getInstance().loginWithSmsCode(activity, phoneInput.getText().toString().trim(), codeInput.getText().toString().trim(), new AccountCallback() {
                            @Override
                            public void onAccountReady(String username, String password, String userId, String token, String phoneStatus, String realNameStatus) {
                                activity.runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        UiUtil.showToast(SdkConfig.getInstance().currentActivity, String.format(ResourceHelper.getInstance().getStringResource(SdkConfig.getInstance().currentActivity, "huanyu_welcome_back"), username), 1);
                                        if (countdownTimer != null) {
                                            countdownTimer.cancel();
                                            countdownTimer = null;
                                        }
                                        activity.finish();
                                    }
                                });
                            }

                            @Override
                            public void onFailed(String message) {
                                UiUtil.showToast(activity, message, 3);
                            }
                        });
                    }

                }
            }
        }, true);

        getCodeButton = activity.findViewById(getResourceId("huanyu_phone_login_by_code_bt_getCode", "id"));

        ClickGuard.setThrottledClickListener(getCodeButton, new Runnable() {
            @Override
            public void run() {
                if (!agreed) {
                    if (SdkConfig.getInstance().alertTerms) {
                        new PrivacyDialog(activity, new AgreementCallback() {
                            @Override
                            public void onComplete() {
                                agreed = true;
                                agreeButton.setBackgroundResource(getResourceId("huanyu_bt_agree", "drawable"));
                            }
                        }).show();
                    } else {
                        UiUtil.showToast(activity, ResourceHelper.getInstance().getStringResource(activity, "huanyu_agree_toast"), 2, 3);
                    }
                } else {

                    // Only an empty phone field is rejected here. Any other text is sent as typed,
                    // with an empty picture code on this first request.
                    if (phoneInput.getText().toString().isEmpty()) {
                        UiUtil.showToast(activity, ResourceHelper.getInstance().getStringResource(activity, "huanyu_no_phone"), 2, 3);
                    } else {
                        // The button is disabled before the request so repeated taps cannot send
                        // twice. It comes back on failure, or on the countdown's last tick after a
                        // success.
                        getCodeButton.setEnabled(false);

                        LoginManager.getInstance().sendSmsCode(activity, phoneInput.getText().toString(), "", new ResultCallback() {
                            @Override
                            public void onSuccess(String message) {
                                startCountdown();
                            }

                            @Override
                            public void onFailed(String message) {
                                activity.runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        getCodeButton.setEnabled(true);
                                        // A failure message of exactly "401" opens the picture
                                        // captcha overlay instead of a toast; any other message is
                                        // shown as it is.
                                        if (message.equals("401")) {
                                            loadPicCode();
                                        } else {
                                            UiUtil.showToast(activity, message, 2, 3);
                                        }
                                    }
                                });
                            }
                        });
                    }
                }
            }
        }, true);

        registerButton = activity.findViewById(getResourceId("huanyu_phone_login_bt_account_register", "id"));
        // The register link is not gated by agreement. It uses request code 1, so a result of 10
        // from that screen is handled in onActivityResult.
        ClickGuard.setThrottledClickListener(registerButton, new Runnable() {
            @Override
            public void run() {
                Intent intent = new Intent();

                Bundle bd = new Bundle();
                bd.putInt("FUNCTION_CODE", 2);

                intent.putExtras(bd);
                intent.setClass(activity, ContainerActivity.class);
                activity.startActivityForResult(intent, 1);
                activity.overridePendingTransition(0, 0);
            }
        }, false);

        // This lookup goes through ResourceHelper.getViewId rather than getResourceId.
        loginTypesList = activity.findViewById(ResourceHelper.getInstance().getViewId(activity, "phone_login_recyclerview_logintypes"));

        List<LoginType> list = buildLoginTypes();

        // With no tiles, no adapter or layout manager is set and the list stays empty.
        if (!list.isEmpty()) {
            LoginTypeAdapter adapter = new LoginTypeAdapter(activity, list);
            loginTypesList.setAdapter(adapter);
            loginTypesList.addItemDecoration(new SpacingItemDecoration(15, 0, activity));
            // The grid has one column per tile, so all tiles sit in a single row; three tiles give
            // a span count of 3.
            loginTypesList.setLayoutManager(new GridLayoutManager(activity, list.size()));

            adapter.setListener(new ItemClickListener() {
                @Override
                public void onItemClick(int position) {
                    Log.d("kxd", "position = " + position + ", type = " + list.get(position).type);
                    // Dispatch uses LoginType.type as buildLoginTypes set it, not the raw config
                    // code. Type 1 (quick login) and type 2 (WeChat) are behind the agreement
                    // gate, while types 5 and 3 open other screens without it. Any other type only
                    // logs.
                    if (list.get(position).type == 1) {

                        if (!agreed) {
                            if (SdkConfig.getInstance().alertTerms) {
                                new PrivacyDialog(activity, new AgreementCallback() {
                                    @Override
                                    public void onComplete() {
                                        agreed = true;
                                        agreeButton.setBackgroundResource(getResourceId("huanyu_bt_agree", "drawable"));
                                    }
                                }).show();
                            } else {
                                UiUtil.showToast(activity, ResourceHelper.getInstance().getStringResource(activity, "huanyu_agree_toast"), 2, 3);
                            }
                        } else {
                            quickLogin();
                        }
                    } else if (list.get(position).type == 5) {

                        // When fastLoginType is 2, ContainerActivity relaunches with FUNCTION_CODE
                        // 18; any other value opens BoxLoginActivity. Both finish this screen
                        // without waiting for a result.
                        if (SdkConfig.getInstance().fastLoginType == 2) {
                            Intent intent = new Intent();
                            Bundle bd = new Bundle();
                            bd.putInt("FUNCTION_CODE", 18);
                            intent.putExtras(bd);
                            intent.setClass(activity, ContainerActivity.class);
                            activity.startActivity(intent);
                            activity.overridePendingTransition(0, 0);
                            activity.finish();
                        } else {
                            Intent intent = new Intent();
                            intent.setClass(activity, BoxLoginActivity.class);
                            activity.startActivity(intent);
                            activity.overridePendingTransition(0, 0);
                            activity.finish();
                        }

                    } else if (list.get(position).type == 3) {
                        // Opens the account login screen with FUNCTION_CODE 1 and request code 1,
                        // and this activity finishes right after starting it.
                        Intent intent = new Intent();

                        Bundle bd = new Bundle();
                        bd.putInt("FUNCTION_CODE", 1);
                        intent.putExtras(bd);

                        intent.setClass(activity, ContainerActivity.class);
                        activity.startActivityForResult(intent, 1);
                        activity.overridePendingTransition(0, 0);
                        activity.finish();

                    } else if (list.get(position).type == 2) {
                        if (!agreed) {
                            if (SdkConfig.getInstance().alertTerms) {
                                new PrivacyDialog(activity, new AgreementCallback() {
                                    @Override
                                    public void onComplete() {
                                        agreed = true;
                                        agreeButton.setBackgroundResource(getResourceId("huanyu_bt_agree", "drawable"));
                                    }
                                }).show();
                            } else {
                                UiUtil.showToast(activity, ResourceHelper.getInstance().getStringResource(activity, "huanyu_agree_toast"), 2, 3);
                            }

                        } else {
                            // Both callbacks hop to the UI thread. Success toasts the returned
                            // message on SdkConfig's current activity and finishes this one.
                            WechatLogin.getInstance().login(activity, new ResultCallback() {
                                @Override
                                public void onFailed(String message) {
                                    activity.runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            UiUtil.showToast(activity, message, 2, 3);
                                        }
                                    });
                                }

                                @Override
                                public void onSuccess(String message) {
                                    activity.runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            UiUtil.showToast(SdkConfig.getInstance().currentActivity, message, 1);
                                            activity.finish();
                                        }
                                    });
                                }
                            });
                        }
                    } else {
                        Log.d("kxd", "没有匹配到");
                    }
                }
            });
        }


        // The captcha overlay and its dimmed background are shown and hidden together by every
        // path: load success, load failure, close and submit success.
        picCodeLayout = activity.findViewById(getResourceId("huanyu_phone_login_rl_pic_code", "id"));
        picCodeBgLayout = activity.findViewById(getResourceId("huanyu_phone_login_rl_pic_code_bg", "id"));
        Button picCodeCloseButton = activity.findViewById(getResourceId("huanyu_phone_login_picrl_close", "id"));

        ClickGuard.setThrottledClickListener(picCodeCloseButton, new Runnable() {
            @Override
            public void run() {
                picCodeLayout.setVisibility(View.GONE);
                picCodeBgLayout.setVisibility(View.GONE);
            }
        }, false);

        picCodeImage = activity.findViewById(getResourceId("huanyu_phone_login_picrl_iv_pic", "id"));

        // Tapping the image fetches and shows a fresh captcha through loadPicCode.
        ClickGuard.setThrottledClickListener(picCodeImage, new Runnable() {
            @Override
            public void run() {
                loadPicCode();
            }
        }, true);

        picCodeInput = activity.findViewById(getResourceId("huanyu_phone_login_picrl_et_code", "id"));
        Button picCodeSubmitButton = activity.findViewById(getResourceId("huanyu_phone_login_picrl_submit", "id"));
        // Second send path: the same request as the get-code button, but carrying the typed
        // captcha and without that button's agreement or empty-phone checks.
        ClickGuard.setThrottledClickListener(picCodeSubmitButton, new Runnable() {
            @Override
            public void run() {
                getCodeButton.setEnabled(false);

                LoginManager.getInstance().sendSmsCode(activity, phoneInput.getText().toString(), picCodeInput.getText().toString(), new ResultCallback() {
                    @Override
                    public void onSuccess(String message) {
                        // On success, the overlay closes before the countdown starts, and the
                        // get-code button stays disabled until the last tick.
                        picCodeLayout.setVisibility(View.GONE);
                        picCodeBgLayout.setVisibility(View.GONE);
                        startCountdown();
                    }

                    @Override
                    public void onFailed(String message) {
                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                getCodeButton.setEnabled(true);

                                // A repeated "401" loads a new image, so the user retries against
                                // a fresh captcha.
                                if (message.equals("401")) {
                                    loadPicCode();
                                } else {
                                    UiUtil.showToast(activity, message, 2, 3);
                                }
                            }
                        });
                    }
                });
            }
        }, true);


    }

    /**
     * Turns SdkConfig's login codes into tiles in list order. Filtering works on a copy made by
     * the ArrayList constructor, so SdkConfig.loginTypes itself is left intact. Config codes 2 and
     * 5 both become type 5 and code 4 becomes type 2. For example, a surviving list of 1, 3, 4
     * yields tiles of types 1, 3, 2 in that order.
     */
    private List<LoginType> buildLoginTypes() {
        List<LoginType> list = new ArrayList();

        List<Integer> typeCodes = new ArrayList<>(SdkConfig.getInstance().loginTypes);
        Log.d("kxd", "tempTypes 1 = " + typeCodes.toString() + ", " + SdkConfig.getInstance().loginTypes);

        // With fast login off, codes 2 and 5 are removed. With fastLoginType 1, code 2 is removed
        // and 5 is kept. Otherwise, 5 is removed and 2 is kept only when pnsLoginSupported is set.
        // Code 6 is removed in every case.
        if (!SdkConfig.getInstance().fastLoginEnabled) {
            IntListUtil.removeInt(typeCodes, 2);
            IntListUtil.removeInt(typeCodes, 5);
        } else {
            if (SdkConfig.getInstance().fastLoginType == 1) {
                IntListUtil.removeInt(typeCodes, 2);
            } else {
                if (!SdkConfig.getInstance().pnsLoginSupported) {
                    IntListUtil.removeInt(typeCodes, 2);
                }
                IntListUtil.removeInt(typeCodes, 5);
            }
        }

        IntListUtil.removeInt(typeCodes, 6);

        Log.d("kxd", "tempTypes 2 = " + typeCodes.toString() + ", " + SdkConfig.getInstance().loginTypes);

        for (int num : typeCodes) {
            Log.d("kxd", "元素: " + num);
            // Codes outside 1 to 5 match no case and add no tile.
            switch (num) {
                case 1:
                    LoginType type1 = new LoginType();
                    type1.type = 1;
                    type1.title = ResourceHelper.getInstance().getStringResource(activity, "huanyu_str_quicklogin");
                    type1.iconId = ResourceHelper.getInstance().getDrawableId(activity, "huanyu_login_type_quick");
                    type1.background = activity.getResources().getDrawable(ResourceHelper.getInstance().getDrawableId(activity, "huanyu_bg_bt_fill_4"));
                    list.add(type1);
                    break;
                // Code 2 uses the same title, icon and background as code 5, so whichever
                // fast-login code survives filtering shows the same tile and takes the same type-5
                // branch on click.
                case 2:
                    LoginType type2 = new LoginType();
                    type2.type = 5;
                    type2.title = ResourceHelper.getInstance().getStringResource(activity, "huanyu_str_pns_login");
                    type2.iconId = ResourceHelper.getInstance().getDrawableId(activity, "huanyu_login_type_phone");
                    type2.background = activity.getResources().getDrawable(ResourceHelper.getInstance().getDrawableId(activity, "huanyu_bg_phone_fill_4"));
                    list.add(type2);
                    break;
                case 3:
                    LoginType type3 = new LoginType();
                    type3.type = 3;
                    type3.title = ResourceHelper.getInstance().getStringResource(activity, "huanyu_str_account_login");
                    type3.iconId = ResourceHelper.getInstance().getDrawableId(activity, "huanyu_login_type_account");
                    type3.background = activity.getResources().getDrawable(ResourceHelper.getInstance().getDrawableId(activity, "huanyu_bg_phone_fill_4"));
                    list.add(type3);
                    break;
                case 4:
                    LoginType type4 = new LoginType();
                    type4.type = 2;
                    type4.title = ResourceHelper.getInstance().getStringResource(activity, "huanyu_str_wechat_login_1");
                    type4.iconId = ResourceHelper.getInstance().getDrawableId(activity, "huanyu_login_type_wechat");
                    type4.background = activity.getResources().getDrawable(ResourceHelper.getInstance().getDrawableId(activity, "huanyu_bg_wechat_fill_4"));
                    list.add(type4);
                    break;
                case 5:
                    LoginType type5 = new LoginType();
                    type5.type = 5;
                    type5.title = ResourceHelper.getInstance().getStringResource(activity, "huanyu_str_pns_login");
                    type5.iconId = ResourceHelper.getInstance().getDrawableId(activity, "huanyu_login_type_phone");
                    type5.background = activity.getResources().getDrawable(ResourceHelper.getInstance().getDrawableId(activity, "huanyu_bg_phone_fill_4"));
                    list.add(type5);
                    break;
            }
        }

        return list;
    }

    @Override
    public boolean onBackPressed() {
        return true;
    }

    /**
     * Request code 1 comes from the register link and the account login tile. A result of 10 is
     * passed up to this activity's caller with an empty intent, and the screen finishes. Other
     * request or result codes, including 2 from the document links, change nothing.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        Log.d("kxd", "onResult requestCode = " + requestCode + ", resultCode = " + resultCode);

        if (requestCode == 1) {
            if (resultCode == 10) {
                activity.setResult(10, new Intent());
                activity.finish();
            }
        }
    }


    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        return true;
    }

    @Override
    public void onNewIntent(Intent intent) {
    }

    /**
     * The dialog dismissal is posted to the UI thread, and cancelling the timer here stops further
     * ticks from reaching the handler after the screen is gone.
     */
    @Override
    public void onDestroy() {
        Log.d("kxd", "phone login view ondestory");
        dismissAgeTipsDialog(activity);

        if (countdownTimer != null) {
            countdownTimer.cancel();
            countdownTimer = null;
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
    }

    /**
     * Fetches a captcha image through LoginManager. Success decodes the Base64 message, opens the
     * overlay and shows the bitmap. Failure closes the overlay and toasts the message. Both SMS
     * send paths call it on a "401" failure, and tapping the image calls it too.
     */
    private void loadPicCode() {
        LoginManager.getInstance().fetchCaptchaImage(activity, new ResultCallback() {
            @Override
            public void onSuccess(String message) {
                PhoneLoginView.this.activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // Skip the data URI prefix before decoding the image
                        byte[] data = Base64.decode(message.substring(22), Base64.DEFAULT);
                        // If the bytes are not a decodable image, decodeByteArray returns null,
                        // and the overlay still opens with an empty image view.
                        Bitmap bitmap = BitmapFactory.decodeByteArray(data, 0, data.length);
                        picCodeLayout.setVisibility(View.VISIBLE);
                        picCodeBgLayout.setVisibility(View.VISIBLE);
                        picCodeImage.setImageBitmap(bitmap);
                    }
                });
            }

            @Override
            public void onFailed(String message) {
                PhoneLoginView.this.activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        picCodeLayout.setVisibility(View.GONE);
                        picCodeBgLayout.setVisibility(View.GONE);
                        UiUtil.showToast(activity, message, 2, 3);
                    }
                });
            }
        });
    }

    /**
     * The check and dismissal run on the UI thread, and the field is cleared only when the dialog
     * was actually showing.
     */
    private void dismissAgeTipsDialog(final Activity activity) {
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
     * optBoolean gives false when "success" is missing, so no dialog appears in that case either.
     * Missing strings come back as "" from optString, and missing numbers come back as NaN from
     * optDouble.
     */
    private void showAgeTipsDialog(final Activity activity) {
        final JSONObject json = SdkManager.getInstance().getAgeTips();

        if (json == null || !json.optBoolean("success")) {
            return;
        }

        JSONObject data = json.optJSONObject("data");
        final String iconUrl = data.optString("icon");
        final String contentUrl = data.optString("content_url");
        final Double posX = data.optDouble("pos_x");
        final Double posY = data.optDouble("pos_y");

        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Creating and showing the dialog runs on the UI thread, and the field it sets is
                // what dismissAgeTipsDialog later reads.
                ageTipsDialog = new AgeTipsDialog(activity, iconUrl, contentUrl, posX, posY);
                ageTipsDialog.show();
            }
        });
    }

    /**
     * Quick login through LoginManager. Success formats the welcome text with the returned name,
     * shows it on SdkConfig's current activity and finishes this screen. Failure toasts the
     * message directly on the callback's thread.
     */
    private void quickLogin() {
        LoginManager.getInstance().quickLogin(activity, new ResultCallback() {
            @Override
            public void onSuccess(String name) {
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        UiUtil.showToast(SdkConfig.getInstance().currentActivity, String.format(ResourceHelper.getInstance().getStringResource(SdkConfig.getInstance().currentActivity, "huanyu_welcome_back"), name), 1);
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

    /**
     * Each call creates a new Timer and resets the count to 60. The first tick fires after one
     * second and then every second after that, and each tick only posts an arg1 0 message for
     * timerHandler to process.
     */
    private void startCountdown() {
        countdownTimer = new Timer();
        remainingSeconds = 60;
        TimerTask task = new TimerTask() {
            @Override
            public void run() {
                Message msg = new Message();
                msg.arg1 = 0;
                timerHandler.sendMessage(msg);
            }
        };
        countdownTimer.schedule(task, 1000, 1000);
    }

    /**
     * Looks up a resource by name and type in the app's own package at run time; getIdentifier
     * returns 0 when no resource matches.
     */
    public int getResourceId(final String name, final String resourceType) {
        return activity.getResources().getIdentifier(name, resourceType, activity.getPackageName());
    }

    @Override
    public void onResume() {
    }
}
