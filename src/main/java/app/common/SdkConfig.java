package app.common;

import android.app.Activity;

import java.util.ArrayList;
import java.util.List;

import app.callback.WechatCallback;

/**
 * Process-wide mutable settings, written by init callbacks and read by login routing.
 */
public class SdkConfig {
  public static SdkConfig instance = null;
  
  public Activity currentActivity;
  
  public WechatCallback configListener;
  
  public boolean loggedIn;
  
  public String sessionData;
  
  public boolean deviceLoginEnabled;
  
  public boolean needRelogin;
  
  public String accessToken;
  
  public String hostUrl;
  
  public boolean tokenValid;
  
  public String appKey;
  
  public String extraParamA;
  
  public String extraParamB;
  
  public String extraParamD;
  
  public String extraParamE;
  
  public String extraInfo;
  
  public String extraParamC;
  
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
  
  /**
   * A value of 1 routes fast login to box login. A value of 2 triggers OneKeyLoginHelper init and
   * PNS or code-4 routing.
   */
  public int fastLoginType;
  
  public int firstLoginType;
  
  public int action;
  
  public List<Integer> loginTypes = new ArrayList<Integer>();
  
  /**
   * Lazily created on the first call; there is no reset.
   */
  public static SdkConfig getInstance() {
    if (SdkConfig.instance == null)
      SdkConfig.instance = new SdkConfig(); 
    return SdkConfig.instance;
  }
}
