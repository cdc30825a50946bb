/*
 * Shows LoginType entries as fixed-size items in a RecyclerView. Each bind sets the item's size,
 * background, icon and label. Taps on the icon or the label pass the item position to a listener
 * set through setListener.
 */
package app.loginview;

import android.app.Activity;
import android.content.res.Resources;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import java.util.List;

import app.callback.ItemClickListener;
import app.model.LoginType;
import app.util.ClickGuard;
import app.util.ResourceHelper;

public class LoginTypeAdapter extends RecyclerView.Adapter<LoginTypeViewHolder> {

    /**
     * Kept by reference; changes to the list show only after the adapter is notified.
     */
    private List<LoginType> items;
    /**
     * Must be set before any item is tapped, since the click handlers call it without a null
     * check.
     */
    private ItemClickListener listener;
    private Activity activity;

    public LoginTypeAdapter(Activity activity, List<LoginType> items) {
        this.activity = activity;
        this.items = items;
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    /**
     * Uses the system display density and truncates, e.g. 76 dp at density 2.75 gives 209 px.
     */
    private int dpToPx(int dp) {
        return (int) (dp * Resources.getSystem().getDisplayMetrics().density);
    }

    @Override
    public void onBindViewHolder(@NonNull LoginTypeViewHolder holder, final int position) {

        // Each bind overrides the inflated layout size to 76 × 26 dp.
        ViewGroup.LayoutParams params = holder.itemView.getLayoutParams();
        params.width = dpToPx(76);
        params.height = dpToPx(26);
        holder.itemView.setLayoutParams(params);


        final LoginType loginType = items.get(position);
        holder.container.setBackgroundDrawable(loginType.background);
        holder.icon.setBackgroundResource(loginType.iconId);
        holder.label.setText(loginType.title);

        // The click position is captured at bind time; the icon and the label both report the same
        // position.
        ClickGuard.setThrottledClickListener(holder.label, new Runnable() {
            @Override
            public void run() {
                listener.onItemClick(position);
            }
        }, true);

        ClickGuard.setThrottledClickListener(holder.icon, new Runnable() {
            @Override
            public void run() {
                listener.onItemClick(position);
            }
        }, true);
    }

    @NonNull
    @Override
    public LoginTypeViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {

        // The layout id is resolved by resource name at run time through ResourceHelper.
        View v =
                LayoutInflater.from(activity).inflate(ResourceHelper.getInstance().getLayoutId(activity, "huanyu_login_type_item"), parent, false);
        return new LoginTypeViewHolder(activity, v);
    }

    public void setListener(ItemClickListener listener) {
        this.listener = listener;
    }
}
