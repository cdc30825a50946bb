/*
 * A single method receives the raw response text, and implementations must check it for null
 * before parsing.
 */
package app.callback;

/**
 * Raw server response; null when the request failed.
 */
public interface ResultCallback2 {
    void result(String response);
}
