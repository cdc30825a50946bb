/*
 * Robolectric test that PayOrder.createOrder refuses an order with an empty product name. The
 * refusal must arrive through onFailed with the fixed Chinese message saying the product name must
 * not be empty, and onSuccess must never be reached.
 */
package account;

import static org.junit.Assert.assertEquals;

import android.app.Activity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import app.callback.ResultCallback;

@RunWith(RobolectricTestRunner.class)
public class PayOrderTest {

    @Test
    public void emptyProductNameIsRefusedBeforeAnyRequest() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // A one-element array lets the anonymous callback store its answer. The assertion reads it
        // straight after the call, so the refusal must be delivered synchronously, before any
        // request is made.
        final String[] answer = new String[1];
        PayOrder.getInstance().createOrder(activity, "6", 600, "", "p1", "desc", "s1", "", "r1", "role", new ResultCallback() {
            public void onSuccess(String orderId) {
                answer[0] = "sent " + orderId;
            }

            public void onFailed(String message) {
                answer[0] = message;
            }
        });
        assertEquals("商品名不能为空", answer[0]);
    }
}
