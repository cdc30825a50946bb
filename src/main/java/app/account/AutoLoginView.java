/*
 * Shows the first saved account for about two seconds with a spinning icon, then signs in with it
 * unless the user taps the switch text first. The constructor fills the views, sorts the accounts
 * from AccountStore and takes the first, then starts a background countdown thread that updates
 * the label through runOnUiThread. When the countdown ends, that thread posts a message to
 * handler: 0 leads to openNormalLogin, and 1 hides the panel and calls handleAutoLogin, which
 * hands off to loginWithAccount. The switchClicked flag is the state that the click listener and
 * the countdown thread share.
 */
package app.account;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.huanyu.views.activitys.ContainerActivity;

import java.util.Collections;
import java.util.List;

import account.LoginManager;
import account.PolicyStore;
import app.common.RecordItem;
import app.common.SdkConfig;
import app.common.SdkManager;
import app.common.UiUtil;
import app.util.AccountStore;
import app.util.ClickGuard;
import app.util.ResourceHelper;
import app.callback.AccountCallback;
import app.callback.LoginView;

public class AutoLoginView implements LoginView {
    private TextView accountText, countdownText;
    private ImageView loadingIcon;
    private ContainerActivity activity;
    private Handler handler;
    /**
     * Counts the 100 ms countdown steps from 0 to 20; after the constructor, only the countdown
     * thread writes it.
     */
    private int tick;
    private RelativeLayout rootLayout;
    /**
     * Volatile because the UI thread sets it from the switch click while the countdown thread
     * polls it between sleeps.
     */
    private volatile boolean switchClicked;
    private TextView switchText;
    private List<RecordItem> accounts;
    /**
     * The account offered for auto login: the first element of accounts after sorting.
     */
    private RecordItem account;

