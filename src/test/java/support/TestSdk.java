/*
 * Gives each job test fresh SDK singletons and a listening server, then drains everything the test
 * set going. That means pending requests, main-looper messages, timers and non-daemon threads the
 * test created; the Server rule stops the server only after that. The static helpers wait on the
 * main looper with a 20 second limit. They also find, read, type into and tap views by resource id
 * name, and read the screens, dialogs and toasts the SDK shows.
 */
package support;

import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.Checkable;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.huanyu.views.activitys.ContainerActivity;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Callable;

import org.junit.rules.TestRule;
import org.junit.runner.Description;
import org.junit.runners.model.Statement;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import app.popup.ToastDialog;
import app.util.ClickGuard;
import app.util.WebApi;
import server.PlatformServer;

/**
 * What the job tests share: a clean SDK state, the stand-in server, waiting while the server
 * answers, the screens that the SDK starts and the player's hands on them.
 */
public final class TestSdk {
    /** The port channel_config.xml names for the platform server. */
    public static final int PORT = 18765;

    /**
     * Classes whose static field named instance is cleared by reset; a class missing from this
     * list keeps its state from one test to the next.
     */
    private static final String[] SINGLETONS = {"app.common.SdkConfig", "app.util.AccountStore",
            "account.LoginManager", "account.BoxLoginManager", "account.PayOrder", "account.PolicyStore",
            "account.WechatLogin", "account.OneKeyLoginHelper", "account.GameReporter", "account.UpdateChecker",
            "app.util.DeviceInfo", "app.cloud.CloudGameManager"};

    private TestSdk() {
    }

    /**
     * Per test, as a {@code @Rule}: a clean SDK and the stand-in server listening on {@link #PORT},
     * stopped after the test once the SDK work the test started has ended (see {@link Work}).
     */
    public static final class Server extends PlatformServer implements TestRule {
        @Override
        public Statement apply(Statement base, Description description) {
            // Work wraps the test, so its finally runs endWork before this rule's finally stops
            // the server, and requests still in flight get answered.
            final Statement ending = new Work().apply(base, description);
            return new Statement() {
                @Override
                public void evaluate() throws Throwable {
                    // Singletons are cleared before listening, so each test starts as a fresh
                    // process would.
                    reset();
                    listen(PORT);
                    try {
                        ending.evaluate();
                    } finally {
                        // Stops the server even when the test or endWork threw.
                        stop();
                    }
                }
            };
        }
    }

    /**
     * Per test, as a {@code @Rule} (the server rule includes it): the SDK work that the test started
     * ends inside the test, so that none of it reaches the main looper while a later test is set up.
     */
    public static final class Work implements TestRule {
        @Override
        public Statement apply(final Statement base, Description description) {
            return new Statement() {
                @Override
                public void evaluate() throws Throwable {
                    // Threads alive before the test are left alone by endWork; only those started
                    // since are waited on.
                    Set<Thread> before = Thread.getAllStackTraces().keySet();
                    try {
                        base.evaluate();
                    } finally {
                        // Runs even after a failing test, so its leftover work is still ended.
                        endWork(before);
                    }
                }
            };
        }
    }

    /**
     * Until nothing is left: lets the requests in flight be answered and runs the main looper
     * ({@link #settle}), ends the timers that screens and dialogs started (countdowns, a toast's
     * dismissal: they would tick on for up to a minute), and waits for the other threads the test
     * started while they run (the URL check at init, the first-run report, picture downloads, the
     * auto-login countdown). Fails after 20 seconds, naming the threads still running.
     */
    private static void endWork(Set<Thread> before) throws Exception {
        long end = System.currentTimeMillis() + 20000;
        while (true) {
            // Each round first answers requests and runs due main-looper messages, which can
            // themselves start or post more work.
            settle();
            List<Thread> running = new ArrayList<Thread>();
            for (Map.Entry<Thread, StackTraceElement[]> entry : Thread.getAllStackTraces().entrySet()) {
                Thread thread = entry.getKey();
                if (before.contains(thread) || thread.isDaemon()) {
                    continue;
                }
                // A java.util.Timer's thread has this class. It is ended here whatever its state,
                // and counts as running below only if it still is.
                if (thread.getClass().getName().equals("java.util.TimerThread")) {
                    endTimer(thread);
                }
                if (isRunning(thread, entry.getValue())) {
                    running.add(thread);
                }
            }
            // Done only when no new thread is working and the main looper has nothing due;
            // otherwise another round follows.
            if (running.isEmpty() && shadowOf(Looper.getMainLooper()).isIdle()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                fail("SDK work still running after the test: " + running);
            }
            if (!running.isEmpty()) {
                // Waits up to 50 ms on one working thread rather than spinning, then settles
                // again, because its end may have posted callbacks.
                running.get(0).join(50);
            }
        }
    }

