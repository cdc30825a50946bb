/*
 * Wraps the SDK's server endpoints as one-shot HTTP POST calls whose results come back through a
 * ResultCallback2. Most public methods fill a map of fields, add a "sign" from buildSign over
 * those fields, encode the map with buildQuery, and pass the URL and body to a new HttpPostTask.
 * That task runs on the shared single-thread executor. HttpPostTask posts the body and reads a 200
 * response into a string, and it always hands that string, or null on any failure, to the callback
 * on the main thread. It can also show a LoadingDialog for the length of the request. getInstance
 * creates both the object and the executor, so requests run one at a time in submission order,
 * while downloadPicture alone uses its own thread and a GET that writes a file instead of calling
 * back.
 */
package app.util;

import android.app.Activity;
import android.os.AsyncTask;
import android.os.Build;
import android.util.Log;

import app.callback.ResultCallback2;
import app.common.SdkConfig;
import app.common.SdkManager;
import app.common.ServerConfig;
import app.common.UiUtil;
import app.popup.LoadingDialog;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONObject;

public class WebApi {
    /**
     * Runs one POST off the main thread. The execute arguments are params[0], the full URL, and
     * params[1], the request body, which may be null. The result is the body of a 200 response, or
     * null when the status is anything else or an I/O error occurs. Either way it is passed to
     * callback, so a caller learns of every outcome through that one method.
     */
    class HttpPostTask extends AsyncTask<String, Integer, String> {
        /**
         * Receives the response text, or null, from onPostExecute; it is called there without a
         * null check, so every caller must supply one.
         */
        private ResultCallback2 callback;
        /**
         * When true, a LoadingDialog is shown before the request and dismissed after it; when
         * false, activity and dialogMessage are never read.
         */
        private boolean showDialog;
        private Activity activity;
        /**
         * Created by the Runnable in onPreExecute and cleared by the one in onPostExecute, both
         * posted through runOnUiThread, so it is only touched on the main thread.
         */
        private LoadingDialog dialog;
        private String dialogMessage;

        public HttpPostTask(Activity activity, String message, boolean showDialog, ResultCallback2 callback) {
            this.callback = callback;
            this.showDialog = showDialog;
            this.activity = activity;
            this.dialogMessage = message;
        }

        @Override
        protected String doInBackground(String... params) {
            Log.d("SJNew", "doInBackground >>>>>>>>>>>>>>>>>>  url = " + params[0]);
            // A missing body becomes the literal "0", so postRawUrl with null params still sends a
            // one-character body rather than an empty one.
            if (params[1] == null) {
                params[1] = "0";
            }
            HttpURLConnection connection = null;
            try {
                connection = (HttpURLConnection) new URL(params[0]).openConnection();
                connection.setRequestProperty("Accept", "application/json;charset=UTF-8");
                connection.setRequestMethod("POST");
                connection.setDoOutput(true);
                // Both limits are in milliseconds: 5 seconds to connect and 5 seconds for each
                // wait on a read. A stalled request holds the single executor thread, and every
                // request queued behind it, until one of these limits expires.
                connection.setConnectTimeout(5000);
                connection.setReadTimeout(5000);
                DataOutputStream out = new DataOutputStream(connection.getOutputStream());
                // getBytes uses the platform default charset. Bodies from buildQuery have
                // URL-encoded values, while a raw JSON body from postRawUrl is sent as its text.
                out.write(params[1].getBytes());
                out.flush();
                out.close();
                // getResponseCode sends the request and waits for the status. Only 200 is read;
                // any other code, including other 2xx codes, falls through to return null.
                int statusCode = connection.getResponseCode();
                Log.e("SJNew", "statusCode = " + statusCode);
                if (statusCode == HttpURLConnection.HTTP_OK) {
                    InputStream is = connection.getInputStream();
                    ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
                    // The response is copied in 1024-byte chunks until read returns -1 and is then
                    // decoded with the default charset.
                    byte[] bytes = new byte[1024];
                    while (true) {
                        int len = is.read(bytes);
                        if (len != -1) {
                            outputStream.write(bytes, 0, len);
                        } else {
                            is.close();
                            outputStream.close();
                            return new String(outputStream.toByteArray());
                        }
                    }
                }
                // Reached for any status other than 200; the callback then gets null, the same
                // value as for a network error.
                return null;
            } catch (MalformedURLException e) {
                e.printStackTrace();
                return null;
            } catch (IOException e) {
                e.printStackTrace();
                return null;
            } finally {
                // The finally block runs on every exit, including the return inside the read loop,
                // so each task releases its connection whether it succeeded or not.
                if (connection != null) {
                    connection.disconnect();
                }
            }
        }

        @Override
        protected void onProgressUpdate(Integer... values) {
            super.onProgressUpdate(values);
            Log.d("SJNew", "onProgressUpdate >>>>>>>>>>>>>>>>>>");
        }

