/*
 * Robolectric end-to-end tests of the account flows. Each test starts the SDK as the game would
 * and drives ContainerActivity screens through the TestSdk helpers type, click, openNextScreen,
 * settle and waitFor. It then checks both the strings RecordingGame recorded and the state held by
 * the server rule. Values put into server.config and the server's flags decide which screens
 * appear. A wrong code is made by appending "9" to the real one, and a request with no reply by
 * pointing ServerConfig.serverUrl at NO_SERVER, which the test must restore afterwards.
 */
package app.account;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static support.TestSdk.click;
import static support.TestSdk.code;
import static support.TestSdk.openNextScreen;
import static support.TestSdk.settle;
import static support.TestSdk.type;
import static support.TestSdk.view;
import static support.TestSdk.waitFor;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;

import com.huanyu.views.activitys.ContainerActivity;

import java.lang.reflect.Field;
import java.util.Arrays;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import account.LoginManager;
import app.callback.AccountCallback;
import app.callback.LoginCallback;
import app.callback.ResultCallback;
import app.common.SdkConfig;
import app.common.SdkManager;
import app.common.ServerConfig;
import server.PlatformServer;
import support.RecordingGame;
import support.TestSdk;

/** The account jobs, each from where the game or a player starts it, against the stand-in server. */
@RunWith(RobolectricTestRunner.class)
public class AccountJobsTest {
    /** An address where nothing listens: requests to it get no reply. */
    private static final String NO_SERVER = "http://127.0.0.1:1/";
    /**
     * JUnit makes a new test object for every test method, so each test gets its own server. Tests
     * set its config before start, so init sees those values.
     */
    @Rule
    public final TestSdk.Server server = new TestSdk.Server();
    /**
     * Set by start; its calls list holds strings such as "onLoginSuccess <uid> <name>" that the
     * assertions search.
     */
    private RecordingGame game;

    @Test
    public void registerFromTheLoginScreenWithThePictureCode() throws Exception {
        // is_captcha makes the register screen ask for the picture code before it will register.
        server.config.put("is_captcha", true);
        ContainerActivity login = start();
        click(login, "huanyu_defaultlogin_tv_register");
        final ContainerActivity reg = openNextScreen();
        // 2 is the function code for RegisterView in ContainerActivity.
        assertEquals(2, code(reg));
        final EditText user = (EditText) view(reg, "huanyu_account_register_et_user");
        final ImageView picture = (ImageView) view(reg, "huanyu_account_register_iv_pic_code");
        // The screen fills in a user name and loads the picture asynchronously. Waiting for both
        // means captcha() reads the id of the picture actually shown.
        waitFor(() -> user.length() > 0 && picture.getDrawable() != null);
        String name = user.getText().toString();
        type(reg, "huanyu_account_register_et_code", captcha());
        click(reg, "huanyu_account_register_bt_register");
        // The server assigned the user id at registration, so the expected login string is built
        // from it.
        String uid = server.user(name).get("user_id");
        waitFor(() -> game.calls.contains("onLoginSuccess " + uid + " " + name));
        // The server marks the registered user with claimed "1".
        assertEquals("1", server.user(name).get("claimed"));
    }

    @Test
    public void phoneCodeLoginAsksForThePictureRefusesAWrongCodeAndLogsNewAndKnownPhonesIn() throws Exception {
        // first_login_type "1" makes the first screen the phone-code login (code 4) instead of
        // account login (code 1).
        server.config.put("first_login_type", "1");
        // With smsCaptchaRequired set, asking for an SMS code first demands the picture code.
        server.smsCaptchaRequired = true;
        ContainerActivity screen = start();
        assertEquals(4, code(screen));
        String phone = "13700000001";
        type(screen, "huanyu_phone_login_by_code_et_phone", phone);
        click(screen, "huanyu_phone_login_by_code_bt_getCode");
        View picture = view(screen, "huanyu_phone_login_rl_pic_code");
        waitFor(() -> picture.getVisibility() == View.VISIBLE);
        // No SMS code exists yet, because the server withholds it until the picture code is given.
        assertNull(server.lastCode(phone));
        type(screen, "huanyu_phone_login_picrl_et_code", captcha());
        click(screen, "huanyu_phone_login_picrl_submit");
        waitFor(() -> server.lastCode(phone) != null);

        // settle lets all pending work finish, so a login wrongly accepted with the bad code would
        // already be recorded before the check.
        smsLogin(screen, server.lastCode(phone) + "9");
        settle();
        assertEquals(Arrays.asList("onInitSuccess"), game.calls);
        smsLogin(screen, server.lastCode(phone));
        waitFor(() -> game.calls.size() > 1);
        // A phone never seen before becomes a new user, and the game hears the phone number as the
        // username.
        assertEquals("onLoginSuccess " + server.user(phone).get("user_id") + " " + phone, game.calls.get(1));

        String known = "13700000002";
        // addUser returns the new user id. Although the account is named player05, the expected
        // login string below uses the phone number as the username.
        String uid = server.addUser("player05", "secret05", known);
        server.smsCaptchaRequired = false;
        // open(4) builds the phone login screen directly instead of restarting the SDK.
        screen = open(4);
        type(screen, "huanyu_phone_login_by_code_et_phone", known);
        click(screen, "huanyu_phone_login_by_code_bt_getCode");
        waitFor(() -> server.lastCode(known) != null);
        smsLogin(screen, server.lastCode(known));
        waitFor(() -> game.calls.contains("onLoginSuccess " + uid + " " + known));

        // The next start offers that account, whose password the server does not hand out: no
        // countdown and no login with it, straight on to the login screen.
        TestSdk.reset();
        game = RecordingGame.start();
        ContainerActivity offered = openNextScreen();
        // 9 is AutoLoginView, which finishes at once for this account.
        assertEquals(9, code(offered));
        assertTrue(offered.isFinishing());
        // The fallback is the phone screen again, because first_login_type is still "1" in the
        // server config.
        assertEquals(4, code(openNextScreen()));
        settle();
        assertEquals(Arrays.asList("onInitSuccess"), game.calls);
    }

