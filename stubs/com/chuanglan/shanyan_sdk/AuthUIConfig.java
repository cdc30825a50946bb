// Stand-in for the carrier one-key sign-in SDK, which can't be had here: the look of its auth page.
// Nothing in the project reads it beyond handing it to OneKeyLoginManager.setAuthThemeConfig.
package com.chuanglan.shanyan_sdk;

public class AuthUIConfig {
}
