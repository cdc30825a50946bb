/*
 * Shows an update prompt in a ContainerActivity, with the title and body taken from the launching
 * Bundle. Tapping submit opens the update URL through an ACTION_VIEW intent. The back-key and
 * back-press handlers both return true and neither closes the view.
 */
package app.popup;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.widget.Button;
import android.widget.TextView;

import app.util.ClickGuard;
import com.huanyu.views.activitys.ContainerActivity;
import app.callback.LoginView;

public class UpdateView implements LoginView {
	private ContainerActivity activity = null;
	private String title;
	private String content;
	private String updateUrl;
	
	public UpdateView(ContainerActivity act,final Bundle params) {
		activity = act;
		activity.setContentView(getResourceId("huanyu_update", "layout"));
		// A missing key yields null, and TextView shows null as empty text.
		title = params.getString("title");
		content = params.getString("content");
		updateUrl = params.getString("update_url");
		Log.d("kxd", "title = " + title + ", content = " + content + ", update_url = " + updateUrl);
		TextView titleView = activity.findViewById(getResourceId("huanyu_update_title", "id"));
		titleView.setText(title);
		
		TextView contentView = activity.findViewById(getResourceId("huanyu_update_content", "id"));
		contentView.setText(content);
		
		Button submit = activity.findViewById(getResourceId("huanyu_update_submit_bt", "id"));
        ClickGuard.setThrottledClickListener(submit, new Runnable() {
           @Override
           public void run() {
              // When the Bundle has no update_url, a tap does nothing.
              if(updateUrl != null) {
                  Intent intent=new Intent(Intent.ACTION_VIEW);
                  intent.setData(Uri.parse(updateUrl));
                  activity.startActivity(intent);
             }
          } }, false);
	}

	@Override
	public void onResume() {
	}

	@Override
	public boolean onKeyDown(int code, KeyEvent event) {
		return true;
	}

	@Override
	public boolean onBackPressed() {
		return true;
	}

	@Override
	public void onDestroy() {
		
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		Log.d("kxd", "HYGameUpdateView onResult");
	}

	@Override
	public void onNewIntent(Intent intent) {
		
	}

	@Override
	public void onRequestPermissionsResult(int requestCode,
			String[] permissions, int[] grantResults) {}

    /**
     * Looks the name up in the host app's package and returns 0 when no resource matches.
     */
    public int getResourceId(String name, String type) {
        return	activity.getResources().getIdentifier(name, type,  activity.getPackageName());
    }
}
