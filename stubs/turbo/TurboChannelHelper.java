// Stand-in for an ad-attribution SDK's channel reader, which can't be had here: no channel.
package turbo;

import android.content.Context;

public class TurboChannelHelper {

    public static String getChannel(Context context) {
        return null;
    }
}
