package app.account;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.telephony.TelephonyManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.huanyu.views.activitys.ContainerActivity;
import com.huanyu.views.login.BoxLoginActivity;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import app.callback.InitCallback;
import app.callback.ResultCallback;
import app.common.SdkManager;
import app.util.ClickGuard;
import server.PlatformServer;
import support.TestSdk;

/** One-key login and bind (18, PnsBindDialog), box login and WeChat login, each from init. */
@RunWith(RobolectricTestRunner.class)
public class OneKeyBoxWechatTest {
    private PlatformServer server;
    private Activity game;
    private final List<String> events = new ArrayList<String>();

    @Before
    public void setUp() throws Exception {
        TestSdk.reset();
        server = PlatformServer.start(18765);
    }

    @After
    public void tearDown() {
        server.stop();
    }

    @Test
    public void oneKeyLoginScreenFailsWithoutSimAndLogsInWithIt() throws Exception {
        server.config.put("new_local_mobile_login", true);
        ContainerActivity screen = startAndOpen();
        assertEquals(18, TestSdk.code(screen));
        click(screen.getWindow().getDecorView(), "huanyu_cl_pns_login_bt_agree");
        click(screen.getWindow().getDecorView(), "huanyu_cl_pns_login_bt_login");
        waitForToastDialog("no phone number");
        assertFalse(screen.isFinishing());

        sim("13812345678");
        click(screen.getWindow().getDecorView(), "huanyu_cl_pns_login_bt_login");
        TestSdk.waitFor(() -> screen.isFinishing() && reported("data/quick_verification", "login"));
    }

    @Test
    public void oneKeyBindDialogFailsWithoutSimAndBindsWithIt() throws Exception {
        server.config.put("new_local_mobile_login", true);
        server.addUser("player1", "secret1", null);
        ContainerActivity pns = startAndOpen();
        click(pns.getWindow().getDecorView(), "huanyu_cl_pns_login_tv_other");
        ContainerActivity account = TestSdk.openNextScreen();
        ((TextView) account.findViewById(id("huanyu_defaultlogin_et_user"))).setText("player1");
        ((TextView) account.findViewById(id("huanyu_defaultlogin_et_pwd"))).setText("secret1");
        click(account.getWindow().getDecorView(), "huanyu_defaultlogin_bt_login");
        TestSdk.waitFor(() -> events.contains("login player1"));
        SdkManager.getInstance().showLoginDialog(game, new ResultCallback() {
            public void onSuccess(String s) {
                events.add("bound");
            }

            public void onFailed(String s) {
                events.add("bind failed");
            }
        });
        TestSdk.waitFor(() -> ShadowDialog.getLatestDialog() instanceof PnsBindDialog);
        Dialog dialog = ShadowDialog.getLatestDialog();
        click(dialog.getWindow().getDecorView(), "huanyu_cl_pns_bind_checkbox");
        click(dialog.getWindow().getDecorView(), "huanyu_cl_pns_bind_bt_bind");
        waitForToastDialog("no phone number");
        assertTrue(events.contains("bind failed") && dialog.isShowing());

        sim("13812345678");
        click(dialog.getWindow().getDecorView(), "huanyu_cl_pns_bind_bt_bind");
        TestSdk.waitFor(() -> events.contains("bound") && !dialog.isShowing() && reported("data/phone_bind_popup", "bind"));
    }

