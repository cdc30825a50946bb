/*
 * Drives account sign-in through one shared instance: it builds signed parameter maps, sends them
 * through WebApi, parses the JSON replies and reports through AccountCallback or ResultCallback.
 * Password and SMS logins converge on completeLogin, which stores the session in SdkConfig,
 * records the account, optionally waits for a device check and starts a single background
 * token-refresh thread. loginAfterCheck first asks the server whether the input is a phone number
 * and picks phone or username login to match, while quickLogin either reuses the first stored
 * account or runs the random-registration chain. A captcha uuid is kept between fetchCaptchaImage
 * and the later register or SMS calls.
 */
package account;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.huanyu.views.activitys.ContainerActivity;
import com.kanxd.emulator.jni.KxdEmulatorChecker;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

import app.util.AppInfo;
import app.util.DeviceInfo;
import app.util.Md5Util;
import app.util.ResourceHelper;
import app.util.WebApi;
import app.util.AccountStore;
import app.common.SdkConfig;
import app.common.SdkManager;
import app.common.RecordItem;
import app.common.UiUtil;
import app.account.PnsBindDialog;
import app.account.PhoneBindDialog;
import app.callback.AgreementCallback;
import app.callback.ResultCallback;
import app.callback.ResultCallback2;
import app.callback.ConfirmCallback;
import app.callback.AccountCallback;

public class LoginManager {

	/**
	 * Double-checked locking; volatile makes a fully built instance visible to other threads
	 * before they skip the lock.
	 */
	private static volatile LoginManager instance = null;
	/**
	 * Static, so at most one refresh thread exists per process, whichever call or activity starts
	 * it.
	 */
	private static Thread refreshThread = null;

	/**
	 * Time in milliseconds of the last call let through by loginAfterCheck; the starting zero lets
	 * the first call pass.
	 */
	private long lastRequestTime = 0;
	/**
	 * Set by fetchCaptchaImage, sent by registerAccount, sendSmsCode and verifyPhoneCode, and
	 * cleared by any register reply.
	 */
	private String uuid = null; // Captcha UUID for registration/verification
	/**
	 * Latest completion handed to verifyDeviceIfNeeded; getCallback returns it so the login can be
	 * finished outside that method.
	 */
	private AgreementCallback callback;

	private LoginManager() {
	}

	public static LoginManager getInstance() {
		if (instance == null) {
			synchronized (LoginManager.class) {
				if (instance == null) {
					instance = new LoginManager();
				}
			}
		}
		return instance;
	}

	/**
	 * Signs in with a phone number and password and hands the session to completeLogin with login
	 * type "1". A 32-character password is taken as already hashed and sent as is; anything else,
	 * e.g. "abc123", is hashed with md5Upper first.
	 */
	public void loginWithPhone(final Activity activity, final String input, final String rawPassword, final AccountCallback callback) {
		// Ensure password is MD5
		String password = rawPassword.length() == 32 ? rawPassword : Md5Util.md5Upper(rawPassword);

		Map<String, String> params = new HashMap<>();
		params.put("app_id", AppInfo.getAppIdFromManifest(activity));
		params.put("imei", DeviceInfo.getInstance().getDeviceId(activity));
		params.put("channel", AppInfo.getChannel(activity));
		params.put("phone", input);
		params.put("password", password);
		params.put("version", "5.1.4");
		params.put("gamename", activity.getPackageName());
		params.put("login_type", "2"); // 2 for phone login
		params.put("promote_id", AppInfo.getChannel(activity));
		// The sign is computed after every other entry is put, so it is given the full map; any
		// new parameter has to be put before this line.
		params.put("sign", WebApi.getInstance().buildSign(activity, params));

		WebApi.getInstance().login(activity, params, new ResultCallback2() {
			@Override
			public void result(String response) {
				// No response at all is reported with the host-error string resource.
				if (response == null) {
					callback.onFailed(ResourceHelper.getInstance().getStringResource(activity, "huanyu_hosturl_error"));
					return;
				}
				try {
					JSONObject json = new JSONObject(response);
					if (!json.optBoolean("success")) {
						callback.onFailed(json.optString("msg"));
						return;
					}
					
					JSONObject data = json.optJSONObject("data");
					// createDate goes into SdkConfig before completeLogin runs.
					SdkConfig.getInstance().registerTime = data.optString("createDate");

					// The raw password, not the hash, is passed on, so AccountStore keeps what the
					// caller gave.
					completeLogin(activity, input, rawPassword, 
						data.optString("user_id"),
						data.optString("access_token"),
						data.optString("isbindphone"),
						data.optString("isidentity"),
						"1", callback);
				} catch (JSONException e) {
					e.printStackTrace();
					callback.onFailed("PhoneLogin1 JSONException");
				}
			}
		});
	}

