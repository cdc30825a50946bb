// Stand-in for a cloud-gaming host's message channel SDK, which can't be had here. Outside that
// host there is no channel: init answers false, so nothing is ever sent.
package transmsg;

import android.content.Context;
import android.util.Log;

public class TransMsgSdk {

    private static TransMsgSdk instance;

    public static synchronized TransMsgSdk getInstance() {
        if (instance == null) {
            instance = new TransMsgSdk();
        }
        return instance;
    }

    public boolean init(Context context) {
        return false;
    }

    public void sendMessage(String message) {
        Log.d("TransMsgSdk", "no cloud-gaming host, not sent: " + message);
    }

    public void release(Context context) {
    }
}
