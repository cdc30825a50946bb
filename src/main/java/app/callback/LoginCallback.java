/*
 * Success carries a message string and failure carries an int code.
 */
package app.callback;

/**
 * Result of real-name verification, handed back to the game.
 */
public interface LoginCallback {
    void onSuccess(String message);

    void onFailed(int code);
}
