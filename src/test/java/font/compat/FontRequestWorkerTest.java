/*
 * Tests FontRequestWorker's static cache and how it shares fetches in flight, using a request for
 * a provider that is not installed. Executors that either record or forbid work let each test
 * decide when, or whether, a fetch runs. Result codes reach the codes list through the callback.
 */
package font.compat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.graphics.Typeface;
import android.os.Looper;

import androidx.core.provider.FontRequest;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Executor;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class FontRequestWorkerTest {
    private final Context context = RuntimeEnvironment.getApplication();
    private final FontRequest request = new FontRequest(
            "no.such.fonts", "no.such.pkg", "name=Foo", Collections.<List<byte[]>>emptyList());
    private final List<Integer> codes = new ArrayList<>();
    private final TypefaceCallback callback = result -> codes.add(result.resultCode);

    /**
     * Both are static, so they are emptied after each test to keep a cached typeface or a pending
     * request out of the next one.
     */
    @After
    public void clearStaticState() {
        FontRequestWorker.memoryCache.evictAll();
        FontRequestWorker.pendingRequests.clear();
    }

    @Test
    public void requestsDuringAFetchShareItAndAMissingProviderGivesMinusOne() {
        List<Runnable> fetches = new ArrayList<>();
        // The executor only stores the fetch, so nothing is cached yet and the call returns null.
        assertNull(FontRequestWorker.getFontAsync(context, request, 0, fetches::add, callback));
        assertNull(FontRequestWorker.getFontAsync(context, request, 0, fetches::add, callback));
        // The second identical request joins the pending one instead of queuing a fetch of its
        // own.
        assertEquals(1, fetches.size());

        fetches.get(0).run();
        // Idling the main looper delivers the result, -1, to both waiting callbacks, and the
        // failed fetch leaves nothing cached.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Arrays.asList(-1, -1), codes);
        assertEquals(0, FontRequestWorker.memoryCache.size());

        // Once the result is delivered, a new request fetches again.
        FontRequestWorker.getFontAsync(context, request, 0, fetches::add, callback);
        assertEquals(2, fetches.size());
    }

    @Test
    public void cachedTypefaceAnswersAtOnce() {
        // The cache key is the request identifier, a dash and the third argument of getFontAsync,
        // here 1.
        FontRequestWorker.memoryCache.put(request.getIdentifier() + "-1", Typeface.DEFAULT_BOLD);
        Executor noFetch = runnable -> {
            throw new AssertionError("fetched");
        };

        assertSame(Typeface.DEFAULT_BOLD,
                FontRequestWorker.getFontAsync(context, request, 1, noFetch, callback));
        assertSame(Typeface.DEFAULT_BOLD,
                FontRequestWorker.getFontSync(context, request, callback, 1, -1));
        assertEquals(Arrays.asList(0, 0), codes);
    }
}
