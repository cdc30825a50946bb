package app.findpassword;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.webkit.WebView;
import android.widget.TextView;

import com.huanyu.views.activitys.ContainerActivity;

import example.GameActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import app.common.ServerConfig;
import server.PlatformServer;
import support.TestSdk;

/** Find password: the methods page (12) from account login to the service way (15), and the web page (5). */
@RunWith(RobolectricTestRunner.class)
public class FindPwdPagesTest {

    @Before
    public void setUp() throws Exception {
        TestSdk.reset();
    }

    /** 12 opening 13 and 14 is covered by FindPasswordTest; here the third way, 15. */
    @Test
    public void methodsPageOpensServerWayWhichClosesOnConfirm() throws Exception {
        PlatformServer server = PlatformServer.start(18765);
        try {
            Robolectric.buildActivity(GameActivity.class).setup();
            ContainerActivity login = TestSdk.openNextScreen();
            assertEquals(1, TestSdk.code(login));
            login.findViewById(id("huanyu_defaultlogin_tv_forgetpwd")).performClick();
            ContainerActivity methods = TestSdk.openNextScreen();
            assertEquals(12, TestSdk.code(methods));
            methods.findViewById(id("huanyu_findpwd_methods_tv_server")).performClick();
            ContainerActivity way = TestSdk.openNextScreen();
            assertEquals(15, TestSdk.code(way));
            assertTrue(methods.isFinishing());
            way.findViewById(id("huanyu_findpwd_byserver_bt_confirm")).performClick();
            assertTrue(way.isFinishing());
        } finally {
            server.stop();
        }
    }

    @Test
    public void webPageLoadsForgetPasswordAndItsBridgeSetsTheTitle() {
        ServerConfig.serverUrl = "http://127.0.0.1:18765/";
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ContainerActivity.class).putExtra("FUNCTION_CODE", 5);
        ContainerActivity page = Robolectric.buildActivity(ContainerActivity.class, intent).setup().get();
        WebView web = page.findViewById(id("huanyu_find_pwd_webview"));
        assertEquals("http://127.0.0.1:18765/center/forgetpassword", shadowOf(web).getLastLoadedUrl());

        ((FindPwdWebPage) shadowOf(web).getJavascriptInterface("android")).startTitle("{\"title\":\"找回密码\"}");
        ShadowLooper.idleMainLooper();
        assertEquals("找回密码", ((TextView) page.findViewById(id("huanyu_find_pwd_title"))).getText().toString());
    }

    private static int id(String name) {
        return RuntimeEnvironment.getApplication().getResources().getIdentifier(name, "id",
                RuntimeEnvironment.getApplication().getPackageName());
    }
}
