/*
 * Covers the rest of the find password pages: the customer service way on screen 15, reached from
 * the methods page 12, and the web page on screen 5 with its JavaScript bridge. The first test
 * starts a real GameActivity and follows the screens that open. The second builds screen 5
 * directly, checks the URL it loads, and calls the bridge methods the page would call. After each
 * bridge call it idles the main looper to run the work that was posted there.
 */
package app.findpassword;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static support.TestSdk.click;
import static support.TestSdk.text;
import static support.TestSdk.view;

import android.app.AlertDialog;
import android.content.Intent;
import android.webkit.WebView;

import com.huanyu.views.activitys.ContainerActivity;

import example.GameActivity;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import app.common.ServerConfig;
import support.TestSdk;

/** Find password: the methods page (12) from account login to the service way (15), and the web page (5). */
@RunWith(RobolectricTestRunner.class)
public class FindPwdPagesTest {
    @Rule
    public final TestSdk.Server server = new TestSdk.Server();

    /** 12 opening 13 and 14 is covered by FindPasswordTest; here the third way, 15. */
    @Test
    public void methodsPageOpensServerWayWhichClosesOnConfirm() throws Exception {
        // Setting up GameActivity starts the game, which routes to account login.
        Robolectric.buildActivity(GameActivity.class).setup();
        ContainerActivity login = TestSdk.openNextScreen();
        assertEquals(1, TestSdk.code(login));
        click(login, "huanyu_defaultlogin_tv_forgetpwd");
        ContainerActivity methods = TestSdk.openNextScreen();
        assertEquals(12, TestSdk.code(methods));
        click(methods, "huanyu_findpwd_methods_tv_server");
        ContainerActivity way = TestSdk.openNextScreen();
        assertEquals(15, TestSdk.code(way));
        // Opening the service way finishes the methods page, so going back skips it.
        assertTrue(methods.isFinishing());
        click(way, "huanyu_findpwd_byserver_bt_confirm");
        assertTrue(way.isFinishing());
    }

    @Test
    public void webPageLoadsForgetPasswordAndItsBridgeSetsTheTitleAndOffersACall() throws Exception {
        // The server address is set directly, because no init runs in this test.
        ServerConfig.serverUrl = "http://127.0.0.1:18765/";
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ContainerActivity.class).putExtra("FUNCTION_CODE", 5);
        ContainerActivity page = Robolectric.buildActivity(ContainerActivity.class, intent).setup().get();
        WebView web = (WebView) view(page, "huanyu_find_pwd_webview");
        // The page loads the server address followed by center/forgetpassword.
        assertEquals("http://127.0.0.1:18765/center/forgetpassword", shadowOf(web).getLastLoadedUrl());

        // The bridge is registered under the name "android", and it is the object the page script
        // calls.
        final FindPwdWebPage bridge = (FindPwdWebPage) shadowOf(web).getJavascriptInterface("android");
        bridge.startTitle("{\"title\":\"找回密码\"}");
        // The title change is posted to the main thread and only shows after the looper runs.
        ShadowLooper.idleMainLooper();
        assertEquals("找回密码", text(page, "huanyu_find_pwd_title"));

        // The page calls the bridge on a thread of its own.
        Thread caller = new Thread(() -> bridge.startCallPhone("{\"phone\":\"4000000000\"}"));
        caller.start();
        // Joining makes sure the call's post is queued before the looper is idled.
        caller.join();
        ShadowLooper.idleMainLooper();
        AlertDialog call = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(call.isShowing());
        // The dialog message ends with the phone number taken from the JSON argument.
        assertEquals("即将拨打客服电话:4000000000", shadowOf(call).getMessage().toString());
    }
}
