// Stand-in for the device-id (OAID) SDK, which can't be had here: its result callback.
package oaid;

public interface OaidCallback {

    void onComplete(String oaid);

    void onError(Exception e);
}
