/*
 * Drives a password-reset screen where the user asks for a code sent to an email address, then
 * submits that code and a new password typed twice. The constructor sets the layout, finds every
 * view by resource name through getResourceId, and attaches the click listeners; all later work
 * happens in those listeners and in server callbacks. A successful code request calls startCount,
 * whose timer sends a tick into handler once a second so the get-code button counts down and is
 * enabled again at zero. A successful reset shows a toast and finishes the host activity two
 * seconds later, and onDestroy cancels any countdown still running.
 */
package app.findpassword;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.method.HideReturnsTransformationMethod;
import android.text.method.PasswordTransformationMethod;
import android.util.Log;
import android.view.KeyEvent;
import android.widget.Button;
import android.widget.ImageView;

import com.huanyu.views.activitys.ContainerActivity;
import com.huanyu.views.zdy.HYGameEditText;

import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONException;
import org.json.JSONObject;

import account.LoginManager;
import app.common.UiUtil;
import app.util.AppInfo;
import app.util.ClickGuard;
import app.util.ResourceHelper;
import app.util.WebApi;

import app.callback.LoginView;
import app.callback.ResultCallback;
import app.callback.ResultCallback2;

//通过邮箱找回密码
public class FindPasswordByEmail implements LoginView {
	/**
	 * Static, so every instance of this class shares it and it holds whichever activity the latest
	 * constructor received; getResourceId and handler both read it.
	 */
	private static ContainerActivity activity;
	private HYGameEditText m_et_email,m_et_code,m_et_pwd1,m_et_pwd2;
	private Button m_bt_get_code,m_bt_cancel,m_bt_confirm;
	private ImageView m_iv_eye_pwd1,m_iv_eye_pwd2;
	/**
	 * Countdown timer; it is non-null only from startCount until the tick that reaches zero, or
	 * until onDestroy.
	 */
	private Timer timer;
	//定义的时间控制句柄
	@SuppressLint("HandlerLeak")
	private Handler handler = new Handler()
	{
		@Override
		public void handleMessage(Message msg)
		{
			super.handleMessage(msg);
			// An arg1 of 0 marks a countdown tick, the only message this class sends. Trace:
			// second starts at 60, the first tick shows 59, and the sixtieth tick brings it to 0,
			// cancels the timer, restores the plain label and enables the button.
			if (msg.arg1==0&&activity!=null)
			{
				second--;
				if(second<=0)
				{
					if (timer != null) 
					{  
						timer.cancel();
						timer = null; 	
					}
					m_bt_get_code.setEnabled(true);
					m_bt_get_code.setText(ResourceHelper.getInstance().getStringResource(activity, "huanyu_get_code"));
				}
				else
				{
					// The localized format string receives the remaining seconds as its single
					// argument.
					m_bt_get_code.setText(String.format(ResourceHelper.getInstance().getStringResource(activity, "huanyu_get_code_second"), second));
				}
			}
		}
	};
	/**
	 * Seconds left in the countdown; startCount sets it and only handler lowers it.
	 */
	private int second;
	//开始计数
	private void startCount() 
	{
		// Each call makes a new timer. The first tick comes after one second and the next ones
		// every second after that, so the label never shows 60.
		timer = new Timer();
		second=60;
		timer.schedule(new TimerTask() 
		{
			@Override
			public void run() 
			{
				Message msg = new Message();
				msg.arg1=0;
				// 向handler发消息
				handler.sendMessage(msg);
			}			
		}, 1000, 1000); 		
	}
	//初始化
	public FindPasswordByEmail(final ContainerActivity containeractivity, Bundle savedInstanceState) 
	{
		// Must be assigned before the getResourceId calls below, because that method reads this
		// static field.
		activity=containeractivity;
		activity.setContentView(this.getResourceId("huanyu_findpwd_by_email", "layout"));
		ImageView huanyu_findpwd_byemail_logo=activity.findViewById(this.getResourceId("huanyu_findpwd_byemail_logo", "id"));
		if (AppInfo.isLandscape(containeractivity))
		{
			huanyu_findpwd_byemail_logo.setImageBitmap(UiUtil.getLandscapeLogo());
		}
		else
		{
			huanyu_findpwd_byemail_logo.setImageBitmap(UiUtil.getPortraitLogo());
		}
		//邮箱
		m_et_email=activity.findViewById(this.getResourceId("huanyu_findpwd_byemail_et_email", "id"));
		//验证码（邮箱验证码）
		m_et_code=activity.findViewById(this.getResourceId("huanyu_findpwd_byemail_et_code", "id"));
		//输入密码
		m_et_pwd1=activity.findViewById(this.getResourceId("huanyu_findpwd_byemail_et_pwd1", "id"));
		//确认密码
		m_et_pwd2=activity.findViewById(this.getResourceId("huanyu_findpwd_byemail_et_pwd2", "id"));
		//输入密码
		m_et_pwd1.setTransformationMethod(PasswordTransformationMethod.getInstance());
		//确认密码
		m_et_pwd2.setTransformationMethod(PasswordTransformationMethod.getInstance());
		//获取验证码
		m_bt_get_code=activity.findViewById(this.getResourceId("huanyu_findpwd_byemail_bt_getCode", "id"));
		ClickGuard.setThrottledClickListener(m_bt_get_code, new Runnable() 
		{
			@Override
			public void run() 
			{
				// Disabled at once so repeated taps send no extra requests. onFailed enables it
				// again; after a success it stays disabled until the countdown reaches zero.
				m_bt_get_code.setEnabled(false);
				// The email is trimmed before it is sent, unlike in the emptiness check on
				// confirm.
				LoginManager.getInstance().sendEmailCode(containeractivity, m_et_email.getText().toString().trim(), new ResultCallback() 
				{
					@Override
					public void onSuccess(String result) 
					{				
						startCount();
					}
					@Override
					public void onFailed(String msg) 
					{
						m_bt_get_code.setEnabled(true);
						UiUtil.showToast(containeractivity, msg, 2, 3);
					}
				});
			}
		}, true);
		//取消
		m_bt_cancel=activity.findViewById(this.getResourceId("huanyu_findpwd_byemail_bt_cancel", "id"));
		ClickGuard.setThrottledClickListener(m_bt_cancel, new Runnable() 
		{
			@Override
			public void run() 
			{
				containeractivity.finish();			
			}
		}, false);
		//确定
		m_bt_confirm=activity.findViewById(this.getResourceId("huanyu_findpwd_byemail_bt_confirm", "id"));
		ClickGuard.setThrottledClickListener(m_bt_confirm, new Runnable() 
		{
			@Override
			public void run() 
			{
				// Checks run in order and only the first failure is shown. valid stays true only if
				// every check passes. Emptiness is tested on the untrimmed text.
				boolean valid=true;
				// An address made only of spaces passes this check, yet it becomes empty once it
				// is trimmed for the request.
				if (m_et_email.getText().toString().length()==0)
				{
					//邮箱地址不能为空
					String text=ResourceHelper.getInstance().getStringResource(containeractivity, "huanyu_enter_email");
					UiUtil.showToast(containeractivity, text, 2, 3);
					valid=false;
				}
				else
					if (m_et_code.getText().toString().length()==0)
					{
						//没有获取验证码
						String text=ResourceHelper.getInstance().getStringResource(containeractivity, "huanyu_no_code");
						UiUtil.showToast(containeractivity, text, 2, 3);
						valid=false;
					}
					else
						if (m_et_pwd1.getText().toString().length()==0)
						{
							//请输入密码
							String text=ResourceHelper.getInstance().getStringResource(containeractivity, "huanyu_no_password");
							UiUtil.showToast(containeractivity, text, 2, 3);
							valid=false;
						}
						else
							if (m_et_pwd2.getText().toString().length()==0)
							{
								//请输入密码
								String text=ResourceHelper.getInstance().getStringResource(containeractivity, "huanyu_no_password");
								UiUtil.showToast(containeractivity, text, 2, 3);
								valid=false;
							}
							else
								if (!m_et_pwd1.getText().toString().equals(m_et_pwd2.getText().toString()))
								{
									//两次密码不一致
									String text=ResourceHelper.getInstance().getStringResource(containeractivity, "huanyu_password_diff");
									UiUtil.showToast(containeractivity, text, 2, 3);
									valid=false;
								}
								else
									if (m_et_pwd1.getText().toString().length()<6||m_et_pwd1.getText().toString().length()>20)
									{
										//密码至少6-20位
										String text=ResourceHelper.getInstance().getStringResource(containeractivity, "huanyu_password_length_too_short");
										UiUtil.showToast(containeractivity, text, 2, 3);
										valid=false;
									}										
				if (valid)
				{
					// Email and code are trimmed, but the password is sent exactly as typed, so
					// spaces inside it count toward the 6 to 20 length.
					WebApi.getInstance().resetPasswordByEmail(containeractivity, m_et_email.getText().toString().trim(), m_et_pwd1.getText().toString(), m_et_code.getText().toString().trim(), new ResultCallback2() 
					{
						@Override
						public void result(String msg) 
						{
							// A null reply is treated as a failure to reach the server and shows
							// the host-URL error text.
							if (msg==null)
							{
								String text=ResourceHelper.getInstance().getStringResource(containeractivity, "huanyu_hosturl_error");
								UiUtil.showToast(containeractivity, text, 2, 3);
								return;
							}
							try
							{
								JSONObject json=new JSONObject(msg);
								// optBoolean returns false when the key is missing or not a
								// boolean, so such replies take the failure branch and show the
								// msg field, or an empty string if that field is absent.
								boolean success=json.optBoolean("success");
								if (!success)
								{
									UiUtil.showToast(containeractivity, json.optString("msg"), 2, 3);
								}
								else
								{
									String text=ResourceHelper.getInstance().getStringResource(containeractivity, "huanyu_find_pwd_success");
									UiUtil.showToast(containeractivity, text, 2, 2);
									
									
									// A separate one-shot timer closes the page 2000 ms after the
									// success toast. Its task runs on the timer's own thread, so
									// finish is posted through runOnUiThread.
									Timer closeTimer = new Timer();
									TimerTask task = new TimerTask() 
									{
										@Override
										public void run() 
										{
											containeractivity.runOnUiThread(new Runnable() 
											{
												@Override
												public void run() 
												{
													containeractivity.finish();
												}
											});

										}
									};
									closeTimer.schedule(task, 2000);
								}
							}
							catch (JSONException e)
							{
								// A reply that is not a JSON object ends up here and shows a fixed
								// message instead of server text.
								e.printStackTrace();
								UiUtil.showToast(containeractivity, "Code JSONException", 2, 3);
							}
						}
					});
				}
				
			}
		}, true);
		//显示输入密码
		m_iv_eye_pwd1=activity.findViewById(this.getResourceId("huanyu_findpwd_byemail_iv_eye1", "id"));
		ClickGuard.setThrottledClickListener(m_iv_eye_pwd1, new Runnable() 
		{
			@Override
			public void run() 
			{
				// The constructor starts the field with PasswordTransformationMethod, so the first
				// tap shows the text and switches the icon to open. The identity comparison works
				// because both sides come from getInstance.
				if (m_et_pwd1.getTransformationMethod() == HideReturnsTransformationMethod.getInstance())
				{
					m_iv_eye_pwd1.setImageResource(FindPasswordByEmail.this.getResourceId("huanyu_eye_close", "drawable"));
					m_et_pwd1.setTransformationMethod(PasswordTransformationMethod.getInstance());
				}
				else
				{
					m_iv_eye_pwd1.setImageResource(FindPasswordByEmail.this.getResourceId("huanyu_eye_open", "drawable"));
					m_et_pwd1.setTransformationMethod(HideReturnsTransformationMethod.getInstance());
				}
			}
		}, false);
		//显示确认密码
		m_iv_eye_pwd2=activity.findViewById(this.getResourceId("huanyu_findpwd_byemail_iv_eye2", "id"));
		ClickGuard.setThrottledClickListener(m_iv_eye_pwd2, new Runnable() 
		{
			@Override
			public void run() 
			{
				// Same toggle as for the first field, with its own state, so each field shows or
				// hides its text independently.
				if (m_et_pwd2.getTransformationMethod() == HideReturnsTransformationMethod.getInstance())
				{
					m_iv_eye_pwd2.setImageResource(FindPasswordByEmail.this.getResourceId("huanyu_eye_close", "drawable"));
					m_et_pwd2.setTransformationMethod(PasswordTransformationMethod.getInstance());
				}
				else
				{
					m_iv_eye_pwd2.setImageResource(FindPasswordByEmail.this.getResourceId("huanyu_eye_open", "drawable"));
					m_et_pwd2.setTransformationMethod(HideReturnsTransformationMethod.getInstance());
				}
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
		// Stops further ticks, so handler no longer changes the button after the screen is
		// destroyed.
		if (timer != null)
		{  
			timer.cancel();  
			timer = null; 	
		}
	}
	@Override
	public boolean onBackPressed() 
	{
		return false;
	}
	@Override
	public boolean onKeyDown(final int keyCode, final KeyEvent event) 
	{
		// Every key returns false, the back key included; back is only logged.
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
	 * Looks up a resource by name and type in the activity's package through
	 * Resources.getIdentifier, which returns 0 when nothing matches. It reads the static activity,
	 * so it depends on the constructor having set that field.
	 */
	public int getResourceId(String idName,String idType)
	{
		Resources resources = activity.getResources() ; 
		String packageName = activity.getPackageName() ; 
		return resources.getIdentifier(idName, idType, packageName) ;
	}
}
