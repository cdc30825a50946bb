/*
 * Process-wide holder for server-driven login settings, session state and role data, shared
 * through getInstance. InitResultCallback fills the settings and SdkManager writes the session and
 * role fields. Every field is public and mutable, so readers see whatever was written last.
 */
package app.common;

import android.app.Activity;

import java.util.ArrayList;
import java.util.List;

import app.callback.WechatCallback;

public class SdkConfig {
  public static SdkConfig instance = null;
  
  public Activity currentActivity;
  
  public WechatCallback wechatCallback;
  
  public boolean newAccount;
  
  public String username;
  
  public boolean deviceLoginEnabled;
  
  public boolean loggedIn;
  
  public String accessToken;
  
  public String userId;
  
  public boolean phoneBound;
  
  public String appKey;
  
  public String roleId;
  
  public String roleName;
  
  public String serverId;
  
  public String serverName;
  
  public String registerTime;
  
  public String roleCreateTime;
  
  public String appId;
  
  public String channelId;
  
  public boolean simulatorRegisterEnabled;
  
  public boolean showTerms;
  
  public boolean showRealName;
  
  public boolean fastLoginEnabled;
  
  public boolean pnsLoginSupported;
  
  public boolean captchaEnabled;
  
  public boolean alertTerms;
  
  public boolean showBubbles;
  
  public int activityExchangeNum;
  
  public boolean bubblesActive;
  
  public int fastLoginType;
  
  public int firstLoginType;
  
  public int action;
  
  /**
   * Starts empty; the fallback config adds 1, 2 and 3 to it, while a successful server reply
   * replaces it.
   */
  public List<Integer> loginTypes = new ArrayList<Integer>();
  
  /**
   * Creates the instance on the first call and returns that same one afterwards. Because instance
   * is public, assigning it directly changes what every later call returns.
   */
  public static SdkConfig getInstance() {
    if (SdkConfig.instance == null)
      SdkConfig.instance = new SdkConfig(); 
    return SdkConfig.instance;
  }
}
