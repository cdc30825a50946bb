/*
 * Single-method callback with no arguments, run once the awaited step is done.
 */
package app.callback;

/**
 * Signals that a step (agreement, check, init stage) has finished.
 */
public interface AgreementCallback {
    void onComplete();
}
