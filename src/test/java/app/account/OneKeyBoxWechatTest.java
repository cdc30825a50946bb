/*
 * Starts the game from init with different server configs and follows each fast login path:
 * one-key phone login on screen 18, the phone bind dialog, box app login and WeChat login. SIM
 * numbers, installed apps, shared preferences and app meta-data are set through Robolectric
 * shadows, so both sides of each case run in one test. Results are awaited by polling recorded
 * game calls, toast dialogs and the reports the server received. Small helpers start the game,
 * open its first screen, set the SIM number, search reports and click a login type by its label.
 */
package app.account;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static support.TestSdk.appToast;
import static support.TestSdk.click;
import static support.TestSdk.text;
import static support.TestSdk.toastDialog;
import static support.TestSdk.view;

import android.app.Activity;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.telephony.TelephonyManager;
import android.view.ViewGroup;

import com.huanyu.views.activitys.ContainerActivity;
import com.huanyu.views.login.BoxLoginActivity;

import java.util.Arrays;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import app.callback.ResultCallback;
import app.common.SdkManager;
import support.RecordingGame;
import support.TestSdk;

/** One-key login and bind (18, PnsBindDialog), box login and WeChat login, each from init. */
@RunWith(RobolectricTestRunner.class)
public class OneKeyBoxWechatTest {
    @Rule
    public final TestSdk.Server server = new TestSdk.Server();
    /**
     * Set by start(), and read inside waitFor lambdas, so start must run before any helper that
     * touches the game.
     */
    private RecordingGame game;

    @Test
    public void oneKeyLoginScreenFailsWithoutSimAndLogsInWithIt() throws Exception {
        // new_local_mobile_login makes the first screen the one-key login, code 18.
        server.config.put("new_local_mobile_login", true);
        ContainerActivity screen = startAndOpen();
        assertEquals(18, TestSdk.code(screen));
        // The agreement is ticked first so that the login click reaches the phone number check.
        click(screen, "huanyu_cl_pns_login_bt_agree");
        click(screen, "huanyu_cl_pns_login_bt_login");
        // No line number is set on the shadow telephony service yet, so login fails and the screen
        // stays open.
        waitForToastDialogSaying("no phone number");
        assertFalse(screen.isFinishing());

        sim("13812345678");
        click(screen, "huanyu_cl_pns_login_bt_login");
        // Success needs both the screen finishing and a report with action "login" under
        // data/quick_verification.
        TestSdk.waitFor(() -> screen.isFinishing() && reported("data/quick_verification", "login"));
        // Opened again, the screen shows the masked number of that sign-in.
        ContainerActivity again = Robolectric.buildActivity(ContainerActivity.class,
                new Intent(game.activity, ContainerActivity.class).putExtra("FUNCTION_CODE", 18)).setup().get();
        // 13812345678 is shown as 138****5678, keeping the first three and the last four digits.
        assertEquals("138****5678", text(again, "huanyu_cl_pns_login_tv_number"));
    }

