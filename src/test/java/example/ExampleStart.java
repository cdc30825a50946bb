/*
 * Runs the example GameActivity and checks that its first screen is account login (FUNCTION_CODE
 * 1), then draws that screen's window into a PNG. NATIVE graphics mode makes the draw produce real
 * pixels, and the qualifiers give an 800 by 480 dp landscape screen.
 */
package example;

import static org.junit.Assert.assertEquals;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import com.huanyu.views.activitys.ContainerActivity;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import support.TestSdk;

/**
 * Starts the example game against the stand-in server, as a player would: init, then the first
 * screen. Prints the callbacks and the screen's FUNCTION_CODE and saves the screen to
 * target/example-screen.png. Run alone with: mvn -q test -Dtest=ExampleStart
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w800dp-h480dp-land")
public class ExampleStart {
    @Rule
    public final TestSdk.Server server = new TestSdk.Server();

    @Test
    public void gameStartsAndShowsTheFirstLoginScreen() throws Exception {
        // setup takes the activity through create, start and resume, and openNextScreen then
        // returns the first ContainerActivity it started.
        Robolectric.buildActivity(GameActivity.class).setup();
        ContainerActivity screen = TestSdk.openNextScreen();
        System.out.println("FUNCTION_CODE " + TestSdk.code(screen));
        assertEquals(1, TestSdk.code(screen));

        View view = screen.getWindow().getDecorView();
        // The bitmap takes the decor view's laid-out size, so the whole window is captured.
        Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        File png = new File("target/example-screen.png");
        // The target directory must already exist, since FileOutputStream does not create missing
        // directories.
        FileOutputStream out = new FileOutputStream(png);
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        out.close();
        System.out.println("screen saved to " + png.getAbsolutePath());
    }
}
