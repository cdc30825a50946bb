package app.findpassword;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static support.TestSdk.code;
import static support.TestSdk.openNextScreen;
import static support.TestSdk.waitFor;

import android.app.Activity;
import android.app.Dialog;
import android.widget.EditText;
import android.widget.TextView;

import com.huanyu.views.activitys.ContainerActivity;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import app.callback.InitCallback;
import app.common.SdkManager;
import app.popup.ToastDialog;
import app.util.ClickGuard;
import server.PlatformServer;
import support.TestSdk;

/** Find password by phone (13) and by e-mail (14), from screen 1's 忘记密码 through the methods page 12. */
@RunWith(RobolectricTestRunner.class)
public class FindPasswordTest {
    private PlatformServer server;
    private final List<String> calls = new ArrayList<String>();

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
    public void byPhone() throws Exception {
        String uid = server.addUser("player06", "oldpass1", "13600000001");
        resetAndLogIn(uid, "player06", "huanyu_findpwd_methods_tv_phone", 13, "byphone", "13600000001");
    }

    @Test
    public void byEmail() throws Exception {
        String uid = server.addUser("player07", "oldpass2", null, "p7@example.com");
        resetAndLogIn(uid, "player07", "huanyu_findpwd_methods_tv_email", 14, "byemail", "p7@example.com");
    }

    private void resetAndLogIn(String uid, String name, String method, int screenCode, String p, String to) throws Exception {
        ContainerActivity login = start();
        click(login, "huanyu_defaultlogin_tv_forgetpwd");
        ContainerActivity methods = openNextScreen();
        assertEquals(12, code(methods));
        click(methods, method);
        ContainerActivity screen = openNextScreen();
        assertEquals(screenCode, code(screen));

        type(screen, "huanyu_findpwd_" + p + "_et_" + (screenCode == 13 ? "phone" : "email"), to);
        click(screen, "huanyu_findpwd_" + p + "_bt_getCode");
        waitFor(() -> server.lastCode(to) != null);
        type(screen, "huanyu_findpwd_" + p + "_et_code", server.lastCode(to));
        confirm(screen, p, "newpass1", "newpass2");
        assertEquals(text(screen, "huanyu_password_diff"), toast());
        confirm(screen, p, "short", "short");
        assertEquals(text(screen, "huanyu_password_length_too_short"), toast());
        confirm(screen, p, "newpass1", "newpass1");
        waitFor(() -> text(screen, "huanyu_find_pwd_success").equals(toast()));

        type(login, "huanyu_defaultlogin_et_user", name);
        type(login, "huanyu_defaultlogin_et_pwd", "newpass1");
        click(login, "huanyu_defaultlogin_bt_login");
        waitFor(() -> calls.contains("login " + uid + " " + name));
    }

    private void confirm(Activity screen, String p, String password, String again) throws Exception {
        type(screen, "huanyu_findpwd_" + p + "_et_pwd1", password);
        type(screen, "huanyu_findpwd_" + p + "_et_pwd2", again);
        click(screen, "huanyu_findpwd_" + p + "_bt_confirm");
    }

    /** The game: init, prepareLaunch once init succeeds; returns the first screen. */
    private ContainerActivity start() throws Exception {
        Activity game = Robolectric.buildActivity(Activity.class).setup().get();
        final SdkManager sdk = new SdkManager();
        sdk.init(game, new InitCallback() {
            public void onInitSuccess(JSONObject data) {
                sdk.prepareLaunch();
            }

            public void onInitFailed(String code, String message, String extra) {
            }

            public void onLoginSuccess(String userId, String token, String username) {
                calls.add("login " + userId + " " + username);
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
        ContainerActivity first = openNextScreen();
        assertEquals(1, code(first));
        return first;
    }

    /** The message of the newest ToastDialog, or null. */
    private static String toast() {
        List<Dialog> shown = ShadowDialog.getShownDialogs();
        for (int i = shown.size() - 1; i >= 0; i--) {
            if (shown.get(i) instanceof ToastDialog) {
                Dialog d = shown.get(i);
                return ((TextView) d.findViewById(d.getContext().getResources()
                        .getIdentifier("huanyu_toast_tv", "id", d.getContext().getPackageName()))).getText().toString();
            }
        }
        return null;
    }

    private static String text(Activity a, String name) {
        return a.getString(a.getResources().getIdentifier(name, "string", a.getPackageName()));
    }

    private static void type(Activity a, String id, String text) {
        ((EditText) a.findViewById(a.getResources().getIdentifier(id, "id", a.getPackageName()))).setText(text);
    }

    /** A tap; ClickGuard's 1.5 s window is for fingers, so it is opened first. */
    private static void click(Activity a, String id) throws Exception {
        Field last = ClickGuard.class.getDeclaredField("lastClickTime");
        last.setAccessible(true);
        last.set(null, 0L);
        assertTrue(a.findViewById(a.getResources().getIdentifier(id, "id", a.getPackageName())).performClick());
    }
}