    @SuppressLint("HandlerLeak")
    public AutoLoginView(final ContainerActivity activity, Bundle bundle) {
        this.tick = 0;
        this.switchClicked = false;
        // The no-argument Handler binds to the Looper of the thread running this constructor, so
        // messages sent from the countdown thread are handled there. A what of 0 opens normal
        // login, 1 hides the panel and starts auto login, and 3 finishes the activity; any other
        // value is ignored.
        this.handler = new Handler() {
            @Override
            public void handleMessage(Message message) {
                super.handleMessage(message);
                int what = message.what;
                if (what != 0) {
                    if (what != 1) {
                        if (what == 3) {
                            AutoLoginView.this.activity.finish();
                        }
                    } else {
                        // INVISIBLE rather than GONE, so the panel keeps its space in the layout
                        // while hidden.
                        AutoLoginView.this.rootLayout.setVisibility(View.INVISIBLE);
                        handleAutoLogin();
                    }
                } else {
                    openNormalLogin();
                }
            }
        };
        this.activity = activity;
        // The layout must be set before the findViewById calls below, or they return null.
        activity.setContentView(getResourceId("huanyu_auto_login_view", "layout"));
        accountText = activity.findViewById(getResourceId("huanyu_auto_login_account", "id"));
        this.countdownText = activity.findViewById(getResourceId("huanyu_auto_login_tv", "id"));
        this.loadingIcon = activity.findViewById(getResourceId("huanyu_auto_login_iv_loading", "id"));
        // Both pivots are relative to the icon itself, so (0.5, 0.5) is the icon's centre.
        // One turn takes 2000 ms, and an INFINITE repeat count keeps it spinning.
        Animation rotateAnimation = new RotateAnimation(0.0f, 360.0f, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
        rotateAnimation.setInterpolator(new LinearInterpolator());
        rotateAnimation.setDuration(2000);
        rotateAnimation.setRepeatCount(Animation.INFINITE);
        rotateAnimation.setFillAfter(true);
        rotateAnimation.setStartOffset(10);
        this.loadingIcon.setAnimation(rotateAnimation);
        this.rootLayout = activity.findViewById(getResourceId("huanyu_auto_login_rl1", "id"));

        this.switchClicked = false;
        this.switchText = activity.findViewById(getResourceId("huanyu_auto_login_tv_switch", "id"));
        ClickGuard.setThrottledClickListener(this.switchText, new Runnable() {
            @Override
            public void run() {
                // Only sets the flag and clears the stored policy agreement. The countdown loop
                // sees the flag at its next check, within about 100 ms, and leaves through the
                // what 0 path.
                AutoLoginView.this.switchClicked = true;
                PolicyStore.getInstance().setPolicyAgreed(activity,false);
            }
        }, false);

        accounts = AccountStore.getInstance().getAccounts();
        if (accounts != null){
            // Sorting uses RecordItem's natural order and reorders the list in place; whichever
            // item sorts first becomes the offered account.
            Collections.sort(accounts);
            account = accounts.get(0);
            // The formatted string resource receives the account name as its argument.
            accountText.setText(String.format(activity.getResources().getString(getResourceId("huanyu_auto_login_account", "string")), account.getName()));
            // When the chosen account's desc equals "0" there is no countdown: normal login opens,
            // and the return keeps the thread from starting.
            if(account.getDesc().equals("0")){
                openNormalLogin();
                return;
            }
        } else {
            // No saved account to offer: straight on to the normal login flow.
            openNormalLogin();
            return;
        }
        new Thread(new Runnable() {
            @Override
            public void run() {
                // Ends after 20 passes or on a switch click. With no click, 20 passes of 100 ms
                // give about 2 s: the label shows "2" at tick 0, "1" at tick 10 (about 1 s in) and
                // the final message at tick 19.
                while (AutoLoginView.this.tick < 20 && !AutoLoginView.this.switchClicked) {
                    if (AutoLoginView.this.tick == 0) {
                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                AutoLoginView.this.countdownText.setText(String.format(activity.getResources().getString(AutoLoginView.this.getResourceId("huanyu_auto_login_countdown", "string")), new Object[]{"2"}));
                            }
                        });
                    }
                    if (AutoLoginView.this.tick == 10) {
                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                AutoLoginView.this.countdownText.setText(String.format(activity.getResources().getString(AutoLoginView.this.getResourceId("huanyu_auto_login_countdown", "string")), new Object[]{"1"}));
                            }
                        });
                    }
                    if (AutoLoginView.this.tick == 19) {
                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                AutoLoginView.this.countdownText.setText(activity.getResources().getString(AutoLoginView.this.getResourceId("huanyu_auto_login_msg", "string")));
                            }
                        });
                    }
                    // Incremented before the sleep, so the 20th pass leaves tick at 20 and the
                    // loop test fails.
                    AutoLoginView.this.tick += 1;
                    try {
                        Thread.currentThread();
                        Thread.sleep(100);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
                // Reset so the field reads 0 once the countdown is over.
                AutoLoginView.this.tick = 0;
                // A click that lands during the countdown wins over the timeout and sends what 0
                // instead of 1.
                if (AutoLoginView.this.switchClicked) {
                    Message message = new Message();
                    message.what = 0;
                    AutoLoginView.this.handler.sendMessage(message);
                    return;
                }
                Message message2 = new Message();
                message2.what = 1;
                AutoLoginView.this.handler.sendMessage(message2);
            }
        }).start();
    }

    private void loginWithAccount(){
        // Signs in with the stored name and desc. Both callbacks post their work to the UI thread,
        // since they show toasts and then finish or replace the activity.
        LoginManager.getInstance().loginAfterCheck(activity, account.getName(), account.getDesc(), new AccountCallback() {
            @Override
            public void onAccountReady(final String username, String password, String userId, String token, String phoneStatus, String realNameStatus) {
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // The toast goes to SdkConfig's current activity because this one is
                        // finished on the next line.
                        UiUtil.showToast(SdkConfig.getInstance().currentActivity, String.format(ResourceHelper.getInstance().getStringResource(SdkConfig.getInstance().currentActivity, "huanyu_welcome_back"), username), 1);
                        activity.finish();
                    }
                });
            }

            @Override
            public void onFailed(final String message) {
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        UiUtil.showToast(activity, message, 3);
                        // On failure the message is shown and the user moves on to the normal
                        // login flow.
                        openNormalLogin();
                    }
                });
            }
        });
    }

    private void openNormalLogin(){
        // Finishes this screen first, then sets the pending redirect before the login flow starts,
        // so the flag is already set when startLoginFlow runs.
        activity.finish();
        SdkManager.getInstance().setPendingLoginRedirect(true);
        SdkManager.getInstance().startLoginFlow();
    }

    private void handleAutoLogin(){
        // Checks desc again when the countdown ends; the constructor's check has already sent
        // accounts whose desc is "0" to normal login.
        if(account.getDesc().equals("0")){
            openNormalLogin();
        }else{
            loginWithAccount();
        }
    }


    @Override
    public void onResume() {
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
    }

    @Override
    public void onDestroy() {
    }

    @Override
    public boolean onBackPressed() {
        // Always returns true, for back presses as for every key press in onKeyDown.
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
     * Looks the resource up by name and type in the host package; getIdentifier returns 0 when no
     * such resource exists.
     */
    public int getResourceId(String name, String type) {
        return this.activity.getResources().getIdentifier(name, type, this.activity.getPackageName());
    }
}