    @Test
    public void oneKeyBindDialogFailsWithoutSimAndBindsWithIt() throws Exception {
        server.config.put("new_local_mobile_login", true);
        server.addUser("player1", "secret1", null);
        ContainerActivity pns = startAndOpen();
        // The "other" link leads to the account login screen, so the player can log in there
        // before the bind dialog is tried.
        click(pns, "huanyu_cl_pns_login_tv_other");
        ContainerActivity account = TestSdk.openNextScreen();
        TestSdk.type(account, "huanyu_defaultlogin_et_user", "player1");
        TestSdk.type(account, "huanyu_defaultlogin_et_pwd", "secret1");
        click(account, "huanyu_defaultlogin_bt_login");
        TestSdk.waitFor(() -> game.usernames().contains("player1"));
        // The callback writes its outcome into game.calls so the later waits can see which branch
        // ran.
        ResultCallback heard = new ResultCallback() {
            public void onSuccess(String s) {
                game.calls.add("bound");
            }

            public void onFailed(String s) {
                game.calls.add("bind failed");
            }
        };
        SdkManager.getInstance().showLoginDialog(game.activity, heard);
        // For a player who is already logged in, showLoginDialog is awaited until it shows a
        // PnsBindDialog.
        TestSdk.waitFor(() -> ShadowDialog.getLatestDialog() instanceof PnsBindDialog);
        Dialog dialog = ShadowDialog.getLatestDialog();
        click(dialog, "huanyu_cl_pns_bind_checkbox");
        click(dialog, "huanyu_cl_pns_bind_bt_bind");
        waitForToastDialogSaying("no phone number");
        // A failed bind reports onFailed but leaves the dialog open, so the same dialog is clicked
        // again below.
        assertTrue(game.calls.contains("bind failed") && dialog.isShowing());

        sim("13812345678");
        click(dialog, "huanyu_cl_pns_bind_bt_bind");
        // Success calls onSuccess, closes the dialog and reports action "bind" under
        // data/phone_bind_popup.
        TestSdk.waitFor(() -> game.calls.contains("bound") && !dialog.isShowing() && reported("data/phone_bind_popup", "bind"));
        // Opened again, the dialog shows the masked number, not the sign-in token.
        SdkManager.getInstance().showLoginDialog(game.activity, heard);
        assertEquals("138****5678", text(ShadowDialog.getLatestDialog(), "huanyu_cl_pns_bind_tv_number"));
    }

