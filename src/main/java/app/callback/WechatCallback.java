package app.callback;

/**
 * Marks that WeChat login has been set up.
 */
public interface WechatCallback {
}