    @Test
    public void boxLoginWithoutBoxAppOpensAccountLoginAndLogsInOnReturn() throws Exception {
        server.config.put("new_local_mobile_login", true);
        server.config.put("fast_login_type", "1");
        start();
        Intent box = waitForStarted();
        assertEquals(BoxLoginActivity.class.getName(), box.getComponent().getClassName());
        BoxLoginActivity first = Robolectric.buildActivity(BoxLoginActivity.class, box).setup().get();
        TestSdk.waitFor(() -> ShadowToast.getLatestToast() != null);
        assertEquals("未安装盒子客户端", text(ShadowToast.getLatestToast().getView(), "huanyu_app_toast_tv"));
        assertEquals(1, waitForStarted().getIntExtra("FUNCTION_CODE", 0));
        assertTrue(first.isFinishing());

        ComponentName boxApp = new ComponentName("com.sjbox.az", "com.sjbox.az.Auth");
        shadowOf(game.getPackageManager()).addActivityIfNotPresent(boxApp);
        IntentFilter filter = new IntentFilter(Intent.ACTION_VIEW);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        filter.addDataScheme("com.sjbox.az");
        shadowOf(game.getPackageManager()).addIntentFilterForActivity(boxApp, filter);
        ActivityController<BoxLoginActivity> second = Robolectric.buildActivity(BoxLoginActivity.class, box).setup();
        assertEquals("com.sjbox.az", waitForStarted().getData().getScheme());
        second.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("com.sjbox.az://back?code=c1&userid=777")));
        TestSdk.waitFor(() -> events.contains("login box777") && second.get().isFinishing());
    }

    @Test
    public void savedBoxCredentialsLogInAtStart() throws Exception {
        server.config.put("new_local_mobile_login", true);
        server.config.put("fast_login_type", "1");
        server.config.put("new_login_type", Arrays.asList(1, 5));
        RuntimeEnvironment.getApplication().getSharedPreferences("sjbox_login_info", 0).edit()
                .putString("sjbox_login_code", "c1").putString("sjbox_login_userid", "888").commit();
        start();
        TestSdk.waitFor(() -> events.contains("login box888"));
    }

    @Test
    public void wechatAsOnlyLoginTypeOpens17AndSaysWechatIsNotInstalled() throws Exception {
        server.config.put("new_login_type", Arrays.asList(4));
        ContainerActivity screen = startAndOpen();
        assertEquals(17, TestSdk.code(screen));
        click(screen.getWindow().getDecorView(), "huanyu_wechat_login_bt_wechat");
        waitForToastDialog("您还未安装微信客户端");
    }

    @Test
    public void wechatButtonsOnAccountAndPhoneLoginWithoutAppId() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).getInternalMutablePackageInfo(
                RuntimeEnvironment.getApplication().getPackageName()).applicationInfo.metaData.remove("GGOD_WX_APPID");
        server.config.put("new_login_type", Arrays.asList(1, 2, 4));
        ContainerActivity account = startAndOpen();
        assertEquals(1, TestSdk.code(account));
        clickLoginType(account, "微信登录");
        waitForToastDialog("微信appid未配置");

        ShadowDialog.getLatestDialog().dismiss();
        clickLoginType(account, "手机登录");
        ContainerActivity phone = TestSdk.openNextScreen();
        assertEquals(4, TestSdk.code(phone));
        clickLoginType(phone, "微信登录");
        waitForToastDialog("微信appid未配置");
    }

    private void start() {
        game = Robolectric.buildActivity(Activity.class).setup().get();
        final SdkManager sdk = new SdkManager();
        sdk.init(game, new InitCallback() {
            public void onInitSuccess(JSONObject data) {
                events.add("init");
                sdk.prepareLaunch();
            }

            public void onInitFailed(String code, String message, String extra) {
            }

            public void onLoginSuccess(String userId, String token, String username) {
                events.add("login " + username);
            }

            public void onLoginFailed(String code, String message, String extra) {
            }

            public void onLogoutSuccess() {
            }

            public void onPaySuccess(JSONObject data) {
            }

            public void onPayFailed(String code, String message, String extra) {
            }
        });
    }

    private ContainerActivity startAndOpen() throws Exception {
        start();
        return TestSdk.openNextScreen();
    }

    private Intent waitForStarted() throws Exception {
        final Intent[] started = new Intent[1];
        TestSdk.waitFor(() -> (started[0] = TestSdk.nextStarted()) != null);
        return started[0];
    }

    private void sim(String number) {
        shadowOf((TelephonyManager) game.getSystemService(Activity.TELEPHONY_SERVICE)).setLine1Number(number);
    }

    private boolean reported(String path, String action) {
        for (java.util.Map<String, String> r : server.reports(path)) {
            if (action.equals(r.get("action"))) {
                return true;
            }
        }
        return false;
    }

    private static int id(String name) {
        return RuntimeEnvironment.getApplication().getResources().getIdentifier(name, "id",
                RuntimeEnvironment.getApplication().getPackageName());
    }

    private static String text(View root, String name) {
        return ((TextView) root.findViewById(id(name))).getText().toString();
    }

    /** Clicks as a player would, past ClickGuard's 1.5 s throttle. */
    private static void click(View root, String name) throws Exception {
        java.lang.reflect.Field last = ClickGuard.class.getDeclaredField("lastClickTime");
        last.setAccessible(true);
        last.set(null, 0L);
        root.findViewById(id(name)).performClick();
    }

    private static void clickLoginType(Activity screen, String title) throws Exception {
        ViewGroup list = screen.findViewById(id(TestSdk.code(screen) == 1
                ? "default_login_recyclerview_logintypes" : "phone_login_recyclerview_logintypes"));
        for (int i = 0; i < list.getChildCount(); i++) {
            if (title.equals(text(list.getChildAt(i), "huanyu_login_type_item_tv"))) {
                click(list.getChildAt(i), "huanyu_login_type_item_tv");
                return;
            }
        }
        throw new AssertionError("no login type " + title);
    }

    private static void waitForToastDialog(final String message) throws Exception {
        TestSdk.waitFor(() -> {
            Dialog d = ShadowDialog.getLatestDialog();
            return d != null && d.isShowing() && d.findViewById(id("huanyu_toast_tv")) != null
                    && text(d.getWindow().getDecorView(), "huanyu_toast_tv").contains(message);
        });
    }
}
