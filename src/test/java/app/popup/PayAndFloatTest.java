/*
 * Tests payment and the float button against the local test server, each after initAndLogin starts
 * the game, waits for init and logs a new account in. pay opens the store page (code 7) for a
 * server-made order, and whether the order was paid when the page closes decides between
 * onPaySuccess and onPayFailed. The float button is placed from the server's position answer, two
 * taps open the user centre (code 6), and its JavaScript bridge is then called directly. BOX,
 * login and logged are shared with DocumentsAndReportsTest.
 */
package app.popup;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;
import static support.TestSdk.appToast;
import static support.TestSdk.click;
import static support.TestSdk.view;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.huanyu.views.activitys.ContainerActivity;

import java.util.Arrays;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

import account.LoginManager;
import account.PolicyStore;
import app.callback.AccountCallback;
import app.cloud.CloudGameManager;
import app.common.SdkConfig;
import app.common.ServerConfig;
import app.util.AccountStore;
import server.PlatformServer;
import support.RecordingGame;
import support.TestSdk;

/** Payment through the store page, the float button and the user centre it opens. */
@RunWith(RobolectricTestRunner.class)
public class PayAndFloatTest {
    /**
     * The substring that marks a box report in the SJNew log; logged() counts the lines containing
     * it.
     */
    static final String BOX = "url = https://api.gamebox.example/BoxLog/boxAction";
    @Rule
    public final TestSdk.Server server = new TestSdk.Server();
    RecordingGame game;

    @Test
    public void payOpensTheStoreAndClosingItChecksTheOrder() throws Exception {
        // With action 1 each paid order also sends a box report, so the count is taken before
        // every pay to compare against afterwards.
        server.config.put("action", "1");
        initAndLogin();
        // Three rounds close the store three different ways, and only the two that mark the order
        // paid end in success.
        for (int way = 0; way < 3; way++) {
            int boxBefore = logged("SJNew", BOX);
            // way 0 leaves an optional field (currency) null
            game.sdk.pay("app-order", "Gems", "gem60", "6", 600, way == 0 ? null : "ext", "srv1", "role1", "", "Hero");
            ContainerActivity store = TestSdk.openNextScreen();
            String order = store.getIntent().getStringExtra("HYGame_Order_Id");
            assertEquals(7, TestSdk.code(store));
            // The order id passed to the store screen is the one the server created, and the page
            // loads store/index with it.
            assertEquals(server.lastOrderId(), order);
            WebView page = (WebView) view(store, "huanyu_function_webview");
            assertEquals(ServerConfig.serverUrl + "store/index?orderId=" + order, shadowOf(page).getLastLoadedUrl());
            if (way == 0) { // close button, order unpaid
                click(store, "huanyu_function_bt_close");
            } else if (way == 1) { // back key, order paid
                server.markPaid(order);
                store.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
            } else { // the page's script, order paid
                server.markPaid(order);
                ((StoreWebView) shadowOf(page).getJavascriptInterface("android")).closeWebView("");
            }
            // Closing makes the store check the order, then finish; the game's last recorded call
            // holds the result.
            TestSdk.waitFor(store::isFinishing);
            String last = game.calls.get(game.calls.size() - 1);
            if (way == 0) {
                assertEquals("onPayFailed 202 order not paid", last);
            } else {
                assertEquals("onPaySuccess {\"code\":\"0\",\"msg\":\"close web pay\"}", last);
                // A paid order adds exactly one box report on top of the count taken before pay.
                TestSdk.waitFor(() -> logged("SJNew", BOX) == boxBefore + 1);
            }
        }
    }

    @Test
    public void payRefusesEmptyFieldsAndCloudEnvironment() throws Exception {
        initAndLogin();
        // pay(server_id, role_id, role_name, merch_code, price, currency, order_desc, extra_info, ext_string, notify_url)
        String[] args = {"app-order", "Gems", "gem60", "6", "ext", "srv1", "role1", "", "Hero"};
        // Each row names an argument index to blank and the toast expected, e.g. index 3 blanks
        // "6". Index 7 is already empty and accepted, and indexes 0 and 4 are never blanked.
        String[][] refused = {{"3", "价格不能为空"}, {"1", "商品名不能为空"}, {"2", "商品id不能为空"},
            {"5", "服务器id不能为空"}, {"6", "角色id不能为空"}, {"8", "角色名不能为空"}};
        for (String[] r : refused) {
            String[] a = args.clone();
            // Cloned per row so that exactly one argument is empty on each call.
            a[Integer.parseInt(r[0])] = "";
            game.sdk.pay(a[0], a[1], a[2], a[3], 600, a[4], a[5], a[6], a[7], a[8]);
            assertEquals(r[1], appToast());
        }
        // In a cloud game environment pay is refused with a toast before any order is made, so
        // neither an order id nor a started screen follows.
        CloudGameManager.getInstance().setCloudEnvironment(true);
        game.sdk.pay(args[0], args[1], args[2], args[3], 600, args[4], args[5], args[6], args[7], args[8]);
        assertEquals("云游戏环境下不支持支付，请下载正式包", appToast());
        assertNull(server.lastOrderId());
        assertNull(TestSdk.nextStarted());
    }