    @Test
    public void deviceVerificationBySmsCompletesTheLogin() throws Exception {
        // devicelogin "1" sends an account login to device verification (code 10) when the account
        // is not yet saved on this device.
        server.config.put("devicelogin", "1");
        String phone = "13900000001";
        String uid = server.addUser("player01", "secret01", phone);
        loginOnFirstScreen("player01", "secret01");
        ContainerActivity verify = openNextScreen();
        assertEquals(10, code(verify));
        // The real address is kept so it can be restored after the no-reply step; otherwise every
        // later request in this test would get no reply.
        String serverUrl = ServerConfig.serverUrl;
        ServerConfig.serverUrl = NO_SERVER;
        click(verify, "huanyu_device_verification_bt_getCode");
        settle();
        assertTrue(view(verify, "huanyu_device_verification_bt_getCode").isEnabled()); // no reply: tap again
        ServerConfig.serverUrl = serverUrl;
        click(verify, "huanyu_device_verification_bt_getCode");
        waitFor(() -> server.lastCode(phone) != null);
        // A wrong code first: the error text must appear while the game still hears only init.
        type(verify, "huanyu_device_verification_et_code", server.lastCode(phone) + "9");
        click(verify, "huanyu_device_verification_bt_confirm");
        View error = view(verify, "huanyu_deviceverification_tv2");
        waitFor(() -> error.getVisibility() == View.VISIBLE);
        assertEquals(Arrays.asList("onInitSuccess"), game.calls);
        type(verify, "huanyu_device_verification_et_code", server.lastCode(phone));
        click(verify, "huanyu_device_verification_bt_confirm");
        waitFor(() -> game.calls.contains("onLoginSuccess " + uid + " player01"));
        // The verify screen closes itself once the login succeeds.
        assertTrue(verify.isFinishing());

        // A login whose bind check gets no reply ends with the message, and the game hears no login.
        ServerConfig.serverUrl = NO_SERVER;
        // completeLogin is called directly while serverUrl still points at NO_SERVER, so its bind
        // check gets no reply.
        LoginManager.getInstance().completeLogin(game.activity, "player07", "secret07", "100007", "token7", "0", "0", "0",
                new AccountCallback() {
                    public void onAccountReady(String a, String b, String c, String d, String e, String f) {
                        game.calls.add("ready");
                    }

                    public void onFailed(String message) {
                        game.calls.add("failed " + message);
                    }
                });
        // The failure message must be the huanyu_hosturl_error string resource, looked up through
        // TestSdk.string.
        waitFor(() -> game.calls.contains("failed " + TestSdk.string("huanyu_hosturl_error")));
        assertFalse(game.calls.contains("ready") || game.usernames().contains("player07"));
    }

    @Test
    public void realNameVerificationAnswersTheGame() throws Exception {
        String uid = server.addUser("player02", "secret02", null);
        // Waiting for the login screen to finish ensures the login is complete before real-name
        // verification starts.
        waitFor(loginOnFirstScreen("player02", "secret02")::isFinishing);
        SdkManager.getInstance().startRealNameVerify(game.activity, 1, new LoginCallback() {
            public void onSuccess(String message) {
                game.calls.add("verified " + message);
            }

            public void onFailed(int code) {
                game.calls.add("refused " + code);
            }
        });
        ContainerActivity screen = openNextScreen();
        // 8 is the function code for RealNameView.
        assertEquals(8, code(screen));
        type(screen, "huanyu_smrz_et_name", "张三");
        type(screen, "huanyu_smrz_et_numbers", "11010519491231002X");
        click(screen, "huanyu_smrz_bt_confirm");
        waitFor(() -> game.calls.contains("verified success"));
        // server.user accepts a user id here, while other calls pass a name or a phone.
        assertEquals("1", server.user(uid).get("realname"));
    }

