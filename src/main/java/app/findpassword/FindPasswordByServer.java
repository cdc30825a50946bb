/*
 * Shows a fixed notice page with a logo chosen by orientation and one button that finishes the
 * host activity. It keeps no other state, and its lifecycle hooks either do nothing or return
 * false.
 */
package app.findpassword;

import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.widget.Button;
import android.widget.ImageView;

import com.huanyu.views.activitys.ContainerActivity;

import app.common.UiUtil;
import app.util.AppInfo;
import app.util.ClickGuard;

import app.callback.LoginView;

//找回密码提示页
public class FindPasswordByServer implements LoginView {
	/**
	 * Static and shared by all instances; getResourceId reads it, so the constructor sets it
	 * before looking anything up.
	 */
	private static ContainerActivity activity;
	//初始化
	public FindPasswordByServer(final ContainerActivity containeractivity, Bundle savedInstanceState) 
	{
		activity=containeractivity;
		activity.setContentView(this.getResourceId("huanyu_findpwd_by_server", "layout"));
		ImageView huanyu_findpwd_byserver_logo=activity.findViewById(this.getResourceId("huanyu_findpwd_byserver_logo", "id"));
		if (AppInfo.isLandscape(containeractivity))
		{
			huanyu_findpwd_byserver_logo.setImageBitmap(UiUtil.getLandscapeLogo());
		}
		else
		{
			huanyu_findpwd_byserver_logo.setImageBitmap(UiUtil.getPortraitLogo());
		}
		//确认关闭
		Button m_bt_confirm=activity.findViewById(this.getResourceId("huanyu_findpwd_byserver_bt_confirm", "id"));
		ClickGuard.setThrottledClickListener(m_bt_confirm, new Runnable() 
		{
			@Override
			public void run() 
			{
				containeractivity.finish();			
			}
		}, false);
	}
	@Override
	public void onResume() 
	{
	}
	@Override
	public void onActivityResult(final int requestCode, final int resultCode, final Intent data) 
	{
	}
	@Override
	public void onDestroy() 
	{
	}
	@Override
	public boolean onBackPressed() 
	{
		return false;
	}
	@Override
	public boolean onKeyDown(final int keyCode, final KeyEvent event) 
	{
		// Every key returns false; the back key is only logged.
		if (event.getKeyCode()==KeyEvent.KEYCODE_BACK)
		{
			Log.d("kxd","KEYCODE_BACK");
			return false;
		}
		
		return false;
	}
	@Override
	public void onNewIntent(final Intent intent) 
	{
	}
	@Override
	public void onRequestPermissionsResult(final int requestCode, final String[] permissions, final int[] grantResults) 
	{
	}
	/**
	 * Looks up a resource by name and type in the activity's package; Resources.getIdentifier
	 * returns 0 when nothing matches.
	 */
	public int getResourceId(String idName,String idType)
	{
		Resources resources = activity.getResources() ; 
		String packageName = activity.getPackageName() ; 
		return resources.getIdentifier(idName, idType, packageName) ;
	}
}
