/*
 * Shows a modal privacy-consent dialog whose message text contains two clickable phrases, one for
 * the user agreement and one for the privacy policy. Each phrase opens ContainerActivity with a
 * URL from SdkManager. onCreate builds the styled text, wires the refuse and agree buttons and
 * sets the window attributes; show() then stretches the window to the display's full real size.
 * Only the agree button calls the AgreementCallback. Refusing just dismisses the dialog, and
 * outside taps and back presses are ignored because the dialog is not cancelable.
 */
package app.popup;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.graphics.Point;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextPaint;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.ForegroundColorSpan;
import android.util.Log;
import android.view.Display;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import com.huanyu.views.activitys.ContainerActivity;

import app.callback.AgreementCallback;
import app.util.ClickGuard;
import app.util.ResourceHelper;
import app.common.SdkManager;

public class PrivacyDialog extends Dialog {
    private TextView messageView;
    private Activity activity;
    /**
     * Holds the window attributes that onCreate sets; show() later reads the same window's
     * attributes again to set gravity and size.
     */
    private WindowManager.LayoutParams windowParams;
    private View rootView;
    private TextView refuseView;
    private TextView agreeView;
    /**
     * Called only from the agree button, once per agree click, before the dialog is dismissed.
     */
    private final AgreementCallback callback;

    public PrivacyDialog(Activity activity, AgreementCallback callback) {
        // The theme is looked up by its resource name at runtime rather than through a generated R
        // constant.
        super(activity, ResourceHelper.getInstance().getStyleId(activity, "HYGame_Activity_Dialog"));
        this.activity = activity;
        this.callback = callback;
    }