    @Test
    public void floatButtonShowsWhereTheServerSaysAndOpensTheUserCenter() throws Exception {
        String token = initAndLogin();
        // The app id, channel, key and the role and server names set here reappear as query
        // parameters of the user centre URL checked below.
        game.sdk.setUserInfo("7", "ch9", "key3", "roleA", "roleB", "srvD", "srvE");
        // Position 2 with y 0.5 puts the button at the right edge halfway down: x equals the
        // display width and y is height * 0.5, e.g. 240 on a 480-pixel-high display.
        server.ucPosition = 2;
        server.ucY = "0.5";
        server.redDot = true;
        FloatButtonDialog button = showFloat();
        // The dot turns visible only after the server's red-dot answer arrives, so the test waits
        // for it.
        TestSdk.waitFor(() -> redDot(button).getVisibility() == View.VISIBLE);
        WindowManager.LayoutParams at = button.getWindow().getAttributes();
        int width = game.activity.getWindowManager().getDefaultDisplay().getWidth();
        int height = game.activity.getWindowManager().getDefaultDisplay().getHeight();
        assertEquals(width, at.x);
        assertEquals((int) (height * 0.5f), at.y);
        assertEquals(0, logged("SJNew", BOX)); // reports: with action 0 the login sends no box report

        View icon = view(button, "huanyu_floatButton");
        // Two down and up pairs at the same point are sent, and the user centre opens after them.
        for (int tap = 0; tap < 2; tap++) {
            icon.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 5, 5, 0));
            icon.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 5, 5, 0));
        }
        ContainerActivity center = TestSdk.openNextScreen();
        assertEquals(6, TestSdk.code(center));
        // The URL carries the access token and the setUserInfo values in this order, plus an
        // extend JSON giving the orientation.
        assertEquals(ServerConfig.userCenterUrl + "?access_token=" + token + "&jh_appid=7&package_id=ch9"
                + "&server_id=srvD&role_id=roleA&server_name=srvE&role_name=roleB&jh_userid=key3"
                + "&extend={\"isPortrait\":true}", url(center));

        // When the position request fails, a new button replaces the dismissed one at the left
        // edge and full display height.
        server.ucPositionSuccess = false;
        game.sdk.dismissFloatView();
        FloatButtonDialog fallback = showFloat();
        assertNotSame(button, fallback);
        assertEquals(0, fallback.getWindow().getAttributes().x);
        assertEquals(height, fallback.getWindow().getAttributes().y);

        server.ucPositionSuccess = true;
        server.ucY = ""; // no height given: the default one
        game.sdk.dismissFloatView();
        assertEquals(height, showFloat().getWindow().getAttributes().y);
    }

    @Test
    public void userCenterPageBridge() throws Exception {
        initAndLogin();
        // The first button is kept so that hideRedPoint can later be seen to replace it.
        FloatButtonDialog button = showFloat();

        ContainerActivity center = openUserCenter();
        // Opening the user centre through openGameBbs adds open=1 to its URL.
        assertTrue(url(center).contains("&open=1"));
        bridge(center).close("");
        assertTrue(center.isFinishing());

        center = openUserCenter();
        // The user centre's own pages load in it; another site's open in the browser.
        WebView page = (WebView) view(center, "huanyu_user_center_webview");
        WebViewClient client = shadowOf(page).getWebViewClient();
        // false means the WebView loads the user centre's own page itself; true means the SDK took
        // the URL and started a VIEW intent for it, checked on the next line.
        assertFalse(client.shouldOverrideUrlLoading(page, ServerConfig.userCenterUrl + "gift"));
        assertTrue(client.shouldOverrideUrlLoading(page, "http://other.example/usercenter/"));
        assertEquals("http://other.example/usercenter/", TestSdk.nextStarted().getDataString());
        // A call permission request that comes back empty places no call.
        center.onRequestPermissionsResult(39, new String[] {android.Manifest.permission.CALL_PHONE}, new int[0]);
        assertNull(TestSdk.nextStarted());
        assertEquals(TestSdk.string("huanyu_warning_permission_call_phone"), TestSdk.toastDialog());

        // openBox takes JSON: while the bundle is not installed it opens download_url; once
        // installed it opens startUrl with ACTION_VIEW.
        bridge(center).openBox("{\"bundle_id\":\"com.example.box\",\"download_url\":\"http://127.0.0.1/box.apk\"}");
        assertEquals("http://127.0.0.1/box.apk", TestSdk.nextStarted().getDataString());
        PackageInfo box = new PackageInfo();
        box.packageName = "com.example.box";
        // Registering the package with the shadow package manager is what moves openBox onto its
        // installed branch.
        shadowOf(game.activity.getPackageManager()).installPackage(box);
        bridge(center).openBox("{\"bundle_id\":\"com.example.box\",\"startUrl\":\"sjbox://gift\"}");
        Intent open = TestSdk.nextStarted();
        assertEquals(Intent.ACTION_VIEW, open.getAction());
        assertEquals("sjbox://gift", open.getDataString());

        server.redDot = true;
        // hideRedPoint makes a new float button appear and dismisses the old one; the server's
        // redDot flag still makes the new button's dot visible.
        bridge(center).hideRedPoint("");
        FloatButtonDialog again = showFloatAfter(button);
        assertFalse(button.isShowing());
        TestSdk.waitFor(() -> redDot(again).getVisibility() == View.VISIBLE);

        center = openUserCenter();
        bridge(center).logout("");
        // The logout result reaches the game through the main looper, so the looper is idled
        // before the last call is read.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("onLogoutSuccess", game.calls.get(game.calls.size() - 1));
        assertNull(SdkConfig.getInstance().accessToken);
        // Logout also clears the token and the agreed-policy flag, dismisses the float button and
        // finishes the user centre.
        assertFalse(PolicyStore.getInstance().isPolicyAgreed(game.activity));
        assertFalse(again.isShowing());
        assertTrue(center.isFinishing());
        game.sdk.startLoginFlow(); // a saved account, yet straight to account login rather than code 9
        assertEquals(1, TestSdk.nextStarted().getIntExtra("FUNCTION_CODE", 0));

        FloatButtonDialog third = showFloat();
        // Cleared so the next check sees only the calls that changePassword causes.
        game.calls.clear();
        center = openUserCenter();
        bridge(center).changePassword("");
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Arrays.asList("onLogoutSuccess"), game.calls);
        // After changePassword the saved account's desc reads "0", and the game hears only
        // onLogoutSuccess.
        assertEquals("0", AccountStore.getInstance().getAccounts().get(0).getDesc());
        assertFalse(third.isShowing());
        assertTrue(center.isFinishing());
    }

    /** The game inits (no prepareLaunch) and logs in; returns the access token. */
    private String initAndLogin() throws Exception {
        game = RecordingGame.start(Robolectric.buildActivity(Activity.class).setup().get(), false);
        // The server URL is pointed at the test server only after init has logged its
        // JH_SERVER_URL_USE line, so the override comes after that step.
        TestSdk.waitFor(() -> game.calls.contains("onInitSuccess") && logged("SdkLog", "JH_SERVER_URL_USE") > 0);
        ServerConfig.jhServerUrl = server.baseUrl();
        return login(server, game);
    }

    /** Logs a new account in as the account login screen does; returns the access token. */
    static String login(PlatformServer server, RecordingGame game) throws Exception {
        String name = "player1";
        String uid = server.addUser(name, "pass1234", null);
        // onAccountReady is left empty; success is judged by the game's onLoginSuccess call with
        // the new uid and name, and any failure message fails the test at once.
        LoginManager.getInstance().loginWithUsername(game.activity, name, "pass1234", new AccountCallback() {
            public void onAccountReady(String a, String b, String c, String d, String e, String f) { }
            public void onFailed(String message) { fail(message); }
        });
        TestSdk.waitFor(() -> game.calls.contains("onLoginSuccess " + uid + " " + name));
        return SdkConfig.getInstance().accessToken;
    }

    private FloatButtonDialog showFloat() throws Exception {
        // Remembering the latest dialog before the fetch lets a newly shown button be told apart
        // from one already on screen.
        Dialog before = ShadowDialog.getLatestDialog();
        game.sdk.fetchFloatPosition();
        return showFloatAfter(before);
    }

    private static FloatButtonDialog showFloatAfter(Dialog before) throws Exception {
        // All three conditions must hold together: a different dialog, a FloatButtonDialog, and
        // showing, so stale or dismissed dialogs are not returned.
        TestSdk.waitFor(() -> ShadowDialog.getLatestDialog() != before
                && ShadowDialog.getLatestDialog() instanceof FloatButtonDialog && ShadowDialog.getLatestDialog().isShowing());
        return (FloatButtonDialog) ShadowDialog.getLatestDialog();
    }

    private ContainerActivity openUserCenter() throws Exception {
        game.sdk.openGameBbs();
        ContainerActivity center = TestSdk.openNextScreen();
        assertEquals(6, TestSdk.code(center));
        return center;
    }

    /**
     * The object registered on the page as the "android" JavaScript interface is the
     * UserCenterView, so calling its methods does what the page's script would.
     */
    private static UserCenterView bridge(Activity center) {
        return (UserCenterView) shadowOf((WebView) view(center, "huanyu_user_center_webview"))
                .getJavascriptInterface("android");
    }

    private static String url(Activity center) {
        return shadowOf((WebView) view(center, "huanyu_user_center_webview")).getLastLoadedUrl();
    }

    private static View redDot(Dialog button) {
        return view(button, "huanyu_float_red_dot");
    }

    /**
     * Counts the log lines under tag whose message contains text; tests compare the count before
     * and after an action, since earlier lines stay in the log.
     */
    static int logged(String tag, String text) {
        int n = 0;
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(tag)) {
            if (item.msg.contains(text)) n++;
        }
        return n;
    }
}
