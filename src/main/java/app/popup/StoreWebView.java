/*
 * Opens the payment store page for one order inside a ContainerActivity. The constructor builds
 * the order URL from the server base and the order id, then either sends it through TransMsgSdk or
 * loads it in a JavaScript-enabled WebView. URLs with payment-app schemes are handed to external
 * apps, with an install prompt when the matching package is missing. The close button, the back
 * key and the page's closeWebView call all go through closeOrder. closeOrder asks PayOrder about
 * the order, shows the returned text, destroys the WebView and finishes the activity.
 */
package app.popup;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.Toast;

import account.PayOrder;
import app.common.ServerConfig;
import app.common.SdkConfig;
import app.common.UiUtil;
import app.util.AppInfo;
import app.util.ClickGuard;
import app.util.ResourceHelper;
import com.huanyu.views.activitys.ContainerActivity;
import transmsg.TransMsgSdk;
import app.callback.LoginView;
import app.callback.ResultCallback;

import java.util.Timer;
import java.util.TimerTask;

public class StoreWebView implements LoginView {
	/**
	 * The JS bridge and order callbacks read this field, not the constructor argument.
	 */
	private ContainerActivity activity = null;
	/**
	 * Read from the HYGame_Order_Id extra. If that extra is absent, the value is null and string
	 * concatenation puts the text "null" into the store URL.
	 */
	private String orderId;
	private WebView webView;
	private Button closeButton;
	
