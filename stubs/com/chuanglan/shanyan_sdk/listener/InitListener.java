// Stand-in for the carrier one-key sign-in SDK, which can't be had here: its init result listener.
package com.chuanglan.shanyan_sdk.listener;

public interface InitListener {

    /** code 1000 means the SDK is ready. */
    void getInitStatus(int code, String result);
}