	/**
	 * Same as loginWithPhone except the input goes under "username", login_type is "1" and
	 * completeLogin gets login type "0".
	 */
	public void loginWithUsername(final Activity activity, final String input, final String rawPassword, final AccountCallback callback) {
		// Ensure password is MD5
		String password = rawPassword.length() == 32 ? rawPassword : Md5Util.md5Upper(rawPassword);

		Map<String, String> params = new HashMap<>();
		params.put("app_id", AppInfo.getAppIdFromManifest(activity));
		params.put("imei", DeviceInfo.getInstance().getDeviceId(activity));
		params.put("channel", AppInfo.getChannel(activity));
		params.put("username", input);
		params.put("password", password);
		params.put("version", "5.1.4");
		params.put("gamename", activity.getPackageName());
		params.put("login_type", "1"); // 1 for username login
		params.put("promote_id", AppInfo.getChannel(activity));
		params.put("sign", WebApi.getInstance().buildSign(activity, params));

		WebApi.getInstance().login(activity, params, new ResultCallback2() {
			@Override
			public void result(String response) {
				if (response == null) {
					callback.onFailed(ResourceHelper.getInstance().getStringResource(activity, "huanyu_hosturl_error"));
					return;
				}
				try {
					JSONObject json = new JSONObject(response);
					if (!json.optBoolean("success")) {
						callback.onFailed(json.optString("msg"));
						return;
					}
					
					JSONObject data = json.optJSONObject("data");
					SdkConfig.getInstance().registerTime = data.optString("createDate");

					completeLogin(activity, input, rawPassword, 
						data.optString("user_id"),
						data.optString("access_token"),
						data.optString("isbindphone"),
						data.optString("isidentity"),
						"0", callback);
				} catch (JSONException e) {
					e.printStackTrace();
					callback.onFailed("Login1 JSONException");
				}
			}
		});
	}

