/*
 * Holds the container, icon and label views of one login-type item. Each view is found by a
 * resource name resolved at run time through ResourceHelper, and the fields are public so the
 * adapter can fill them directly.
 */
package app.loginview;

import android.app.Activity;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import app.util.ResourceHelper;

class LoginTypeViewHolder extends RecyclerView.ViewHolder {
    public RelativeLayout container;
    public ImageView icon;
    public TextView label;

    public LoginTypeViewHolder(Activity activity, View itemView) {
        super(itemView);
        // Any name that does not resolve to a view in this layout leaves the field null.
        container = itemView.findViewById(ResourceHelper.getInstance().getViewId(activity, "huanyu_login_type_view"));
        icon = itemView.findViewById(ResourceHelper.getInstance().getViewId(activity, "huanyu_login_type_item_iv"));
        label = itemView.findViewById(ResourceHelper.getInstance().getViewId(activity, "huanyu_login_type_item_tv"));
    }
}
