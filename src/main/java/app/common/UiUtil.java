/*
 * Static helpers used by the SDK screens: string and time formatting, dp-to-pixel conversion, two
 * toast styles, loading downloaded pictures, app and URL checks, and account dialogs. Every helper
 * that touches views first moves to the main thread, so callers may use them from worker threads.
 * The picture helpers read SdkConfig.currentActivity and isPhoneBound reads AccountStore, so these
 * need the SDK's activity set.
 */
package app.common;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.View;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

import app.popup.AppToast;
import app.popup.ToastDialog;
import app.util.AccountStore;
import app.util.ResourceHelper;

/**
 * Static helpers shared by the screens: text checks, time format, dp conversion, toasts, logos
 * and the account dialogs.
 */
public class UiUtil {

    public static boolean isEmpty(String text) {
        // Null and "" both count as empty; a string of spaces does not.
        return text == null || text.length() == 0;
    }

    /**
     * A null pattern means yyyy-MM-dd HH:mm:ss.
     */
    public static String formatTime(long millis, String pattern) {
        // A new SimpleDateFormat is made on every call because that class is not thread-safe. It
        // uses the device's default locale and time zone, and an invalid pattern throws
        // IllegalArgumentException.
        return new SimpleDateFormat(pattern == null ? "yyyy-MM-dd HH:mm:ss" : pattern).format(new Date(millis));
    }

    public static int dpToPx(Context context, float dp) {
        // Adding 0.5 before the int cast rounds to the nearest pixel. At density 1.5, 10dp gives
        // 15.0 + 0.5 = 15.5, cast to 15; 11dp gives 16.5 + 0.5 = 17.0, cast to 17.
        return (int) (dp * context.getResources().getDisplayMetrics().density + 0.5F);
    }

    /**
     * A short toast at position 1 (top), 2 (centre) or 3 (bottom), shown on the UI thread.
     */
    public static void showToast(final Context context, final String message, final int position) {
        // Posting to the main looper lets callers use this from any thread. The toast is built
        // inside run, so it is created on the UI thread.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            public void run() {
                new AppToast(context).showAt(message, position);
            }
        });
    }

    /**
     * A toast dialog at the gravity code's height that closes itself after the given seconds.
     */
    public static void showToast(final Activity activity, final String message, final int gravity, final int seconds) {
        activity.runOnUiThread(new Runnable() {
            public void run() {
                // A finishing activity is skipped, because adding a dialog window to it can throw
                // WindowManager.BadTokenException.
                if (!activity.isFinishing()) {
                    // ToastDialog takes seconds before gravity, the reverse of this method's
                    // parameter order.
                    new ToastDialog(activity, message, seconds, gravity, true).show();
                }
            }
        });
    }

    public static Bitmap getLandscapeLogo() {
        // Null when the file is missing or BitmapFactory cannot decode it, so callers need a
        // fallback image.
        return loadPicture("logo_landscape.png");
    }

    public static Bitmap getPortraitLogo() {
        return loadPicture("logo_portrait.png");
    }

    public static Bitmap getFloatIconBitmap() {
        return loadPicture("float_normal.png");
    }

    // Pictures that init downloaded into filesDir/sjsdk; null while absent.
    private static Bitmap loadPicture(String fileName) {
        // Needs SdkConfig.currentActivity to be set; when it is null, this line throws
        // NullPointerException.
        File file = new File(SdkConfig.getInstance().currentActivity.getFilesDir() + "/sjsdk", fileName);
        return file.exists() ? BitmapFactory.decodeFile(file.getPath()) : null;
    }

    public static boolean isAppInstalled(Context context, String packageName) {
        try {
            // Flags 0 asks only for basic package info. A missing package is signalled by the
            // exception, not by a null return.
            context.getPackageManager().getPackageInfo(packageName, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    public static boolean canOpenUrl(Context context, String url) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        // resolveActivity returns null when no installed app handles a VIEW intent for this URI.
        return intent.resolveActivity(context.getPackageManager()) != null;
    }

    /**
     * True when this account is already saved on this device, so device verification is skipped.
     */
    public static boolean isPhoneBound(Activity activity, String username) {
        // getAccounts returns null rather than an empty list when nothing is saved, which is why
        // there is a null check. The name match is exact and case-sensitive.
        List<RecordItem> accounts = AccountStore.getInstance().getAccounts();
        if (accounts != null) {
            for (RecordItem item : accounts) {
                if (item.getName().equals(username)) {
                    return true;
                }
            }
        }
        return false;
    }

    public static void showWelcome(Activity activity, String prefix, String username) {
        // The string resource is used as a format pattern with the username as its argument. The
        // prefix goes in front of it unformatted, and this three-argument overload places the
        // toast at the top.
        showToast(activity, prefix + String.format(ResourceHelper.getInstance().getStringResource(activity, "huanyu_welcome_back"), username), 1);
    }

    /**
     * Shows a new account's name and password so that the player can note them.
     */
    public static void showNewAccountDialog(final Activity activity, final String username, final String password, final String title) {
        activity.runOnUiThread(new Runnable() {
            public void run() {
                // The dialog is built inside run so it is created on the UI thread. The null
                // button listener only dismisses it.
                new AlertDialog.Builder(activity)
                        .setTitle(title)
                        .setMessage("账号：" + username + "\n密码：" + password)
                        .setPositiveButton("确定", null)
                        .show();
            }
        });
    }

    /**
     * Saves a picture of the named view (the whole screen when the layout has no such view) to the
     * gallery, then shows the dialog whose message tells the player so.
     */
    public static void showDialog(final Activity activity, final String title, final String message, final String viewName) {
        activity.runOnUiThread(new Runnable() {
            public void run() {
                View view = activity.findViewById(ResourceHelper.getInstance().getViewId(activity, viewName));
                if (view == null) {
                    view = activity.getWindow().getDecorView();
                }
                // Before layout a view measures 0, and Bitmap.createBitmap throws on a zero size.
                // In that case the picture is skipped but the dialog is still shown.
                if (view.getWidth() > 0 && view.getHeight() > 0) {
                    Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
                    view.draw(new Canvas(bitmap));
                    // title and message also become the saved picture's title and description in
                    // the gallery.
                    MediaStore.Images.Media.insertImage(activity.getContentResolver(), bitmap, title, message);
                }
                new AlertDialog.Builder(activity).setTitle(title).setMessage(message).setPositiveButton("确定", null).show();
            }
        });
    }
}