	/**
	 * Asks checkMobile about the value: a success flag calls onConfirm, any other reply onCancel.
	 * With no response only a toast is shown, and with unparsable JSON only a stack trace is
	 * printed, so in those cases neither callback method runs.
	 */
	private void checkPhoneState(final Activity activity, String phone, final ConfirmCallback callback) {
		WebApi.getInstance().checkMobile(activity, phone, new ResultCallback2() {
			@Override
			public void result(String response) {
				if (response == null) {
					UiUtil.showToast(activity, ResourceHelper.getInstance().getStringResource(activity, "huanyu_hosturl_error"), 2, 3);
					return;
				}
				try {
					final JSONObject json = new JSONObject(response);
					if (json.optBoolean("success")) {
						callback.onConfirm();
					} else {
						callback.onCancel();
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		});
	}

	/**
	 * Final step of every password or SMS login. Stores the session in SdkConfig, reports a
	 * registration only when newAccount is set and always reports the login, then finishes at once
	 * or, when deviceLoginEnabled is true, only after verifyDeviceIfNeeded reaches onComplete.
	 */
	public void completeLogin(final Activity activity, final String username, final String password, final String userId, final String token, final String phoneStatus, final String realNameStatus, final String loginType, final AccountCallback callback) {
		SdkConfig.getInstance().username = username;
		SdkConfig.getInstance().userId = userId;
		SdkConfig.getInstance().accessToken = token;
		// Only the exact string "1" counts as bound; empty or any other value gives false.
		SdkConfig.getInstance().phoneBound = phoneStatus.equals("1");

		if (SdkConfig.getInstance().newAccount) {
			BoxLoginManager.getInstance().reportRegister(activity);
		}
		BoxLoginManager.getInstance().reportLoginAction(activity);

		if (!SdkConfig.getInstance().deviceLoginEnabled) {
			// Finishing steps: save the account with the given login type, notify the game, mark
			// the policy agreed, greet, report to the caller, start token refresh. The same steps
			// repeat in the deferred branch below and have to be kept alike.
			AccountStore.getInstance().addAccount(username, password, "0", phoneStatus, loginType, realNameStatus);
			SdkManager.getInstance().getInitCallback().onLoginSuccess(userId, token, username);
			PolicyStore.getInstance().setPolicyAgreed(activity, true);
			UiUtil.showWelcome(activity, "", username);
			callback.onAccountReady(username, password, userId, token, phoneStatus, realNameStatus);
			// Runs after the caller's callback, so loggedIn becomes true only once onAccountReady
			// has returned.
			startTokenRefresh(activity);
			return;
		}

		// Deferred path: the finishing steps run only when the device check calls onComplete.
		verifyDeviceIfNeeded(activity, username, callback, new AgreementCallback() {
			@Override
			public void onComplete() {
				AccountStore.getInstance().addAccount(username, password, "0", phoneStatus, loginType, realNameStatus);
				SdkManager.getInstance().getInitCallback().onLoginSuccess(userId, token, username);
				PolicyStore.getInstance().setPolicyAgreed(activity, true);
				UiUtil.showWelcome(activity, "", username);
				callback.onAccountReady(username, password, userId, token, phoneStatus, realNameStatus);
				startTokenRefresh(activity);
			}
		});
	}

	/**
	 * Decides whether a device check comes before login completes. A phone already bound per
	 * UiUtil skips it; otherwise the server is asked for the bound phone: none gives a toast and
	 * immediate completion, one opens a ContainerActivity screen with the phone and username and
	 * leaves completion to whoever calls the stored callback.
	 */
	private void verifyDeviceIfNeeded(final Activity activity, final String username, final AccountCallback loginCallback, final AgreementCallback callback) {
		// Stored before any branch, so getCallback returns this completion even when it runs at
		// once.
		this.callback = callback;
		if (UiUtil.isPhoneBound(activity, username)) {
			callback.onComplete();
			return;
		}

		WebApi.getInstance().checkPhoneIsBind(activity, username, new ResultCallback2() {
			@Override
			public void result(String response) {
				if (response == null) {
					loginCallback.onFailed(ResourceHelper.getInstance().getStringResource(activity, "huanyu_hosturl_error"));
					return;
				}
				try {
					final JSONObject json = new JSONObject(response);
					// A failed check only shows the server message; neither the login callback nor
					// the completion runs.
					if (!json.optBoolean("success")) {
						UiUtil.showToast(activity, json.optString("msg"), 2, 3);
						return;
					}
					
					JSONObject data = json.optJSONObject("data");
					String phone = data.optString("phone");
					if (phone == null || phone.equals("")) {
						UiUtil.showToast(activity, ResourceHelper.getInstance().getStringResource(activity, "huanyu_device_verification_msg3"), 3);
						callback.onComplete();
					} else {
						Intent intent = new Intent();
						Bundle bundle = new Bundle();
						bundle.putString("phone", data.optString("phone"));
						bundle.putString("username", username);
						bundle.putInt("FUNCTION_CODE", 10);
						intent.putExtras(bundle);
						intent.setClass(activity, ContainerActivity.class);
						// onComplete is not called on this path; the login stays pending until the
						// stored callback is invoked.
						activity.startActivity(intent);
						// Zero for both animations, so the screen switch has no transition.
						activity.overridePendingTransition(0, 0);
					}
				} catch (JSONException e) {
					e.printStackTrace();
					loginCallback.onFailed("checkPhoneIsBind JSONException");
				}
			}
		});
	}

	/**
	 * With no stored accounts, chains registerRandomAccount, FastLoginCallback, registerAccount,
	 * AutoLoginCallback and loginAfterCheck, ending in ResultForwarder; otherwise logs in with the
	 * first stored account after sorting. Success reports only the username.
	 */
	public void quickLogin(final Activity activity, final ResultCallback callback) {
		if (AccountStore.getInstance().isEmpty()) {
			registerRandomAccount(activity, new FastLoginCallback(this, activity, callback));
		} else {
			List<RecordItem> list = AccountStore.getInstance().getAccounts();
			RecordItem account = null;
			if (list != null) {
				// Sorted in place by RecordItem's natural order, and the first element is used.
				Collections.sort(list);
				account = list.get(0);
			}

			// An empty stored name fails before any request.
			if (account.getName().length() == 0) {
				callback.onFailed(ResourceHelper.getInstance().getStringResource(activity, "huanyu_no_account"));
				return;
			}

			// The description is used as the password; the value "0" is reported as no saved
			// password.
			if (account.getDesc().equals("0")) {
				callback.onFailed(ResourceHelper.getInstance().getStringResource(activity, "huanyu_no_password"));
				return;
			}

			loginAfterCheck(activity, account.getName(), account.getDesc(), new AccountCallback() {
				@Override
				public void onAccountReady(String username, String password, String userId, String token, String phoneStatus, String realNameStatus) {
					callback.onSuccess(username);
				}

				@Override
				public void onFailed(String message) {
					callback.onFailed(message);
				}
			});
		}
	}

	/**
	 * Reads the user profile with the current access token: onSuccess("show") when
	 * is_show_phone_popup is true, after reporting "open" through GameReporter; otherwise onFailed
	 * with "hide", the server message or a parse error. onFailed therefore also means the popup is
	 * not wanted.
	 */
	private void checkPhonePopup(final Activity activity, final ResultCallback callback) {
		Map<String, String> params = new HashMap<>();
		params.put("app_id", AppInfo.getAppIdFromManifest(activity));
		params.put("access_token", SdkConfig.getInstance().accessToken);
		params.put("sign", WebApi.getInstance().buildSign(activity, params));

		WebApi.getInstance().fetchUserInfo(activity, params, new ResultCallback2() {
			@Override
			public void result(String response) {
				if (response == null) {
					callback.onFailed(ResourceHelper.getInstance().getStringResource(activity, "huanyu_hosturl_error"));
					return;
				}
				try {
					JSONObject json = new JSONObject(response);
					String msg = json.optString("msg");

					if (!json.optBoolean("success")) {
						callback.onFailed(msg);
						return;
					}

					JSONObject data = json.optJSONObject("data");
					if (data.optBoolean("is_show_phone_popup")) {
						GameReporter.getInstance().reportAccount(activity, "open");
						callback.onSuccess("show");
					} else {
						callback.onFailed("hide");
					}
				} catch (JSONException e) {
					e.printStackTrace();
					callback.onFailed("UserMe JSONException");
				}
			}
		});
	}

	/**
	 * Marks the session logged in and, once per process, starts an endless thread that every two
	 * hours (2 * 3600 * 1000 = 7,200,000 ms) refreshes the access token while loggedIn is true.
	 * The thread keeps the first activity it was given for all later requests.
	 */
	private void startTokenRefresh(final Activity activity) {
		SdkConfig.getInstance().loggedIn = true;
		if (refreshThread == null) {
			refreshThread = new Thread(new Runnable() {
				@Override
				public void run() {
					while (true) {
						Log.d("kxd", "refreshTokenThread run ==== isLogined = " + SdkConfig.getInstance().loggedIn);
						try {
							// An interrupt only cuts the wait short; the loop goes on to the
							// loggedIn check.
							Thread.currentThread().sleep(2 * 3600 * 1000);
						} catch (InterruptedException e) {
							e.printStackTrace();
						}

						// While logged out the thread stays alive but skips the request until a
						// later login sets loggedIn again.
						if (!SdkConfig.getInstance().loggedIn) {
							continue;
						}

						Log.d("kxd", "start refreshToken ==== ");
						WebApi.getInstance().refreshAccessToken(activity, SdkConfig.getInstance().accessToken, new ResultCallback2() {
							@Override
							public void result(String response) {
								// No response leaves the current token in place; the next try is
								// two hours later.
								if (response == null) {
									return;
								}
								try {
									JSONObject json = new JSONObject(response);
									// A rejected refresh clears every session field, tells the
									// game it was logged out, hides the float view and asks for a
									// login redirect.
									if (!json.optBoolean("success")) {
										// Logout if refresh fails
										SdkConfig.getInstance().newAccount = false;
										SdkConfig.getInstance().username = null;
										SdkConfig.getInstance().userId = null;
										SdkConfig.getInstance().accessToken = null;
										SdkConfig.getInstance().phoneBound = false;
										SdkConfig.getInstance().loggedIn = false;

										SdkManager.getInstance().getInitCallback().onLogoutSuccess();
										SdkManager.getInstance().dismissFloatView();
										SdkManager.getInstance().setPendingLoginRedirect(true);
									} else {
										// Success replaces the token in SdkConfig for later
										// requests.
										SdkConfig.getInstance().loggedIn = true;
										JSONObject data = json.optJSONObject("data");
										SdkConfig.getInstance().accessToken = data.optString("access_token");
									}
								} catch (JSONException e) {
									e.printStackTrace();
								}
							}
						});
					}
				}
			});
			refreshThread.start();
		}
	}

	/**
	 * Shows a phone-binding dialog only when checkPhonePopup answers onSuccess; runOnUiThread puts
	 * the dialog creation on the UI thread whatever thread delivers the answer.
	 */
	public void showBindPhoneDialog(final Activity activity) {
		checkPhonePopup(activity, new ResultCallback() {
			@Override
			public void onFailed(String message) {
				Log.d("kxd", "不需要弹出绑定手机弹窗， " + message);
			}

			@Override
			public void onSuccess(String message) {
				Log.d("kxd", "需要弹出绑定手机弹窗， " + message);
				activity.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						// The PnsBindDialog is used only when both fastLoginEnabled and
						// pnsLoginSupported are true; otherwise PhoneBindDialog.
						if (SdkConfig.getInstance().fastLoginEnabled && SdkConfig.getInstance().pnsLoginSupported) {
							new PnsBindDialog(activity, new ResultCallback() {
								@Override
								public void onFailed(String msg) {
									Log.d("kxd", "一键登录绑定失败， " + msg);
								}

								@Override
								public void onSuccess(String msg) {
									Log.d("kxd", "一键登录绑定成功， " + msg);
									// After a successful bind the float view is dismissed and its
									// position fetched again.
									SdkManager.getInstance().dismissFloatView();
									SdkManager.getInstance().fetchFloatPosition();
								}
							}).show();
						} else {
							new PhoneBindDialog(activity, new ResultCallback() {
								@Override
								public void onFailed(String msg) {
									Log.d("kxd", "手机验证码绑定失败， " + msg);
								}

								@Override
								public void onSuccess(String msg) {
									Log.d("kxd", "手机验证码绑定成功， " + msg);
									SdkManager.getInstance().dismissFloatView();
									SdkManager.getInstance().fetchFloatPosition();
								}
							}).show();
						}
					}
				});
			}
		});
	}


