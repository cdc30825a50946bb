/*
 * Creates payment orders on the web API and later checks their status, reporting results both to a
 * per-call ResultCallback and to the SDK-wide init callback held by SdkManager. createOrder
 * validates the required fields, stores the price, sends the request and, on success, stores the
 * server's create_date and passes back the order id. checkOrder then queries an order id. On a
 * success with code 201 it notifies the init callback, reports the order through BoxLoginManager
 * with the stored createDate and price, and succeeds. Both fields belong to the one shared
 * instance, so checkOrder reports whatever the latest createOrder stored.
 */
package account;

import android.app.Activity;
import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

import app.common.SdkConfig;
import app.common.SdkManager;
import app.common.UiUtil;
import app.util.ResourceHelper;
import app.util.WebApi;
import app.callback.ResultCallback2;
import app.callback.ResultCallback;

public class PayOrder {

    public static PayOrder instance;

    /**
     * Lazily creates the shared instance on the first call and returns that same object
     * afterwards.
     */
    public static PayOrder getInstance() {
        if (instance == null) {
            instance = new PayOrder();
        }
        return instance;
    }


    /**
     * Set from the data of a successful createOrder response and stays "0" until then; checkOrder
     * passes it to reportPayOrder.
     */
    private String createDate = "0";
    /**
     * Set by createOrder after validation but before the request is sent, so it changes even when
     * that request later fails.
     */
    private String price = "0";

    public void checkOrder(final Activity activity, String orderId, final ResultCallback callback) {

        WebApi.getInstance().checkPayOrder(activity, orderId, new ResultCallback2() {
            @Override
            public void result(String res) {
                // A null response is treated as a host failure and goes only to the per-call
                // callback; the init callback is not told.
                if (res == null) {
                    callback.onFailed(ResourceHelper.getInstance().getStringResource(activity, "huanyu_hosturl_error"));
                    return;
                }
                Log.d("kxd", "checkOrderSuccess res = " + res);
                try {
                    JSONObject json = new JSONObject(res);
                    if (json.optBoolean("success")) {
                        // Only code 201 counts as paid. A success flag with any other code, for
                        // example 200, takes the failure branch, and its msg goes to both
                        // callbacks.
                        if (json.optInt("code") == 201) {
                            // The init callback receives a fixed payload with code "0", not the
                            // server response.
                            JSONObject data = new JSONObject();
                            data.put("code", "0");
                            data.put("msg", "close web pay");
                            SdkManager.getInstance().getInitCallback().onPaySuccess(data);
                            BoxLoginManager.getInstance().reportPayOrder(activity, orderId, createDate, price);
                            callback.onSuccess(ResourceHelper.getInstance().getStringResource(activity, "huanyu_function_success"));
                        } else {
                            SdkManager.getInstance().getInitCallback().onPayFailed("" + json.optInt("code"), json.optString("msg"), "");
                            callback.onFailed(json.optString("msg"));
                        }
                    } else {
                        SdkManager.getInstance().getInitCallback().onPayFailed("" + json.optInt("code"), json.optString("msg"), "");
                        callback.onFailed(json.optString("msg"));
                    }
                } catch (JSONException e) {
                    // A response that is not valid JSON fails only the per-call callback; the init
                    // callback hears nothing.
                    e.printStackTrace();
                    callback.onFailed("JSONException");
                }
            }

        });
    }

    public void createOrder(final Activity activity, String price, int money, String productName, String productId, String productDesc, String serverId, String extData, String roleId, String roleName, final ResultCallback callback) {
        // The subject joins the "sjpay" tag, the price and the money amount with colons. For
        // example, price "6" and money 600 give "sjpay:6:600"; money is used only here.
        String subject = "sjpay:" + price + ":" + money;
        activity.getPackageName();
        // Required fields are checked in turn, and the first empty one fails the call with its own
        // message before any request is sent; productDesc and extData are not checked.
        if (UiUtil.isEmpty(price)) {
            callback.onFailed("价格不能为空");
            return;
        }
        if (UiUtil.isEmpty(productName)) {
            callback.onFailed("商品名不能为空");
            return;
        }
        if (UiUtil.isEmpty(productId)) {
            callback.onFailed("商品id不能为空");
            return;
        }
        if (UiUtil.isEmpty(serverId)) {
            callback.onFailed("服务器id不能为空");
            return;
        }
        if (UiUtil.isEmpty(roleId)) {
            callback.onFailed("角色id不能为空");
            return;
        }
        if (UiUtil.isEmpty(roleName)) {
            callback.onFailed("角色名不能为空");
            return;
        }

        this.price = price;
        // The access token and user id are read from SdkConfig at the time of this call.
        WebApi.getInstance().createOrder(activity, SdkConfig.getInstance().accessToken, SdkConfig.getInstance().userId,
            productName, productId, price, productDesc, serverId, "sjpay", subject, extData, roleId, roleName, new ResultCallback2() {
                @Override
                public void result(String res) {
                    if (res == null) {
                        callback.onFailed(ResourceHelper.getInstance().getStringResource(activity, "huanyu_hosturl_error"));
                        return;
                    }
                    try {
                        JSONObject json = new JSONObject(res);
                        if (json.optBoolean("success")) {
                            // On success the order id goes to the callback, and create_date is
                            // kept for the later report in checkOrder.
                            String orderId = json.optJSONObject("data").optString("order_id");
                            createDate = json.optJSONObject("data").optString("create_date");
                            callback.onSuccess(orderId);
                        } else {
                            callback.onFailed(json.optString("msg"));
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                        callback.onFailed("JSONException");
                    }
                }
            });
    }
}
