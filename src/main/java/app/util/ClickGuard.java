/*
 * Attaches a click listener that can be throttled: when throttling is on, isTooFast lets a click
 * through only if more than 1500 ms have passed since the last accepted one.
 */
package app.util;

import android.util.Log;
import android.view.View;

public class ClickGuard {

    public static void setThrottledClickListener(final View view, final Runnable action, final boolean isThrottled){
        view.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if(isThrottled){
                    if(!isTooFast()){
                        action.run();
                    }
                }else{
                    action.run();
                }
            }
        });

    }

    /**
     * Static and shared by every throttled view, so an accepted click on one view blocks clicks on
     * all of them for the window. Starting at 0 lets the first click pass.
     */
    private static long lastClickTime;
    public static boolean isTooFast() {
        long time = System.currentTimeMillis();
        // Only accepted clicks move the window: accepted at 10000, a click at 11400 is rejected
        // and leaves the time alone, and a click at 11501 passes.
        if (time - lastClickTime > 1500) {
            lastClickTime = time;
            return false;
        }
        Log.d("kxd", "click too fast");
        return true;
    }
}