	@SuppressLint("JavascriptInterface")
	public StoreWebView(ContainerActivity act,final Bundle params) {
		activity = act;
		// The layout has to be set before the findViewById calls below, or they would return null.
		activity.setContentView(getResourceId("huanyu_function_view", "layout"));
		orderId = params.getString("HYGame_Order_Id");
		closeButton = act.findViewById(getResourceId("huanyu_function_bt_close", "id"));
        // The close button ends the screen through closeOrder, so the order is checked before the
        // activity finishes.
        ClickGuard.setThrottledClickListener(closeButton, new Runnable() {
           @Override
           public void run() {
              closeOrder(orderId);
           } }, true);

		webView = act.findViewById(getResourceId("huanyu_function_webview", "id"));
		
		webView.setWebViewClient(new WebViewClient() {
	        public void onPageFinished(WebView view, String url) {
	           super.onPageFinished(view, url);
			   Log.i("kxd","setWebViewClient onPageFinished");
	        }
			
			// Returning true tells the WebView the app has taken the URL and the page is not
			// navigated. Each payment scheme prefix opens an ACTION_VIEW intent when the matching
			// package is installed. If the package is missing, an install dialog is shown instead.
			// Either way the WebView stays on the current page.
			public boolean shouldOverrideUrlLoading(WebView view, String url) {   
				Log.i("kxd","setWebViewClient shouldOverrideUrlLoading == url : " + url);
				if(url.startsWith("alipay")) {
					if(!UiUtil.isAppInstalled(act,"com.eg.android.AlipayGphone")){
						Log.d("kxd","alipay not installed");
						
						AlertDialog.Builder builder = new AlertDialog.Builder(act).setMessage(ResourceHelper.getInstance().getStringResource(act,"huanyu_install_alipay"))
				                .setPositiveButton(ResourceHelper.getInstance().getStringResource(act,"huanyu_install_now"),
				                new DialogInterface.OnClickListener(){
									@Override
									public void onClick(DialogInterface dialog,
											int which) {
						                // The positive button sends the user to the app's download
						                // page in whatever handles ACTION_VIEW, usually a browser.
						                Uri downloadUri = Uri.parse("https://d.alipay.com");
						                act.startActivity(new Intent(Intent.ACTION_VIEW, downloadUri));
									}
				                })
				                .setNegativeButton(ResourceHelper.getInstance().getStringResource(act,"huanyu_str_cancel"),null);
						builder.show();
					}else{
						Log.d("kxd","alipay installed");
						Intent intent = new Intent();
						intent.setAction(Intent.ACTION_VIEW);
						intent.setData(Uri.parse(url));    
						activity.startActivity(intent);
					}
					return true;   
				}
				else if(url.startsWith("weixin")){
					if(!UiUtil.isAppInstalled(act,"com.tencent.mm")) {
						Log.d("kxd","weixin not installed");
						AlertDialog.Builder builder = new AlertDialog.Builder(act).setMessage(ResourceHelper.getInstance().getStringResource(act,"huanyu_install_weixin"))
				                .setPositiveButton(ResourceHelper.getInstance().getStringResource(act,"huanyu_install_now"),
				                new DialogInterface.OnClickListener(){
									@Override
									public void onClick(DialogInterface dialog,
											int which) {
						                Uri downloadUri = Uri.parse("https://weixin.qq.com");
						                act.startActivity(new Intent(Intent.ACTION_VIEW, downloadUri));
									}
				                })
				                .setNegativeButton(ResourceHelper.getInstance().getStringResource(act,"huanyu_str_cancel"),null);
						builder.show();
						return true;
					}else {
						Log.d("kxd","weixin installed");
						Intent intent = new Intent();
						intent.setAction(Intent.ACTION_VIEW);
						intent.setData(Uri.parse(url));    
						activity.startActivity(intent);
						return true;
					}
				}
				
				try{  
					if (url.startsWith("upwrp://")){  
						Intent intent =  new Intent(Intent.ACTION_VIEW,Uri.parse(url));  
						activity.startActivity (intent);  
						return   true ;  
					}
				}
				catch  (Exception e){  
					return   false ;  
				}

				// Any other URL gets the default result, so the WebView loads it in place.
				return  super.shouldOverrideUrlLoading(view, url);   
			} 
		});
		
		// The custom-view callbacks only log, so a page's request for a full-screen custom view
		// displays nothing extra.
		webView.setWebChromeClient(new WebChromeClient() {
			 
			@Override
			public void onHideCustomView() {
				Log.i("kxd","setWebChromeClient onHideCustomView");
			}
			@Override
			public boolean onJsAlert(WebView view, String url, String message,
					JsResult result) {   
				Log.i("kxd","setWebChromeClient onJsAlert");
				return   super.onJsAlert(null, url, message, result);   
			}
			
			@Override
			public boolean onJsConfirm(WebView view, String url, String message,
					JsResult result) {
				Log.i("kxd","setWebChromeClient onJsConfirm");
				return super.onJsConfirm(view, url, message, result);
			}
			
			public void onProgressChanged(WebView view, int progress) {   
				super.onProgressChanged(view, progress);
			} 
			 
			@Override
			public void onShowCustomView(View view, CustomViewCallback callback) {
				Log.i("kxd","setWebChromeClient onShowCustomView");
			}
		});

		// JavaScript has to be on for both the store page and the bridge registered below. DOM
		// storage and geolocation are enabled for the page.
		WebSettings webSettings = webView.getSettings();
        webSettings.setJavaScriptEnabled(true);
        webSettings.setJavaScriptCanOpenWindowsAutomatically(true);
        webSettings.setAllowFileAccess(true);
        webSettings.setSupportZoom(true);
        webSettings.setBuiltInZoomControls(true);
        webSettings.setUseWideViewPort(true);

        webSettings.setSupportMultipleWindows(false);

        webSettings.setDomStorageEnabled(true);
        webSettings.setGeolocationEnabled(true);

        // getDir creates these private app directories if they don't exist yet, so the database
        // paths always point at real folders.
        webSettings.setDatabasePath (activity.getDir("databases", Context.MODE_PRIVATE).getPath());
        webSettings.setGeolocationDatabasePath(activity. getDir("geolocation", Context.MODE_PRIVATE).getPath());

        webSettings.setPluginState(WebSettings.PluginState.ON_DEMAND);

        // Exposes this object to page scripts as window.android. On newer platforms only the
        // @JavascriptInterface methods, payResult and closeWebView, are reachable.
        webView.addJavascriptInterface(this, "android"); 
		
		String url = ServerConfig.serverUrl + "store/index?orderId=" + orderId;
		Log.d("kxd", "url = " + url);
		
		// When this flag is set the page is not loaded here. sendMessageAndClose loads it only if
		// the SDK fails to initialise.
		if(AppInfo.isYunPayOpen(act)) {
			Log.d("kxd", "HYGameAppInfo.getYunPayFlag(activity) == true");
			sendMessageAndClose(url);
		}else {
			Log.d("kxd", "HYGameAppInfo.getYunPayFlag(activity) == false");
			webView.loadUrl(url);
		}
	}

	
	@Override
	public void onResume() {
	}

