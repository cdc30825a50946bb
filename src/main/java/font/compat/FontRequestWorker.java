/*
 * Loads typefaces from a font provider behind an in-memory LRU cache keyed by request identifier
 * and style. fetchFont does the work: cache lookup, provider query through FontsContractCompat,
 * reduction to one result code via toResultCode, typeface creation, and caching on success.
 * getFontAsync merges concurrent requests for the same key through pendingRequests, guarded by
 * lock, so only the first caller starts a fetch and every waiting callback receives the single
 * result. getFontSync either runs fetchFont on the calling thread or submits it to the shared
 * executor and waits. Both entry points answer a cache hit at once, through the callback and the
 * return value.
 */
package font.compat;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Typeface;
import android.os.Process;

import java.util.ArrayList;
import java.util.concurrent.Callable;
import java.util.concurrent.Executor;
import java.util.concurrent.ExecutorService;

import androidx.collection.LruCache;
import androidx.collection.SimpleArrayMap;
import androidx.core.graphics.TypefaceCompat;
import androidx.core.provider.FontRequest;
import androidx.core.provider.FontsContractCompat;
import androidx.core.provider.FontsContractCompat.FontRequestCallback;
import androidx.core.util.Consumer;

class FontRequestWorker {

    /**
     * Holds at most 16 typefaces; entries are added only after a successful load, so a failed
     * request is fetched again next time.
     */
    static final LruCache<String, Typeface> memoryCache = new LruCache<>(16);

    private static final ExecutorService executor =
            RequestExecutor.createExecutor("fonts-androidx", Process.THREAD_PRIORITY_BACKGROUND, 10000);

    /**
     * Guards pendingRequests only; the fetches themselves run outside it.
     */
    static final Object lock = new Object();

    /** 以缓存键为键，保存等待同一次加载结果的回调。 */
    static final SimpleArrayMap<String, ArrayList<Consumer<TypefaceResult>>> pendingRequests =
            new SimpleArrayMap<>();

    /** 加载结果：成功时带字体，否则 resultCode 为错误码。 */
    static final class TypefaceResult {
        /**
         * Null whenever resultCode is not RESULT_OK.
         */
        final Typeface typeface;
        /** 0 表示成功，其他值为错误码。 */
        final int resultCode;

        /**
         * Success result; every caller in this class passes a non-null typeface here.
         */
        @SuppressLint("WrongConstant")
        TypefaceResult(Typeface typeface) {
            this.typeface = typeface;
            this.resultCode = FontRequestCallback.RESULT_OK;
        }

        /**
         * Failure result carrying a FontRequestCallback failure code, with no typeface.
         */
        TypefaceResult(int resultCode) {
            this.typeface = null;
            this.resultCode = resultCode;
        }

        @SuppressLint("WrongConstant")
        boolean isSuccess() {
            return resultCode == FontRequestCallback.RESULT_OK;
        }
    }

    /**
     * The same request in different styles gets distinct entries, e.g. identifier X with style 1
     * gives the key X-1.
     */
    private static String cacheKey(FontRequest request, int style) {
        return request.getIdentifier() + "-" + style;
    }

    /**
     * 把查询结果折算成单个结果码，0 表示成功。
     */
    @SuppressLint("WrongConstant")
    private static int toResultCode(FontsContractCompat.FontFamilyResult familyResult) {
        // A non-OK family status becomes FAIL_REASON_WRONG_CERTIFICATES only for
        // STATUS_WRONG_CERTIFICATES; any other status becomes a generic load error.
        if (familyResult.getStatusCode() != FontsContractCompat.FontFamilyResult.STATUS_OK) {
            return familyResult.getStatusCode() == FontsContractCompat.FontFamilyResult.STATUS_WRONG_CERTIFICATES
                    ? FontRequestCallback.FAIL_REASON_WRONG_CERTIFICATES
                    : FontRequestCallback.FAIL_REASON_FONT_LOAD_ERROR;
        }
        FontsContractCompat.FontInfo[] fonts = familyResult.getFonts();
        // An OK status with a null or empty font list still counts as a failure.
        if (fonts == null || fonts.length == 0) {
            return FontRequestCallback.FAIL_REASON_FONT_NOT_FOUND;
        }
        for (FontsContractCompat.FontInfo font : fonts) {
            int rc = font.getResultCode();
            // The first non-OK font decides the result: a non-negative code such as 3 is passed
            // through unchanged, while a negative one becomes FAIL_REASON_FONT_LOAD_ERROR.
            if (rc != FontsContractCompat.Columns.RESULT_CODE_OK) {
                return rc >= 0 ? rc : FontRequestCallback.FAIL_REASON_FONT_LOAD_ERROR;
            }
        }
        return FontRequestCallback.RESULT_OK;
    }