        @Override
        protected void onPostExecute(String result) {
            // Runs on the main thread after doInBackground. runOnUiThread runs the Runnable at
            // once when already on that thread, so the dialog is gone before callback.result is
            // invoked.
            super.onPostExecute(result);
            if (showDialog) {
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // The null check covers a dialog that was never created, and clearing the
                        // field keeps it from being dismissed twice.
                        if (dialog != null) {
                            dialog.dismiss();
                            dialog = null;
                        }
                    }
                });
            }
            Log.e("SJNew", "onPostExecute >>>>>>>>>>>>>>>>>result = " + result);
            // Called for every outcome, so a null result must be handled by each callback as a
            // failed request.
            callback.result(result);
        }

        @Override
        protected void onPreExecute() {
            Log.d("SJNew", "onPreExecute >>>>>>>>>>>>>>>>>>");
            super.onPreExecute();
            // onPreExecute runs on the thread that called executeOnExecutor. From the main thread,
            // runOnUiThread runs the Runnable at once, so the dialog is up before the request
            // starts.
            if (showDialog) {
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // A new dialog is built for each task, so each task dismisses only the
                        // dialog it showed itself.
                        dialog = new LoadingDialog(activity, dialogMessage);
                        if (!dialog.isShowing()) {
                            dialog.show();
                        }
                    }
                });
            }
        }
    }

    /**
     * The constructor is private, so getInstance is the way in. It also makes sure executor exists
     * before any request method passes it to executeOnExecutor.
     */
    public static WebApi instance;
    /**
     * With one worker thread, all HttpPostTask requests run strictly one after another. For
     * example, a login queued behind a slow report waits until that report finishes or times out.
     */
    public static ExecutorService executor;

    private WebApi() {
    }

    /**
     * Joins the entries as key=value pairs separated by '&' in the map's iteration order, which
     * for a HashMap is not the sorted order that buildSign uses. Only the values are URL-encoded,
     * and keys go in as they are. Example: app_id=7 and name="a b" give "app_id=7&name=a+b", with
     * the pairs possibly in the other order.
     */
    private String buildQuery(Map<String, String> params) {
        StringBuffer sb = new StringBuffer();
        try {
            for (Map.Entry<String, String> entry : params.entrySet()) {
                // A null value is left out, as buildSign leaves it out of the sign.
                if (entry.getValue() == null) {
                    continue;
                }
                sb.append(entry.getKey());
                sb.append("=");
                sb.append(URLEncoder.encode(entry.getValue(), "utf-8"));
                sb.append("&");
            }
            // Removes the trailing '&'. If the map is empty, or every value in it is null, there
            // is nothing to remove: the call throws StringIndexOutOfBoundsException, the catch
            // swallows it, and an empty string is returned.
            sb.deleteCharAt(sb.length() - 1);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return sb.toString();
    }

    /**
     * Creates the shared instance and the executor on first use; later calls return the same
     * objects.
     */
    public static WebApi getInstance() {
        if (instance == null) {
            instance = new WebApi();
        }
        if (executor == null) {
            executor = Executors.newSingleThreadExecutor();
        }
        return instance;
    }

    /**
     * Every value is copied from params with getString, which throws JSONException when a key is
     * missing. The catch below then logs it and no request is sent, so the callback is never
     * called.
     */
    public void uploadRoleLevel(Activity activity, JSONObject params, ResultCallback2 callback) {
        try {
            AsyncTask task = new HttpPostTask(activity, "", false, callback);
            Map map = new HashMap();
            map.put("app_id", AppInfo.getAppIdFromManifest(activity));
            map.put("user_id", params.getString("user_id"));
            map.put("imei", DeviceInfo.getInstance().getDeviceId(activity));
            map.put("channel", AppInfo.getChannel(activity));
            // gateway and server_id both carry the server_id from params.
            map.put("gateway", params.getString("server_id"));
            map.put("gamename", activity.getPackageName());
            map.put("server_id", params.getString("server_id"));
            map.put("server_name", params.getString("server_name"));
            map.put("role_id", params.getString("role_id"));
            map.put("role_name", params.getString("role_name"));
            map.put("role_level", params.getString("role_level"));
            map.put("create_time", params.getString("create_time"));
            // promote_id repeats the channel value stored under "channel".
            map.put("promote_id", AppInfo.getChannel(activity));
            // sign has to be put after every other field. buildSign covers only what is in the map
            // at that moment, and it skips the "sign" key itself, so the stored signature never
            // feeds into its own value.
            map.put("sign", buildSign(activity, map));
            // The endpoint path is appended straight onto ServerConfig.serverUrl, so that base
            // needs its trailing slash for the two parts to join into one path.
            task.executeOnExecutor(executor, new String[]{ServerConfig.serverUrl + "data/level", buildQuery(map)});
        } catch (Exception e) {
            e.printStackTrace();
            Log.d("WebAPI", e.getMessage());
        }
    }

    public void reportLogin(Activity activity, JSONObject params, ResultCallback2 callback) {
        try {
            AsyncTask task = new HttpPostTask(activity, "", false, callback);
            Map map = new HashMap();
            map.put("app_id", AppInfo.getAppIdFromManifest(activity));
            map.put("user_id", params.getString("user_id"));
            map.put("imei", DeviceInfo.getInstance().getDeviceId(activity));
            map.put("channel", AppInfo.getChannel(activity));
            map.put("gateway", params.getString("server_id"));
            map.put("gamename", activity.getPackageName());
            map.put("server_id", params.getString("server_id"));
            map.put("server_name", params.getString("server_name"));
            map.put("role_id", params.getString("role_id"));
            map.put("role_name", params.getString("role_name"));
            map.put("role_level", params.getString("role_level"));
            // login_time comes from the device clock at the moment of the call, not from params,
            // so it is signed along with the other fields.
            map.put("login_time", UiUtil.formatTime(System.currentTimeMillis(), null));
            map.put("promote_id", AppInfo.getChannel(activity));
            map.put("sign", buildSign(activity, map));
            task.executeOnExecutor(executor, new String[]{ServerConfig.serverUrl + "data/login", buildQuery(map)});
        } catch (Exception e) {
            e.printStackTrace();
            Log.d("WebAPI", e.getMessage());
        }
    }

    /**
     * The caller's map is sent as given, with no sign added here, so any fields and signature the
     * endpoint needs must already be in it. A message is looked up, but showDialog is false, so it
     * is never displayed.
     */
    public void fetchUserInfo(Activity activity, Map<String, String> map, ResultCallback2 callback) {
        try {
            new HttpPostTask(activity, ResourceHelper.getInstance().getStringResource(activity, "huanyu_str_info"), false, callback).executeOnExecutor(executor, new String[]{ServerConfig.serverUrl + "user/me", buildQuery(map)});
        } catch (Exception e) {
            e.printStackTrace();
            Log.d("WebAPI", e.getMessage());
        }
    }

    /**
     * Sends the JSONObject's text form as the body with no sign or URL encoding. A null params
     * becomes the body "0" in doInBackground.
     */
    public void postRawUrl(Activity activity, String url, JSONObject params, ResultCallback2 callback) {
        try {
            new HttpPostTask(activity, "", false, callback).executeOnExecutor(executor, new String[]{url, params == null ? null : params.toString()});
        } catch (Exception e) {
            e.printStackTrace();
            Log.d("WebAPI", e.getMessage());
        }
    }

    /**
     * Builds exactly the same request as postRawUrl: same task settings, same body, same single
     * Accept header.
     */
    public void postRawJsonUrl(Activity activity, String url, JSONObject params, ResultCallback2 callback) {
        try {
            new HttpPostTask(activity, "", false, callback).executeOnExecutor(executor, new String[]{url, params == null ? null : params.toString()});
        } catch (Exception e) {
            e.printStackTrace();
            Log.d("WebAPI", e.getMessage());
        }
    }

    /**
     * The access token comes from the shared SdkConfig rather than a parameter, so it has to be
     * set before this call. A null token is left out of both the sign and the query.
     */
    public void bindPhone(Activity activity, String phone, String code, ResultCallback2 callback) {
        try {
            AsyncTask task = new HttpPostTask(activity, ResourceHelper.getInstance().getStringResource(activity, "huanyu_str_info"), true, callback);
            Map map = new HashMap();
            map.put("phone", phone);
            map.put("access_token", SdkConfig.getInstance().accessToken);
            map.put("code", code);
            map.put("sign", buildSign(activity, map));
            task.executeOnExecutor(executor, new String[]{ServerConfig.serverUrl + "personal/bindPhone", buildQuery(map)});
        } catch (Exception e) {
            e.printStackTrace();
            Log.d("WebAPI", e.getMessage());
        }
    }

    /**
     * If accessToken is null, both buildSign and buildQuery skip it, leaving only sign in the
     * body.
     */
    public void fetchPersonalConfig(Activity activity, String accessToken, ResultCallback2 callback) {
        try {
            AsyncTask task = new HttpPostTask(activity, "", false, callback);
            Map map = new HashMap();
            map.put("access_token", accessToken);
            map.put("sign", buildSign(activity, map));
            task.executeOnExecutor(executor, new String[]{ServerConfig.serverUrl + "personal/config", buildQuery(map)});
        } catch (Exception e) {
            e.printStackTrace();
            Log.d("WebAPI", e.getMessage());
        }
    }

    public void resetPasswordByEmail(Activity activity, String email, String newPassword, String code, ResultCallback2 callback) {
        try {
            AsyncTask task = new HttpPostTask(activity, ResourceHelper.getInstance().getStringResource(activity, "huanyu_str_verifying"), true, callback);
            Map map = new HashMap();
            map.put("email", email);
            // newpwd2 is the confirmation field and is filled with the same password, so the two
            // always match.
            map.put("newpwd", newPassword);
            map.put("newpwd2", newPassword);
            map.put("code", code);
            map.put("sign", buildSign(activity, map));
            task.executeOnExecutor(executor, new String[]{ServerConfig.serverUrl + "personal/findPwdForEmail", buildQuery(map)});
        } catch (Exception e) {
            e.printStackTrace();
            Log.d("WebAPI", e.getMessage());
        }
    }

    /**
     * Same request as resetPasswordByEmail, with phone in place of email and its own endpoint.
     */
    public void resetPasswordByPhone(Activity activity, String phone, String newPassword, String code, ResultCallback2 callback) {
        try {
            AsyncTask task = new HttpPostTask(activity, ResourceHelper.getInstance().getStringResource(activity, "huanyu_str_verifying"), true, callback);
            Map map = new HashMap();
            map.put("phone", phone);
            map.put("newpwd", newPassword);
            map.put("newpwd2", newPassword);
            map.put("code", code);
            map.put("sign", buildSign(activity, map));
            task.executeOnExecutor(executor, new String[]{ServerConfig.serverUrl + "personal/findPwdForPhone", buildQuery(map)});
        } catch (Exception e) {
            e.printStackTrace();
            Log.d("WebAPI", e.getMessage());
        }
    }

    /**
     * Signs app_id and the caller's uuid; the callback gets the raw response text with no parsing
     * here.
     */
    public void fetchCaptchaImage(Activity activity, String uuid, ResultCallback2 callback) {
        try {
            AsyncTask task = new HttpPostTask(activity, ResourceHelper.getInstance().getStringResource(activity, "huanyu_start_to_getcode"), true, callback);
            Map map = new HashMap();
            map.put("app_id", AppInfo.getAppIdFromManifest(activity));
            map.put("uuid", uuid);
            map.put("sign", buildSign(activity, map));
            task.executeOnExecutor(executor, new String[]{ServerConfig.serverUrl + "oauth2/getCodeImage", buildQuery(map)});
        } catch (Exception e) {
            e.printStackTrace();
            Log.d("WebAPI", e.getMessage());
        }
    }

    /**
     * type is passed through unchanged and is covered by the sign along with email and app_id.
     */
    public void sendEmailCode(Activity activity, String email, String type, ResultCallback2 callback) {
        try {
            AsyncTask task = new HttpPostTask(activity, ResourceHelper.getInstance().getStringResource(activity, "huanyu_str_info"), true, callback);
            Map map = new HashMap();
            map.put("email", email);
            map.put("type", type);
            map.put("app_id", AppInfo.getAppIdFromManifest(activity));
            map.put("sign", buildSign(activity, map));
            task.executeOnExecutor(executor, new String[]{ServerConfig.serverUrl + "personal/sendEmail", buildQuery(map)});
        } catch (Exception e) {
            e.printStackTrace();
            Log.d("WebAPI", e.getMessage());
        }
    }

    public void sendSmsCode(Activity activity, String phone, String type, String captcha, String uuid, ResultCallback2 callback) {
        try {
            AsyncTask task = new HttpPostTask(activity, ResourceHelper.getInstance().getStringResource(activity, "huanyu_str_info"), true, callback);
            Map map = new HashMap();
            map.put("phone", phone);
            map.put("type", type);
            map.put("app_id", AppInfo.getAppIdFromManifest(activity));
            // captcha and uuid are added only when non-empty, so a blank value appears in neither
            // the sign nor the query, exactly as if it had not been given.
            if (captcha != null) {
                if (!captcha.equals("")) {
                    map.put("captcha", captcha);
                }
            }
            if (uuid != null) {
                if (!uuid.equals("")) {
                    map.put("uuid", uuid);
                }
            }
            map.put("sign", buildSign(activity, map));
            task.executeOnExecutor(executor, new String[]{ServerConfig.serverUrl + "personal/sendSmsV2", buildQuery(map)});
        } catch (Exception e) {
            e.printStackTrace();
            Log.d("WebAPI", e.getMessage());
        }
    }

    /**
     * A null accessToken drops out of both the sign and the body, leaving app_id and sign.
     */
    public void refreshAccessToken(Activity activity, String accessToken, ResultCallback2 callback) {
        try {
            AsyncTask task = new HttpPostTask(activity, "", false, callback);
            Map map = new HashMap();
            map.put("app_id", AppInfo.getAppIdFromManifest(activity));
            map.put("access_token", accessToken);
            map.put("sign", buildSign(activity, map));
            task.executeOnExecutor(executor, new String[]{ServerConfig.serverUrl + "oauth2/refreshAccessToken", buildQuery(map)});
        } catch (Exception e) {
            e.printStackTrace();
            Log.d("WebAPI", e.getMessage());
        }
    }

    /**
     * Unlike the other request methods, this one has no try/catch, so an exception while building
     * the task, for example from getStringResource, reaches the caller. The map is sent unsigned,
     * as given.
     */
    public void bbsLogin(Activity activity, Map<String, String> map, ResultCallback2 callback) {
        new HttpPostTask(activity, ResourceHelper.getInstance().getStringResource(activity, "huanyu_str_verifying"), true, callback).executeOnExecutor(executor, new String[]{ServerConfig.serverUrl + "oauth2/bbsLogin", buildQuery(map)});
    }

    /**
     * Fetches picUrl with GET into the sjsdk folder under the files directory, on a thread of its
     * own outside the executor and with no callback. The body is first written to saveFileName
     * plus ".temp" and then passed to FileCopier.copyFile with the final path.
     */
    public void downloadPicture(final String picUrl, final String saveFileName) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                String fileNameTemp = saveFileName + ".temp";
                // The directory comes from SdkConfig's currentActivity, which has to be set before
                // this thread runs.
                String dir = SdkConfig.getInstance().currentActivity.getFilesDir() + "/sjsdk";
                // An existing temp file ends the call. After a success the temp file is kept, so a
                // picture already fetched is not downloaded again, and a second call also returns
                // here once the first has created the file.
                if (new File(dir, fileNameTemp).exists()) {
                    return;
                }
                try {
                    HttpURLConnection conn = (HttpURLConnection) new URL(picUrl).openConnection();
                    conn.setRequestMethod("GET");
                    // Only a connect timeout of 10 seconds is set; nothing here limits how long
                    // the reads may wait.
                    conn.setConnectTimeout(10000);
                    conn.connect();
                    int code = conn.getResponseCode();
                    Log.d("kxd", "--------------- picUrl = " + picUrl + ", code = " + code);
                    // Any status other than 200 only logs and leaves no file behind, so a later
                    // call will try again.
                    if (code == HttpURLConnection.HTTP_OK) {
                        InputStream is = conn.getInputStream();
                        File fileDir = new File(dir);
                        if (!fileDir.exists()) {
                            fileDir.mkdir();
                        }
                        File file = new File(fileDir, fileNameTemp);
                        FileOutputStream fos = new FileOutputStream(file);
                        // Copies the body in 1024-byte chunks, and once read returns -1 it closes
                        // both streams before copying to the final name.
                        byte[] bs = new byte[1024];
                        while (true) {
                            int len = is.read(bs);
                            if (len != -1) {
                                Log.d("kxd", "picUrl = " + picUrl + ", len = " + len);
                                fos.write(bs, 0, len);
                            } else {
                                fos.close();
                                is.close();
                                FileCopier.copyFile(dir + "/" + fileNameTemp, dir + "/" + saveFileName);
                                return;
                            }
                        }
                    }
                    Log.d("kxd", "pic 服务启发生错误");
                } catch (IOException e) {
                    e.printStackTrace();
                    // A part-written picture is not kept, so the next download starts afresh.
                    new File(dir, fileNameTemp).delete();
                    Log.d("kxd", "pic 网络连接错误");
                }
            }
        }).start();
    }

    // Hash of the app secret followed by the key/value pairs sorted by key, "sign" and null values
    // excluded
    public String buildSign(Activity activity, Map<String, String> map) {
        StringBuffer sb = new StringBuffer();
        // Example: the keys phone=123, app_id=7 and sign sort to app_id, phone, sign. sign is
        // skipped, giving "app_id7phone123", which is appended to the manifest's app secret before
        // Md5Util.md5Upper is applied. Values go in raw here, not URL-encoded as in buildQuery.
        List<String> keys = new ArrayList(map.keySet());
        Collections.sort(keys);
        for (String key : keys) {
            // An empty-string value is not skipped: its key still enters the string with nothing
            // after it.
            if (!"sign".equals(key) && map.get(key) != null) {
                sb.append(key);
                sb.append(map.get(key));
            }
        }
        return Md5Util.md5Upper(AppInfo.getAppSecretFromManifest(activity) + sb.toString());
    }

    /**
     * Only builds the address from the current ServerConfig.serverUrl; nothing is fetched here.
     */
    public String getFloatIconUrl() {
        return ServerConfig.serverUrl + "39login/images/float_normal.png";
    }

    /**
     * Sends the phone and its token with app_id, channel and device id, all signed, while the
     * verifying dialog is shown.
     */
    public void checkPhoneToken(Activity activity, String phone, String token, ResultCallback2 callback) {
        try {
            AsyncTask task = new HttpPostTask(activity, ResourceHelper.getInstance().getStringResource(activity, "huanyu_str_verifying"), true, callback);
            Map map = new HashMap();
            map.put("app_id", AppInfo.getAppIdFromManifest(activity));
            map.put("channel", AppInfo.getChannel(activity));
            map.put("imei", DeviceInfo.getInstance().getDeviceId(activity));
            map.put("phone", phone);
            map.put("token", token);
            map.put("sign", buildSign(activity, map));
            task.executeOnExecutor(executor, new String[]{ServerConfig.serverUrl + "internal/checkPhoneToken", buildQuery(map)});
        } catch (Exception e) {
            e.printStackTrace();
            Log.d("WebAPI", e.getMessage());
        }
    }

    public void checkPhoneIsBind(Activity activity, String phone, ResultCallback2 callback) {
        try {
            AsyncTask task = new HttpPostTask(activity, "", false, callback);
            Map map = new HashMap();
            map.put("app_id", AppInfo.getAppIdFromManifest(activity));
            map.put("channel", AppInfo.getChannel(activity));
            map.put("imei", DeviceInfo.getInstance().getDeviceId(activity));
            // The phone number is sent under the key "username".
            map.put("username", phone);
            map.put("sign", buildSign(activity, map));
            task.executeOnExecutor(executor, new String[]{ServerConfig.serverUrl + "internal/checkPhoneIsBind", buildQuery(map)});
        } catch (Exception e) {
            e.printStackTrace();
            Log.d("WebAPI", e.getMessage());
        }
    }

    /**
     * Queries by order_id alone beside app_id, with the verifying dialog shown until the answer
     * arrives.
     */
    public void checkPayOrder(Activity activity, String orderId, ResultCallback2 callback) {
        try {
            AsyncTask task = new HttpPostTask(activity, ResourceHelper.getInstance().getStringResource(activity, "huanyu_str_verifying"), true, callback);
            Map map = new HashMap();
            map.put("app_id", AppInfo.getAppIdFromManifest(activity));
            map.put("order_id", orderId);
            map.put("sign", buildSign(activity, map));
            task.executeOnExecutor(executor, new String[]{ServerConfig.serverUrl + "pay/unifiedCheck", buildQuery(map)});
        } catch (Exception e) {
            e.printStackTrace();
            Log.d("WebAPI", e.getMessage());
        }
    }

    public void checkVersion(Activity activity, ResultCallback2 callback) {
        try {
            // showDialog is true but the message is empty, so the dialog is shown with no message
            // of its own.
            AsyncTask task = new HttpPostTask(activity, "", true, callback);
            Map map = new HashMap();
            map.put("app_id", AppInfo.getAppIdFromManifest(activity));
            map.put("promote_id", AppInfo.getChannel(activity));
            map.put("version", AppInfo.getVersionName(activity));
            map.put("sign", buildSign(activity, map));
            task.executeOnExecutor(executor, new String[]{ServerConfig.serverUrl + "internal/checkVersion", buildQuery(map)});
        } catch (Exception e) {
            e.printStackTrace();
            Log.d("WebAPI", e.getMessage());
        }
    }

    /**
     * Each argument goes in under its own key, and null ones drop out of both the sign and the
     * query. serverId fills both gateway and server_id, and the channel fills both promote_id and
     * channel.
     */
    public void createOrder(Activity activity, String accessToken, String userId, String productName, String productId, String account, String appOrderId, String serverId, String orderType, String extra, String extend, String roleId, String roleName, ResultCallback2 callback) {
        try {
            AsyncTask task = new HttpPostTask(activity, ResourceHelper.getInstance().getStringResource(activity, "huanyu_str_createorder"), true, callback);
            Map map = new HashMap();
            map.put("app_id", AppInfo.getAppIdFromManifest(activity));
            map.put("promote_id", AppInfo.getChannel(activity));
            map.put("access_token", accessToken);
            map.put("user_id", userId);
            map.put("product_name", productName);
            map.put("product_id", productId);
            map.put("account", account);
            map.put("app_order_id", appOrderId);
            map.put("app_name", SdkManager.getInstance().getAppName(activity));
            map.put("gamename", activity.getPackageName());
            map.put("gateway", serverId);
            map.put("channel", AppInfo.getChannel(activity));
            // platform and version are fixed literals, not read from the app or the device.
            map.put("platform", "android");
            map.put("order_type", orderType);
            map.put("extra", extra);
            map.put("extend", extend);
            map.put("version", "5.1.4");
            map.put("imei", DeviceInfo.getInstance().getDeviceId(activity));
            map.put("server_id", serverId);
            map.put("role_id", roleId);
            map.put("role_name", roleName);
            map.put("sign", buildSign(activity, map));
            task.executeOnExecutor(executor, new String[]{ServerConfig.serverUrl + "PayMulti/createOrder", buildQuery(map)});
        } catch (Exception e) {
            e.printStackTrace();
            Log.d("WebAPI", e.getMessage());
        }
    }

    /**
     * Builds the same fields as uploadRoleLevel, with the same missing-key rule, and posts them to
     * data/create_role.
     */
    public void reportCreateRole(Activity activity, JSONObject params, ResultCallback2 callback) {
        try {
            AsyncTask task = new HttpPostTask(activity, "", false, callback);
            Map map = new HashMap();
            map.put("app_id", AppInfo.getAppIdFromManifest(activity));
            map.put("user_id", params.getString("user_id"));
            map.put("imei", DeviceInfo.getInstance().getDeviceId(activity));
            map.put("channel", AppInfo.getChannel(activity));
            map.put("gateway", params.getString("server_id"));
            map.put("gamename", activity.getPackageName());
            map.put("server_id", params.getString("server_id"));
            map.put("server_name", params.getString("server_name"));
            map.put("role_id", params.getString("role_id"));
            map.put("role_name", params.getString("role_name"));
            map.put("role_level", params.getString("role_level"));
            map.put("create_time", params.getString("create_time"));
            map.put("promote_id", AppInfo.getChannel(activity));
            map.put("sign", buildSign(activity, map));
            task.executeOnExecutor(executor, new String[]{ServerConfig.serverUrl + "data/create_role", buildQuery(map)});
        } catch (Exception e) {
            e.printStackTrace();
            Log.d("WebAPI", e.getMessage());
        }
    }

    /**
     * user_id comes from SdkConfig. When it is null, buildSign and buildQuery both leave it out,
     * which ends up the same as the explicit check in requestQuickVerification.
     */
    public void requestPhoneBindPopup(Activity activity, String action, ResultCallback2 callback) {
        try {
            AsyncTask task = new HttpPostTask(activity, "", false, callback);
            Map map = new HashMap();
            map.put("app_id", AppInfo.getAppIdFromManifest(activity));
            map.put("user_id", SdkConfig.getInstance().userId);
            map.put("device_id", DeviceInfo.getInstance().getDeviceId(activity));
            map.put("bundle_id", AppInfo.getPackageName(activity));
            map.put("action", action);
            map.put("promote_id", AppInfo.getChannel(activity));
            map.put("sign", buildSign(activity, map));
            task.executeOnExecutor(executor, new String[]{ServerConfig.serverUrl + "data/phone_bind_popup", buildQuery(map)});
        } catch (Exception e) {
            e.printStackTrace();
            Log.d("WebAPI", e.getMessage());
        }
    }

    public void requestQuickVerification(Activity activity, String action, ResultCallback2 callback) {
        try {
            AsyncTask task = new HttpPostTask(activity, "", false, callback);
            Map map = new HashMap();
            map.put("app_id", AppInfo.getAppIdFromManifest(activity));
            if (SdkConfig.getInstance().userId != null) {
                map.put("user_id", SdkConfig.getInstance().userId);
            }
            map.put("device_id", DeviceInfo.getInstance().getDeviceId(activity));
            map.put("bundle_id", AppInfo.getPackageName(activity));
            map.put("action", action);
            map.put("promote_id", AppInfo.getChannel(activity));
            map.put("sign", buildSign(activity, map));
            task.executeOnExecutor(executor, new String[]{ServerConfig.serverUrl + "data/quick_verification", buildQuery(map)});
        } catch (Exception e) {
            e.printStackTrace();
            Log.d("WebAPI", e.getMessage());
        }
    }

    /**
     * Sends the caller's map unsigned to any URL. An empty map gives an empty body, not "0",
     * because buildQuery returns an empty string rather than null.
     */
    public void postToUrlWithParams(Activity activity, String url, Map<String, String> params, ResultCallback2 callback) {
        try {
            new HttpPostTask(activity, "", false, callback).executeOnExecutor(executor, new String[]{url, buildQuery(params)});
        } catch (Exception e) {
            e.printStackTrace();
            Log.d("WebAPI", e.getMessage());
        }
    }

    /**
     * Signs app_id, channel, device id and phone, and shows the get-code dialog while waiting.
     */
    public void sendSms(Activity activity, String phone, ResultCallback2 callback) {
        try {
            AsyncTask task = new HttpPostTask(activity, ResourceHelper.getInstance().getStringResource(activity, "huanyu_start_to_getcode"), true, callback);
            Map map = new HashMap();
            map.put("app_id", AppInfo.getAppIdFromManifest(activity));
            map.put("channel", AppInfo.getChannel(activity));
            map.put("imei", DeviceInfo.getInstance().getDeviceId(activity));
            map.put("phone", phone);
            map.put("sign", buildSign(activity, map));
            task.executeOnExecutor(executor, new String[]{ServerConfig.serverUrl + "internal/sendSms", buildQuery(map)});
        } catch (Exception e) {
            e.printStackTrace();
            Log.d("WebAPI", e.getMessage());
        }
    }

    /**
     * Uses the serverUrl argument as the base instead of ServerConfig.serverUrl, so the caller
     * decides which server answers; it needs the same trailing slash.
     */
    public void fetchInternalConfig(Activity activity, String serverUrl, ResultCallback2 callback) {
        try {
            AsyncTask task = new HttpPostTask(activity, ResourceHelper.getInstance().getStringResource(activity, "huanyu_str_initing"), true, callback);
            Map map = new HashMap();
            map.put("app_id", AppInfo.getAppIdFromManifest(activity));
            map.put("channel", AppInfo.getChannel(activity));
            map.put("imei", DeviceInfo.getInstance().getDeviceId(activity));
            map.put("promote_id", AppInfo.getChannel(activity));
            map.put("sign", buildSign(activity, map));
            task.executeOnExecutor(executor, new String[]{serverUrl + "internal/config", buildQuery(map)});
        } catch (Exception e) {
            e.printStackTrace();
            Log.d("WebAPI", e.getMessage());
        }
    }

    public void fetchRandomMember(Activity activity, ResultCallback2 callback) {
        try {
            AsyncTask task = new HttpPostTask(activity, ResourceHelper.getInstance().getStringResource(activity, "huanyu_start_to_getaccount"), true, callback);
            Map map = new HashMap();
            map.put("app_id", AppInfo.getAppIdFromManifest(activity));
            // timestamp is whole seconds from the device clock, for example 12345 ms gives "12",
            // and it is covered by the sign.
            map.put("timestamp", (System.currentTimeMillis() / 1000) + "");
            map.put("sign", buildSign(activity, map));
            task.executeOnExecutor(executor, new String[]{ServerConfig.serverUrl + "Oauth2/randomMember", buildQuery(map)});
        } catch (Exception e) {
            e.printStackTrace();
            Log.d("WebAPI", e.getMessage());
        }
    }

    public void verifyIdentity(Activity activity, String accessToken, String trueName, String identity, ResultCallback2 callback) {
        try {
            AsyncTask task = new HttpPostTask(activity, ResourceHelper.getInstance().getStringResource(activity, "huanyu_str_verifying"), true, callback);
            Map map = new HashMap();
            map.put("access_token", accessToken);
            // trueName is sent under the key "name".
            map.put("name", trueName);
            map.put("identity", identity);
            map.put("app_id", AppInfo.getAppIdFromManifest(activity));
            map.put("sign", buildSign(activity, map));
            task.executeOnExecutor(executor, new String[]{ServerConfig.serverUrl + "user/identity", buildQuery(map)});
        } catch (Exception e) {
            e.printStackTrace();
            Log.d("WebAPI", e.getMessage());
        }
    }

    public void reportInstall(Activity activity, ResultCallback2 callback) {
        try {
            AsyncTask task = new HttpPostTask(activity, "", false, callback);
            Map map = new HashMap();
            map.put("app_id", AppInfo.getAppIdFromManifest(activity));
            map.put("imei", DeviceInfo.getInstance().getDeviceId(activity));
            // idfa is an empty string rather than null, so its key is kept in both the sign and
            // the query. Build.MODEL and Build.VERSION.RELEASE describe the device.
            map.put("idfa", "");
            map.put("channel", AppInfo.getChannel(activity));
            map.put("model", Build.MODEL);
            map.put("os", Build.VERSION.RELEASE);
            map.put("platform", "android");
            map.put("gamename", activity.getPackageName());
            map.put("promote_id", AppInfo.getChannel(activity));
            map.put("sign", buildSign(activity, map));
            task.executeOnExecutor(executor, new String[]{ServerConfig.serverUrl + "data/install", buildQuery(map)});
        } catch (Exception e) {
            e.printStackTrace();
            Log.d("WebAPI", e.getMessage());
        }
    }

    /**
     * Signs app_id and the number sent as "phone", with no dialog.
     */
    public void checkMobile(Activity activity, String mobile, ResultCallback2 callback) {
        try {
            AsyncTask task = new HttpPostTask(activity, "", false, callback);
            Map map = new HashMap();
            map.put("app_id", AppInfo.getAppIdFromManifest(activity));
            map.put("phone", mobile);
            map.put("sign", buildSign(activity, map));
            task.executeOnExecutor(executor, new String[]{ServerConfig.serverUrl + "oauth2/checkMobile", buildQuery(map)});
        } catch (Exception e) {
            e.printStackTrace();
            Log.d("WebAPI", e.getMessage());
        }
    }

    /**
     * Only builds the address from the current ServerConfig.serverUrl.
     */
    public String getImageUrlX() {
        return ServerConfig.serverUrl + "39login/images/x/1_03.png";
    }

    /**
     * The caller's map is sent unsigned, so the caller supplies every field and any sign the
     * endpoint expects.
     */
    public void login(Activity activity, Map<String, String> map, ResultCallback2 callback) {
        try {
            new HttpPostTask(activity, ResourceHelper.getInstance().getStringResource(activity, "huanyu_start_to_login"), true, callback).executeOnExecutor(executor, new String[]{ServerConfig.serverUrl + "oauth2/login", buildQuery(map)});
        } catch (Exception e) {
            e.printStackTrace();
            Log.d("WebAPI", e.getMessage());
        }
    }

    public void logout(Activity activity, String userId, ResultCallback2 callback) {
        try {
            AsyncTask task = new HttpPostTask(activity, "", false, callback);
            Map map = new HashMap();
            // userId is sent under the key "username".
            map.put("username", userId);
            map.put("app_id", AppInfo.getAppIdFromManifest(activity));
            map.put("sign", buildSign(activity, map));
            task.executeOnExecutor(executor, new String[]{ServerConfig.serverUrl + "oauth2/logout", buildQuery(map)});
        } catch (Exception e) {
            e.printStackTrace();
            Log.d("WebAPI", e.getMessage());
        }
    }

    /**
     * Same rule as login: the map is posted as given, with the login dialog shown.
     */
    public void mobileVerifyCodeLogin(Activity activity, Map<String, String> map, ResultCallback2 callback) {
        try {
            new HttpPostTask(activity, ResourceHelper.getInstance().getStringResource(activity, "huanyu_start_to_login"), true, callback).executeOnExecutor(executor, new String[]{ServerConfig.serverUrl + "oauth2/mobileVerifyCodeLogin", buildQuery(map)});
        } catch (Exception e) {
            e.printStackTrace();
            Log.d("WebAPI", e.getMessage());
        }
    }

    public String getImageUrlY() {
        return ServerConfig.serverUrl + "39login/images/y/1_03.png";
    }

    /**
     * Same rule as login: the map is posted as given, with the register dialog shown.
     */
    public void register(Activity activity, Map<String, String> map, ResultCallback2 callback) {
        try {
            new HttpPostTask(activity, ResourceHelper.getInstance().getStringResource(activity, "huanyu_start_to_register"), true, callback).executeOnExecutor(executor, new String[]{ServerConfig.serverUrl + "oauth2/register", buildQuery(map)});
        } catch (Exception e) {
            e.printStackTrace();
            Log.d("WebAPI", e.getMessage());
        }
    }

    public void sendMobileVerifyCode(Activity activity, String mobile, String captcha, String uuid, ResultCallback2 callback) {
        try {
            AsyncTask task = new HttpPostTask(activity, ResourceHelper.getInstance().getStringResource(activity, "huanyu_start_to_getcode"), true, callback);
            Map map = new HashMap();
            map.put("app_id", AppInfo.getAppIdFromManifest(activity));
            map.put("imei", DeviceInfo.getInstance().getDeviceId(activity));
            map.put("phone", mobile);
            // sms_type is a fixed value, and captcha and uuid follow the same non-empty rule as in
            // sendSmsCode.
            map.put("sms_type", "phone_quick_login");
            if (captcha != null) {
                if (!captcha.equals("")) {
                    map.put("captcha", captcha);
                }
            }
            if (uuid != null) {
                if (!uuid.equals("")) {
                    map.put("uuid", uuid);
                }
            }
            map.put("sign", buildSign(activity, map));
            task.executeOnExecutor(executor, new String[]{ServerConfig.serverUrl + "oauth2/sendMobileVerifyCodeV2", buildQuery(map)});
        } catch (Exception e) {
            e.printStackTrace();
            Log.d("WebAPI", e.getMessage());
        }
    }
}