	/**
	 * Throttles, then routes a login: a call within 2000 ms of the last accepted one returns
	 * without calling back (last at 10,000, now 11,500, gap 1,500: ignored; at 12,001 it goes on).
	 * checkMobile then decides: success means phone login, anything else username login with the
	 * same input.
	 */
	public void loginAfterCheck(final Activity activity, final String username, final String password, final AccountCallback callback) {
		long now = System.currentTimeMillis();
		if (now - lastRequestTime <= 2000) return;
		lastRequestTime = now;

		checkPhoneState(activity, username, new ConfirmCallback() {
			@Override
			public void onConfirm() {
				loginWithPhone(activity, username, password, callback);
			}

			@Override
			public void onCancel() {
				loginWithUsername(activity, username, password, callback);
			}
		});
	}

	public void registerRandomAccount(final Activity activity, final AccountCallback callback) {
		// When simulatorRegisterEnabled is false and KxdEmulatorChecker.a returns true for the
		// activity, fails without a request.
		if (!SdkConfig.getInstance().simulatorRegisterEnabled && KxdEmulatorChecker.a(activity)) {
			callback.onFailed(ResourceHelper.getInstance().getStringResource(activity, "huanyu_emulator_forbidden"));
			return;
		}

		WebApi.getInstance().fetchRandomMember(activity, new ResultCallback2() {
			@Override
			public void result(String response) {
				if (response == null) {
					callback.onFailed(ResourceHelper.getInstance().getStringResource(activity, "huanyu_hosturl_error"));
					return;
				}
				try {
					JSONObject json = new JSONObject(response);
					if (!json.optBoolean("success")) {
						callback.onFailed(json.optString("msg"));
						return;
					}
					JSONObject data = json.optJSONObject("data");
					String username = data.optString("username");
					String password = data.optString("password");
					// Only the credentials are known here; the empty ids come from the later
					// login.
					callback.onAccountReady(username, password, "", "", "", "");
				} catch (JSONException e) {
					e.printStackTrace();
					callback.onFailed("GetRandomAccount JSONException");
				}
			}
		});
	}

