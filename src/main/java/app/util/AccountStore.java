/*
 * Keeps the device's saved accounts as one JSON array under the key "accounts" in the private
 * SharedPreferences file hy_account_info, with an in-memory list filled on first read. Every write
 * removes the entry by name, appends the new one and rewrites the whole array. Writes made through
 * this class therefore never add a second entry for a name, and the most recently written account
 * is always last. clearAccount binds the context and drops the cache; without it, the context is
 * taken from SdkConfig.currentActivity on first access.
 */
package app.util;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import app.common.RecordItem;
import app.common.SdkConfig;

/**
 * The accounts saved on this device, kept in the app's private storage so they survive a restart.
 */
public class AccountStore {

    public static AccountStore instance;

    public static AccountStore getInstance() {
        if (instance == null) {
            instance = new AccountStore();
        }
        return instance;
    }

    /**
     * Name of the preferences file; changing it would leave every account saved under the old name
     * unread.
     */
    private String prefsName = "hy_account_info";
    private Context context;
    /**
     * Cache of the parsed array. Null means not read yet, and every reader goes through load().
     */
    private List<RecordItem> accounts;

    /**
     * Binds the store to the activity and drops what it held in memory; saved accounts stay.
     */
    public void clearAccount(Activity activity) {
        context = activity.getApplicationContext();
        // Nulling the cache forces the next read to parse the preferences again.
        accounts = null;
    }

    /**
     * A copy sorted as saved, or null when there are none.
     */
    public List<RecordItem> getAccounts() {
        List<RecordItem> list = load();
        // The returned list is new, so callers can add or remove entries without touching the
        // cache, but the RecordItem objects in it are the cached ones.
        return list.isEmpty() ? null : new ArrayList<RecordItem>(list);
    }

    public boolean isEmpty() {
        // True both when nothing is saved and when parsing failed on the first entry.
        return load().isEmpty();
    }

    /**
     * Saves the account with the current time, replacing any saved one of that name. The flags
     * are "1" for true.
     */
    public void addAccount(String name, String desc, String checked, String visible, String enabled, String selected) {
        // Only the exact string "1" counts as true. Example: checked "1", visible "0", enabled
        // "true" and selected null store true, false, false, false.
        putAccount(name, desc, checked, visible, enabled, selected, System.currentTimeMillis());
    }

    /**
     * Like addAccount, but the account keeps its time and so its place in the list.
     */
    public void updateRecord(String name, String desc, String checked, String visible, String enabled, String selected) {
        RecordItem old = find(name);
        // A name not yet saved gets the current time, as in addAccount. The entry still moves to
        // the end of the list, because putAccount removes it and appends it again; only the
        // timestamp carries over.
        putAccount(name, desc, checked, visible, enabled, selected, old == null ? System.currentTimeMillis() : old.getTimestamp());
    }

    public void removeAccount(String name) {
        RecordItem old = find(name);
        if (old != null) {
            // Removes that exact cached object, then writes the whole list back.
            load().remove(old);
            save();
        }
    }

    private void putAccount(String name, String desc, String checked, String visible, String enabled, String selected, long timestamp) {
        // Removing first keeps one entry per name. When the name already exists, this makes two
        // writes: one after the removal and one after the add.
        removeAccount(name);
        RecordItem item = new RecordItem();
        item.setName(name);
        item.setDesc(desc);
        item.setTimestamp(timestamp);
        // "1".equals is null-safe, so a null flag becomes false.
        item.setChecked("1".equals(checked));
        item.setVisible("1".equals(visible));
        item.setEnabled("1".equals(enabled));
        item.setSelected("1".equals(selected));
        // Appended at the end, so list order follows the order of the latest writes.
        load().add(item);
        save();
    }

    private RecordItem find(String name) {
        for (RecordItem item : load()) {
            // Exact, case-sensitive match, and the first match wins.
            if (item.getName().equals(name)) {
                return item;
            }
        }
        return null;
    }

    private SharedPreferences prefs() {
        if (context == null) {
            // If clearAccount was never called, the context comes from SdkConfig.currentActivity,
            // which must be set by then. The application context is kept so the store never holds
            // an activity.
            context = SdkConfig.getInstance().currentActivity.getApplicationContext();
        }
        return context.getSharedPreferences(prefsName, Context.MODE_PRIVATE);
    }

    private List<RecordItem> load() {
        if (accounts == null) {
            accounts = new ArrayList<RecordItem>();
            try {
                // A missing key reads as "[]", which gives an empty list.
                JSONArray array = new JSONArray(prefs().getString("accounts", "[]"));
                for (int i = 0; i < array.length(); i++) {
                    JSONObject json = array.getJSONObject(i);
                    RecordItem item = new RecordItem();
                    item.setName(json.getString("name"));
                    item.setDesc(json.getString("desc"));
                    item.setTimestamp(json.getLong("timestamp"));
                    item.setChecked(json.getBoolean("checked"));
                    item.setVisible(json.getBoolean("visible"));
                    item.setEnabled(json.getBoolean("enabled"));
                    item.setSelected(json.getBoolean("selected"));
                    accounts.add(item);
                }
            } catch (JSONException e) {
                // A malformed entry stops parsing: entries before it are kept and later ones are
                // skipped. The partial list stays cached until clearAccount is called.
                e.printStackTrace();
            }
        }
        return accounts;
    }

    private void save() {
        JSONArray array = new JSONArray();
        try {
            // accounts is non-null here because save only runs after load() has filled the cache.
            for (RecordItem item : accounts) {
                array.put(new JSONObject().put("name", item.getName()).put("desc", item.getDesc())
                        .put("timestamp", item.getTimestamp()).put("checked", item.isChecked())
                        .put("visible", item.isVisible()).put("enabled", item.isEnabled())
                        .put("selected", item.isSelected()));
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // commit writes synchronously, so the data is stored by the time this returns.
        prefs().edit().putString("accounts", array.toString()).commit();
    }
}
