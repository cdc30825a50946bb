/*
 * Checks what init makes of the server config: the parsed SdkConfig fields, the logo files,
 * fallback when the config fails, and the first screen that start opens. startGame resets TestSdk,
 * starts a RecordingGame and returns its first callback, which is either init success or init
 * failure. nextCode reads the FUNCTION_CODE of the next started intent. Tests change server fields
 * between startGame calls and check how each start routes.
 */
package app.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import com.huanyu.views.activitys.ContainerActivity;

import java.io.File;
import java.util.Arrays;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import app.util.AccountStore;
import support.RecordingGame;
import support.TestSdk;

/** init (config, logos, channel fallback) and the first screen prepareLaunch opens. */
@RunWith(RobolectricTestRunner.class)
public class InitAndLoginStartTest {
    /**
     * A fresh server for each test method, whose config, failure switches and users the tests
     * change between starts.
     */
    @Rule
    public final TestSdk.Server server = new TestSdk.Server();
    private RecordingGame game;

    /** Starts the game (init, then prepareLaunch on success) and returns its first callback. */
    private String startGame() throws Exception {
        TestSdk.reset();
        game = RecordingGame.start();
        // The first recorded call is the init outcome, so polling until calls are non-empty is
        // enough to read it.
        TestSdk.waitFor(() -> !game.calls.isEmpty());
        return game.calls.get(0);
    }

    private int nextCode() throws Exception {
        // Returns 0 if the started intent carries no FUNCTION_CODE, which no assertion here
        // expects.
        return TestSdk.waitForStarted().getIntExtra("FUNCTION_CODE", 0);
    }

    @Test
    public void initAppliesTheConfigAndDownloadsTheLogos() throws Exception {
        server.config.put("devicelogin", "1");
        server.config.put("show_terms", "1");
        server.config.put("is_alert_terms", true);
        server.config.put("new_login_type", Arrays.asList(1, 2, 4));
        server.config.put("fast_login_type", ""); // not a number: the default
        // A non-numeric action is read as 0. Together with the empty fast_login_type, this gives
        // fastLoginType 2 and action 0 below.
        server.config.put("action", "x");
        assertEquals("onInitSuccess", startGame());
        SdkConfig c = SdkConfig.getInstance();
        assertTrue(c.deviceLoginEnabled && c.showTerms && c.alertTerms && !c.fastLoginEnabled);
        assertTrue(c.fastLoginType == 2 && c.action == 0);
        assertEquals(Arrays.asList(1, 2, 4), c.loginTypes);
        // After init, serverUrl points at this test server.
        assertEquals(server.baseUrl(), ServerConfig.serverUrl);
        final File dir = new File(c.currentActivity.getFilesDir(), "sjsdk");
        // Logos are saved under files/sjsdk after init returns, so their presence is polled rather
        // than checked once.
        TestSdk.waitFor(() -> new File(dir, "logo_landscape.png").exists() && new File(dir, "logo_portrait.png").exists()
                && new File(dir, "float_normal.png").exists());
    }

    @Test
    public void initFallsBackToTheSecondAddressAndToDefaultLoginTypes() throws Exception {
        // Saved init info without its privacy section: no document addresses, and init goes on.
        RuntimeEnvironment.getApplication().getSharedPreferences("jh_init_info", 0).edit().putString("init_info", "{}").commit();
        // configDown = 1 makes the first config request fail. It is back at 0 afterwards and init
        // still succeeded, which shows the second address was used.
        server.configDown = 1;
        assertEquals("onInitSuccess", startGame());
        assertEquals(0, server.configDown);
        assertNull(SdkManager.getInstance().getAgreementUrl());

        // An unsuccessful config answer still gives init success, with default login types 1, 2
        // and 3, terms and real name on, and fast login off.
        server.configSuccess = false;
        assertEquals("onInitSuccess", startGame());
        SdkConfig c = SdkConfig.getInstance();
        assertEquals(Arrays.asList(1, 2, 3), c.loginTypes);
        assertTrue(c.showTerms && c.showRealName && !c.fastLoginEnabled);

        server.configSuccess = true;
        // A successful answer with no data falls back to the same default login types.
        server.configData = false;
        assertEquals("onInitSuccess", startGame());
        assertEquals(Arrays.asList(1, 2, 3), SdkConfig.getInstance().loginTypes);

        server.stop();
        // With the server stopped, init fails and both error fields read -403.
        assertEquals("onInitFailed -403 -403", startGame());
    }

    @Test
    public void noSavedAccountOpensTheScreenTheConfigRoutesTo() throws Exception {
        // Routing with no saved account: the default is 1, first_login_type "1" gives 4, WeChat
        // alone gives 17, and local mobile login gives 18. Config entries pile up across the
        // starts.
        startGame();
        assertEquals(1, nextCode());
        server.config.put("first_login_type", "1");
        startGame();
        assertEquals(4, nextCode());
        server.config.put("new_login_type", Arrays.asList(4));
        startGame();
        assertEquals(17, nextCode());
        server.config.put("new_login_type", Arrays.asList(1, 3));
        server.config.put("new_local_mobile_login", true);
        startGame();
        assertEquals(18, nextCode());
    }

    @Test
    public void savedAccountCountsDownAndLogsInOrSwitches() throws Exception {
        server.addUser("player01", "secret1", null);
        startGame();
        assertEquals(1, nextCode());
        // Screen 9 with no saved account to offer goes straight on to the login screen.
        ContainerActivity none = Robolectric.buildActivity(ContainerActivity.class,
                new Intent(game.activity, ContainerActivity.class).putExtra("FUNCTION_CODE", 9)).setup().get();
        assertTrue(none.isFinishing());
        assertEquals(1, nextCode());
        // Saving the account only now makes the next start open the countdown screen 9.
        AccountStore.getInstance().addAccount("player01", "secret1", "0", "0", "0", "0");

        startGame();
        ContainerActivity countdown = TestSdk.openNextScreen();
        assertEquals(9, TestSdk.code(countdown));
        // The countdown screen logs in by itself without a click, then finishes.
        TestSdk.waitFor(() -> game.usernames().contains("player01"));
        assertTrue(countdown.isFinishing());

        startGame();
        countdown = TestSdk.openNextScreen();
        // The switch link cancels the automatic login and opens screen 1, and no login for
        // player01 is recorded.
        TestSdk.click(countdown, "huanyu_auto_login_tv_switch");
        assertEquals(1, nextCode());
        assertFalse(game.usernames().contains("player01"));
    }
}
