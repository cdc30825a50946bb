/*
 * Shows a real-name check screen inside a ContainerActivity and reports the outcome to the SDK's
 * login callback. The constructor loads the layout, reads the access token from the passed Bundle,
 * picks a logo by screen orientation and wires two buttons. Close reports failure and finishes the
 * activity. Confirm runs local checks on the name and ID number, then sends both with the token
 * through WebApi. Only a JSON reply whose success flag is true reports success and finishes the
 * activity; the LoginView hooks are otherwise left empty.
 */
package app.account;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.huanyu.views.activitys.ContainerActivity;
import com.huanyu.views.zdy.HYGameEditText;

import org.json.JSONException;
import org.json.JSONObject;

import app.common.SdkManager;
import app.common.UiUtil;
import app.callback.LoginView;
import app.callback.ResultCallback2;
import app.util.AppInfo;
import app.util.ClickGuard;
import app.util.ResourceHelper;
import app.util.WebApi;

public class RealNameView implements LoginView {
    /**
     * The token field is static, so each new instance replaces the token that every instance
     * reads.
     */
    private static String accessToken;
    private ContainerActivity activity;

    private TextView msgView;

    private HYGameEditText nameInput;
    private HYGameEditText idNumberInput;
    private Button closeButton;
    private Button confirmButton;

    /**
     * savedInstanceState must be non-null, because the token is read from it directly.
     * setContentView has to run before the findViewById calls, which would otherwise return null.
     */
    public RealNameView(ContainerActivity activity, Bundle savedInstanceState) {
        this.activity = activity;
        activity.setContentView(getResourceId("huanyu_smrz_view", "layout"));

        accessToken = savedInstanceState.getString("HYGame_AccessToken");

        ImageView imgView = activity.findViewById(getResourceId("huanyu_smrz_logo", "id"));
        if (AppInfo.isLandscape(activity)) {
            imgView.setImageBitmap(UiUtil.getLandscapeLogo());
        } else {
            imgView.setImageBitmap(UiUtil.getPortraitLogo());
        }

        msgView = activity.findViewById(getResourceId("huanyu_smrz_tv_msg", "id"));
        nameInput = activity.findViewById(getResourceId("huanyu_smrz_et_name", "id"));
        idNumberInput = activity.findViewById(getResourceId("huanyu_smrz_et_numbers", "id"));

        closeButton = activity.findViewById(getResourceId("huanyu_smrz_bt_close", "id"));

        ClickGuard.setThrottledClickListener(closeButton, new Runnable() {
            @Override
            public void run() {
                // Closing counts as a failed login: the callback gets -1002 and the floating view
                // is dismissed before the activity ends.
                SdkManager.getInstance().getLoginCallback().onFailed(-1002);
                SdkManager.getInstance().dismissFloatView();

                activity.finish();
            }
        }, false);

        confirmButton = activity.findViewById(getResourceId("huanyu_smrz_bt_confirm", "id"));
        ClickGuard.setThrottledClickListener(confirmButton, new Runnable() {
            @Override
            public void run() {
                verifyIdentity();
            }
        }, true);

        // The message area shows whatever getAntiMsg holds, turned into text with toString.
        msgView.setText(SdkManager.getInstance().getAntiMsg().toString());
    }

    /**
     * Checks stop at the first failure with a toast: an empty name, then an empty ID number, then
     * an ID number whose trimmed length is not 18. For example, 17 characters are refused before
     * any request is sent. Only the length of the ID number is checked here, not its characters.
     */
    private void verifyIdentity() {
        if (nameInput.getText().toString().trim().isEmpty()) {
            UiUtil.showToast(activity, "请输入姓名！", 2, 3);
            return;
        }

        if (idNumberInput.getText().toString().trim().isEmpty()) {
            UiUtil.showToast(activity, "请输入身份证号码！", 2, 3);
            return;
        }

        if (idNumberInput.getText().toString().trim().length() != 18) {
            UiUtil.showToast(activity, "身份证号码输入有误！", 2, 3);
            return;
        }

        // Both values are trimmed again, so the server gets the same text the checks saw, together
        // with the static token.
        WebApi.getInstance().verifyIdentity(activity, accessToken, nameInput.getText().toString().trim(), idNumberInput.getText().toString().trim(), new ResultCallback2() {
            @Override
            public void result(String response) {
                // A null response shows the host-error string resource, and the screen stays open
                // so the user can confirm again.
                if (response == null) {
                    UiUtil.showToast(activity, ResourceHelper.getInstance().getStringResource(activity, "huanyu_hosturl_error"), 2, 3);
                    return;
                }

                try {
                    JSONObject json = new JSONObject(response);
                    // A missing success key reads as false. Any reply without an explicit true
                    // shows the server's msg, which is empty if that key is absent.
                    if (json.optBoolean("success")) {
                        SdkManager.getInstance().getLoginCallback().onSuccess("success");
                        activity.finish();
                    } else {
                        UiUtil.showToast(activity, json.optString("msg"), 2, 3);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    UiUtil.showToast(activity, "json error", 2, 3);
                }
            }
        });
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {

    }

    @Override
    public void onResume() {

    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

    }

    @Override
    public void onDestroy() {

    }

    @Override
    public boolean onBackPressed() {
        return false;
    }

    @Override
    public void onNewIntent(Intent intent) {

    }

    /**
     * Looks up a resource by name and type in the activity's own package; getIdentifier returns 0
     * when no such resource exists.
     */
    public int getResourceId(String name, String type) {
        return activity.getResources().getIdentifier(name, type, activity.getPackageName());
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The back key is only logged here, and every key, back included, returns false.
        if (event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
            Log.d("kxd", "KEYCODE_BACK");
        }

        return false;
    }
}
