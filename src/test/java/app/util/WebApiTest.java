/*
 * Checks that WebApi's postRawUrl and postRawJsonUrl send the given JSON parameters as the request
 * body. A local HttpServer echoes each body back, so each callback receives exactly what was sent.
 * The test waits until both callbacks have arrived and compares them with params.toString().
 */
package app.util;

import static org.junit.Assert.assertEquals;

import android.app.Activity;

import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.net.InetSocketAddress;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import support.TestSdk;

/** The raw posts (anti-addiction query, float position) send the parameters they are given. */
@RunWith(RobolectricTestRunner.class)
public class WebApiTest {
    @Rule
    public final TestSdk.Work work = new TestSdk.Work();

    @Test
    public void rawPostsSendTheirParameters() throws Exception {
        // A server that answers with the body it was sent.
        HttpServer echo = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        echo.createContext("/", ex -> {
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            // Reads the body one byte at a time until end of stream, then answers with that body
            // and its exact length.
            for (int b; (b = ex.getRequestBody().read()) != -1; ) {
                body.write(b);
            }
            ex.sendResponseHeaders(200, body.size());
            ex.getResponseBody().write(body.toByteArray());
            ex.close();
        });
        echo.start();
        try {
            Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
            // Port 0 lets the system pick a free port, which is read back here to build the URL.
            String url = "http://127.0.0.1:" + echo.getAddress().getPort() + "/";
            JSONObject params = new JSONObject().put("package_id", "7");
            // A CopyOnWriteArrayList, so the callbacks and the waiting test can use it from
            // different threads.
            List<String> answers = new CopyOnWriteArrayList<String>();
            WebApi.getInstance().postRawUrl(activity, url, params, answers::add);
            WebApi.getInstance().postRawJsonUrl(activity, url, params, answers::add);
            TestSdk.waitFor(() -> answers.size() == 2);
            assertEquals(Arrays.asList(params.toString(), params.toString()), answers);
        } finally {
            // Stopped in finally so the port is released even when an assertion fails.
            echo.stop(0);
        }
    }
}
