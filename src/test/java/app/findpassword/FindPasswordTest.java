/*
 * Resets a forgotten password by phone and by e-mail, starting from the account login screen's
 * forget link and going through the methods page 12. resetAndLogIn builds each view id from the
 * screen code and an id part. It takes the verification code the server recorded, tries two bad
 * password pairs and one good one, then logs in with the new password on the first screen, which
 * is still open. Success is the game's onLoginSuccess with the uid the server gave the user.
 */
package app.findpassword;

import static org.junit.Assert.assertEquals;
import static support.TestSdk.click;
import static support.TestSdk.code;
import static support.TestSdk.openNextScreen;
import static support.TestSdk.string;
import static support.TestSdk.toastDialog;
import static support.TestSdk.type;
import static support.TestSdk.waitFor;
import static support.TestSdk.waitForToastDialog;

import android.app.Activity;

import com.huanyu.views.activitys.ContainerActivity;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import support.RecordingGame;
import support.TestSdk;

/** Find password by phone (13) and by e-mail (14), from screen 1's 忘记密码 through the methods page 12. */
@RunWith(RobolectricTestRunner.class)
public class FindPasswordTest {
    @Rule
    public final TestSdk.Server server = new TestSdk.Server();
    private RecordingGame game;

    @Test
    public void byPhone() throws Exception {
        // addUser returns the uid, which later appears in the expected onLoginSuccess call.
        String uid = server.addUser("player06", "oldpass1", "13600000001");
        resetAndLogIn(uid, "player06", "huanyu_findpwd_methods_tv_phone", 13, "byphone", "13600000001");
    }

    @Test
    public void byEmail() throws Exception {
        String uid = server.addUser("player07", "oldpass2", null, "p7@example.com");
        resetAndLogIn(uid, "player07", "huanyu_findpwd_methods_tv_email", 14, "byemail", "p7@example.com");
    }

    private void resetAndLogIn(String uid, String name, String method, int screenCode, String idPart, String to) throws Exception {
        // The login screen is kept, because the final login types into it after the reset screens.
        ContainerActivity login = start();
        click(login, "huanyu_defaultlogin_tv_forgetpwd");
        ContainerActivity methods = openNextScreen();
        assertEquals(12, code(methods));
        click(methods, method);
        ContainerActivity screen = openNextScreen();
        assertEquals(screenCode, code(screen));

        // For idPart "byphone" and code 13 this is huanyu_findpwd_byphone_et_phone. For "byemail"
        // and 14 it ends in et_email.
        type(screen, "huanyu_findpwd_" + idPart + "_et_" + (screenCode == 13 ? "phone" : "email"), to);
        click(screen, "huanyu_findpwd_" + idPart + "_bt_getCode");
        // The code is sent through the server in the background, so the test polls until the
        // server has one for that target.
        waitFor(() -> server.lastCode(to) != null);
        type(screen, "huanyu_findpwd_" + idPart + "_et_code", server.lastCode(to));
        confirm(screen, idPart, "newpass1", "newpass2");
        // The mismatch is read right after the click without waiting, so this check runs at once,
        // before any length check on the pair.
        assertEquals(string("huanyu_password_diff"), toastDialog());
        confirm(screen, idPart, "short", "short");
        assertEquals(string("huanyu_password_length_too_short"), toastDialog());
        // Only a matching pair of accepted length reaches the server, so success is awaited.
        confirm(screen, idPart, "newpass1", "newpass1");
        waitForToastDialog(string("huanyu_find_pwd_success"));

        type(login, "huanyu_defaultlogin_et_user", name);
        type(login, "huanyu_defaultlogin_et_pwd", "newpass1");
        click(login, "huanyu_defaultlogin_bt_login");
        // The uid and name in the callback must match the user the server created.
        waitFor(() -> game.calls.contains("onLoginSuccess " + uid + " " + name));
    }

    /**
     * Types the password twice and confirms, leaving the outcome to the caller.
     */
    private void confirm(Activity screen, String idPart, String password, String again) throws Exception {
        type(screen, "huanyu_findpwd_" + idPart + "_et_pwd1", password);
        type(screen, "huanyu_findpwd_" + idPart + "_et_pwd2", again);
        click(screen, "huanyu_findpwd_" + idPart + "_bt_confirm");
    }

    /** The game: init, prepareLaunch once init succeeds; returns the first screen. */
    private ContainerActivity start() throws Exception {
        // Starts the game and asserts that it routes to screen 1.
        game = RecordingGame.start();
        ContainerActivity first = openNextScreen();
        assertEquals(1, code(first));
        return first;
    }
}
