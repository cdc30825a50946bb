/*
 * Hosts the server's forgot-password web page in a WebView and links it to native phone features.
 * The constructor inflates the layout, wires the close and in-page back buttons, configures the
 * WebView, loads the page and exposes this object to page scripts under the name android. The
 * WebViewClient sends QQ and tel: links to outside apps. The WebChromeClient shows the back button
 * once a load completes and history exists. Page scripts call startCallPhone, startTitle and
 * startLoginOut, and onRequestPermissionsResult reuses the number startCallPhone saved in phone
 * when the code-39 CALL_PHONE request is granted.
 */
package app.findpassword;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.webkit.JavascriptInterface;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebSettings.PluginState;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.TextView;

import com.huanyu.views.activitys.ContainerActivity;

import org.json.JSONException;
import org.json.JSONObject;

import app.callback.LoginView;

import app.common.ServerConfig;
import app.common.UiUtil;
import androidx.core.content.PermissionChecker;
import androidx.core.app.ActivityCompat;
import app.util.ClickGuard;
import app.util.ResourceHelper;

@SuppressLint("JavascriptInterface")
public class FindPwdWebPage implements LoginView{

	private ContainerActivity activity;
	private TextView titleView;
	private Button closeButton;
	private Button backButton;
	private WebView webView;
	/**
	 * Last number received by startCallPhone, kept so the call can still be placed after the
	 * permission result arrives later.
	 */
	private String phone;

	/**
	 * Passed whole to the permission request; index 0 is the entry checked before dialing.
	 */
	private String[] callPermissions = {
			Manifest.permission.CALL_PHONE
	};