    /** Ends a java.util.Timer's thread as Timer.cancel does: its pending tasks never run. */
    private static void endTimer(Thread timerThread) {
        Object queue = ReflectionHelpers.getField(timerThread, "queue");
        // The timer's queue is its lock, so holding it while clearing keeps the timer thread from
        // taking a task in between.
        synchronized (queue) {
            ReflectionHelpers.setField(timerThread, "newTasksMayBeScheduled", false);
            ReflectionHelpers.callInstanceMethod(queue, "clear");
            // Wakes the timer thread if it waits on the queue, so it finds the queue empty with
            // the flag cleared and leaves its loop.
            queue.notify();
        }
    }

    /**
     * Whether a thread is at work rather than parked idle in a pool or timer: running, or waiting
     * or sleeping inside the SDK. The token refresh (LoginManager) sleeps two hours between
     * refreshes and holds nothing in flight.
     */
    private static boolean isRunning(Thread thread, StackTraceElement[] stack) {
        // A thread that is executing or waiting for a monitor counts as working, wherever it is.
        if (thread.getState() == Thread.State.RUNNABLE || thread.getState() == Thread.State.BLOCKED) {
            return true;
        }
        // The frame below the top is checked against LoginManager, a prefix that also covers its
        // inner classes, so the sleeping token-refresh thread is not waited on.
        if (stack.length > 1 && stack[1].getClassName().startsWith("account.LoginManager")) {
            return false;
        }
        for (StackTraceElement frame : stack) {
            // Any frame outside the JDK, the platform and Robolectric means the thread is waiting
            // in SDK or test code, such as a countdown sleeping in an SDK class. A pool thread
            // parked on its empty queue shows only library frames and is idle.
            if (!frame.getClassName().matches("(java|jdk|sun|android|com\\.android|org\\.robolectric)\\..*")) {
                return true;
            }
        }
        return false;
    }

    /** Forgets every SDK singleton, as a fresh process would. */
    public static void reset() throws Exception {
        for (String name : SINGLETONS) {
            try {
                // getField finds only public fields; the catch falls back to the declared field,
                // made accessible. A null target sets the static field.
                Class.forName(name).getField("instance").set(null, null);
            } catch (NoSuchFieldException e) {
                java.lang.reflect.Field field = Class.forName(name).getDeclaredField("instance");
                field.setAccessible(true);
                field.set(null, null);
            }
        }
    }

