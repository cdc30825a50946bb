/*
 * Two-outcome callback for a yes/no prompt: confirm or cancel, with no arguments.
 */
package app.callback;

public interface ConfirmCallback {
    void onConfirm();

    void onCancel();
}
