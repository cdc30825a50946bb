package app.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import com.huanyu.views.activitys.ContainerActivity;

import example.GameActivity;

import java.io.File;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import app.util.AccountStore;
import server.PlatformServer;
import support.TestSdk;

/** init (config, logos, channel fallback) and the first screen prepareLaunch opens. */
@RunWith(RobolectricTestRunner.class)
public class InitAndLoginStartTest {
    static final List<String> calls = new CopyOnWriteArrayList<String>();
    private PlatformServer server;

    /** The example game, recording the callbacks it gets. */
    public static class Game extends GameActivity {
        @Override
        public void onInitSuccess(JSONObject data) {
            calls.add("init");
            super.onInitSuccess(data);
        }

        @Override
        public void onInitFailed(String code, String message, String extra) {
            calls.add("failed " + code);
        }

        @Override
        public void onLoginSuccess(String userId, String token, String username) {
            calls.add("login " + username);
        }
    }

    @Before
    public void setUp() throws Exception {
        server = PlatformServer.start(18765);
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /** Starts the game (init, then prepareLaunch on success) and returns its first callback. */
    private String startGame() throws Exception {
        TestSdk.reset();
        calls.clear();
        Robolectric.buildActivity(Game.class).setup();
        TestSdk.waitFor(() -> !calls.isEmpty());
        return calls.get(0);
    }

    private int nextCode() throws Exception {
        final Intent[] next = new Intent[1];
        TestSdk.waitFor(() -> (next[0] = TestSdk.nextStarted()) != null);
        return next[0].getIntExtra("FUNCTION_CODE", 0);
    }

    @Test
    public void initAppliesTheConfigAndDownloadsTheLogos() throws Exception {
        server.config.put("devicelogin", "1");
        server.config.put("show_terms", "1");
        server.config.put("is_alert_terms", true);
        server.config.put("new_login_type", Arrays.asList(1, 2, 4));
        assertEquals("init", startGame());
        SdkConfig c = SdkConfig.getInstance();
        assertTrue(c.deviceLoginEnabled && c.showTerms && c.alertTerms && !c.fastLoginEnabled);
        assertEquals(Arrays.asList(1, 2, 4), c.loginTypes);
        assertEquals(server.baseUrl(), ServerConfig.serverUrl);
        final File dir = new File(c.currentActivity.getFilesDir(), "sjsdk");
        TestSdk.waitFor(() -> new File(dir, "logo_landscape.png").exists() && new File(dir, "logo_portrait.png").exists()
                && new File(dir, "float_normal.png").exists());
    }

    @Test
    public void initFallsBackToTheSecondAddressAndToDefaultLoginTypes() throws Exception {
        server.configDown = 1;
        assertEquals("init", startGame());
        assertEquals(0, server.configDown);

        server.configSuccess = false;
        assertEquals("init", startGame());
        SdkConfig c = SdkConfig.getInstance();
        assertEquals(Arrays.asList(1, 2, 3), c.loginTypes);
        assertTrue(c.showTerms && c.showRealName && !c.fastLoginEnabled);

        server.stop();
        assertEquals("failed -403", startGame());
    }

    @Test
    public void noSavedAccountOpensTheScreenTheConfigRoutesTo() throws Exception {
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
        AccountStore.getInstance().addAccount("player01", "secret1", "0", "0", "0", "0");

        startGame();
        ContainerActivity countdown = TestSdk.openNextScreen();
        assertEquals(9, TestSdk.code(countdown));
        TestSdk.waitFor(() -> calls.contains("login player01"));
        assertTrue(countdown.isFinishing());

        startGame();
        countdown = TestSdk.openNextScreen();
        countdown.findViewById(countdown.getResources().getIdentifier("huanyu_auto_login_tv_switch", "id",
                countdown.getPackageName())).performClick();
        assertEquals(1, nextCode());
        assertFalse(calls.contains("login player01"));
    }
}
