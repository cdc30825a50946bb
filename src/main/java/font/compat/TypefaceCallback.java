/*
 * Single-method callback, so callers can pass a lambda that takes the typeface result.
 */
package font.compat;

/**
 * Receives the result of a font request.
 */
interface TypefaceCallback {
    void accept(FontRequestWorker.TypefaceResult result);
}
