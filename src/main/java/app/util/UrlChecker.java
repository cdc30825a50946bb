/*
 * Probes a list of URLs in order on a background thread and reports the first one that answers
 * HTTP 200 through onSuccess; if none does, onFailed receives the last URL. Each checkUrls call
 * starts an AsyncTask on its own cached thread pool. Both callbacks are called inside
 * doInBackground, so they run on the worker thread, not the main thread.
 */
package app.util;

import android.app.Activity;
import android.os.AsyncTask;
import android.util.Log;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import app.callback.ResultCallback;

public class UrlChecker {

    public static UrlChecker instance;

    private UrlChecker() {

    }

    public static UrlChecker getInstance() {
        if (instance == null) {
            instance = new UrlChecker();
        }
        return instance;
    }

    public void checkUrls(Activity activity, List<String> urls, ResultCallback resultCallback) {
        //缓存线程池
        ExecutorService executorService = Executors.newCachedThreadPool();
        // A new pool per call, so separate checks do not wait on each other.
        UrlCheckTask task = new UrlCheckTask(urls, resultCallback);
        task.executeOnExecutor(executorService);
    }

    /**
     * The URL list and callback come from the constructor rather than execute parameters; being an
     * inner class, each task also refers to its UrlChecker.
     */
    class UrlCheckTask extends AsyncTask<String, Integer, String> {

        private ResultCallback callback;
        private List<String> urls;

        public UrlCheckTask(List<String> _urls, ResultCallback _callback) {
            callback = _callback;
            urls = _urls;
        }

        /**
         * 这里是发生在主线程中的，所以可以操作UI
         */
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        /**
         * 这里在主线程运行，可以更新UI
         */
        @Override
        protected void onProgressUpdate(Integer... values) {
            super.onProgressUpdate(values);
        }

        /**
         * 这里的结果是通过 doInBackground() return 回来的
         * AsyncTask 执行完毕，返回结果在主线程中，可以操作UI
         */
        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
        }

        @Override
        protected String doInBackground(String... params) {
            // Stops at the first 200 response; other codes and exceptions move on to the next URL,
            // and only a failure on the last URL calls onFailed, so an empty list calls neither
            // callback.
            for (int i = 0; i < urls.size(); i++) {
                HttpURLConnection connection = null;
                try {
                    connection = (HttpURLConnection) new URL(urls.get(i)).openConnection();
                    // Caching off and redirects followed, so a URL that redirects to a page
                    // answering 200 counts as working.
                    connection.setUseCaches(false);
                    connection.setInstanceFollowRedirects(true);
                    //2s的连接超时
                    connection.setConnectTimeout(2 * 1000);
                    //2s的读取超时（这里可以理解为请求超时）
                    connection.setReadTimeout(2 * 1000);
                    Log.d("HYGameUrlCheckModel", "start connect");
                    connection.connect();

                    int code = connection.getResponseCode();
                    // Only exactly 200 counts; a 204, for example, is treated as a failure.
                    if (code == HttpURLConnection.HTTP_OK) {
                        Log.d("HYGameUrlCheckModel", "OK, code = " + code);
                        callback.onSuccess(urls.get(i));
                        return null;
                    } else {
                        Log.d("HYGameUrlCheckModel", "not OK, code = " + code);
                        if (i == urls.size() - 1) {
                            callback.onFailed(urls.get(i));
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    Log.d("HYGameUrlCheckModel", "Exception");
                    if (i == urls.size() - 1) {
                        callback.onFailed(urls.get(i));
                    }
                } finally {
                    // Runs on every path, including the early return after success.
                    if (connection != null) {
                        connection.disconnect();
                    }
                }
            }
            return null;
        }
    }
}
