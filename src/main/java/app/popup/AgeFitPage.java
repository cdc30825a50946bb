/*
 * Shows a full-screen web page inside the hosting container activity. The constructor inflates the
 * layout, hides the system bars, makes the close button finish the activity and loads the URL from
 * the activity's launch intent. The container passes lifecycle and key events through the
 * LoginView methods. Only resume and key-down do anything here: resume hides the bars again and
 * the back key closes the page.
 */
package app.popup;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.webkit.WebView;
import android.widget.Button;

import com.huanyu.views.activitys.ContainerActivity;

import app.callback.LoginView;
import app.util.ClickGuard;

public class AgeFitPage implements LoginView {
    private ContainerActivity activity;
    private WebView webView;
    private Button closeButton;


    public AgeFitPage(ContainerActivity activity, Bundle extras) {
        this.activity = activity;

        //内容加载到容器Activity中
        activity.setContentView(getResId("huanyu_age_tips_view", "layout"));
        applyFullscreen();

        //webView
        webView = activity.findViewById(getResId("huanyu_age_fit_webview", "id"));

        //点击关闭
        closeButton = activity.findViewById(getResId("huanyu_age_fit_close", "id"));
        ClickGuard.setThrottledClickListener(closeButton,new Runnable() {
            @Override
            public void run() {
                //关闭容器Activity
                activity.finish();
            }
        }, false);

        // The URL comes from the activity's own intent, not from the extras bundle passed in.
        // AgeTipsDialog puts it there under HUANYU_AGE_FIT_URL when its image is tapped.
        if (activity.getIntent() != null) {
            String url = activity.getIntent().getStringExtra("HUANYU_AGE_FIT_URL");
            webView.loadUrl(url);
        }
    }

    @Override
    public void onResume() {
        // Applied again on every resume, since the system can bring the bars back while the
        // activity is not in front.
        applyFullscreen();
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

    //ID获取
    public int getResId(String name, String type) {
        // Resolves resources by name at run time in the app's package; a name that does not exist
        // yields 0.
        return activity.getResources().getIdentifier(name, type, activity.getPackageName());
    }

    //隐藏底部导航栏
    @SuppressLint("NewApi")
    protected void applyFullscreen() {
        // IMMERSIVE keeps the hidden bars hidden when the user touches the screen. The LAYOUT
        // flags let content extend under the area the bars would use.
        int newVis = View.SYSTEM_UI_FLAG_IMMERSIVE
                | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                | View.SYSTEM_UI_FLAG_FULLSCREEN
                | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION;
        activity.getWindow().getDecorView().setSystemUiVisibility(newVis);
        activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Only the back key closes the page, and every key, back included, returns false.
        if (event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
            Log.d("kxd", "KEYCODE_BACK");
            activity.finish();
        }
        return false;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {

    }

    @Override
    public void onNewIntent(Intent intent) {

    }

}