	public FindPwdWebPage(ContainerActivity act,  Bundle savedInstanceState){

		this.activity = act;

		this.activity.setContentView(this.getResourceId("huanyu_find_pwd_view", "layout"));
		titleView = this.activity.findViewById(getResourceId("huanyu_find_pwd_title", "id"));

		closeButton = this.activity.findViewById(getResourceId("huanyu_find_pwd_close", "id"));
		ClickGuard.setThrottledClickListener(closeButton, new Runnable() {
			@Override
			public void run() {
				activity.finish();
			}
		}, false);

		backButton = this.activity.findViewById(getResourceId("huanyu_find_pwd_bt_back", "id"));
		ClickGuard.setThrottledClickListener(backButton, new Runnable() {

			@Override
			public void run() {
				// Steps back only inside the WebView history and does nothing when there is none.
				if (webView.canGoBack()) {
					webView.goBack();
				}
			}
		}, false);
		// Stays hidden until onProgressChanged finds history after a completed load.
		backButton.setVisibility(View.INVISIBLE);
		webView = this.activity.findViewById(getResourceId("huanyu_find_pwd_webview", "id"));
		webView.getSettings().setJavaScriptEnabled(true);
		webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
		webView.getSettings().setSupportMultipleWindows(true);
		webView.setWebViewClient(new WebViewClient());
		webView.setWebChromeClient(new WebChromeClient());

		// The path is appended with no separator, e.g. a serverUrl ending in "/" yields
		// ".../center/forgetpassword".
		webView.loadUrl(ServerConfig.serverUrl+ "center/forgetpassword");

		webView.setWebViewClient(new WebViewClient() 
		{
			@Override
			public void onPageFinished(WebView view, String url) 
			{
				super.onPageFinished(view, url);
				Log.i("kxd", "setWebViewClient onPageFinished");
			}

			public boolean shouldOverrideUrlLoading(WebView view, String url) 
			{
				Log.i("kxd", "setWebViewClient shouldOverrideUrlLoading == url : " + url);

				// QQ schemes never load in the WebView: true is returned whether or not the app is
				// present.
				if(url.startsWith("mqqwpa:") || url.startsWith("mqq:") || url.startsWith("mqqapi:")) //判断是否跳转到QQ
				{
					boolean isInstallQQ = isIntentAvailable(activity, "mqq://");
					if (isInstallQQ){
						Log.d("kxd", "QQ installed");
						Intent intent = new Intent();
						intent.setAction(Intent.ACTION_VIEW);
						intent.setData(Uri.parse(url));
						activity.startActivity(intent);
						return true;
					}
					else
					{
						Log.d("kxd", "QQ not installed");
						UiUtil.showToast(activity, "请先安装QQ客户端!", 2, 3);
						return true;
					}
				}

				// tel: links open the dialer with the number filled in; ACTION_DIAL needs no
				// CALL_PHONE permission, unlike the direct call in startCallPhone.
				if (url.startsWith("tel:"))
				{
					Intent intent = new Intent();
					intent.setAction(Intent.ACTION_DIAL);
					intent.setData(Uri.parse(url));
					activity.startActivity(intent);
					return true;
				}

				// Every other URL gets the default WebViewClient handling.
				return super.shouldOverrideUrlLoading(view, url);
			}
			
		});

		webView.setWebChromeClient(new WebChromeClient() 
		{
			@Override
			public void onProgressChanged(WebView view, int newProgress) 
			{
				super.onProgressChanged(view, newProgress);
				// Checked only at 100 so the button matches the history after each finished load,
				// e.g. visible after moving from the first page to a second.
				if(newProgress == 100)
				{		            
					if(webView.canGoBack())
			        {  
						backButton.setVisibility(View.VISIBLE);
			        } 
					else 
					{  
						backButton.setVisibility(View.INVISIBLE); 
			        } 
				}
			}
			
			@Override
			public void onHideCustomView() 
			{
				// 退出全屏显示
				Log.i("kxd", "setWebChromeClient onHideCustomView");
			}

			@Override
			public void onShowCustomView(View view,CustomViewCallback callback) 
			{
				// 全屏播放的方法
				Log.i("kxd", "setWebChromeClient onShowCustomView");
			}
			
			@Override
			public boolean onJsAlert(WebView view, String url, String message, JsResult result)
			{
				// 支持alert的方法
				Log.i("kxd", "setWebChromeClient onJsAlert");
				return super.onJsAlert(null, url, message, result);
			}

			@Override
			public boolean onJsConfirm(WebView view, String url,
					String message, JsResult result) 
			{
				Log.i("kxd", "setWebChromeClient onJsConfirm");
		     	return super.onJsConfirm(view, url, message, result);
		     }
		});

		///JS设置
	    WebSettings settings = webView.getSettings();
	    settings.setJavaScriptEnabled(true);
        settings.setJavaScriptCanOpenWindowsAutomatically(true);
        settings.setAllowFileAccess(true);		//设置webview支持访问本地文件  
	    settings.setSupportZoom(true);    //支持缩放 
	    settings.setBuiltInZoomControls(true);  
	    settings.setUseWideViewPort(true);  //设置webview推荐使用的窗口
	    settings.setSupportMultipleWindows(false);
	    settings.setDomStorageEnabled(true);

	    settings.setGeolocationEnabled(true);
	    // Private app directories hold the web database and the stored geolocation permissions.
	    settings.setDatabasePath(this.activity.getDir("databases", Context.MODE_PRIVATE).getPath());
	    settings.setGeolocationDatabasePath(this.activity.getDir("geolocation", Context.MODE_PRIVATE).getPath());

	    settings.setPluginState(PluginState.ON_DEMAND);

	    // 监听JS对象.
	    webView.addJavascriptInterface(FindPwdWebPage.this, "android");
	}

	//判断是否安装某个软件
	private boolean isIntentAvailable(Context context, String urlScheme)
	{
		Uri schemeUri = Uri.parse(urlScheme);    //比如:paytm://
		Intent shareIntent = new Intent(Intent.ACTION_VIEW, schemeUri);
		PackageManager pm = context.getPackageManager();
		// resolveActivity returns null when no installed activity handles the scheme, so false
		// means nothing can open it.
		return shareIntent.resolveActivity(pm) != null;
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		
	}

	@Override
	public void onResume() {
		
	}

	@Override
	public void onDestroy() {
		
	}

	@Override
	public boolean onBackPressed() {
		// Returns true for every back press; onKeyDown is where this page finishes the host.
		return true;
	}

	public int getResourceId(String name, String type) {
		Resources resources = this.activity.getResources();
		return resources.getIdentifier(name, type, this.activity.getPackageName());
	}

