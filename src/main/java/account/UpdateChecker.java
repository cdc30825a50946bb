/*
 * Asks the web API whether an update exists. When the response reports success, it opens
 * ContainerActivity with function code 16 and the update's title, content and URL. Every other
 * outcome only tells the caller's AgreementCallback that the check is complete.
 */
package account;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.huanyu.views.activitys.ContainerActivity;

import org.json.JSONException;
import org.json.JSONObject;

import app.util.WebApi;
import app.callback.AgreementCallback;
import app.callback.ResultCallback2;

public class UpdateChecker {

    public static UpdateChecker instance;

    public static UpdateChecker getInstance() {
        if (instance == null) {
            instance = new UpdateChecker();
        }
        return instance;
    }

    /**
     * The callback is only ever told onComplete: on a null response, success false, or a parse
     * error. When an update is offered, ContainerActivity is started instead and the callback is
     * not called.
     */
    public void checkUpdate(final Activity activity, final AgreementCallback callback) {
        WebApi.getInstance().checkVersion(activity, new ResultCallback2() {
            @Override
            public void result(String res) {
                try {
                    if (res == null) {
                        callback.onComplete();
                        return;
                    }
                    JSONObject json = new JSONObject(res);
                    if (json.optBoolean("success")) {
                        // Missing title, content or update_url fall back to empty strings, so the
                        // activity always receives all three extras.
                        String title = json.optJSONObject("data").optString("title", "");
                        String content = json.optJSONObject("data").optString("content", "");
                        String updateUrl = json.optJSONObject("data").optString("update_url", "");
                        Intent intent = new Intent();
                        Bundle bundle = new Bundle();
                        bundle.putInt("FUNCTION_CODE", 16);
                        bundle.putString("title", title);
                        bundle.putString("content", content);
                        bundle.putString("update_url", updateUrl);
                        intent.putExtras(bundle);
                        intent.setClass(activity, ContainerActivity.class);
                        activity.startActivity(intent);
                        // Passing 0 for both animations starts the activity without a visible
                        // transition.
                        activity.overridePendingTransition(0, 0);
                    } else {
                        callback.onComplete();
                    }
                } catch (JSONException e) {
                    // A response that is not valid JSON is handled the same way as having no
                    // update.
                    callback.onComplete();
                }
            }
        });
    }

}
