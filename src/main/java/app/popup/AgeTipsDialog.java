/*
 * Shows a small non-modal floating dialog placed at fractions of the screen size. Its image is
 * downloaded from a URL on a background thread, and tapping it opens the container activity on the
 * age-fit page. The constructor only stores its inputs; onCreate builds the view, starts the
 * download and places the window. The worker thread never touches views: it posts the decoded
 * bitmap to imageHandler, which applies it on the thread that created the dialog.
 */
package app.popup;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.PixelFormat;
import android.graphics.Point;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.Display;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;

import com.huanyu.views.activitys.ContainerActivity;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import app.util.ClickGuard;

public class AgeTipsDialog extends Dialog {

    private Activity activity;

    private View contentView;
    private WindowManager.LayoutParams params;

    /**
     * Target of the downloaded bitmap. It is assigned in onCreate before loadImage starts, so the
     * handler finds it set.
     */
    private ImageView tipsImage;

    private String imageUrl;

    private String fitUrl;

    //窗口宽高
    private Point windowSize = new Point();

    /**
     * Fractions of the screen width and height used as the window's top-left offset. They are
     * unboxed in onCreate, so both must be non-null.
     */
    private Double xRatio;
    private Double yRatio;

    @SuppressLint("HandlerLeak")
    private Handler imageHandler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 1:
                    Bitmap bitmap = (Bitmap) msg.obj;
                    // decodeStream returns null for data it cannot decode, and a null bitmap here
                    // clears the image.
                    tipsImage.setImageBitmap(bitmap);
                    break;

                default:
                    break;
            }
        }
    };

    public AgeTipsDialog(Activity context, String imageUrl, String fitUrl, Double xRatio, Double yRatio) {
        super(context, context.getResources().getIdentifier("HYGame_AgeTips_Dialog", "style", context.getPackageName()));
        this.activity = context;
        this.imageUrl = imageUrl;
        this.fitUrl = fitUrl;
        this.xRatio = xRatio;
        this.yRatio = yRatio;
    }


    public void loadImage(final String path) {
        // Each call starts a new thread, because network access is not allowed on the main thread.
        new Thread() {
            @Override
            public void run() {
                try {
                    URL url = new URL(path);
                    HttpURLConnection connection = (HttpURLConnection) url.openConnection();
                    connection.setRequestMethod("GET");
                    // This limits only the connect step; reading the body uses the connection's
                    // default timeout.
                    connection.setConnectTimeout(10000);
                    if (connection.getResponseCode() == HttpURLConnection.HTTP_OK) {
                        InputStream inputStream = connection.getInputStream();
                        Bitmap bitmap = BitmapFactory.decodeStream(inputStream);
                        Message message = Message.obtain();
                        message.obj = bitmap;
                        message.what = 1;
                        imageHandler.sendMessage(message);
                        // The stream is closed after the message is sent; the bitmap is already
                        // fully decoded by then.
                        inputStream.close();
                    } else {
                        imageHandler.sendEmptyMessage(2);
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                    imageHandler.sendEmptyMessage(3);
                }
            }
        }.start();
    }





    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // 隐藏虚拟按键
        Window window = getWindow();
        View decorView = window.getDecorView();
        int uiOptions = View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION;
        decorView.setSystemUiVisibility(uiOptions);

        LayoutInflater inflater = LayoutInflater.from(activity);
        int layoutId = activity.getResources().getIdentifier("huanyu_age_tips_dialog", "layout", activity.getPackageName());
        contentView = inflater.inflate(layoutId, null);
        setContentView(contentView);

        Log.d("kxd", "jh_image_url = " + imageUrl);
        int imageId = activity.getResources().getIdentifier("huanyu_age_tips_iv", "id", activity.getPackageName());
        tipsImage = findViewById(imageId);
        loadImage(imageUrl);

        // Tapping the image starts ContainerActivity with function code 11 and the fit URL, which
        // AgeFitPage reads from that activity's intent. The dialog itself stays open.
        ClickGuard.setThrottledClickListener(tipsImage, new Runnable() {
            @Override
            public void run() {
                final Intent intent = new Intent();
                final Bundle bundle = new Bundle();
                //跳转至容器Activity
                bundle.putInt("FUNCTION_CODE", 11);
                bundle.putString("HUANYU_AGE_FIT_URL", fitUrl);
                intent.putExtras(bundle);
                intent.setClass(activity, ContainerActivity.class);
                activity.startActivity(intent);
                // Passing zero for both animations makes the new activity appear with no
                // transition.
                activity.overridePendingTransition(0, 0);
            }
        }, false);

        // Back presses and taps outside the dialog do not dismiss it.
        setCancelable(false);

        window = getWindow(); // 得到对话框
        params = window.getAttributes();

        params.format = PixelFormat.RGBA_8888;
        // The flags are assigned rather than OR-ed, so any flags set by the dialog theme are
        // replaced. Together they leave focus with the activity and pass touches outside the
        // dialog through to it.
        params.flags = WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
                | WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL;

        WindowManager wm = window.getWindowManager();
        params.type = WindowManager.LayoutParams.TYPE_APPLICATION;
        // With LEFT|TOP gravity, params.x and params.y are offsets from the top-left corner of the
        // screen.
        params.gravity = Gravity.LEFT | Gravity.TOP;
        Display display = wm.getDefaultDisplay();
        windowSize.x = display.getWidth();
        windowSize.y = display.getHeight();
        Log.d("kxd", "windowSize.x = " + windowSize.x);
        Log.d("kxd", "windowSize.y = " + windowSize.y);
        //按屏幕比例计算显示位置
        params.x = (int) (windowSize.x*xRatio);
        // Example: on a 1080×1920 px screen with ratios 0.8 and 0.25, the window lands at x 864
        // and y 480. The int casts truncate any fraction.
        params.y = (int) (windowSize.y*yRatio);
        window.setAttributes(params);
    }
}