	/**
	 * Registers an account: the password is hashed unless it already has 32 characters, captcha
	 * and uuid are sent only when non-empty, and is_fast is "1" for fast registration. On success
	 * the caller receives the raw password with empty ids.
	 */
	public void registerAccount(final Activity activity, final String username, final String rawPassword, final String captcha, final boolean isFastRegister, final AccountCallback callback) {
		// Ensure password is MD5
		final String password = rawPassword.length() == 32 ? rawPassword : Md5Util.md5Upper(rawPassword);

		final Map<String, String> params = new HashMap<>();
		params.put("app_id", AppInfo.getAppIdFromManifest(activity));
		params.put("username", username);
		params.put("password", password);
		params.put("imei", DeviceInfo.getInstance().getDeviceId(activity));
		params.put("channel", AppInfo.getChannel(activity));
		params.put("version", "5.1.4");
		params.put("gamename", activity.getPackageName());
		
		if (captcha != null && !captcha.equals("")) {
			params.put("captcha", captcha);
		}
		if (uuid != null && !uuid.equals("")) {
			params.put("uuid", uuid);
		}
		params.put("is_fast", isFastRegister ? "1" : "0");
		params.put("wx_openid", "");
		params.put("register_type", "1");
		params.put("promote_id", AppInfo.getChannel(activity));
		params.put("sign", WebApi.getInstance().buildSign(activity, params));

		WebApi.getInstance().register(activity, params, new ResultCallback2() {
			@Override
			public void result(String response) {
				// Cleared on every reply, failures included, so a retry sends no uuid unless
				// fetchCaptchaImage is called again.
				uuid = null;
				if (response == null) {
					callback.onFailed(ResourceHelper.getInstance().getStringResource(activity, "huanyu_hosturl_error"));
					return;
				}
				try {
					JSONObject json = new JSONObject(response);
					if (!json.optBoolean("success")) {
						callback.onFailed(json.optString("msg"));
					} else {
						callback.onAccountReady(username, rawPassword, "", "", "", "");
						// Set only after onAccountReady has returned.
						SdkConfig.getInstance().newAccount = true;
					}
				} catch (JSONException e) {
					e.printStackTrace();
					callback.onFailed("register JSONException");
				}
			}
		});
	}

