/*
 * Shows a draggable floating icon in a non-modal dialog. The icon snaps to the left or right
 * screen edge, fades and shifts toward that edge when left alone, and opens the user center in the
 * container activity when tapped. onCreate builds the view, places the window and starts the hide
 * timer. The touch listener handles dragging, snapping and tapping, and each release restarts the
 * timer. The timer only posts messages from its own thread; handler does the fading on the UI
 * thread and, at the last step, shifts the icon, resets tapCount and drops the timer. fetchRedDot
 * asks the server whether to show the red dot.
 */
package app.popup;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.PixelFormat;
import android.graphics.Point;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.Display;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.TranslateAnimation;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.huanyu.views.activitys.ContainerActivity;

import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONException;
import org.json.JSONObject;

import app.callback.ResultCallback2;
import app.common.SdkConfig;
import app.common.UiUtil;
import app.util.ClickGuard;
import app.util.ResourceHelper;
import app.util.WebApi;

public class FloatButtonDialog extends Dialog {

    /**
     * Counts ACTION_DOWN events since creation or since the icon last reached the edge. The first
     * touch only animates the icon back; a second one that does not drag opens the user center.
     */
    private int tapCount = 0;

    private Activity mContext;

    private View contentView;
    private WindowManager.LayoutParams params;

    private ImageView floatButton;
    private View redDot;

    //手指按下时的X、Y坐标
    private float downX;
    /**
     * Raw screen coordinates at ACTION_DOWN, stored with downX. On ACTION_UP they are compared
     * with the release point to tell a tap from a drag.
     */
    private float downY;

    //礼包气泡
    private RelativeLayout bubbleLayout;

    //窗口宽高
    private Point windowSize = new Point();


    /**
     * Non-null only while a fade countdown is pending or running. Every path that cancels it also
     * sets it to null, so a new one can be created.
     */
    private Timer hideTimer;


    /**
     * Remaining fade ticks, which the handler counts down from 20. The icon shifts to the edge
     * when this reaches 1.
     */
    private int fadeSteps = 0;
    /**
     * A value of 1 starts the icon on the left edge; any other value starts it on the right.
     */
    private int position;
    /**
     * Fraction of the screen height used for the initial y offset.
     */
    private float yRatio;

    /**
     * Gap between the window's layout y and the content's actual y on screen, measured at touch
     * down. Subtracting it while dragging keeps the icon from jumping by that amount.
     */
    private int touchOffsetY = 0;

    @SuppressLint("HandlerLeak")
    Handler handler = new Handler() {
        @Override
        public void handleMessage(android.os.Message msg) {
            super.handleMessage(msg);
            switch (msg.arg1) {
                case 0:
                    if (fadeSteps > 0) {
                        fadeSteps--;
                        // Alpha uses the 0 to 255 scale. The first tick leaves 19 steps and gives
                        // 200 − 1×7 = 193; the tick that leaves 1 step gives 200 − 19×7 = 67.
                        int alpha = 200 - (20 - fadeSteps) * 7;
                        floatButton.setAlpha(alpha);

                        //显示边缘化处理
                        if (fadeSteps == 1) {
                            // At the last step the icon is shifted 20 dp toward whichever half of
                            // the screen its window x lies in. fillAfter keeps it shifted until a
                            // touch animates it back.
                            if (params.x <= windowSize.x / 2) {
                                AnimationSet animationSet = new AnimationSet(true);
                                TranslateAnimation translateAnimation = new TranslateAnimation(
                                        Animation.ABSOLUTE, 0,Animation.ABSOLUTE,-UiUtil.dpToPx(mContext, 20),Animation.ABSOLUTE ,
                                        0,Animation.ABSOLUTE ,0);
                                animationSet.setDuration(500);
                                animationSet.addAnimation(translateAnimation);
                                animationSet.setFillAfter(true);//动画执行完后是否停留在执行完的状态
                                contentView.startAnimation(animationSet);

                                //小红点
                                RelativeLayout.LayoutParams redDotParams = (RelativeLayout.LayoutParams) redDot.getLayoutParams();
                                // On the left edge the dot is placed 40 dp from the left; at
                                // density 2 that is 100 − 20 = 80 px. onCreate and ACTION_UP use
                                // the same margins, so the dot always matches the side.
                                redDotParams.leftMargin = UiUtil.dpToPx(mContext, 50)-UiUtil.dpToPx(mContext, 10);
                                redDotParams.topMargin = UiUtil.dpToPx(mContext, 5);
                                redDot.setLayoutParams(redDotParams);
                            } else if (params.x > windowSize.x / 2) {
                                Log.d("kxd", "params.x 右" + contentView.getWidth());
                                AnimationSet animationSet = new AnimationSet(true);
                                TranslateAnimation translateAnimation = new TranslateAnimation(
                                        Animation.ABSOLUTE, 0, Animation.ABSOLUTE, UiUtil.dpToPx(mContext, 20),Animation.ABSOLUTE ,
                                        0,Animation.ABSOLUTE ,0);
                                animationSet.setDuration(500);
                                animationSet.addAnimation(translateAnimation);
                                animationSet.setFillAfter(true);//动画执行完后是否停留在执行完的状态
                                contentView.startAnimation(animationSet);

                                //小红点
                                RelativeLayout.LayoutParams redDotParams = (RelativeLayout.LayoutParams) redDot.getLayoutParams();
                                redDotParams.leftMargin = 0;
                                redDotParams.topMargin = UiUtil.dpToPx(mContext, 5);
                                redDot.setLayoutParams(redDotParams);
                            }

                            //变边缘后 计数清零 隐藏任务取消
                            tapCount = 0;
                            // Resetting tapCount means the next touch only brings the icon back.
                            // Dropping the timer lets startHideTimer create a fresh one.
                            if (hideTimer != null) {
                                hideTimer.cancel();
                                hideTimer = null;
                            }
                        }
                    }
                    break;
                default:
                    break;
            }
        }
    };

