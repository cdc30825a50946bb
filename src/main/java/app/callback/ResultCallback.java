/*
 * Two-outcome callback that carries a string on both paths.
 */
package app.callback;

/**
 * Outcome of a request: a result string on success, a message on failure.
 */
public interface ResultCallback {
    void onSuccess(String result);

    void onFailed(String message);
}