	/**
	 * Makes a fresh random uuid before the request, so later calls that send uuid use the value
	 * this image was fetched with; success passes the data's image string to onSuccess.
	 */
	public void fetchCaptchaImage(final Activity activity, final ResultCallback callback) {
		uuid = UUID.randomUUID().toString();
		WebApi.getInstance().fetchCaptchaImage(activity, uuid, new ResultCallback2() {
			@Override
			public void result(String response) {
				if (response == null) {
					callback.onFailed(ResourceHelper.getInstance().getStringResource(activity, "huanyu_hosturl_error"));
					return;
				}
				try {
					JSONObject json = new JSONObject(response);
					if (json.optBoolean("success")) {
						JSONObject data = json.optJSONObject("data");
						callback.onSuccess(data.optString("image"));
					} else {
						callback.onFailed(json.optString("msg"));
					}
				} catch (JSONException e) {
					e.printStackTrace();
					callback.onFailed("getCodeImage json error");
				}
			}
		});
	}

	/**
	 * Rejects an empty phone and any length other than 11 (a 10-digit number fails), requires
	 * checkMobile to accept it, then requests a code with the captcha and current uuid.
	 */
	public void sendSmsCode(final Activity activity, final String phone, final String captcha, final ResultCallback callback) {
		if (phone.length() == 0) {
			callback.onFailed(ResourceHelper.getInstance().getStringResource(activity, "huanyu_no_phone"));
			return;
		}
		if (phone.length() != 11) {
			callback.onFailed(ResourceHelper.getInstance().getStringResource(activity, "huanyu_error_phone"));
			return;
		}
		checkPhoneState(activity, phone, new ConfirmCallback() {
			@Override
			public void onConfirm() {
				WebApi.getInstance().sendMobileVerifyCode(activity, phone, captcha, uuid, new ResultCallback2() {
					@Override
					public void result(String response) {
						if (response == null) {
							callback.onFailed(ResourceHelper.getInstance().getStringResource(activity, "huanyu_hosturl_error"));
							return;
						}
						try {
							JSONObject json = new JSONObject(response);
							if (!json.optBoolean("success")) {
								// Server code 401 is passed as the literal "401" so callers can
								// tell it apart from other messages.
								if (json.optInt("code") == 401) {
									callback.onFailed("401");
								} else {
									callback.onFailed(json.optString("msg"));
								}
							} else {
								callback.onSuccess("");
							}
						} catch (JSONException e) {
							e.printStackTrace();
							callback.onFailed("Code JSONException");
						}
					}
				});
			}

			@Override
			public void onCancel() {
				// A number checkMobile rejects gets the same error as one of the wrong length.
				callback.onFailed(ResourceHelper.getInstance().getStringResource(activity, "huanyu_error_phone"));
			}
		});
	}