    @Test
    public void boxLoginWithoutBoxAppOpensAccountLoginAndLogsInOnReturn() throws Exception {
        server.config.put("new_local_mobile_login", true);
        // With fast_login_type "1", start routes to BoxLoginActivity rather than to a screen of
        // ContainerActivity.
        server.config.put("fast_login_type", "1");
        start();
        Intent box = TestSdk.waitForStarted();
        assertEquals(BoxLoginActivity.class.getName(), box.getComponent().getClassName());
        BoxLoginActivity first = Robolectric.buildActivity(BoxLoginActivity.class, box).setup().get();
        // No app answers the box scheme yet, so the activity shows the exact toast below, starts
        // account login (code 1) and finishes itself.
        TestSdk.waitFor(() -> appToast() != null);
        assertEquals("未安装盒子客户端", appToast());
        assertEquals(1, TestSdk.waitForStarted().getIntExtra("FUNCTION_CODE", 0));
        assertTrue(first.isFinishing());

        // Registering an activity with a VIEW filter for the box scheme makes intent resolution
        // find an app, so the second BoxLoginActivity hands over instead of falling back.
        ComponentName boxApp = new ComponentName("com.sjbox.az", "com.sjbox.az.Auth");
        shadowOf(game.activity.getPackageManager()).addActivityIfNotPresent(boxApp);
        IntentFilter filter = new IntentFilter(Intent.ACTION_VIEW);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        filter.addDataScheme("com.sjbox.az");
        shadowOf(game.activity.getPackageManager()).addIntentFilterForActivity(boxApp, filter);
        ActivityController<BoxLoginActivity> second = Robolectric.buildActivity(BoxLoginActivity.class, box).setup();
        assertEquals("com.sjbox.az", TestSdk.waitForStarted().getData().getScheme());
        // The reply comes back as a new intent whose code and userid parameters log in. Userid 777
        // becomes username box777.
        second.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("com.sjbox.az://back?code=c1&userid=777")));
        TestSdk.waitFor(() -> game.usernames().contains("box777") && second.get().isFinishing());
    }

    @Test
    public void savedBoxCredentialsLogInAtStart() throws Exception {
        server.config.put("new_local_mobile_login", true);
        server.config.put("fast_login_type", "1");
        // Login types 1 and 5 are both listed alongside fast_login_type "1" for this start.
        server.config.put("new_login_type", Arrays.asList(1, 5));
        // A code and userid saved in these preferences let start log in at once, without opening
        // the box app. Userid 888 gives box888.
        RuntimeEnvironment.getApplication().getSharedPreferences("sjbox_login_info", 0).edit()
                .putString("sjbox_login_code", "c1").putString("sjbox_login_userid", "888").commit();
        start();
        TestSdk.waitFor(() -> game.usernames().contains("box888"));
    }

    @Test
    public void wechatAsOnlyLoginTypeOpens17AndSaysWechatIsNotInstalled() throws Exception {
        // With WeChat as the only login type, start opens screen 17.
        server.config.put("new_login_type", Arrays.asList(4));
        ContainerActivity screen = startAndOpen();
        assertEquals(17, TestSdk.code(screen));
        click(screen, "huanyu_wechat_login_bt_wechat");
        // The test environment has no WeChat app installed, so the button ends in that toast.
        waitForToastDialogSaying("您还未安装微信客户端");
    }

    @Test
    public void wechatButtonsOnAccountAndPhoneLoginWithoutAppId() throws Exception {
        // The app id meta-data is removed before start, so both the account and the phone screen
        // take the missing-app-id branch.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).getInternalMutablePackageInfo(
                RuntimeEnvironment.getApplication().getPackageName()).applicationInfo.metaData.remove("GGOD_WX_APPID");
        server.config.put("new_login_type", Arrays.asList(1, 2, 4));
        ContainerActivity account = startAndOpen();
        assertEquals(1, TestSdk.code(account));
        clickLoginType(account, "微信登录");
        waitForToastDialogSaying("微信appid未配置");

        // The old toast dialog is dismissed so that the later wait can only be met by one the
        // phone screen raises.
        ShadowDialog.getLatestDialog().dismiss();
        clickLoginType(account, "手机登录");
        ContainerActivity phone = TestSdk.openNextScreen();
        // The phone login entry on screen 1 opens screen 4, which has its own login type list.
        assertEquals(4, TestSdk.code(phone));
        clickLoginType(phone, "微信登录");
        waitForToastDialogSaying("微信appid未配置");
    }

    private void start() {
        game = RecordingGame.start();
    }

    /**
     * Starts the game and returns the first screen it routes to.
     */
    private ContainerActivity startAndOpen() throws Exception {
        start();
        return TestSdk.openNextScreen();
    }

    private void sim(String number) {
        shadowOf((TelephonyManager) game.activity.getSystemService(Activity.TELEPHONY_SERVICE)).setLine1Number(number);
    }

    /**
     * Returns true if any report under the path has the given action. It returns false when the
     * server has no reports for that path.
     */
    private boolean reported(String path, String action) {
        for (java.util.Map<String, String> r : server.reports(path)) {
            if (action.equals(r.get("action"))) {
                return true;
            }
        }
        return false;
    }

    private static void clickLoginType(Activity screen, String title) throws Exception {
        // Screen code 1 keeps its login types in the default list, and any other code is taken to
        // be the phone screen's list.
        ViewGroup list = (ViewGroup) view(screen, TestSdk.code(screen) == 1
                ? "default_login_recyclerview_logintypes" : "phone_login_recyclerview_logintypes");
        // Only child views that already exist are searched. The first whose label matches exactly
        // is clicked.
        for (int i = 0; i < list.getChildCount(); i++) {
            if (title.equals(text(list.getChildAt(i), "huanyu_login_type_item_tv"))) {
                click(list.getChildAt(i), "huanyu_login_type_item_tv");
                return;
            }
        }
        // The AssertionError names the label when no child matches, so the failure is clear rather
        // than a later timeout.
        throw new AssertionError("no login type " + title);
    }

    /** Waits until the ToastDialog on top says something containing this. */
    private static void waitForToastDialogSaying(String message) throws Exception {
        // The check is a substring match, which lets a message be found inside longer toast text.
        TestSdk.waitFor(() -> toastDialog() != null && toastDialog().contains(message));
    }
}