    /**
     * Builds the message with the two link phrases turned blue, without underline and clickable.
     * It returns null when the message resource cannot be found.
     */
    private SpannableString buildPrivacyText(){
        String text = ResourceHelper.getInstance().getStringResource(activity, "huanyu_privacy_message");

        // A missing message leads to messageView.setText(null) in onCreate, so the text view stays
        // empty.
        if(text==null) return null;

        final String agreementText = ResourceHelper.getInstance().getStringResource(activity, "huanyu_agree_3");

        final String policyText = ResourceHelper.getInstance().getStringResource(activity, "huanyu_agree_yinsi");

        // Both phrases are expected to occur in the message, and indexOf finds only their first
        // occurrence. For example, if the agreement phrase starts at index 12 and is 6 characters
        // long, its spans cover [12, 18).
        int yhxy_start = text.indexOf(agreementText);
        int yszc_start = text.indexOf(policyText);

        Log.d("kxd", "yhxy_start = " + yhxy_start);
        Log.d("kxd", "yszc_start = " + yszc_start);
        SpannableString spannable = new SpannableString(text);
        // The click and colour spans share the same range, so the whole phrase is both blue and
        // clickable.
        spannable.setSpan(new ClickableSpan() {
            @Override
            public void onClick(View widget) {
                Log.d("kxd", "yhxy click");
                // When no agreement URL is set, the click does nothing, although the phrase still
                // looks like a link.
                if (SdkManager.getInstance().getAgreementUrl() != null) {

                    Intent intent = new Intent();
                    Bundle bundle = new Bundle();
                    // Both links send the same FUNCTION_CODE and request code, so
                    // ContainerActivity tells them apart only by SJXY_URL and SJXY_TITLE.
                    bundle.putInt("FUNCTION_CODE", 3);
                    bundle.putString("SJXY_URL", SdkManager.getInstance().getAgreementUrl());
                    bundle.putString("SJXY_TITLE", ResourceHelper.getInstance().getStringResource(activity, "huanyu_yhxy"));

                    intent.putExtras(bundle);
                    intent.setClass(activity, ContainerActivity.class);
                    activity.startActivityForResult(intent, 2);
                    // Passing 0 for both animations makes the page switch with no transition.
                    activity.overridePendingTransition(0, 0);
                }
            }

            @Override
            public void updateDrawState(TextPaint ds) {
                super.updateDrawState(ds);
                ds.setUnderlineText(false);//去掉下划线
                Log.d("kxd", "yhxy click updateDrawState");
            }
        }, yhxy_start, yhxy_start + agreementText.length(),
                Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);  //设置显示为可点击状态

        //设置文本颜色
        spannable.setSpan(new ForegroundColorSpan(Color.rgb(0, 76, 255)), yhxy_start, yhxy_start + agreementText.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);


        //第2个点击事件
        spannable.setSpan(new ClickableSpan() {
            @Override
            public void onClick(View widget) {
                Log.d("kxd", "yszc click");
                // Same flow as the agreement link, but it uses the policy URL and the huanyu_yszc
                // title.
                if (SdkManager.getInstance().getPolicyUrl() != null) {
                    Intent intent = new Intent();
                    Bundle bundle = new Bundle();
                    bundle.putInt("FUNCTION_CODE", 3);
                    bundle.putString("SJXY_URL", SdkManager.getInstance().getPolicyUrl());
                    bundle.putString("SJXY_TITLE", ResourceHelper.getInstance().getStringResource(activity, "huanyu_yszc"));
                    intent.putExtras(bundle);
                    intent.setClass(activity, ContainerActivity.class);
                    activity.startActivityForResult(intent, 2);
                    activity.overridePendingTransition(0, 0);

                }
            }


            @Override
            public void updateDrawState(TextPaint ds) {
                super.updateDrawState(ds);
                ds.setUnderlineText(false);//去掉下划线
                Log.d("kxd", "yszc click updateDrawState");


            }
        }, yszc_start, yszc_start + policyText.length(),
                Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);  //设置显示为可点击状态

        //设置文本颜色
        spannable.setSpan(new ForegroundColorSpan(Color.rgb(0, 76, 255)), yszc_start, yszc_start + policyText.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        return spannable;
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Hides the navigation and status bars for this dialog's window, so it does not bring the
        // system bars back over a fullscreen activity.
        getWindow().getDecorView().setSystemUiVisibility(
                View.SYSTEM_UI_FLAG_HIDE_NAVIGATION |
                        View.SYSTEM_UI_FLAG_FULLSCREEN
        );

        // The layout is inflated with no parent, so the root's layout params are ignored and the
        // window size is set later in show().
        rootView = LayoutInflater.from(activity).inflate(ResourceHelper.getInstance().getLayoutId(activity, "huanyu_privacy_tips"), null);
        setContentView(rootView);

        this.messageView = rootView.findViewById(ResourceHelper.getInstance().getViewId(activity, "huanyu_privacy_tips_message"));
        messageView.setText(buildPrivacyText());
        messageView.setMovementMethod(LinkMovementMethod.getInstance());//不设置 不能点击
        messageView.setHighlightColor(Color.TRANSPARENT); //设置点击后的颜色为透明，否则会一直出现高亮

        this.refuseView = rootView.findViewById(ResourceHelper.getInstance().getViewId(activity, "huanyu_privacy_tips_refuse"));
        // Refusing only dismisses the dialog, and the callback is never told.
        ClickGuard.setThrottledClickListener(this.refuseView, new Runnable() {
            @Override
            public void run() {
                dismiss();
            }
        }, false);

        this.agreeView = rootView.findViewById(ResourceHelper.getInstance().getViewId(activity, "huanyu_privacy_tips_agree"));
        ClickGuard.setThrottledClickListener(this.agreeView, new Runnable() {
            @Override
            public void run() {
                // The callback runs before dismiss, so it sees the dialog still attached.
                callback.onComplete();
                dismiss();
            }
        }, false);


        //外界点击无效
        setCancelable(false);
        // 设置窗口属性

        Window window = getWindow();
        windowParams = window.getAttributes();
        windowParams.format = PixelFormat.RGBA_8888;
        windowParams.type = WindowManager.LayoutParams.TYPE_APPLICATION;
        // Plain assignment replaces every flag the theme set on the window with this single flag.
        windowParams.flags = WindowManager.LayoutParams.FLAG_LOCAL_FOCUS_MODE;
        window.setAttributes(windowParams);

    }

    @Override
    public void show() {
        // super.show() runs onCreate on the first show, so the size set below overrides the
        // attributes written there.
        super.show();

        WindowManager windowManager = (WindowManager) activity.getApplication().getSystemService(Context.WINDOW_SERVICE);
        Display display = windowManager.getDefaultDisplay();
        Point point = new Point();
        // getRealSize includes the areas of the system bars, which matches the bars being hidden
        // in onCreate.
        display.getRealSize(point);

        int realHeight = point.y;

        int realWidth = point.x;
        Log.d("kxd", "mRealSizeHeight = " + realHeight + ", mRealSizeWidth = " + realWidth);
        WindowManager.LayoutParams params = getWindow().getAttributes();

        params.gravity = Gravity.CENTER;
        params.height = realHeight;
        // With width and height set to the real pixel size, the window covers the whole screen and
        // the dialog layout is centred inside it.
        params.width = realWidth;
        getWindow().setAttributes(params);
    }
}
