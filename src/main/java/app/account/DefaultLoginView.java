/*
 * Builds and runs the default account-and-password login screen inside a ContainerActivity. The
 * constructor inflates the layout, wires the controls and sets the `agreed` flag, which must be
 * true before password login, quick login (type 1) or the type-2 login through WechatLogin can go
 * ahead. Login types from SdkConfig are filtered and mapped into one RecyclerView row. Saved
 * accounts from AccountStore fill a drop-down ListView whose visibility is toggled together with a
 * rotating arrow. Successful logins hop to the UI thread to show a toast and finish the activity,
 * while other entries start new ContainerActivity instances.
 */
package app.account;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.method.HideReturnsTransformationMethod;
import android.text.method.PasswordTransformationMethod;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.RotateAnimation;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.huanyu.views.activitys.ContainerActivity;
import com.huanyu.views.zdy.HYGameEditText;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONObject;

import account.LoginManager;
import account.PolicyStore;
import account.WechatLogin;
import app.common.RecordItem;
import app.common.SdkConfig;
import app.common.SdkManager;
import app.common.UiUtil;
import app.loginview.LoginTypeAdapter;
import app.loginview.SpacingItemDecoration;
import app.callback.AccountCallback;
import app.callback.AgreementCallback;
import app.callback.ItemClickListener;
import app.callback.LoginView;
import app.callback.ResultCallback;
import app.model.LoginType;
import app.popup.AgeTipsDialog;
import app.popup.PrivacyDialog;
import app.util.AccountStore;
import app.util.AppInfo;
import app.util.ClickGuard;
import app.util.IntListUtil;
import app.util.ResourceHelper;

public class DefaultLoginView implements LoginView {
	private ContainerActivity activity;
	private TextView versionText;
	private Button agreeButton;
	private String userAgreementUrl;
	private String privacyPolicyUrl;
	private boolean agreed = false;
	private HYGameEditText accountInput;
	private HYGameEditText passwordInput;
	private TextView forgetPasswordText;
	private TextView agreeText;
	private Button loginButton;
	private RecyclerView loginTypeList;
	private TextView registerText;
	/**
	 * Starts true to match a collapsed list. The arrow click, a list item click and a delete all
	 * read this flag to choose the next visibility and angles, but only onAnimationEnd changes it.
	 */
	private boolean accountListCollapsed = true;
	private ImageView arrowImage;
	private List<RecordItem> accountList;
	private ImageView passwordEyeImage;
	private ListView accountListView;
	private RecordItem selectedAccount;
	private TextView userAgreementText;
	private TextView privacyText;
	private RelativeLayout agreeLayout;
	/**
	 * Read from the launching intent's extras, defaulting to false. When true, the constructor
	 * blanks both input fields after loadAccountList, so no saved account is shown prefilled.
	 */
	private boolean firstOpenApp = false;
	private RotateAnimation arrowAnimation;
	/**
	 * Callers set this and arrowToDegrees just before calling startArrowAnimation. Opening the
	 * list rotates 0 to 180, and closing it rotates 180 to 0.
	 */
	private float arrowFromDegrees;
	private float arrowToDegrees;
	/**
	 * Created on the UI thread by showAgeTipsDialog, and set back to null once
	 * dismissAgeTipsDialog closes it.
	 */
	private AgeTipsDialog ageTipsDialog = null;
	/**
	 * Builds a new RotateAnimation on every call, pivoting on the arrow's own centre (0.5 of its
	 * width and height) over 500 ms. setFillAfter keeps the final angle, so after opening the
	 * arrow stays at 180 degrees until the next toggle turns it back.
	 */
	private void startArrowAnimation() {
		arrowAnimation = new RotateAnimation(arrowFromDegrees,
				arrowToDegrees, Animation.RELATIVE_TO_SELF, 0.5f,
				Animation.RELATIVE_TO_SELF, 0.5f);
		arrowAnimation.setDuration(500);
		arrowAnimation.setFillAfter(true);
		arrowAnimation.setAnimationListener(new Animation.AnimationListener() {

			@Override
			public void onAnimationStart(Animation animation) {
				// The list is disabled as well as the arrow, because tapping a list item also
				// starts this animation and would otherwise be able to overlap it.
				arrowImage.setEnabled(false);
				accountListView.setEnabled(false);
			}

			@Override
			public void onAnimationRepeat(Animation animation) {

			}

			// accountListCollapsed flips only here, when the animation ends, not when the click
			// happens. The arrow and the list are disabled while the animation runs, which keeps a
			// second toggle from starting before the flag has flipped.
			@Override
			public void onAnimationEnd(Animation animation) {
				if (accountListCollapsed) {
					accountListCollapsed = false;
				} else {
					accountListCollapsed = true;
				}
				arrowImage.setEnabled(true);
				accountListView.setEnabled(true);
			}
		});
		arrowImage.startAnimation(arrowAnimation);
	}

