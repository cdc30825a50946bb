/*
 * Drives the SDK against a local test server and checks three areas. An offered update stops init
 * at an update screen, the saved init info's document links, age tips and privacy dialog gate the
 * first login, and role reports reach the server with the logged-in user's fields. Each test
 * starts the game through RecordingGame, waits on its recorded callback strings, and follows
 * screens with TestSdk.openNextScreen, whose ContainerActivity is checked by its FUNCTION_CODE.
 * The reports test reuses PayAndFloatTest's login, BOX and logged helpers, so those must stay
 * visible to this package.
 */
package app.popup;

import static app.popup.PayAndFloatTest.logged;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;
import static support.TestSdk.click;
import static support.TestSdk.text;
import static support.TestSdk.type;
import static support.TestSdk.view;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.webkit.WebView;
import android.widget.TextView;

import com.huanyu.views.activitys.ContainerActivity;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Map;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import app.common.SdkConfig;
import app.common.SdkManager;
import support.RecordingGame;
import support.TestSdk;

/** The update screen, the agreement and age pages, the privacy dialog and the game's reports. */
@RunWith(RobolectricTestRunner.class)
public class DocumentsAndReportsTest {
    @Rule
    public final TestSdk.Server server = new TestSdk.Server();
    Activity activity;
    RecordingGame game;

    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
    }

    @Test
    public void offeredUpdateOpensTheUpdateScreenWhoseButtonOpensTheDownload() throws Exception {
        // A latest version of 1.0.1 is offered as an update, so init stops at the update screen
        // (code 16) and the game never hears onInitSuccess, as the last assertion checks.
        server.latestVersion = "1.0.1";
        game = RecordingGame.start(activity, false);
        ContainerActivity update = TestSdk.openNextScreen();
        assertEquals(16, TestSdk.code(update));
        assertEquals(server.updateTitle, text(update, "huanyu_update_title"));
        click(update, "huanyu_update_submit_bt");
        Intent view = TestSdk.nextStarted();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals(server.updateUrl, view.getDataString());
        assertFalse(game.calls.contains("onInitSuccess"));
    }

    @Test
    public void documentLinksAgeTipsAndPrivacyDialog() throws Exception {
        String base = server.baseUrl();
        // Seeds the cached init info that the login screen reads: privacy_info supplies the
        // agreement and policy URLs, and age_approprivate_tips supplies the tips icon, its content
        // page and its placement.
        activity.getSharedPreferences("jh_init_info", 0).edit().putString("init_info", "{\"privacy_info\":{\"data\":{"
                + "\"agreement_url\":\"" + base + "agreement\",\"policy_url\":\"" + base + "policy\"}},"
                + "\"age_approprivate_tips\":{\"success\":true,\"data\":{\"icon\":\"" + base
                + "39login/images/float_normal.png\",\"content_url\":\"" + base + "age\",\"pos_x\":0.8,\"pos_y\":0.1}}}").commit();
        // show_terms and is_alert_terms make the login ask for the terms, so the first login click
        // below opens PrivacyDialog instead of logging in.
        server.config.put("show_terms", "1");
        server.config.put("is_alert_terms", true);
        game = RecordingGame.start(activity, false);
        TestSdk.waitFor(() -> game.calls.contains("onInitSuccess"));
        game.sdk.prepareLaunch();
        ContainerActivity login = TestSdk.openNextScreen();
        assertEquals(1, TestSdk.code(login));

        AgeTipsDialog tips = null;
        // The age tips dialog is looked for among all shown dialogs rather than taken as the
        // latest one, since the login screen can show others after it.
        for (Dialog d : ShadowDialog.getShownDialogs()) {
            if (d instanceof AgeTipsDialog) tips = (AgeTipsDialog) d;
        }
        click(tips, "huanyu_age_tips_iv");
        ContainerActivity age = TestSdk.openNextScreen();
        assertEquals(11, TestSdk.code(age));
        assertEquals(base + "age", shadowOf((WebView) view(age, "huanyu_age_fit_webview")).getLastLoadedUrl());

        // Both links on the login screen open the document page, and document() turns it into its
        // title and loaded URL joined by a space.
        click(login, "huanyu_account_login_tv_agree2");
        assertEquals("用户协议 " + base + "agreement", document());
        click(login, "huanyu_account_login_tv_yinsi");
        assertEquals("隐私政策 " + base + "policy", document());

        String uid = server.addUser("reader1", "pass1234", null);
        type(login, "huanyu_defaultlogin_et_user", "reader1");
        type(login, "huanyu_defaultlogin_et_pwd", "pass1234");
        click(login, "huanyu_defaultlogin_bt_login");
        // With the terms not yet agreed, the login click shows PrivacyDialog and logs nobody in,
        // which the check after the span clicks confirms.
        PrivacyDialog privacy = (PrivacyDialog) ShadowDialog.getLatestDialog();
        TextView message = (TextView) view(privacy, "huanyu_privacy_tips_message");
        // The test expects the first clickable span in the message to open the agreement and the
        // second the policy, each through the same document page as the login screen's links.
        ClickableSpan[] links = ((Spanned) message.getText()).getSpans(0, message.length(), ClickableSpan.class);
        links[0].onClick(message);
        assertEquals("用户协议 " + base + "agreement", document());
        links[1].onClick(message);
        assertEquals("隐私政策 " + base + "policy", document());
        assertTrue(game.calls.contains("onInitSuccess") && game.usernames().isEmpty());

        // Agreeing dismisses the dialog, and only then does a second login click log the account
        // in.
        click(privacy, "huanyu_privacy_tips_agree");
        assertFalse(privacy.isShowing());
        click(login, "huanyu_defaultlogin_bt_login");
        TestSdk.waitFor(() -> game.calls.contains("onLoginSuccess " + uid + " reader1"));
    }

    @Test
    public void reportsCarryTheRoleAndBoxReportsGoOutWithAction() throws Exception {
        // With action set to 1 the login also sends a box report, logged under SJNew and counted
        // with logged().
        server.config.put("action", "1");
        game = RecordingGame.start(activity, false);
        SdkManager sdk = game.sdk;
        TestSdk.waitFor(() -> game.calls.contains("onInitSuccess"));
        PayAndFloatTest.login(server, game);
        String box = PayAndFloatTest.BOX;
        TestSdk.waitFor(() -> logged("SJNew", box) == 1); // the box login report

        // The last argument is a creation time in seconds; the server receives it formatted in the
        // default time zone, so 1700000000 is compared with the date of 1700000000000 ms.
        sdk.reportRoleInfo("r1", "Hero", "12", "s3", "Zone3", "1700000000");
        sdk.reportLoginEvent("r1", "Hero", "13", "s3", "Zone3", "1700000000");
        sdk.reportPayInfo("r1", "Hero", "14", "s3", "Zone3", "1700000000");
        String created = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date(1700000000000L));
        // Each row holds the report path, the level that call sent, and the expected create_time;
        // the login event carries no create_time but does carry a login_time.
        String[][] sent = {{"data/level", "12", created}, {"data/login", "13", null}, {"data/create_role", "14", created}};
        for (String[] s : sent) {
            TestSdk.waitFor(() -> server.reports(s[0]).size() == 1);
            Map<String, String> r = server.reports(s[0]).get(0);
            assertEquals(SdkConfig.getInstance().userId, r.get("user_id"));
            // The server id is sent twice, as server_id and as gateway, which is why s3 appears
            // twice in the joined string.
            assertEquals("r1 Hero " + s[1] + " s3 s3 Zone3", r.get("role_id") + " " + r.get("role_name") + " "
                    + r.get("role_level") + " " + r.get("server_id") + " " + r.get("gateway") + " " + r.get("server_name"));
            assertEquals(s[2], r.get("create_time"));
        }
        assertNotNull(server.reports("data/login").get(0).get("login_time"));
        TestSdk.waitFor(() -> logged("SJNew", box) == 2); // reportPayInfo's box role report
    }

    /**
     * Opens the next screen, checks that it is the document page (code 3), and returns its title
     * and the URL its WebView last loaded, e.g. the agreement title followed by base +
     * "agreement".
     */
    private String document() throws Exception {
        ContainerActivity page = TestSdk.openNextScreen();
        assertEquals(3, TestSdk.code(page));
        WebView web = (WebView) view(page, "huanyu_argeement_webview");
        return text(page, "huanyu_argeement_title") + " " + shadowOf(web).getLastLoadedUrl();
    }
}
