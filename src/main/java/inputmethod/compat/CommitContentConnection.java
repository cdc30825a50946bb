/*
 * Wraps an InputConnection so that content committed by an input method goes first to a
 * caller-supplied CommitListener. Only content the listener declines reaches the original
 * connection. The factory rejects null arguments and returns an anonymous InputConnectionWrapper.
 */
package inputmethod.compat;

import android.os.Bundle;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;
import android.view.inputmethod.InputConnectionWrapper;
import android.view.inputmethod.InputContentInfo;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.view.inputmethod.InputContentInfoCompat;

public final class CommitContentConnection {

    /**
     * Returning true consumes the content; returning false passes it on to the wrapped connection.
     */
    public interface CommitListener {
        boolean onCommitContent(@NonNull InputContentInfoCompat inputContentInfo, int flags,
                                @Nullable Bundle opts);
    }

    @NonNull
    public static InputConnection createCommitContentConnection(
            @NonNull InputConnection inputConnection, @NonNull EditorInfo editorInfo,
            @NonNull final CommitListener listener) {
        // The annotations are not enforced at run time, so nulls are rejected explicitly;
        // editorInfo is checked here but not used otherwise.
        if (inputConnection == null) {
            throw new IllegalArgumentException("inputConnection must be non-null");
        }
        if (editorInfo == null) {
            throw new IllegalArgumentException("editorInfo must be non-null");
        }
        if (listener == null) {
            throw new IllegalArgumentException("onCommitContentListener must be non-null");
        }

        // Passing false makes the wrapper non-mutable, so its target connection cannot be replaced
        // later.
        return new InputConnectionWrapper(inputConnection, false /* mutable */) {
            @Override
            public boolean commitContent(@NonNull InputContentInfo inputContentInfo, int flags,
                                         Bundle opts) {
                if (listener.onCommitContent(
                        InputContentInfoCompat
                                .wrap(inputContentInfo),
                        flags, opts)) {
                    return true;
                }
                return super.commitContent(inputContentInfo, flags, opts);
            }
        };
    }
}
