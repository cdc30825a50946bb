/*
 * Shows a message in a cancel-proof dialog placed at one of several heights chosen by an integer
 * position code, and can dismiss itself after a number of seconds. onCreate inflates the layout,
 * sets the window attributes and, when auto-dismiss is on, starts a one-shot Timer. onStop cancels
 * that timer, so its thread ends whether the dialog closed on time or earlier.
 */
package app.popup;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.graphics.PixelFormat;
import android.graphics.Point;
import android.os.Bundle;
import android.util.Log;
import android.view.Display;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import app.util.ResourceHelper;

import java.util.Timer;
import java.util.TimerTask;

public class ToastDialog extends Dialog {

    //toast展示时长
    private int durationSeconds;

    //展示内容
    private String message;

    private View toastView;
    
    /**
     * Holds the window's own attribute object. The changes only take effect when it is passed back
     * through setAttributes in onCreate.
     */
    private WindowManager.LayoutParams params;
    //屏幕尺寸
    private final Point windowSize = new Point();
    private Timer timer;
    //TimerTask 只能执行一次
    private TimerTask task;
    private TextView tv;

    //Toast位置
    private int gravity;
    //定时自动消失
    private boolean autoDismiss;
    //activity context
    private final Activity activity;


    /**
     * duration is in seconds. gravity is a position code from 0 to 3, not a Gravity constant.
     */
    public ToastDialog(Activity activity, String message, int duration, int gravity, boolean autoDismiss) {
        super(activity, ResourceHelper.getInstance().getStyleId(activity,"HYGame_Dialog"));
        this.activity = activity;
        this.message = message;
        this.durationSeconds = duration;
        this.gravity = gravity;
        this.autoDismiss = autoDismiss;
    }

    @SuppressLint({"NewApi", "ClickableViewAccessibility"})
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        getWindow().getDecorView().setSystemUiVisibility(
                View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_FULLSCREEN);
        toastView = LayoutInflater.from(activity).inflate(ResourceHelper.getInstance().getLayoutId(activity,"huanyu_toast"),null);
        tv = toastView.findViewById(ResourceHelper.getInstance().getViewId(activity,"huanyu_toast_tv"));
        tv.setText(message);
        setContentView(toastView);

        // With cancel off, neither the back key nor an outside touch closes the dialog; only
        // dismiss, by the timer or a caller, does.
        setCancelable(false);

        Window w = getWindow();
        params = w.getAttributes();
        params.format = PixelFormat.RGBA_8888;
        params.type = WindowManager.LayoutParams.TYPE_APPLICATION;
        // Because the window is pinned to the top, params.y below is an offset measured down from
        // the top edge.
        params.gravity = Gravity.TOP | Gravity.CENTER_HORIZONTAL;


        Display display = w.getWindowManager().getDefaultDisplay();
        windowSize.x = display.getWidth();
        windowSize.y = display.getHeight();

        w.setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        //设置toast位置
        switch (gravity) {
            case 0://顶部
                params.y = 0;
                break;
            case 1:
                params.y = 100;
                break;
            case 2:
                params.y = display.getHeight()/2;
                break;
            case 3:
                params.y = display.getHeight() - 140;
                break;
            default:
                params.y = display.getHeight() / 2;
        }
        Log.d("kxd", "toast windowSize.x = " + windowSize.x);
        Log.d("kxd", "toast windowSize.y = " + windowSize.y);
        Log.d("kxd", "toast params.width = " + params.width);
        Log.d("kxd", "toast params.height = " + params.height);
        Log.d("kxd", "toast params.x = " + params.x);
        Log.d("kxd", "toast params.y = " + params.y);
        w.setAttributes(params);
        //自动消失
        if (this.autoDismiss) {
            task=  new TimerTask() {
                @Override
                public void run() {
                    Log.d("kxd", "toast TimerTask dismiss 1" );
                    // The timer may fire after the dialog has already been dismissed, so it only
                    // dismisses when the dialog is still showing.
                    if (ToastDialog.this.isShowing()) {
                        Log.d("kxd", "toast TimerTask dismiss 2" );
                        ToastDialog.this.dismiss();
                    }
                }
            };
            timer = new Timer();
            // A duration of 3 becomes a 3000 ms delay. Timer.schedule throws
            // IllegalArgumentException for a negative delay, so a negative duration fails here.
            timer.schedule(task, this.durationSeconds * 1000); //进行dismiss操作
        }
    }

    /** Dismissed, by the timer or a caller: the timer and its thread end. */
    @Override
    protected void onStop() {
        super.onStop();
        // The timer stays null when auto-dismiss is off.
        if (timer != null) {
            timer.cancel();
        }
    }
    
}