    /**
     * 完整的加载流程，成功时写入缓存，异步与同步共用。
     */
    static TypefaceResult fetchFont(String key,
                                    Context context,
                                    FontRequest request,
                                    int style) {
        // The cache is checked again because a queued fetch may run after another request has
        // already stored the same key.
        Typeface cached = memoryCache.get(key);
        if (cached != null) return new TypefaceResult(cached);

        FontsContractCompat.FontFamilyResult familyResult;
        try {
            // Queries the provider synchronously with no cancellation; a missing provider package
            // surfaces as NameNotFoundException.
            familyResult = FontsContractCompat.fetchFonts(context, /* cancellationSignal= */ null, request);
        } catch (PackageManager.NameNotFoundException e) {
            return new TypefaceResult(FontRequestCallback.FAIL_REASON_PROVIDER_NOT_FOUND);
        }

        int rc = toResultCode(familyResult);
        if (rc != FontRequestCallback.RESULT_OK) {
            return new TypefaceResult(rc);
        }

        Typeface typeface = TypefaceCompat.createFromFontInfo(
                context, /* cancellationSignal= */ null,
                familyResult.getFonts(), style);
        if (typeface == null) return new TypefaceResult(FontRequestCallback.FAIL_REASON_FONT_LOAD_ERROR);

        // Only a typeface built from an all-OK result reaches the cache.
        memoryCache.put(key, typeface);
        return new TypefaceResult(typeface);
    }


    static Typeface getFontAsync(
            android.content.Context context,
            FontRequest request,
            int style,
            Executor executor,
            TypefaceCallback callback) {
        final String key = cacheKey(request, style);
        Typeface cached = memoryCache.get(key);
        // A cache hit is reported both through the callback and the return value; every other path
        // returns null and reports later.
        if (cached != null) {
            callback.accept(new TypefaceResult(cached));
            return cached;
        }

        // Wraps the caller's callback so it can sit in the pending list alongside other callers'
        // consumers.
        Consumer<TypefaceResult> replyCallback =
                new Consumer<TypefaceResult>() {
                    @Override
                    public void accept(TypefaceResult result) {
                        callback.accept(result);
                    }
                };

        synchronized (lock) {
            ArrayList<Consumer<TypefaceResult>> callbacks = pendingRequests.get(key);
            if (callbacks != null) {
                // 同一请求已在加载，等待其结果
                callbacks.add(replyCallback);
                // A joining caller returns without starting a second fetch.
                return null;
            }

            // The first caller for this key creates the list, marking the fetch as in flight
            // before the lock is released.
            callbacks = new ArrayList<>();
            callbacks.add(replyCallback);
            pendingRequests.put(key, callbacks);
        }

        Callable<TypefaceResult> fetcher = () -> fetchFont(key, context, request, style);

        // 未指定 executor 时使用默认线程池
        RequestExecutor.execute(executor == null ? FontRequestWorker.executor : executor, fetcher,
                new Consumer<TypefaceResult>() {
                    @Override
                    public void accept(TypefaceResult result) {
                        // The key is removed under the lock before anyone is notified, so a
                        // request arriving afterwards starts a fresh fetch instead of joining a
                        // list that is already being drained; the callbacks then run outside the
                        // lock.
                        ArrayList<Consumer<TypefaceResult>> callbacks;
                        synchronized (lock) {
                            callbacks = pendingRequests.get(key);
                            // With no list for this key there is no one left to notify.
                            if (callbacks == null) return;
                            pendingRequests.remove(key);
                        }

                        // Every queued consumer, the first caller's included, receives the same
                        // result object.
                        for (int i = 0; i < callbacks.size(); i++) {
                            callbacks.get(i).accept(result);
                        }
                    }
                });
        return null;
    }

    /**
     * 同步加载字体；timeoutMs 为 -1 时在当前线程直接加载，否则在线程池中等待结果。
     */
    static Typeface getFontSync(
            android.content.Context context,
            FontRequest request,
            TypefaceCallback callback,
            int style,
            int timeoutMs) {
        // Does not consult or join pendingRequests, so a sync and an async request for the same
        // key can both fetch.
        String key = cacheKey(request, style);
        Typeface cached = memoryCache.get(key);
        if (cached != null) {
            callback.accept(new TypefaceResult(cached));
            return cached;
        }

        // -1 means fetch on the calling thread with no time limit.
        if (timeoutMs == -1) {
            TypefaceResult result = fetchFont(key, context, request, style);
            callback.accept(result);
            return result.typeface;
        }

        Callable<TypefaceResult> fetcher = () -> fetchFont(key, context, request, style);
        try {
            // Any other timeout hands the fetch to the shared default executor, never a
            // caller-supplied one, and waits for it through RequestExecutor.submit.
            TypefaceResult result = RequestExecutor.submit(executor, fetcher, timeoutMs);
            callback.accept(result);
            return result.typeface;
        } catch (InterruptedException e) {
            // An interrupted wait is reported to the callback as a load error, and the method
            // returns null.
            callback.accept(new TypefaceResult(FontRequestCallback.FAIL_REASON_FONT_LOAD_ERROR));
            return null;
        }
    }
}