	/**
	 * Setup order matters: the layout must be set before any findViewById, and accountInput,
	 * passwordInput and accountListView must all be assigned before loadAccountList runs at the
	 * end. The arrow listener is registered before accountListView is assigned, which works
	 * because the listener reads the field only when the arrow is clicked.
	 */
	public DefaultLoginView(ContainerActivity activity, Bundle savedInstanceState) {
		this.activity = activity;
		Log.d("scheme", "HYGameDefaultLoginView create");
		// showAgeTipsDialog runs before any view lookup, so the popup does not depend on the layout's
		// views.
		activity.setContentView(getResourceId("huanyu_default_login_view", "layout"));
		showAgeTipsDialog(activity);
		ImageView logoImage = activity.findViewById(getResourceId("huanyu_defaultlogin_logo", "id"));
		// If UiUtil has no bitmap for the current orientation, the logo keeps whatever image the
		// layout gives it.
		if(AppInfo.isLandscape(activity)){
			if(UiUtil.getLandscapeLogo()!=null){
				logoImage.setImageBitmap(UiUtil.getLandscapeLogo());
			}
		}else{
			if(UiUtil.getPortraitLogo()!=null){
				logoImage.setImageBitmap(UiUtil.getPortraitLogo());
			}
		}
		versionText = activity.findViewById(getResourceId("huanyu_defaultlogin_tv_version", "id"));
		versionText.setText("5.1.4");
		Bundle extras = activity.getIntent().getExtras();
		firstOpenApp = extras.getBoolean("HYGame_IS_FIRST_OPEN_APP", false);
		// The stored agreement state sets the first value. Further down it is forced to true when
		// the terms row is hidden.
		agreed = PolicyStore.getInstance().isPolicyAgreed(activity);
		userAgreementUrl = SdkManager.getInstance().getAgreementUrl();
		privacyPolicyUrl = SdkManager.getInstance().getPolicyUrl();
		forgetPasswordText = activity.findViewById(getResourceId("huanyu_defaultlogin_tv_forgetpwd", "id"));
		ClickGuard.setThrottledClickListener(forgetPasswordText, new Runnable() {
			@Override
			public void run() {
				Intent intent = new Intent();
				Bundle bundle = new Bundle();
				bundle.putInt("FUNCTION_CODE", 12);
				intent.putExtras(bundle);
				intent.setClass(activity, ContainerActivity.class);
				activity.startActivity(intent);
			}
		}, false);
		agreeButton = activity.findViewById(getResourceId("huanyu_account_login_bt_agree", "id"));
		// The checkbox background is drawn from the stored state here, before the showTerms check.
		// That check may force `agreed` to true, but it hides the whole row in that case.
		if (agreed) {
			agreeButton.setBackgroundResource(getResourceId("huanyu_bt_agree", "drawable"));
		} else {
			agreeButton.setBackgroundResource(getResourceId("huanyu_bt_not_agree", "drawable"));
		}
		// agreeButton and agreeText run the same toggle, so tapping either the box or its label
		// flips `agreed` and redraws the button. Only clearing the flag also writes to
		// PolicyStore.
		ClickGuard.setThrottledClickListener(agreeButton, new Runnable() {
			@Override
			public void run() {
				if (agreed) {
					agreed = false;
					agreeButton.setBackgroundResource(getResourceId("huanyu_bt_not_agree", "drawable"));
					PolicyStore.getInstance().setPolicyAgreed(activity, false);
				} else {
					agreed = true;
					agreeButton.setBackgroundResource(getResourceId("huanyu_bt_agree", "drawable"));
				}
			}
		}, false);
		agreeText = activity.findViewById(getResourceId("huanyu_account_login_tv_agree1", "id"));
		ClickGuard.setThrottledClickListener(agreeText, new Runnable() {
			@Override
			public void run() {
				if (agreed) {
					agreed = false;
					agreeButton.setBackgroundResource(getResourceId("huanyu_bt_not_agree", "drawable"));
					PolicyStore.getInstance().setPolicyAgreed(activity, false);
				} else {
					agreed = true;
					agreeButton.setBackgroundResource(getResourceId("huanyu_bt_agree", "drawable"));
				}
			}
		}, false);
		userAgreementText = activity.findViewById(getResourceId("huanyu_account_login_tv_agree2", "id"));
		ClickGuard.setThrottledClickListener(userAgreementText, new Runnable() {
			@Override
			public void run() {
				// With no URL from SdkManager the tap does nothing. Request code 2 is not handled
				// in onActivityResult, so whatever the agreement page returns is ignored.
				if (userAgreementUrl != null) {
					Intent intent = new Intent();
					Bundle bundle = new Bundle();
					bundle.putInt("FUNCTION_CODE", 3);
					bundle.putString("SJXY_URL", userAgreementUrl);
					bundle.putString("SJXY_TITLE", ResourceHelper.getInstance().getStringResource(activity, "huanyu_yhxy"));
					intent.putExtras(bundle);
					intent.setClass(activity, ContainerActivity.class);
					activity.startActivityForResult(intent, 2);
					activity.overridePendingTransition(0, 0);
				}
			}
		}, false);
		privacyText = activity.findViewById(getResourceId("huanyu_account_login_tv_yinsi", "id"));
		ClickGuard.setThrottledClickListener(privacyText, new Runnable() {
			@Override
			public void run() {
				// Same flow as the user agreement link, using the privacy policy URL and title. A
				// null URL likewise makes the tap do nothing.
				if (privacyPolicyUrl != null) {
					Intent intent = new Intent();
					Bundle bundle = new Bundle();
					bundle.putInt("FUNCTION_CODE", 3);
					bundle.putString("SJXY_URL", privacyPolicyUrl);
					bundle.putString("SJXY_TITLE", ResourceHelper.getInstance().getStringResource(activity, "huanyu_yszc"));
					intent.putExtras(bundle);
					intent.setClass(activity, ContainerActivity.class);
					activity.startActivityForResult(intent, 2);
					activity.overridePendingTransition(0, 0);
				}
			}
		}, false);
		agreeLayout = activity.findViewById(getResourceId("huanyu_defaultlogin_rl6", "id"));
		// When SdkConfig hides the terms, the row is made INVISIBLE rather than GONE, so it still
		// takes its space in the layout. `agreed` is set true so the login gates further down
		// always let the user through.
		if (SdkConfig.getInstance().showTerms) {
			agreeLayout.setVisibility(View.VISIBLE);
		} else {
			agreeLayout.setVisibility(View.INVISIBLE);
			agreed = true;
		}
		registerText = activity.findViewById(getResourceId("huanyu_defaultlogin_tv_register", "id"));
		ClickGuard.setThrottledClickListener(registerText, new Runnable() {
			@Override
			public void run() {
				Intent intent = new Intent();
				Bundle bundle = new Bundle();
				bundle.putInt("FUNCTION_CODE", 2);
				intent.putExtras(bundle);
				intent.setClass(activity, ContainerActivity.class);
				// Request code 1 is the only one onActivityResult acts on: if the registration
				// screen returns result code 10, this login screen finishes too.
				activity.startActivityForResult(intent, 1);
				activity.overridePendingTransition(0, 0);
			}
		}, false);
		accountInput = activity.findViewById(getResourceId("huanyu_defaultlogin_et_user", "id"));
		passwordInput = activity.findViewById(getResourceId("huanyu_defaultlogin_et_pwd", "id"));
		// The password starts hidden. The eye toggle below tells the two modes apart by comparing
		// against the shared HideReturnsTransformationMethod instance.
		passwordInput.setTransformationMethod(PasswordTransformationMethod.getInstance());
		loginButton = activity.findViewById(getResourceId("huanyu_defaultlogin_bt_login", "id"));
		ClickGuard.setThrottledClickListener(loginButton, new Runnable() {
			@Override
			public void run() {
				// Without agreement, login is not attempted. With alertTerms on, a PrivacyDialog
				// is shown and its onComplete only sets the flag and redraws the button, so the
				// user must tap login again. Otherwise a toast asks for agreement.
				if (!agreed) {
					if (SdkConfig.getInstance().alertTerms) {
						PrivacyDialog privacyDialog = new PrivacyDialog(activity, new AgreementCallback() {
							@Override
							public void onComplete() {
								agreed = true;
								agreeButton.setBackgroundResource(getResourceId("huanyu_bt_agree", "drawable"));
							}
						});
						privacyDialog.show();
					} else {
						UiUtil.showToast(activity,
								ResourceHelper.getInstance().getStringResource(activity, "huanyu_agree_toast"),
								2,
								3
						);
					}
				} else {
					// The account is checked and sent trimmed; the password is checked and sent
					// as typed.
					if (accountInput.getText().toString().trim().length() == 0) {
						UiUtil.showToast(activity,
								ResourceHelper.getInstance().getStringResource(activity, "huanyu_no_account"),
								2,
								3
						);
					} else if (passwordInput.getText().toString().length() == 0) {
						UiUtil.showToast(activity,
								ResourceHelper.getInstance().getStringResource(activity, "huanyu_no_password"),
								2,
								3
						);
					} else {
						// LoginManager gets the trimmed account and the raw password. On success
						// the callback moves to the UI thread before showing the toast and
						// finishing.
						LoginManager.getInstance().loginAfterCheck(activity, accountInput.getText().toString().trim(), passwordInput.getText().toString(), new AccountCallback() {
							@Override
							public void onAccountReady(String username, String password, String userId, String token, String phoneStatus, String realNameStatus) {
								activity.runOnUiThread(new Runnable() {

									@Override
									public void run() {
										// The welcome text is a format string that takes the
										// username, and it is shown with SdkConfig's
										// currentActivity as the context rather than this
										// activity.
										UiUtil.showToast(
												SdkConfig.getInstance().currentActivity,
												String.format(
														ResourceHelper.getInstance().getStringResource(activity, "huanyu_welcome_back"),
														username
												),
												1);
										activity.finish();
									}

								});
							}

							@Override
							public void onFailed(String message) {
								UiUtil.showToast(activity, message, 2, 3);
							}
						});
					}
				}
			}
		}, true);

		// The row is wired up only when at least one login type survives buildLoginTypes; with
		// none, the RecyclerView gets no adapter. The grid's span count equals the number of
		// types, so they all sit in one row. For example, three types give span 3 and three equal
		// cells.
		loginTypeList = activity.findViewById(ResourceHelper.getInstance().getViewId(activity, "default_login_recyclerview_logintypes"));
		List<LoginType> loginTypes = buildLoginTypes();
		if (!loginTypes.isEmpty()) {
			LoginTypeAdapter adapter = new LoginTypeAdapter(activity, loginTypes);
			loginTypeList.setAdapter(adapter);
			loginTypeList.addItemDecoration(new SpacingItemDecoration(15, 0, activity));
			loginTypeList.setLayoutManager(new GridLayoutManager(activity, loginTypes.size()));
			adapter.setListener(new ItemClickListener() {
				@Override
				public void onItemClick(int position) {
					// Dispatch goes by LoginType.type as set in buildLoginTypes, not by the
					// SdkConfig number. Type 1 runs quick login, type 4 opens another screen and
					// closes this one, and type 2 uses WechatLogin. Any other value is only
					// logged.
					Log.d("kxd", "position = " + position + ", type = " + loginTypes.get(position).type);
					if (loginTypes.get(position).type == 1) {
						// Same agreement gate as the login button. The return leaves quick login
						// for the user's next tap after they agree.
						if (!agreed) {
							if (SdkConfig.getInstance().alertTerms) {
								PrivacyDialog privacyDialog = new PrivacyDialog(activity, new AgreementCallback() {
									@Override
									public void onComplete() {
										agreed = true;
										agreeButton.setBackgroundResource(getResourceId("huanyu_bt_agree", "drawable"));
									}
								});
								privacyDialog.show();
							} else {
								UiUtil.showToast(activity,
										ResourceHelper.getInstance().getStringResource(activity, "huanyu_agree_toast"),
										2,
										3
								);
							}
							return;
						}
						performQuickLogin();
					} else if (loginTypes.get(position).type == 4) {
						Intent intent = new Intent();
						Bundle bundle = new Bundle();
						bundle.putInt("FUNCTION_CODE", 4);
						intent.putExtras(bundle);
						intent.setClass(activity, ContainerActivity.class);
						activity.startActivity(intent);
						activity.overridePendingTransition(0, 0);
						// Finishing right after startActivity replaces this login screen with the
						// one just started, instead of stacking it underneath.
						activity.finish();
					} else if (loginTypes.get(position).type == 2) {
						// Same gate as type 1, placed before WechatLogin is called.
						if (!agreed) {
							if (SdkConfig.getInstance().alertTerms) {
								PrivacyDialog privacyDialog = new PrivacyDialog(activity, new AgreementCallback() {
									@Override
									public void onComplete() {
										agreed = true;
										agreeButton.setBackgroundResource(getResourceId("huanyu_bt_agree", "drawable"));
									}
								});
								privacyDialog.show();
							} else {
								UiUtil.showToast(activity,
										ResourceHelper.getInstance().getStringResource(activity, "huanyu_agree_toast"),
										2,
										3
								);
							}
							return;
						}
						WechatLogin.getInstance().login(activity, new ResultCallback() {
							@Override
							public void onFailed(String message) {
								activity.runOnUiThread(new Runnable() {
									@Override
									public void run() {
										UiUtil.showToast(activity, message, 2, 3);
									}
								});
							}

							@Override
							public void onSuccess(String username) {
								activity.runOnUiThread(new Runnable() {
									@Override
									public void run() {
										// Unlike quick login and password login, this toast shows
										// the returned username as it is, with no welcome format
										// string.
										UiUtil.showToast(
												activity,
												username,
												1
										);
										activity.finish();
									}
								});
							}
						});
					} else {
						Log.d("kxd", "没有匹配到");
					}
				}
			});

		}
		// A tap does nothing while AccountStore returns a null list. Otherwise it sets visibility
		// and angles from the current collapsed flag, and the flag itself flips when the animation
		// ends. For example, when collapsed, the list becomes VISIBLE and the arrow turns 0 to
		// 180.
		arrowImage = activity.findViewById(getResourceId("huanyu_defaultlogin_iv_arrow", "id"));
		ClickGuard.setThrottledClickListener(arrowImage, new Runnable() {
			@Override
			public void run() {
				if (AccountStore.getInstance().getAccounts() != null) {
					if (accountListCollapsed) {
						accountListView.setVisibility(View.VISIBLE);
						arrowFromDegrees = 0;
						arrowToDegrees = 180;
					} else {
						accountListView.setVisibility(View.GONE);
						arrowFromDegrees = 180;
						arrowToDegrees = 0;
					}
					startArrowAnimation();
				}
			}
		}, false);
		passwordEyeImage = activity.findViewById(getResourceId("huanyu_defaultlogin_iv_eye", "id"));
		ClickGuard.setThrottledClickListener(passwordEyeImage, new Runnable() {
			@Override
			public void run() {
				// Password text is shown when the method is HideReturnsTransformationMethod;
				// otherwise it is masked. Each tap switches to the other mode and swaps the eye
				// icon to match.
				if (passwordInput.getTransformationMethod() == HideReturnsTransformationMethod
						.getInstance()) {
					passwordEyeImage.setImageResource(getResourceId("huanyu_eye_close", "drawable"));
					passwordInput
							.setTransformationMethod(PasswordTransformationMethod.getInstance());
				} else {
					passwordEyeImage.setImageResource(getResourceId("huanyu_eye_open", "drawable"));
					passwordInput
							.setTransformationMethod(HideReturnsTransformationMethod.getInstance());
				}
			}
		}, false);
		accountListView = activity.findViewById(getResourceId("huanyu_defaultlogin_userlist", "id"));
		loadAccountList();
		// This runs after loadAccountList, so on first open it wipes the account and password that
		// the list just filled in.
		if (firstOpenApp) {
			accountInput.setText("");
			passwordInput.setText("");
		}
	}