    /**
     * position and yRatio take effect only in onCreate, when the window is first placed.
     */
    public FloatButtonDialog(Activity context, int position, float yRatio) {
        super(context, context.getResources().getIdentifier("HYGame_Dialog", "style", context.getPackageName()));
        this.mContext = context;
        this.position = position;
        this.yRatio = yRatio;
    }

    private void fetchRedDot() {
        // The access token is read when this is called. A null response is ignored and leaves the
        // dot as it is.
        WebApi.getInstance().fetchPersonalConfig(mContext, SdkConfig.getInstance().accessToken, new ResultCallback2() {
            @Override
            public void result(String jsonStr) {
                if (jsonStr == null) {
                    return;
                }
                try {
                    JSONObject jsonObject = new JSONObject(jsonStr);
                    // Views are changed inside runOnUiThread, since they may be changed only on
                    // the UI thread.
                    if (jsonObject.optBoolean("success")) {//成功
                        mContext.runOnUiThread(new Runnable() {

                            @Override
                            public void run() {
                                JSONObject data = jsonObject.optJSONObject("data");
                                // An is_red value of true shows the dot; false or missing hides
                                // it.
                                if (data.optBoolean("is_red")) {
                                    redDot.setVisibility(View.VISIBLE);
                                } else {
                                    redDot.setVisibility(View.GONE);
                                }
                            }
                        });
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });
    }

    private void startHideTimer() {
        // Any earlier countdown is cancelled first, so only one Timer posts ticks at a time.
        if (hideTimer != null) {
            hideTimer.cancel();
            hideTimer = null;
        }
        hideTimer = new Timer();

        //5秒后开始渐隐
        fadeSteps = 20;
        // The first tick comes after 5000 ms, then one every 50 ms. Nineteen ticks reach step 1,
        // so the icon shifts about 5000 + 18×50 = 5900 ms after this call.
        hideTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                Message msg = new Message();
                msg.arg1 = 0;
                handler.sendMessage(msg);
            }
        }, 5000, 50);
    }

    @SuppressLint({"NewApi", "ClickableViewAccessibility"})
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // 隐藏虚拟按键
        Window window = getWindow();
        View decorView = window.getDecorView();
        int uiOptions = View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION;
        decorView.setSystemUiVisibility(uiOptions);

        LayoutInflater inflater = LayoutInflater.from(mContext);
        int layoutId = mContext.getResources().getIdentifier("huanyu_float_dialog", "layout", mContext.getPackageName());
        contentView = inflater.inflate(layoutId, null);
        setContentView(contentView);

        //图标
        floatButton = findViewById(ResourceHelper.getInstance().getViewId(mContext, "huanyu_floatButton"));
        // Uses the custom icon bitmap when one is set; otherwise the layout's own image stays.
        if (UiUtil.getFloatIconBitmap() != null) {
            floatButton.setImageBitmap(UiUtil.getFloatIconBitmap());
        }

