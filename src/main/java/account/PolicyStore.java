/*
 * Persists whether the user agreed to the policy as a boolean in a private SharedPreferences file,
 * reading false when nothing has been saved.
 */
package account;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;

public class PolicyStore {

	public static PolicyStore instance;

	public static PolicyStore getInstance() {
		if (instance == null) {
			instance = new PolicyStore();
		}
		return instance;
	}

	private SharedPreferences prefs;
	private String prefsName = "hy_policy_info";

	public boolean isPolicyAgreed(Activity activity) {
		// The preferences are opened from the first activity passed in and reused for every later
		// call.
		if (prefs == null) {
			prefs = activity.getSharedPreferences(prefsName, Context.MODE_PRIVATE);

		}
		return prefs.getBoolean("policy_agreed", false);
	}

	public void setPolicyAgreed(Activity activity, boolean agree) {
		if (prefs == null) {
			prefs = activity.getSharedPreferences(prefsName, Context.MODE_PRIVATE);
		}
		prefs.edit().putBoolean("policy_agreed", agree).commit();
	}

}
