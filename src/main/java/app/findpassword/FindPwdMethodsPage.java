/*
 * Shows the password-recovery method chooser inside a ContainerActivity. The constructor inflates
 * the layout, picks a logo by screen orientation and wires four throttled click handlers. The back
 * image closes the host. Each of the three text options starts a fresh ContainerActivity carrying
 * a FUNCTION_CODE extra (13, 14 or 15) and then finishes the current one. The LoginView callbacks
 * do no work, and getResourceId resolves every layout and view by name in the host's package.
 */
package app.findpassword;

import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.widget.ImageView;
import android.widget.TextView;

import com.huanyu.views.activitys.ContainerActivity;

import app.callback.LoginView;

import app.common.UiUtil;
import app.util.AppInfo;
import app.util.ClickGuard;

public class FindPwdMethodsPage implements LoginView {

    /**
     * Host activity, assigned first in the constructor because getResourceId and every listener
     * read it.
     */
    private ContainerActivity activity = null;

    public FindPwdMethodsPage(ContainerActivity act, Bundle savedInstanceState) {
        activity = act;
        // The layout is set before any findViewById, so the ids below resolve against this view
        // tree.
        activity.setContentView(getResourceId("huanyu_findpwd_methods", "layout"));
        // logo
        ImageView ivLogo = activity.findViewById(getResourceId("huanyu_findpwd_methods_logo","id"));
        // Landscape hosts get their own logo bitmap; any other orientation gets the portrait one.
        if(AppInfo.isLandscape(activity)){
            ivLogo.setImageBitmap(UiUtil.getLandscapeLogo());
        }
        else{
            ivLogo.setImageBitmap(UiUtil.getPortraitLogo());
        }
        //返回
        ImageView ivBack = activity.findViewById(getResourceId("huanyu_findpwd_methods_iv_back","id"));
        ClickGuard.setThrottledClickListener(ivBack, new Runnable() {
            @Override
            public void run() {
                activity.finish();
            }
        }, false);

        // 验证手机
		TextView tv_phone = activity.findViewById(getResourceId("huanyu_findpwd_methods_tv_phone", "id"));
		ClickGuard.setThrottledClickListener(tv_phone, new Runnable() {

			@Override
			public void run() {
				Intent intent = new Intent();
				Bundle bundle = new Bundle();
				// The value travels as the FUNCTION_CODE extra to the new ContainerActivity; the
				// email and server options below repeat this pattern with 14 and 15.
				bundle.putInt("FUNCTION_CODE", 13);
				intent.putExtras(bundle);
				intent.setClass(activity, ContainerActivity.class);
				activity.startActivity(intent);
				// Finishing right after starting removes this chooser from the back stack, so
				// leaving the next screen does not return here.
				activity.finish();
			}
		}, false);
		
		// 邮箱验证
		TextView tv_email = activity.findViewById(getResourceId("huanyu_findpwd_methods_tv_email", "id"));
		ClickGuard.setThrottledClickListener(tv_email, new Runnable() {

			@Override
			public void run() {
				Intent intent = new Intent();
				Bundle bundle = new Bundle();
				bundle.putInt("FUNCTION_CODE", 14);
				intent.putExtras(bundle);
				intent.setClass(activity, ContainerActivity.class);
				activity.startActivity(intent);
				activity.finish();
			}
		}, false);

		// 联系客服
		TextView tv_server = activity.findViewById(getResourceId("huanyu_findpwd_methods_tv_server", "id"));
		ClickGuard.setThrottledClickListener(tv_server, new Runnable() {

			@Override
			public void run() {
				Intent intent = new Intent();
				Bundle bundle = new Bundle();
				bundle.putInt("FUNCTION_CODE", 15);
				intent.putExtras(bundle);
				intent.setClass(activity, ContainerActivity.class);
				activity.startActivity(intent);
				activity.finish();
			}
		}, false);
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
        return false;
    }

    /**
     * Looks up a resource by name and type in the host package; getIdentifier returns 0 when
     * nothing matches, and callers pass that value on unchanged.
     */
    public int getResourceId(String name, String type) {
        Resources resources = activity.getResources();
        return resources.getIdentifier(name, type, activity.getPackageName());
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back is only logged; every key, back included, returns false.
        if (event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
            Log.d("kxd", "KEYCODE_BACK");
        }

        return false;
    }

	@Override
	public void onNewIntent(Intent intent) {
		
	}

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {

    }

}