    @Test
    public void bindPhoneDialogAfterTheLoginReportAndFromShowLoginDialog() throws Exception {
        server.addUser("player03", "secret03", null);
        waitFor(loginOnFirstScreen("player03", "secret03")::isFinishing);
        SdkManager sdk = SdkManager.getInstance();
        sdk.reportLoginEvent("r1", "role", "1", "s1", "zone", "1700000000");
        settle();
        // The first login report, made without showPhonePopup, must not open the bind dialog.
        assertNull(bindDialog());
        // With showPhonePopup set, the same report opens PhoneBindDialog.
        server.showPhonePopup = true;
        sdk.reportLoginEvent("r1", "role", "1", "s1", "zone", "1700000000");
        waitFor(() -> bindDialog() != null);
        // The first dialog is closed so the later lookup finds only the one opened by
        // showLoginDialog.
        click(bindDialog(), "huanyu_phone_bind_close");

        // showLoginDialog uses jhServerUrl, so it is pointed at the test server first.
        ServerConfig.jhServerUrl = server.baseUrl();
        sdk.showLoginDialog(game.activity, new ResultCallback() {
            public void onSuccess(String result) {
                game.calls.add("bound");
            }

            public void onFailed(String message) {
                game.calls.add("not bound " + message);
            }
        });
        waitFor(() -> bindDialog() != null);
        Dialog dialog = bindDialog();
        String phone = "13800000003";
        type(dialog, "huanyu_phone_bind_et_phone", phone);
        click(dialog, "huanyu_phone_bind_bt_getCode");
        waitFor(() -> server.lastCode(phone) != null);
        type(dialog, "huanyu_phone_bind_et_code", server.lastCode(phone));
        click(dialog, "huanyu_phone_bind_bt_confirm");
        waitFor(() -> game.calls.contains("bound"));
        assertEquals(phone, server.user("player03").get("phone"));
        // The dialog closes itself after a successful bind.
        assertFalse(dialog.isShowing());
    }

    @Test
    public void logoutClearsTheSessionOnlyWhenTheServerAgrees() throws Exception {
        server.addUser("player04", "secret04", null);
        waitFor(loginOnFirstScreen("player04", "secret04")::isFinishing);
        SdkManager sdk = SdkManager.getInstance();
        // A different app id makes the server refuse the logout, so the token stays and the game
        // hears nothing.
        server.appId = "someone-else";
        sdk.logout();
        settle();
        assertNotNull(SdkConfig.getInstance().accessToken);
        assertFalse(game.calls.contains("onLogoutSuccess"));

        // With the default app id restored, the server accepts the logout.
        server.appId = PlatformServer.DEFAULT_APP_ID;
        sdk.logout();
        waitFor(() -> game.calls.contains("onLogoutSuccess"));
        assertNull(SdkConfig.getInstance().accessToken);
        assertNull(SdkConfig.getInstance().userId);
        // After logout, starting the flow again opens account login (code 1).
        sdk.startLoginFlow();
        assertEquals(1, code(openNextScreen()));
    }

    // ---- the game and the player's hands ----

    /** The game: init, prepareLaunch once init succeeds; returns the first screen. */
    private ContainerActivity start() throws Exception {
        game = RecordingGame.start();
        return openNextScreen();
    }

    /**
     * Expects account login (code 1) as the first screen, so it suits only tests that leave
     * first_login_type unset. It returns without waiting; callers wait on isFinishing or on the
     * next screen.
     */
    private ContainerActivity loginOnFirstScreen(String name, String password) throws Exception {
        ContainerActivity login = start();
        assertEquals(1, code(login));
        type(login, "huanyu_defaultlogin_et_user", name);
        type(login, "huanyu_defaultlogin_et_pwd", password);
        click(login, "huanyu_defaultlogin_bt_login");
        return login;
    }

    /**
     * The code must already have been requested on this screen, since this only types it and taps
     * login.
     */
    private void smsLogin(Activity screen, String smsCode) throws Exception {
        type(screen, "huanyu_phone_login_et_code", smsCode);
        click(screen, "huanyu_phone_login_by_code_bt_login");
    }

    private ContainerActivity open(int functionCode) {
        // Builds and fully starts a ContainerActivity for the given function code, skipping the
        // SDK's own navigation.
        Intent intent = new Intent(game.activity, ContainerActivity.class).putExtra("FUNCTION_CODE", functionCode);
        return Robolectric.buildActivity(ContainerActivity.class, intent).setup().get();
    }

    /** The text of the picture code the server drew for the SDK's current captcha id. */
    private String captcha() throws Exception {
        // Reads LoginManager's private uuid field by reflection, so renaming that field breaks
        // these tests at run time rather than at compile time.
        Field uuid = LoginManager.class.getDeclaredField("uuid");
        uuid.setAccessible(true);
        return server.captchaCode((String) uuid.get(LoginManager.getInstance()));
    }

    private static Dialog bindDialog() {
        // Returns the first PhoneBindDialog that Robolectric recorded as shown and that is still
        // showing, or null; the isShowing check skips dialogs already closed.
        for (Dialog d : ShadowDialog.getShownDialogs()) {
            if (d instanceof PhoneBindDialog && d.isShowing()) {
                return d;
            }
        }
        return null;
    }
}