	/**
	 * Copies the SdkConfig list so the removals do not change the shared configuration, then drops
	 * 3, 5 and 6 through IntListUtil. Each remaining number maps to a button in config order, and
	 * unknown numbers are skipped. For example, config [1, 2, 3, 4] becomes [1, 2, 4] and then
	 * buttons of type 1, 4 and 2.
	 */
	private List<LoginType> buildLoginTypes() {
		List<LoginType> loginTypes = new ArrayList<>();
		// 复制一份当前登录方式
		List<Integer> localLoginTypes = new ArrayList<>(SdkConfig.getInstance().loginTypes);
		Log.d("kxd", "tempTypes 1 = " + localLoginTypes.toString() + ", " + SdkConfig.getInstance().loginTypes);
		IntListUtil.removeInt(localLoginTypes, 3);
		IntListUtil.removeInt(localLoginTypes, 5);
		IntListUtil.removeInt(localLoginTypes, 6);
		Log.d("kxd", "tempTypes 2 = " + localLoginTypes.toString() + ", " + SdkConfig.getInstance().loginTypes);
		// 配置编号 2 与 4 对应的按钮类型互换
		for (Integer item : localLoginTypes) {
			Log.d("kxd", "元素: " + item);
			// The value set in type.type here is what onItemClick in the constructor switches on.
			// Changing a mapping changes which login action that button runs.
			switch (item) {
				case 4:{
					LoginType type = new LoginType();
					type.type = 2;
					type.title = ResourceHelper.getInstance().getStringResource(activity, "huanyu_str_wechat_login_1");
					type.iconId = ResourceHelper.getInstance()
							.getDrawableId(activity, "huanyu_login_type_wechat");
					type.background = activity.getResources()
							.getDrawable(ResourceHelper.getInstance().getDrawableId(activity, "huanyu_bg_wechat_fill_4"));
					loginTypes.add(type);
					break;
				}
				case 2: {
					LoginType type = new LoginType();
					type.type = 4;
					type.title = ResourceHelper.getInstance().getStringResource(activity, "huanyu_str_phone_login");
					type.iconId = ResourceHelper.getInstance()
							.getDrawableId(activity, "huanyu_login_type_phone");
					type.background = activity.getResources()
							.getDrawable(ResourceHelper.getInstance().getDrawableId(activity, "huanyu_bg_phone_fill_4"));
					loginTypes.add(type);
					break;
				}
				case 1: {
					LoginType type = new LoginType();
					type.type = 1;
					type.title = ResourceHelper.getInstance().getStringResource(activity, "huanyu_str_quicklogin");
					type.iconId = ResourceHelper.getInstance()
							.getDrawableId(activity, "huanyu_login_type_quick");
					type.background = activity.getResources()
							.getDrawable(ResourceHelper.getInstance().getDrawableId(activity, "huanyu_bg_bt_fill_4"));
					loginTypes.add(type);
					break;
				}
				default:
					break;
			}
		}
		return loginTypes;
	}