	/**
	 * Same length checks as sendSmsCode but no checkMobile call; sends the code with the fixed
	 * argument "3" and the current uuid, mapping 401 the same way.
	 */
	public void verifyPhoneCode(final Activity activity, final String phone, final String code, final ResultCallback callback) {
		if (phone.length() == 0) {
			callback.onFailed(ResourceHelper.getInstance().getStringResource(activity, "huanyu_no_phone"));
			return;
		}
		if (phone.length() != 11) {
			callback.onFailed(ResourceHelper.getInstance().getStringResource(activity, "huanyu_error_phone"));
			return;
		}
		WebApi.getInstance().sendSmsCode(activity, phone, "3", code, uuid, new ResultCallback2() {
			@Override
			public void result(String response) {
				if (response == null) {
					callback.onFailed(ResourceHelper.getInstance().getStringResource(activity, "huanyu_hosturl_error"));
					return;
				}
				try {
					JSONObject json = new JSONObject(response);
					if (!json.optBoolean("success")) {
						if (json.optInt("code") == 401) {
							callback.onFailed("401");
						} else {
							callback.onFailed(json.optString("msg"));
						}
					} else {
						callback.onSuccess("");
					}
				} catch (JSONException e) {
					e.printStackTrace();
					callback.onFailed("Code JSONException");
				}
			}
		});
	}

