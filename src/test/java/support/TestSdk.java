package support;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;

import com.huanyu.views.activitys.ContainerActivity;

import java.util.concurrent.Callable;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/**
 * What the job tests share: a clean SDK state, waiting while the server answers, and the screens
 * that the SDK starts.
 */
public final class TestSdk {
    private static final String[] SINGLETONS = {"app.common.SdkConfig", "app.util.AccountStore",
            "account.LoginManager", "account.BoxLoginManager", "account.PayOrder", "account.PolicyStore",
            "account.WechatLogin", "account.OneKeyLoginHelper", "account.GameReporter", "account.UpdateChecker",
            "app.util.DeviceInfo", "app.cloud.CloudGameManager"};

    private TestSdk() {
    }

    /** Forgets every SDK singleton, as a fresh process would. */
    public static void reset() throws Exception {
        for (String name : SINGLETONS) {
            try {
                Class.forName(name).getField("instance").set(null, null);
            } catch (NoSuchFieldException e) {
                java.lang.reflect.Field field = Class.forName(name).getDeclaredField("instance");
                field.setAccessible(true);
                field.set(null, null);
            }
        }
    }

    /** Runs the main looper until the condition holds, failing after 20 seconds. */
    public static void waitFor(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 20000;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.call()) {
                return;
            }
            Thread.sleep(20);
        }
        fail("timed out waiting");
    }

    /** The next activity the SDK started, or null. */
    public static Intent nextStarted() {
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    /** Waits for the SDK to start a screen and opens it. */
    public static ContainerActivity openNextScreen() throws Exception {
        final Intent[] started = new Intent[1];
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                started[0] = nextStarted();
                return started[0] != null;
            }
        });
        return Robolectric.buildActivity(ContainerActivity.class, started[0]).setup().get();
    }

    public static int code(Activity screen) {
        return screen.getIntent().getIntExtra("FUNCTION_CODE", 0);
    }
}
