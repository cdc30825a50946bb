/*
 * Single-method listener that receives the tapped item's position in its list.
 */
package app.callback;

public interface ItemClickListener {
    void onItemClick(int position);
}
