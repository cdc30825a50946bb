/*
 * Runs off the UI thread on a first launch: it starts the device-info upload, then commits
 * FIRST_IN false so later launches skip it.
 */
package app.common;

class FirstInRunnable implements Runnable {
  final InitResultCallback initResultCallback;
  
  FirstInRunnable(InitResultCallback initResultCallback) {
    this.initResultCallback = initResultCallback;
  }
  
  @Override
  public void run() {
      this.initResultCallback.oaidCallback.sdkManager.uploadDeviceInfo();
      this.initResultCallback.oaidCallback.sdkManager.prefs.edit().putBoolean("FIRST_IN", false).commit();
  }
}
