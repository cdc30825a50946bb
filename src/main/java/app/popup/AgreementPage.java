/*
 * Shows an agreement page in the container activity: a titled WebView with JavaScript and
 * multi-window support, plus a close button that finishes the activity. The URL and title come
 * from the extras bundle passed to the constructor, so that bundle must be non-null. The lifecycle
 * callbacks are empty, and both back handling and key-down return true without closing anything.
 */
package app.popup;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.TextView;

import com.huanyu.views.activitys.ContainerActivity;

import app.callback.LoginView;
import app.util.ClickGuard;

/**
 * 协议展示类
 */
public class AgreementPage implements LoginView {
    private WebView webView;
    private ContainerActivity activity;
    private Button closeButton;

    public AgreementPage(ContainerActivity activity, Bundle extras) {
        this.activity = activity;

        //内容加载到容器Activity中
        activity.setContentView(getResId("huanyu_agreement_view", "layout"));

        //点击关闭
        closeButton = activity.findViewById(getResId("huanyu_argeement_close", "id"));
        // Throttled so that repeated quick taps do not call finish more than once in a burst.
        ClickGuard.setThrottledClickListener(closeButton,new Runnable() {
            @Override
            public void run() {
                //关闭容器Activity
                activity.finish();
            }
        }, false);

        //Web页面加载
        webView = activity.findViewById(getResId("huanyu_argeement_webview", "id"));

        //设置WebView属性，能够执行Javascript脚本,支持js
        webView.getSettings().setJavaScriptEnabled(true);
        //允许js自动打开新窗口
        webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
        //设置支持开启新窗口
        webView.getSettings().setSupportMultipleWindows(true);

        //默认本地WebView
        webView.setWebViewClient(new WebViewClient());

        webView.setWebChromeClient(new WebChromeClient());

        //取出URL
        String url = extras.getString("SJXY_URL");
        // Both values come from the constructor's extras bundle, not the activity's intent; a
        // missing key gives null.
        String title = extras.getString("SJXY_TITLE");

        Log.d("kxd", "SJXY_URL = " + url);

        TextView textView = activity.findViewById(getResId("huanyu_argeement_title", "id"));
        // A null title is shown as empty text.
        textView.setText(title);

        //如果url存在，加载url
        if (url != null) {
            // Loading starts only after the settings and clients above are set. The first page
            // therefore runs with JavaScript enabled, and because a WebViewClient is set, its
            // links open inside this WebView.
            webView.loadUrl(url);
        }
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
        return true;
    }

    //ID获取
    public int getResId(String name, String type) {
        // Looks resources up by name in the app's package; an unknown name returns 0.
        return activity.getResources().getIdentifier(name, type, activity.getPackageName());
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        return true;
    }


    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {

    }

    @Override
    public void onNewIntent(Intent intent) {

    }
}
