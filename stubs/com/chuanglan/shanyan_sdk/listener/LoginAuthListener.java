// Stand-in for the carrier one-key sign-in SDK, which can't be had here: its sign-in result listener.
package com.chuanglan.shanyan_sdk.listener;

public interface LoginAuthListener {

    /** result is JSON: {"data":{"maskNumber":..,"token":..,"operatorType":..,"accessCode":..}} */
    void getLoginAuthSuccess(String result);

    /** result is a JSON message. */
    void getLoginAuthFailed(int code, String result);
}
