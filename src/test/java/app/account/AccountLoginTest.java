/*
 * Drives the account login screen, code 1, end to end against the per-test server and checks what
 * the game and the account store see afterwards. The openLogin helper starts the game, waits for
 * the routing intent, saves any given accounts and only then builds the screen from that intent.
 * Each test then types into and clicks views by resource name through TestSdk. Outcomes are read
 * from RecordingGame's recorded usernames, toast dialogs, AccountStore and the server's user
 * records.
 */
package app.account;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static support.TestSdk.click;
import static support.TestSdk.string;
import static support.TestSdk.text;
import static support.TestSdk.type;
import static support.TestSdk.view;
import static support.TestSdk.waitForToastDialog;

import android.app.Dialog;
import android.content.Intent;
import android.text.method.HideReturnsTransformationMethod;
import android.text.method.PasswordTransformationMethod;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.huanyu.views.activitys.ContainerActivity;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowDialog;

import app.common.RecordItem;
import app.popup.PrivacyDialog;
import app.util.AccountStore;
import support.RecordingGame;
import support.TestSdk;

/** Account login (code 1): saved accounts, password eye, agreement, refusals, login, quick login. */
@RunWith(RobolectricTestRunner.class)
public class AccountLoginTest {
    /**
     * JUnit builds a new test instance for each method, so each test gets its own server and the
     * config changes it makes do not leak into other tests.
     */
    @Rule
    public final TestSdk.Server server = new TestSdk.Server();
    private RecordingGame game;
    private ContainerActivity screen;

    /** Starts the game, saves these name/password pairs once it routes, then opens screen 1. */
    private RecordingGame openLogin(String... saved) throws Exception {
        // Resetting first lets one test call openLogin twice, as the refusal test does, with each
        // call building a fresh screen for the new game.
        TestSdk.reset();
        game = RecordingGame.start();
        Intent next = TestSdk.waitForStarted();
        // Arguments are read as name/password pairs, so an odd count throws
        // ArrayIndexOutOfBoundsException on the last name. An empty list saves nothing.
        for (int i = 0; i < saved.length; i += 2) {
            AccountStore.getInstance().addAccount(saved[i], saved[i + 1], "0", "0", "0", "0");
            // Pairs are saved in argument order with a short pause between them. The
            // saved-accounts test expects the last pair to be filled in and listed first.
            Thread.sleep(5);
        }
        // Accounts are saved after the routing intent was taken. The screen therefore still opens
        // as code 1, not the countdown screen that a saved account at start leads to.
        screen = Robolectric.buildActivity(ContainerActivity.class, next).setup().get();
        assertEquals(1, TestSdk.code(screen));
        return game;
    }

    @Test
    public void accountLoginLogsInAndSavesTheAccount() throws Exception {
        server.addUser("player01", "secret1", null);
        openLogin();
        type(screen, "huanyu_defaultlogin_et_user", "player01");
        type(screen, "huanyu_defaultlogin_et_pwd", "secret1");
        click(screen, "huanyu_defaultlogin_bt_login");
        // Login goes through the server off the test thread, so the test polls until the game
        // reports the name.
        TestSdk.waitFor(() -> game.usernames().contains("player01"));
        // openLogin saved no pairs here, so index 0 is the account the login just stored, with its
        // password kept in the desc field.
        RecordItem saved = AccountStore.getInstance().getAccounts().get(0);
        assertEquals("player01", saved.getName());
        assertEquals("secret1", saved.getDesc());
        assertTrue(screen.isFinishing());
    }

