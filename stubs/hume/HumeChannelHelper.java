// Stand-in for an ad-attribution SDK's channel reader, which can't be had here: no channel.
package hume;

import android.content.Context;

public class HumeChannelHelper {

    public static String getChannel(Context context) {
        return null;
    }
}
