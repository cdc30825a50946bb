/*
 * Plays the game's part in SDK tests. It inits a fresh SdkManager with itself as InitCallback and
 * turns every callback into a text entry, so a test can assert the exact sequence the game heard.
 * start() builds an activity and inits during its creation, as the example game's onCreate does.
 * start(activity, false) stops after init, so a test can drive the launch itself.
 */
package support;

import android.app.Activity;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import app.callback.InitCallback;
import app.common.SdkManager;

/**
 * The game's part, recording what it hears: it creates the SDK, calls init and, once init
 * succeeds, prepareLaunch (unless started without launch). Each callback is one entry of
 * {@link #calls}: "onInitSuccess", "onInitFailed CODE MESSAGE", "onLoginSuccess USERID USERNAME",
 * "onLoginFailed CODE MESSAGE", "onLogoutSuccess", "onPaySuccess DATA", "onPayFailed CODE MESSAGE".
 * A test may add its own entries (say, what another callback heard).
 */
public final class RecordingGame implements InitCallback {
    /** What the game heard, in order. */
    public final List<String> calls = new CopyOnWriteArrayList<String>();
    /** The game's activity. */
    public final Activity activity;
    /** The SDK the game created. */
    public final SdkManager sdk;
    /**
     * Read only in onInitSuccess, to decide whether prepareLaunch follows.
     */
    private final boolean launch;

    private RecordingGame(Activity activity, boolean launch) {
        this.activity = activity;
        this.launch = launch;
        this.sdk = new SdkManager();
    }

    /**
     * A new game activity that, as the example game does in onCreate, inits the SDK, and calls
     * prepareLaunch once init succeeds.
     */
    public static RecordingGame start() {
        // Only create has run here, so init is called between create and the rest of the
        // lifecycle, where the example game calls it.
        ActivityController<Activity> controller = Robolectric.buildActivity(Activity.class).create();
        RecordingGame game = start(controller.get(), true);
        controller.start().postCreate(null).resume().visible();
        return game;
    }

    /** Inits the SDK from this activity; prepareLaunch follows init success only when launch is true. */
    public static RecordingGame start(Activity activity, boolean launch) {
        RecordingGame game = new RecordingGame(activity, launch);
        game.sdk.init(activity, game);
        return game;
    }

    /** The usernames onLoginSuccess brought, in order. */
    public List<String> usernames() {
        List<String> names = new ArrayList<String>();
        // Iterating the copy-on-write list walks a snapshot, so callbacks added meanwhile from
        // another thread cannot break the loop.
        for (String call : calls) {
            if (call.startsWith("onLoginSuccess ")) {
                // A limit of 3 parts keeps spaces inside the username: "onLoginSuccess 42 Ann Lee"
                // gives "Ann Lee".
                names.add(call.split(" ", 3)[2]);
            }
        }
        return names;
    }

    @Override
    public void onInitSuccess(JSONObject data) {
        // Recorded before prepareLaunch, so this entry comes before any entry that launching leads
        // to.
        calls.add("onInitSuccess");
        if (launch) {
            sdk.prepareLaunch();
        }
    }

    @Override
    public void onInitFailed(String code, String message, String extra) {
        calls.add("onInitFailed " + code + " " + message);
    }

    @Override
    public void onLoginSuccess(String userId, String token, String username) {
        calls.add("onLoginSuccess " + userId + " " + username);
    }

    @Override
    public void onLoginFailed(String code, String message, String extra) {
        calls.add("onLoginFailed " + code + " " + message);
    }

    @Override
    public void onLogoutSuccess() {
        calls.add("onLogoutSuccess");
    }

    @Override
    public void onPaySuccess(JSONObject data) {
        calls.add("onPaySuccess " + data);
    }

    @Override
    public void onPayFailed(String code, String message, String extra) {
        calls.add("onPayFailed " + code + " " + message);
    }
}
