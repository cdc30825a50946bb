// Stand-in for the cloud-gaming host bridge, which can't be had here. Not a cloud environment
// unless a test says so through setCloudEnvironment; startCloudGame only logs.
package app.cloud;

import android.util.Log;

public class CloudGameManager {

    private static CloudGameManager instance;
    private boolean cloudEnvironment;

    public static synchronized CloudGameManager getInstance() {
        if (instance == null) {
            instance = new CloudGameManager();
        }
        return instance;
    }

    public boolean isCloudEnvironment() {
        return cloudEnvironment;
    }

    /** For tests: pretend to run inside (or outside) the cloud-gaming host. */
    public void setCloudEnvironment(boolean cloudEnvironment) {
        this.cloudEnvironment = cloudEnvironment;
    }

    public void startCloudGame() {
        Log.d("CloudGameManager", "startCloudGame: no cloud-gaming host here");
    }
}