    /** Runs the main looper until the condition holds, failing after 20 seconds. */
    public static void waitFor(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 20000;
        while (System.currentTimeMillis() < end) {
            // Idles before every check, so callbacks the condition depends on have run; a
            // condition already true returns without sleeping.
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.call()) {
                return;
            }
            // Sleeping between rounds gives background threads time to post their results.
            Thread.sleep(20);
        }
        fail("timed out waiting");
    }

    /** Lets the request in flight (if the SDK ever sent one) be answered and its callback run. */
    public static void settle() throws Exception {
        if (WebApi.executor != null) {
            // get blocks until an empty task submitted to the request executor has run. The idle
            // then runs the callbacks those requests posted to the main thread.
            WebApi.executor.submit(() -> { }).get();
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The next activity the SDK started, or null. */
    public static Intent nextStarted() {
        // Each call takes the next started intent off Robolectric's record, so the same intent is
        // never returned twice.
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    /** Waits for the SDK to start an activity and returns its intent. */
    public static Intent waitForStarted() throws Exception {
        // A one-element array lets the lambda keep the intent it took, since nextStarted would not
        // return it again.
        final Intent[] started = new Intent[1];
        waitFor(() -> (started[0] = nextStarted()) != null);
        return started[0];
    }

    /** Waits for the SDK to start a screen and opens it. */
    public static ContainerActivity openNextScreen() throws Exception {
        // setup takes the screen through create, start, post-create, resume and visible, using the
        // intent the SDK sent.
        return Robolectric.buildActivity(ContainerActivity.class, waitForStarted()).setup().get();
    }

    /** The FUNCTION_CODE a screen was opened with. */
    public static int code(Activity screen) {
        return screen.getIntent().getIntExtra("FUNCTION_CODE", 0);
    }

    /** The id of the view resource with this name; fails if there is none. */
    public static int id(String name) {
        int id = RuntimeEnvironment.getApplication().getResources().getIdentifier(name, "id",
                RuntimeEnvironment.getApplication().getPackageName());
        // getIdentifier returns 0 for an unknown name, so a misspelt id fails here rather than
        // finding no view later.
        assertNotEquals("no id " + name, 0, id);
        return id;
    }

    /** The string resource with this name. */
    public static String string(String name) {
        // Unlike id, this has no check for 0; an unknown name makes getString throw
        // Resources.NotFoundException.
        return RuntimeEnvironment.getApplication().getString(RuntimeEnvironment.getApplication().getResources()
                .getIdentifier(name, "string", RuntimeEnvironment.getApplication().getPackageName()));
    }

    /** The view with this id name in an Activity, a Dialog or below a View, or null. */
    public static View view(Object root, String name) {
        if (root instanceof Activity) {
            return ((Activity) root).findViewById(id(name));
        }
        if (root instanceof Dialog) {
            return ((Dialog) root).findViewById(id(name));
        }
        // Any root other than an Activity or a Dialog is cast to View, so a wrong root type throws
        // ClassCastException.
        return ((View) root).findViewById(id(name));
    }

    /** What the text view with this id name says. */
    public static String text(Object root, String name) {
        return ((TextView) view(root, name)).getText().toString();
    }

    /** Types into the edit field with this id name (replacing what it held). */
    public static void type(Object root, String name, String text) {
        ((EditText) view(root, name)).setText(text);
    }

    /** A player's tap on the view with this id name; see {@link #click(View)}. */
    public static void click(Object root, String name) {
        click(view(root, name));
    }

    /**
     * A player's tap; ClickGuard's 1.5 s window is for fingers, so it is opened first. The view must
     * handle it: run its click listener or, a check box, change its state.
     */
    public static void click(View view) {
        // Zeroing the last click time makes the guard treat the previous tap as long past, so this
        // click is not dropped.
        ReflectionHelpers.setStaticField(ClickGuard.class, "lastClickTime", 0L);
        boolean checked = view instanceof Checkable && ((Checkable) view).isChecked();
        boolean handled = view.performClick();
        // A check box may have no click listener, so a change in its checked state counts as
        // handled instead.
        assertTrue(handled || view instanceof Checkable && ((Checkable) view).isChecked() != checked);
    }

    /** The message of the ToastDialog on top (the latest dialog, when it is a showing ToastDialog), or null. */
    public static String toastDialog() {
        Dialog latest = ShadowDialog.getLatestDialog();
        // Only the latest dialog is looked at, so a ToastDialog under a newer dialog gives null.
        return latest instanceof ToastDialog && latest.isShowing() ? text(latest, "huanyu_toast_tv") : null;
    }

    /** Waits until the ToastDialog on top says exactly this. */
    public static void waitForToastDialog(String message) throws Exception {
        waitFor(() -> message.equals(toastDialog()));
    }

    /** Runs the main looper, then gives the message of the latest app toast, or null if none was shown. */
    public static String appToast() {
        // Idles first, so a toast posted to the main thread has been shown before it is looked up.
        shadowOf(Looper.getMainLooper()).idle();
        Toast toast = ShadowToast.getLatestToast();
        return toast == null ? null : text(toast.getView(), "huanyu_app_toast_tv");
    }
}