    @Test
    public void loginIsRefusedWithoutAgreementAccountPasswordOrTheRightPassword() throws Exception {
        server.addUser("player01", "secret1", null);
        // With show_terms on, a click without ticking the agreement stops at the agree toast
        // before any field is checked.
        server.config.put("show_terms", "1");
        RecordingGame first = openLogin();
        click(screen, "huanyu_defaultlogin_bt_login");
        waitForToastDialog(string("huanyu_agree_toast"));

        // Adding is_alert_terms makes the same click open a PrivacyDialog instead. Agreeing there
        // lets the next click reach the field checks.
        server.config.put("is_alert_terms", true);
        openLogin();
        click(screen, "huanyu_defaultlogin_bt_login");
        Dialog privacy = ShadowDialog.getLatestDialog();
        assertTrue(privacy instanceof PrivacyDialog);
        click(privacy, "huanyu_privacy_tips_agree");
        click(screen, "huanyu_defaultlogin_bt_login");
        // The checks run in this order: empty account, then empty password, then the server's
        // answer for a wrong password.
        waitForToastDialog(string("huanyu_no_account"));
        type(screen, "huanyu_defaultlogin_et_user", "player01");
        click(screen, "huanyu_defaultlogin_bt_login");
        waitForToastDialog(string("huanyu_no_password"));
        type(screen, "huanyu_defaultlogin_et_pwd", "wrong1");
        click(screen, "huanyu_defaultlogin_bt_login");
        waitForToastDialog("wrong password");
        // Neither game instance, the one from the first openLogin or the current one, recorded a
        // login.
        assertTrue(first.usernames().isEmpty() && game.usernames().isEmpty());
    }

    @Test
    public void savedAccountsArePickedAndDeletedAndTheEyeShowsThePassword() throws Exception {
        openLogin("older01", "pw1", "newer01", "pw2");
        // The newest saved pair is filled into both fields when the screen opens.
        assertEquals("newer01", text(screen, "huanyu_defaultlogin_et_user"));
        assertEquals("pw2", text(screen, "huanyu_defaultlogin_et_pwd"));
        click(screen, "huanyu_defaultlogin_iv_arrow");
        ListView list = (ListView) view(screen, "huanyu_defaultlogin_userlist");
        assertEquals(View.VISIBLE, list.getVisibility());
        // Row 1 is the older account. getView builds that row so it can be passed to
        // performItemClick and later clicked for its delete button.
        View older = list.getAdapter().getView(1, null, list);
        list.performItemClick(older, 1, 0);
        assertEquals("older01", text(screen, "huanyu_defaultlogin_et_user"));
        assertEquals("pw1", text(screen, "huanyu_defaultlogin_et_pwd"));

        // Deleting the selected account leaves one in the store and puts the remaining pair back
        // in the fields.
        click(older, "huanyu_default_login_list_delete_user");
        assertEquals(1, AccountStore.getInstance().getAccounts().size());
        assertEquals("newer01", text(screen, "huanyu_defaultlogin_et_user"));
        assertEquals("pw2", text(screen, "huanyu_defaultlogin_et_pwd"));

        EditText password = (EditText) view(screen, "huanyu_defaultlogin_et_pwd");
        // The eye is a toggle: the first click shows the password and the second masks it again.
        click(screen, "huanyu_defaultlogin_iv_eye");
        assertSame(HideReturnsTransformationMethod.getInstance(), password.getTransformationMethod());
        click(screen, "huanyu_defaultlogin_iv_eye");
        assertSame(PasswordTransformationMethod.getInstance(), password.getTransformationMethod());
    }

    @Test
    public void quickLoginRegistersShowsLogsInAndSavesARandomAccount() throws Exception {
        openLogin();
        RecyclerView types = (RecyclerView) view(screen, "default_login_recyclerview_logintypes");
        // A RecyclerView only creates child views during layout, so without this measure and
        // layout getChildAt(0) would return null.
        types.measure(View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(200, View.MeasureSpec.EXACTLY));
        types.layout(0, 0, 800, 200);
        TextView quick = (TextView) view(types.getChildAt(0), "huanyu_login_type_item_tv");
        assertEquals(string("huanyu_str_quicklogin"), quick.getText().toString());

        // An emulator-like build fingerprint makes quick login refuse with the emulator toast.
        // Setting it back lets the same button register a generated account.
        ShadowBuild.setFingerprint("generic/sdk_gphone_x86/generic_x86:11");
        click(quick);
        waitForToastDialog(string("huanyu_emulator_forbidden"));

        ShadowBuild.setFingerprint("robolectric");
        click(quick);
        TestSdk.waitFor(() -> !game.usernames().isEmpty());
        String name = game.usernames().get(0);
        // The generated name appears in the alert dialog's message, is marked claimed "1" on the
        // server and is saved first in the store.
        assertTrue(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString().contains(name));
        assertEquals("1", server.user(name).get("claimed"));
        assertEquals(name, AccountStore.getInstance().getAccounts().get(0).getName());
    }
}