	/**
	 * Logs in with a phone and SMS code; the reply decides newAccount and supplies the password,
	 * which is shown in the new-account dialog for new accounts and stored through completeLogin
	 * with login type "1".
	 */
	public void loginWithSmsCode(final Activity activity, final String phone, final String code, final AccountCallback callback) {
		Map<String, String> params = new HashMap<>();
		params.put("app_id", AppInfo.getAppIdFromManifest(activity));
		params.put("imei", DeviceInfo.getInstance().getDeviceId(activity));
		params.put("channel", AppInfo.getChannel(activity));
		params.put("phone", phone);
		params.put("verify_code", code);
		params.put("gamename", activity.getPackageName());
		params.put("promote_id", AppInfo.getChannel(activity));
		params.put("sign", WebApi.getInstance().buildSign(activity, params));

		WebApi.getInstance().mobileVerifyCodeLogin(activity, params, new ResultCallback2() {
			@Override
			public void result(String response) {
				if (response == null) {
					callback.onFailed(ResourceHelper.getInstance().getStringResource(activity, "huanyu_hosturl_error"));
					return;
				}
				try {
					JSONObject json = new JSONObject(response);
					if (!json.optBoolean("success")) {
						callback.onFailed(json.optString("msg"));
						return;
					}
					JSONObject data = json.optJSONObject("data");
					SdkConfig.getInstance().registerTime = data.optString("createDate");
					// Overwrites any earlier value, so completeLogin reports a registration only
					// when is_new is true.
					SdkConfig.getInstance().newAccount = data.optBoolean("is_new");

					if (SdkConfig.getInstance().newAccount) {
						UiUtil.showNewAccountDialog(activity, phone, data.optString("password"), "手机登录");
					}

					completeLogin(activity, phone, data.optString("password"), 
						data.optString("user_id"),
						data.optString("access_token"),
						data.optString("isbindphone"),
						data.optString("isidentity"),
						"1", callback);
				} catch (JSONException e) {
					e.printStackTrace();
					callback.onFailed("PhoneLogin1 JSONException");
				}
			}
		});
	}

	/**
	 * Rejects an empty email, then requests a code with the fixed argument "2"; success calls
	 * onSuccess with an empty string.
	 */
	public void sendEmailCode(final Activity activity, String email, final ResultCallback callback) {
		if (email.length() == 0) {
			callback.onFailed(ResourceHelper.getInstance().getStringResource(activity, "huanyu_enter_email"));
			return;
		}
		WebApi.getInstance().sendEmailCode(activity, email, "2", new ResultCallback2() {
			@Override
			public void result(String response) {
				if (response == null) {
					callback.onFailed(ResourceHelper.getInstance().getStringResource(activity, "huanyu_hosturl_error"));
					return;
				}
				try {
					JSONObject json = new JSONObject(response);
					if (!json.optBoolean("success")) {
						callback.onFailed(json.optString("msg"));
					} else {
						callback.onSuccess("");
					}
				} catch (JSONException e) {
					e.printStackTrace();
					callback.onFailed("Code JSONException");
				}
			}
		});
	}

	/**
	 * Returns the completion stored by the latest verifyDeviceIfNeeded call, or null before any.
	 */
	public AgreementCallback getCallback() {
		return callback;
	}
}
