// Stand-in for the carrier one-key sign-in SDK, which can't be had here: its environment check listener.
package com.chuanglan.shanyan_sdk.listener;

public interface CheckVerifyListener {

    void getCheckResult(int code, String result);
}
