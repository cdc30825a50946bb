package app.account;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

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

import example.GameActivity;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import app.common.RecordItem;
import app.popup.PrivacyDialog;
import app.popup.ToastDialog;
import app.util.AccountStore;
import app.util.ClickGuard;
import server.PlatformServer;
import support.TestSdk;

/** Account login (code 1): saved accounts, password eye, agreement, refusals, login, quick login. */
@RunWith(RobolectricTestRunner.class)
public class AccountLoginTest {
    static final List<String> logins = new CopyOnWriteArrayList<String>();
    private PlatformServer server;
    private ContainerActivity screen;

    /** The example game, recording who logged in. */
    public static class Game extends GameActivity {
        @Override
        public void onLoginSuccess(String userId, String token, String username) {
            logins.add(username);
        }
    }

    @Before
    public void setUp() throws Exception {
        server = PlatformServer.start(18765);
        logins.clear();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /** Starts the game, saves these name/password pairs once it routes, then opens screen 1. */
    private void openLogin(String... saved) throws Exception {
        TestSdk.reset();
        Robolectric.buildActivity(Game.class).setup();
        final Intent[] next = new Intent[1];
        TestSdk.waitFor(() -> (next[0] = TestSdk.nextStarted()) != null);
        for (int i = 0; i < saved.length; i += 2) {
            AccountStore.getInstance().addAccount(saved[i], saved[i + 1], "0", "0", "0", "0");
            Thread.sleep(5);
        }
        screen = Robolectric.buildActivity(ContainerActivity.class, next[0]).setup().get();
        assertEquals(1, TestSdk.code(screen));
    }

    private int id(String name, String type) {
        return screen.getResources().getIdentifier(name, type, screen.getPackageName());
    }

    private View view(String name) {
        return screen.findViewById(id(name, "id"));
    }

    private String text(String name) {
        return ((TextView) view(name)).getText().toString();
    }

    private void type(String name, String text) {
        ((EditText) view(name)).setText(text);
    }

    /** A player's click; the clicks here are far apart for ClickGuard. */
    private void click(View v) {
        ReflectionHelpers.setStaticField(ClickGuard.class, "lastClickTime", 0L);
        v.performClick();
    }

    private void assertToast(final String text) throws Exception {
        TestSdk.waitFor(() -> {
            Dialog d = ShadowDialog.getLatestDialog();
            return d instanceof ToastDialog
                    && text.equals(((TextView) d.findViewById(id("huanyu_toast_tv", "id"))).getText().toString());
        });
    }

    private String string(String name) {
        return screen.getString(id(name, "string"));
    }

    @Test
    public void accountLoginLogsInAndSavesTheAccount() throws Exception {
        server.addUser("player01", "secret1", null);
        openLogin();
        type("huanyu_defaultlogin_et_user", "player01");
        type("huanyu_defaultlogin_et_pwd", "secret1");
        click(view("huanyu_defaultlogin_bt_login"));
        TestSdk.waitFor(() -> logins.contains("player01"));
        RecordItem saved = AccountStore.getInstance().getAccounts().get(0);
        assertEquals("player01", saved.getName());
        assertEquals("secret1", saved.getDesc());
        assertTrue(screen.isFinishing());
    }

    @Test
    public void loginIsRefusedWithoutAgreementAccountPasswordOrTheRightPassword() throws Exception {
        server.addUser("player01", "secret1", null);
        server.config.put("show_terms", "1");
        openLogin();
        click(view("huanyu_defaultlogin_bt_login"));
        assertToast(string("huanyu_agree_toast"));

        server.config.put("is_alert_terms", true);
        openLogin();
        click(view("huanyu_defaultlogin_bt_login"));
        Dialog privacy = ShadowDialog.getLatestDialog();
        assertTrue(privacy instanceof PrivacyDialog);
        click(privacy.findViewById(id("huanyu_privacy_tips_agree", "id")));
        click(view("huanyu_defaultlogin_bt_login"));
        assertToast(string("huanyu_no_account"));
        type("huanyu_defaultlogin_et_user", "player01");
        click(view("huanyu_defaultlogin_bt_login"));
        assertToast(string("huanyu_no_password"));
        type("huanyu_defaultlogin_et_pwd", "wrong1");
        click(view("huanyu_defaultlogin_bt_login"));
        assertToast("wrong password");
        assertTrue(logins.isEmpty());
    }

    @Test
    public void savedAccountsArePickedAndDeletedAndTheEyeShowsThePassword() throws Exception {
        openLogin("older01", "pw1", "newer01", "pw2");
        assertEquals("newer01", text("huanyu_defaultlogin_et_user"));
        assertEquals("pw2", text("huanyu_defaultlogin_et_pwd"));
        click(view("huanyu_defaultlogin_iv_arrow"));
        ListView list = (ListView) view("huanyu_defaultlogin_userlist");
        assertEquals(View.VISIBLE, list.getVisibility());
        View older = list.getAdapter().getView(1, null, list);
        list.performItemClick(older, 1, 0);
        assertEquals("older01", text("huanyu_defaultlogin_et_user"));
        assertEquals("pw1", text("huanyu_defaultlogin_et_pwd"));

        click(older.findViewById(id("huanyu_default_login_list_delete_user", "id")));
        assertEquals(1, AccountStore.getInstance().getAccounts().size());
        assertEquals("newer01", text("huanyu_defaultlogin_et_user"));
        assertEquals("pw2", text("huanyu_defaultlogin_et_pwd"));

        EditText password = (EditText) view("huanyu_defaultlogin_et_pwd");
        click(view("huanyu_defaultlogin_iv_eye"));
        assertSame(HideReturnsTransformationMethod.getInstance(), password.getTransformationMethod());
        click(view("huanyu_defaultlogin_iv_eye"));
        assertSame(PasswordTransformationMethod.getInstance(), password.getTransformationMethod());
    }

    @Test
    public void quickLoginRegistersShowsLogsInAndSavesARandomAccount() throws Exception {
        openLogin();
        RecyclerView types = (RecyclerView) view("default_login_recyclerview_logintypes");
        types.measure(View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(200, View.MeasureSpec.EXACTLY));
        types.layout(0, 0, 800, 200);
        TextView quick = types.getChildAt(0).findViewById(id("huanyu_login_type_item_tv", "id"));
        assertEquals(string("huanyu_str_quicklogin"), quick.getText().toString());

        ShadowBuild.setFingerprint("generic/sdk_gphone_x86/generic_x86:11");
        click(quick);
        assertToast(string("huanyu_emulator_forbidden"));

        ShadowBuild.setFingerprint("robolectric");
        click(quick);
        TestSdk.waitFor(() -> !logins.isEmpty());
        String name = logins.get(0);
        assertTrue(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString().contains(name));
        assertEquals("1", server.user(name).get("claimed"));
        assertEquals(name, AccountStore.getInstance().getAccounts().get(0).getName());
    }
}
