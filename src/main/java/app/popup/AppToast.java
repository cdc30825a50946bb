/*
 * A Toast that uses a custom inflated layout, with its text set through setMessage. showAt sets
 * the text, a short duration and a gravity, then shows the toast.
 */
package app.popup;

import android.content.Context;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import app.util.ResourceHelper;

public class AppToast extends Toast {

    private TextView messageView;

    public AppToast(Context context) {
        super(context);
        View view = LayoutInflater.from(context).inflate(ResourceHelper.getInstance().getLayoutIdFromContext(context, "huanyu_app_toast"), null);
        messageView = view.findViewById(ResourceHelper.getInstance().getViewIdFromContext(context, "huanyu_app_toast_tv"));
        this.setView(view);
    }

    public void setMessage(String str) {
        messageView.setText(str);
    }

    public void showAt(String msg, int position) {
        this.setMessage(msg);
        //Toast.LENGTH_SHORT;  0
        this.setDuration(Toast.LENGTH_SHORT);
        //显示位置 1：上 2：中 3：下
        if (position == 1) {
            // Positions 1 and 3 sit 120 px from the top or bottom edge. Any value other than 1, 2
            // or 3 keeps the toast's default gravity.
            this.setGravity(Gravity.TOP, 0, 120);
        } else if (position == 2) {
            this.setGravity(Gravity.CENTER, 0, 0);
        } else if (position == 3) {
            this.setGravity(Gravity.BOTTOM, 0, 120);
        }
        this.show();
    }

}