        //小红点
        redDot = findViewById(ResourceHelper.getInstance().getViewId(mContext, "huanyu_float_red_dot"));
        // Uses the same dot margins for each side as the handler and ACTION_UP.
        if (position == 1) {
            RelativeLayout.LayoutParams redDotParams = (RelativeLayout.LayoutParams) redDot.getLayoutParams();
            redDotParams.leftMargin = UiUtil.dpToPx(mContext, 50)-UiUtil.dpToPx(mContext, 10);
            redDotParams.topMargin = UiUtil.dpToPx(mContext, 5);
            redDot.setLayoutParams(redDotParams);
        } else {
            //小红点
            RelativeLayout.LayoutParams redDotParams = (RelativeLayout.LayoutParams) redDot.getLayoutParams();
            redDotParams.leftMargin = 0;
            redDotParams.topMargin = UiUtil.dpToPx(mContext, 5);
            redDot.setLayoutParams(redDotParams);
        }

        //礼包气泡控制
        bubbleLayout = findViewById(ResourceHelper.getInstance().getViewId(mContext, "huanyu_gift_bubble_rl"));
        // The bubble shows only while the shared flag is set. Clearing the flag after 5 s means
        // later dialogs start without the bubble.
        if (SdkConfig.getInstance().bubblesActive) {
            bubbleLayout.setVisibility(View.VISIBLE);

            //5秒后隐藏并修改激活状态
            final Timer bubbleTimer = new Timer();
            bubbleTimer.schedule(new TimerTask() {
                @Override
                public void run() {
                    // Cancelling the timer from inside its only task ends the timer's thread once
                    // the task returns.
                    bubbleTimer.cancel();
                    mContext.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            bubbleLayout.setVisibility(View.GONE);
                            SdkConfig.getInstance().bubblesActive = false;
                        }
                    });
                }
            }, 5000);
        } else {
            bubbleLayout.setVisibility(View.GONE);
        }

        //点击监听悬浮按钮
        ClickGuard.setThrottledClickListener(floatButton, new Runnable() {
            // The click action is empty; taps are handled in the touch listener on ACTION_UP.
            @Override
            public void run() {
            }
        }, false);


        //触摸监听悬浮按钮
        floatButton.setOnTouchListener(new View.OnTouchListener() {
            @Override
            @SuppressLint("ClickableViewAccessibility")
            public boolean onTouch(View v, MotionEvent event) {
                //停止隐藏任务
                if (hideTimer != null) {
                    // Any touch cancels the pending fade, and the alpha below goes back to 200.
                    // The countdown starts again on release.
                    hideTimer.cancel();
                    hideTimer = null;
                }

                //完全显示
                floatButton.setAlpha(200);

                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        tapCount++;
                        // Only the first touch since tapCount was reset animates the icon back
                        // from its shifted position, over 100 ms.
                        if (tapCount < 2) {
                            //边缘还原
                            if (params.x <= windowSize.x / 2) {
                                AnimationSet animationSet = new AnimationSet(true);
                                TranslateAnimation translateAnimation = new TranslateAnimation(
                                        Animation.ABSOLUTE, -UiUtil.dpToPx(mContext, 20),Animation.ABSOLUTE ,
                                        0,Animation.ABSOLUTE ,0,Animation.ABSOLUTE ,0);
                                animationSet.setDuration(100);
                                animationSet.addAnimation(translateAnimation);
                                animationSet.setFillAfter(true);//动画执行完后是否停留在执行完的状态
                                contentView.startAnimation(animationSet);
                            } else {
                                AnimationSet animationSet = new AnimationSet(true);
                                TranslateAnimation translateAnimation = new TranslateAnimation(
                                        Animation.ABSOLUTE, UiUtil.dpToPx(mContext, 20),Animation.ABSOLUTE ,
                                        0,Animation.ABSOLUTE ,0,Animation.ABSOLUTE ,0);
                                animationSet.setDuration(100);
                                animationSet.addAnimation(translateAnimation);
                                animationSet.setFillAfter(true);//动画执行完后是否停留在执行完的状态
                                contentView.startAnimation(animationSet);
                            }
                        }

                        //记录触碰时控件在屏幕上的坐标
                        int[] location = new int[2];
                        contentView.getLocationOnScreen(location);

                        // 获取手指按下时的坐标
                        downX = event.getRawX();
                        downY = event.getRawY();

                        // Example: a window y of 600 with the content's top at 660 on screen gives
                        // an offset of 60.
                        touchOffsetY = Math.abs(params.y-location[1]);

                        break;
                    // 手指移动过程
                    case MotionEvent.ACTION_MOVE:
                        //根据手指位置移动悬浮窗，使其中心跟随触控点
                        params.x = (int) event.getRawX() - contentView.getWidth() / 2;
                        // Centers the window on the finger. Example: raw y 900, content height 100
                        // and offset 60 give params.y = 900 − 50 − 60 = 790.
                        params.y = (int) event.getRawY() - contentView.getHeight() / 2 - touchOffsetY;

                        getWindow().setAttributes(params);

                        break;
                    // On release the window snaps to the nearer half. x at or below half the width
                    // goes to 0, otherwise x goes to the full width; on a 1080 px screen, 540
                    // snaps left and 541 snaps right.
                    case MotionEvent.ACTION_UP:
                        //决定靠左还是靠右
                        if (params.x <= windowSize.x / 2) {
                            //left
                            params.x = 0;
                            getWindow().setAttributes(params);
                            //小红点
                            RelativeLayout.LayoutParams redDotParams = (RelativeLayout.LayoutParams) redDot.getLayoutParams();
                            redDotParams.leftMargin = UiUtil.dpToPx(mContext, 50)-UiUtil.dpToPx(mContext, 10);
                            redDotParams.topMargin = UiUtil.dpToPx(mContext, 5);
                            redDot.setLayoutParams(redDotParams);
                        } else {

                            //right
                            params.x = windowSize.x;

                            getWindow().setAttributes(params);

                            //小红点
                            RelativeLayout.LayoutParams redDotParams = (RelativeLayout.LayoutParams) redDot.getLayoutParams();
                            redDotParams.leftMargin = 0;
                            redDotParams.topMargin = UiUtil.dpToPx(mContext, 5);
                            redDot.setLayoutParams(redDotParams);
                        }


                        //松手后隐藏计时

                        fadeSteps = 20;

                        //延时五秒开始隐藏
                        startHideTimer();


                        //判断是否移动
                        if (Math.abs(event.getRawX()-downX)<10&&Math.abs(event.getRawY()-downY)<10) {
                            //button no move
                            Log.i("kxd", "button no移动");
                            //松手时判断点击
                            if (tapCount>=2) {
                                // A still release (under 10 px of movement on both axes) on the
                                // second or later touch opens the user center. It passes function
                                // code 6, the current token and an empty page name.
                                final Intent intent = new Intent();
                                final Bundle bundle = new Bundle();
                                //跳转至容器Activity
                                bundle.putInt("FUNCTION_CODE", 6);//6：个人中心界面
                                bundle.putString("HYGame_AccessToken",SdkConfig.getInstance().accessToken);
                                bundle.putString("HYGame_UserCenter_Page","");
                                intent.putExtras(bundle);
                                intent.setClass(mContext,ContainerActivity.class);
                                mContext.startActivity(intent);
                                mContext.overridePendingTransition(0, 0);
                            }
                        } else {
                            Log.i("kxd", "button已移动");
                        }
                        // Returning true consumes the release, so the view's own click handling
                        // never sees it.
                        return true;
                    default:
                        break;
                }

                // 如果返回true，onClick事件将不会响应，会被TouchListener捕获
                return false;
            }
        });

        // Back presses and outside taps cannot dismiss the icon.
        setCancelable(false);

        window = getWindow(); // 得到对话框
        // params is assigned only here, after the touch listener is set. The listener and handler
        // read it only later, when touches or timer ticks arrive.
        params = window.getAttributes();

        // RGBA_8888 lets the icon's transparency show. The flags below are assigned, not OR-ed, so
        // they replace any from the dialog theme.
        params.format = PixelFormat.RGBA_8888;
        // 不能获取焦点，且窗口外区域可响应触摸事件
        params.flags = WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
                | WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL;

        WindowManager wm = window.getWindowManager();
        params.type = WindowManager.LayoutParams.TYPE_APPLICATION;
        // With LEFT|TOP gravity, x and y are offsets from the screen's top-left corner.
        params.gravity = Gravity.LEFT | Gravity.TOP;
        Display display = wm.getDefaultDisplay();
        // This size is used for the half-screen test and for the snap positions.
        windowSize.x = display.getWidth();
        windowSize.y = display.getHeight();
        Log.d("kxd", "windowSize.x = " + windowSize.x);
        Log.d("kxd", "windowSize.y = " + windowSize.y);
        //图标显示的位置 1：左侧 其他：右侧
        if (position == 1) {
            params.x = 0;
        } else {
            params.x = windowSize.x;
        }
        // Example: a 1920 px tall screen with yRatio 0.3 gives y = 576.
        params.y = (int) (windowSize.y * yRatio);
        window.setAttributes(params);

        //默认进入时启动定时器
        startHideTimer();

        //获取红点信息
        fetchRedDot();
    }

}