	/**
	 * The back key starts the order check and teardown and returns false. Every other key returns
	 * true.
	 */
	@Override
	public boolean onKeyDown(int code, KeyEvent event) {
		if (event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
			closeOrder(orderId);
			return false;
		}
		return true;
	}

	@Override
	public boolean onBackPressed() {
		return true;
	}
	
	/**
	 * Releases TransMsgSdk on every destroy, whichever path the constructor took.
	 */
	@Override
	public void onDestroy() {
		TransMsgSdk.getInstance().release(activity);
	}


	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		
	}

	@Override
	public void onNewIntent(Intent intent) {
	}

	@Override
	public void onRequestPermissionsResult(int requestCode,
			String[] permissions, int[] grantResults) {
		
	}

    /**
     * Resolves a resource by name in the host package and returns 0 if it isn't found. It reads
     * the activity field, so it only works after the constructor has assigned it.
     */
    public int getResourceId(String name, String type) {
        return	activity.getResources().getIdentifier(name, type,  activity.getPackageName());
    }
    
    /**
     * Bridge methods run on a WebView background thread, not the UI thread. This one only logs the
     * page's payment result.
     */
    @JavascriptInterface
    public void payResult(String message) { 
    	Log.d("kxd", "huanyu js payResult = " + message);
    } 
    
    /**
     * Called from page script on the bridge thread. The UI work happens later, when closeOrder's
     * callbacks post to the UI thread.
     */
    @JavascriptInterface
    public void closeWebView(String message) { 
    	Log.d("kxd", "huanyu js closeWebView = " + message);
    	closeOrder(orderId);
    }
    
    /**
     * Success and failure behave the same: each shows the returned text for 3 units via UiUtil on
     * the current SDK activity, tears down the WebView and finishes. The teardown stops loading,
     * detaches both clients, destroys the view and nulls the field. A later or repeated callback
     * therefore skips the destroy but still finishes the activity.
     */
    private void closeOrder(final String orderId) {
  	  PayOrder.getInstance().checkOrder(activity, orderId, new ResultCallback() {
            @Override
            public void onSuccess(final String json) {
            	activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                    	UiUtil.showToast(SdkConfig.getInstance().currentActivity, json, 3);
                    	Log.d("kxd", "before finish ------ ");
                    	if(webView != null) {
                    		webView.stopLoading();
                    		webView.setWebChromeClient(null);
                    		webView.setWebViewClient(null);
                    		webView.destroy();
                    		webView = null;
                    	}
                    	activity.finish();
                    }

            	});
            }

            @Override
            public void onFailed(final String json) {
            	activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                    	UiUtil.showToast(SdkConfig.getInstance().currentActivity, json, 3);
                    	Log.d("kxd", "before finish ------ ");
                    	if(webView != null) {
                    		webView.stopLoading();
                    		webView.setWebChromeClient(null);
                    		webView.setWebViewClient(null);
                    		webView.destroy();
                    		webView = null;
                    	}
                    	activity.finish();
                    }

            	});
            }
        });      	  
    }
    
    /**
     * If TransMsgSdk can't initialise, the page falls back to loading in this WebView and the
     * activity stays open. Otherwise the URL is sent as a message and the activity closes shortly
     * after.
     */
    private void sendMessageAndClose(final String url) {
	    if (!TransMsgSdk.getInstance().init(activity)) {
	    	Log.d("kxd", "QcpTransMsgSDK init fail");
	    	webView.loadUrl(url);
			return ;
		}
	    
	    TransMsgSdk.getInstance().sendMessage(url);
	    Toast.makeText(activity, "msg send", Toast.LENGTH_LONG).show();

        // The task runs on the Timer's own thread and finishes the activity 2000 ms later, leaving
        // the "msg send" toast time to appear; the timer then ends its thread.
        final Timer timer = new Timer();
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
            	activity.finish();
            	timer.cancel();
            }
        }, 2000);
    }

}