	@SuppressLint("NewApi")
	protected void setImmersiveMode() {
		// Hides the status and navigation bars and lays content out behind them; IMMERSIVE keeps
		// the bars hidden until the user swipes from an edge.
		final int flag = View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
				| View.SYSTEM_UI_FLAG_FULLSCREEN
				| View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
				| View.SYSTEM_UI_FLAG_IMMERSIVE
				| View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
				| View.SYSTEM_UI_FLAG_LAYOUT_STABLE;

		this.activity.getWindow().getDecorView().setSystemUiVisibility(flag);
		this.activity.getWindow().addFlags(
				WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back finishes the host and returns false; every other key returns true.
		if (event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
			this.activity.finish();
			return false;
		}
		return true;
	}

	@Override
	public void onNewIntent(Intent intent) {
		
	}

	@JavascriptInterface
	public void startCallPhone(final String str){  //通话
		Log.d("kxd", "startCallPhone = " + str);
		// A page calls this on its bridge thread; the dialog and the window are changed on the UI thread.
		this.activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				try {
					// Text that is not JSON throws and is only logged; optString means a missing
					// phone key does not throw.
					JSONObject jsonObject = new JSONObject(str);
					phone = jsonObject.optString("phone");
					Dialog dialog = new AlertDialog.Builder(activity)
							.setMessage("即将拨打客服电话:" + jsonObject.optString("phone"))
							.setPositiveButton("确定", new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialogInterface, int i) {
									// The permission is checked at tap time. If it is missing, the
									// result arrives in onRequestPermissionsResult with code 39,
									// and the stored phone is dialed there.
									int result = PermissionChecker.checkSelfPermission(activity, callPermissions[0]);
									if (result != PackageManager.PERMISSION_GRANTED) {
										ActivityCompat.requestPermissions(activity, callPermissions, 39);
										Log.d("kxd", "acmesdk 1");
									}
									else {
										Log.d("kxd","acmesdk 2");
										Intent intent = new Intent();
										intent.setAction(Intent.ACTION_CALL);
										intent.setData(Uri.parse("tel:" + phone));
										activity.startActivity(intent);
									}
								}
							})
							.setNegativeButton("取消", new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int which) {
								}
							})
							.create();

					// NOT_FOCUSABLE keeps the dialog window from taking input focus while it is
					// shown.
					dialog.getWindow().setFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE, WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);
					dialog.show();

				} catch (JSONException e) {
					e.printStackTrace();
				}
				// Runs even when parsing failed and reapplies the full-screen flags after the
				// dialog appears.
				setImmersiveMode();
			}
		});
	}

	@JavascriptInterface
	public void startLoginOut(String str){  //退出
		Log.d("kxd", "startLoginOut = " + str);
		// Ends the host for any argument; the string is only logged.
		this.activity.finish();
	}

	@JavascriptInterface
	public void startTitle(final String json){  //更换Title
		Log.d("kxd", "title = " + json);
		this.activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				JSONObject jsonObject;
				try {
					jsonObject = new JSONObject(json);
					// getString throws when title is absent, so the old title stays and the error
					// is only logged.
					titleView.setText(jsonObject.getString("title"));
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		});
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		Log.e("kxd", "acmesdk requestCode = " + requestCode);
		// Only code 39, used by startCallPhone, is handled; other codes are ignored.
		switch(requestCode) {
			case 39:
				// Starts true only when results exist, so an empty array, as when the request is
				// interrupted, counts as denied.
				boolean grant = grantResults.length > 0;
				for(int grantResult : grantResults) {
					Log.d("kxd", "acmesdk grant = " + grantResults);
					// Any single denial fails the whole request, e.g. [GRANTED] dials and [DENIED]
					// shows the warning.
					if(grantResult != PackageManager.PERMISSION_GRANTED) {
						grant = false;
						break;
					}
				}

				if(grant) {
					Intent intent = new Intent();
					intent.setAction(Intent.ACTION_CALL);
					intent.setData(Uri.parse("tel:"+phone));
					activity.startActivity(intent);
				} else {
					// The warning text comes from a string resource looked up by name.
					UiUtil.showToast(activity, ResourceHelper.getInstance().getStringResource(activity, "huanyu_warning_permission_call_phone"), 3, 3);
				}
				break;
		}
	}
}
