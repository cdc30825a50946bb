/*
 * Every screen hosted by ContainerActivity implements this. onBackPressed and onKeyDown return
 * true when the screen consumed the event; false lets the activity's default handling run.
 */
package app.callback;

import android.content.Intent;
import android.view.KeyEvent;

/**
 * A screen shown inside ContainerActivity, which hands it every lifecycle call.
 */
public interface LoginView {
    void onResume();

    void onActivityResult(int requestCode, int resultCode, Intent data);

    void onDestroy();

    boolean onBackPressed();

    boolean onKeyDown(int keyCode, KeyEvent event);

    void onNewIntent(Intent intent);

    void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults);
}