	/**
	 * The check and dismissal are posted to the UI thread, where the dialog was shown. Nothing
	 * happens if no dialog was created or it is no longer showing.
	 */
	private void dismissAgeTipsDialog(Activity activity) {
		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if (ageTipsDialog != null && ageTipsDialog.isShowing()) {
					ageTipsDialog.dismiss();
					ageTipsDialog = null;
				}
			}
		});
	}

	/**
	 * With a null list from AccountStore nothing is filled in and the ListView gets no adapter.
	 * Otherwise the list is sorted in place by RecordItem's natural order, and its first entry
	 * fills both fields. A desc of "0" leaves the password empty; any other desc is put in the
	 * password field.
	 */
	private void loadAccountList() {
		accountList = AccountStore.getInstance().getAccounts();
		if (accountList != null) {
			Collections.sort(accountList);
			selectedAccount = accountList.get(0);
			accountInput.setText(selectedAccount.getName());
			if (!selectedAccount.getDesc().equals("0")) {
				passwordInput.setText(selectedAccount.getDesc());
			} else {
				passwordInput.setText("");
			}
			// The adapter keeps the same list object as accountList. Removals made by its delete
			// button therefore also change accountList, which this item click listener indexes.
			accountListView.setAdapter(new AccountListAdapter(activity, accountList));
			// Picking an account fills both fields the same way as the initial load, then closes
			// the list through the collapsed-flag toggle. The list is open when an item is tapped,
			// so the flag is false and the arrow turns 180 to 0.
			accountListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
					selectedAccount = accountList.get(position);
					accountInput.setText(selectedAccount.getName());
					if (!selectedAccount.getDesc().equals("0")) {
						passwordInput.setText(selectedAccount.getDesc());
					} else {
						passwordInput.setText("");
					}
					if (accountListCollapsed) {
						accountListView.setVisibility(View.VISIBLE);
						arrowFromDegrees = 0;
						arrowToDegrees = 180;
					} else {
						accountListView.setVisibility(View.GONE);
						arrowFromDegrees = 180;
						arrowToDegrees = 0;
					}
					startArrowAnimation();
				}
			});
		}
	}

	/**
	 * The dialog is shown only when the age-tips JSON exists and its "success" is true. Positions
	 * come from optDouble, which gives NaN when a key is missing, and the dialog is created and
	 * shown on the UI thread.
	 */
	private void showAgeTipsDialog(Activity activity) {
		JSONObject ageTipsInfo = SdkManager.getInstance().getAgeTips();
		if (ageTipsInfo != null && ageTipsInfo.optBoolean("success")) {
			JSONObject data = ageTipsInfo.optJSONObject("data");
			String icon = data.optString("icon");
			String contentUrl = data.optString("content_url");
			Double posX = data.optDouble("pos_x");
			Double posY = data.optDouble("pos_y");
			activity.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					ageTipsDialog = new AgeTipsDialog(activity, icon, contentUrl, posX, posY);
					ageTipsDialog.show();
				}
			});
		}
	}

	/**
	 * Called only after the agreement check in the type-1 click branch. On success the welcome
	 * toast and finish run on the UI thread, like the password login.
	 */
	private void performQuickLogin() {
		LoginManager.getInstance().quickLogin(activity, new ResultCallback() {
			@Override
			public void onSuccess(String username) {
				activity.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						UiUtil.showToast(
								activity,
								String.format(
										ResourceHelper.getInstance()
												.getStringResource(SdkConfig.getInstance().currentActivity, "huanyu_welcome_back"),
										username
								),
								1
						);
						activity.finish();
					}
				});
			}

			@Override
			public void onFailed(String message) {
				UiUtil.showToast(activity, message, 2, 3);
			}
		});
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {

	}

	/**
	 * Only the registration request (code 1) coming back with result code 10 finishes this screen;
	 * every other result is just logged.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		Log.d("kxd", "HYGameDefaultLoginView onResult");
		if (requestCode == 1) {
			if (resultCode == 10) {
				activity.finish();
			}
		}
	}

	@Override
	public void onNewIntent(Intent intent) {
		Log.d("scheme", "HYGameDefaultLoginView onNewIntent");
	}

	@Override
	public void onResume() {

	}

	/**
	 * Dismisses the age-tips dialog, if one is showing, when the host is destroyed.
	 */
	@Override
	public void onDestroy() {
		Log.d("kxd", "default login view ondestory");
		dismissAgeTipsDialog(activity);
	}

	/**
	 * Returns true for every key code, so each key event is reported to the caller as handled.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		return true;
	}

	@Override
	public boolean onBackPressed() {
		return true;
	}

	/**
	 * Looks up a resource by name and type in the host app's package. Resources.getIdentifier
	 * returns 0 when no such resource exists.
	 */
	public int getResourceId(String name, String type) {
		return this.activity.getResources().getIdentifier(name, type, this.activity.getPackageName());
	}

	/**
	 * Binds saved accounts into rows of the drop-down. Its accounts list is the same object as the
	 * outer accountList, and each row's delete button edits both that list and AccountStore.
	 */
	private class AccountListAdapter extends BaseAdapter {

		private LayoutInflater inflater;
		private List<RecordItem> accounts;
		private Context context;

		public AccountListAdapter(Context context, List<RecordItem> accounts) {
			this.context = context;
			this.accounts = accounts;
			this.inflater = LayoutInflater.from(context);
		}

		@Override
		public int getCount() {
			return accounts.size();
		}

		@Override
		public Object getItem(int i) {
			return null;
		}

		@Override
		public long getItemId(int i) {
			return 0;
		}

		/**
		 * Standard view-holder recycling: a new row is inflated and its four views are looked up
		 * only when convertView is null, and reused rows get their holder back from the tag. Text
		 * and listeners are set again on every call.
		 */
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			AccountViewHolder viewHolder;
			if (convertView == null) {
				convertView = inflater.inflate(activity.getResources()
						.getIdentifier("huanyu_account_info", "layout", activity.getPackageName()), parent, false);
				viewHolder = new AccountViewHolder();
				viewHolder.nameText = convertView.findViewById(context.getResources()
						.getIdentifier("huanyu_default_login_list_user_name", "id", context.getPackageName()));
				viewHolder.lastTimeText = convertView.findViewById(context.getResources()
						.getIdentifier("huanyu_default_login_list_lasttime", "id", context.getPackageName()));
				viewHolder.realNameText = convertView.findViewById(context.getResources()
						.getIdentifier("huanyu_default_login_list_smrz", "id", context.getPackageName()));
				viewHolder.deleteImage = convertView.findViewById(context.getResources()
						.getIdentifier("huanyu_default_login_list_delete_user", "id", context.getPackageName()));
				convertView.setTag(viewHolder);
			} else {
				viewHolder = (AccountViewHolder) convertView.getTag();
			}
			final RecordItem item = accounts.get(position);
			viewHolder.nameText.setText(String.format(
					activity.getResources().getString(activity.getResources()
							.getIdentifier("huanyu_list_name", "string", activity.getPackageName())),
					item.getName()));
			viewHolder.lastTimeText.setText(String.format(
					activity.getResources()
							.getString(activity.getResources()
									.getIdentifier("huanyu_list_time", "string", activity.getPackageName())),
					UiUtil.formatTime(item.getTimestamp(), null)));
			// The real-name label appears only when SdkConfig enables it. isSelected picks which
			// text and colour it shows, blue 0xFF33B5E5 for one string and red 0xFFFF4444 for the
			// other.
			if (SdkConfig.getInstance().showRealName) {
				viewHolder.realNameText.setVisibility(View.VISIBLE);
				if (item.isSelected()) {
					viewHolder.realNameText.setTextColor(0xFF33B5E5);
					viewHolder.realNameText.setText(activity.getResources()
							.getString(activity.getResources().getIdentifier("huanyu_list_smrz_1", "string",
									activity.getPackageName())));
				} else {
					viewHolder.realNameText.setTextColor(0xFFFF4444);
					viewHolder.realNameText.setText(activity.getResources()
							.getString(activity.getResources().getIdentifier("huanyu_list_smrz_2", "string",
									activity.getPackageName())));
				}
			} else {
				viewHolder.realNameText.setVisibility(View.INVISIBLE);
			}
			final String name = item.getName();
			ClickGuard.setThrottledClickListener(viewHolder.deleteImage, new Runnable() {
				@Override
				public void run() {
					// The account is removed from AccountStore by name before the local list
					// changes. If the deleted row is the one in the account field, the new first
					// entry fills both fields. Whichever row is deleted, removing the last one
					// clears the fields, hides the list and runs the 180 to 0 arrow animation.
					AccountStore.getInstance().removeAccount(item.name);
					Log.d("kxd", "username = " + name);
					Log.d("kxd", "et_user = " + accountInput.getText().toString());
					if (name.equals(accountInput.getText().toString())) {
						accounts.remove(position);
						if (accounts.size() > 0) {
							selectedAccount = accounts.get(0);
							accountInput.setText(selectedAccount.getName());
							if (!selectedAccount.getDesc().equals("0")) {
								passwordInput.setText(selectedAccount.getDesc());
							} else {
								passwordInput.setText("");
							}
						} else {
							accountInput.setText("");
							passwordInput.setText("");
							accountListView.setVisibility(View.GONE);
							arrowFromDegrees = 180;
							arrowToDegrees = 0;
							startArrowAnimation();
						}
					} else {
						accounts.remove(position);
						if (accounts.size() == 0) {
							accountInput.setText("");
							passwordInput.setText("");
							accountListView.setVisibility(View.GONE);
							arrowFromDegrees = 180;
							arrowToDegrees = 0;
							startArrowAnimation();
						}
					}
					// Redraws the ListView so the removed row disappears. Each row's listener uses
					// the position it was given when the row was bound.
					notifyDataSetChanged();
				}
			}, false);
			return convertView;
		}

		/**
		 * Caches a row's four child views so a recycled row does not need four findViewById calls
		 * again.
		 */
		public final class AccountViewHolder {
			public TextView nameText;
			public TextView lastTimeText;
			public TextView realNameText;
			public ImageView deleteImage;
		}
	}
}
