/*
 * Records the text around the cursor in an EditorInfo for input methods. On API 30 and above it
 * delegates to the platform's setInitialSurroundingSubText. Below that, it rebases the selection
 * onto the given text and stores the text and selection in extras under EditorInfoCompat keys.
 * Password fields get no text, and text longer than 2048 chars is trimmed around the selection by
 * trimSurroundingText, which keeps surrogate pairs whole.
 */
package inputmethod.compat;

import android.os.Build;
import android.os.Bundle;
import android.text.InputType;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.view.inputmethod.EditorInfo;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import androidx.core.util.Preconditions;

public final class EditorInfoHelper {
    private static final String[] EMPTY_STRING_ARRAY = new String[0];

    public static void setContentMimeTypes(@NonNull EditorInfo editorInfo,
                                           @Nullable String[] contentMimeTypes) {
        // Stores the given array reference as is, including null.
        editorInfo.contentMimeTypes = contentMimeTypes;
    }

    /**
     * cursorPosition is the editor offset of the text's first char; subtracting it turns editor
     * selection indices into indices within initialSurroundingText.
     */
    public static void setInitialSurroundingText(@NonNull EditorInfo editorInfo,
                                                 @NonNull CharSequence initialSurroundingText, int cursorPosition) {
        Preconditions.checkNotNull(initialSurroundingText);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            SurroundingTextApi30.setSurroundingSubText(editorInfo,
                    initialSurroundingText, cursorPosition);
            return;
        }
        final int initialSelStart = editorInfo.initialSelStart;
        final int initialSelEnd = editorInfo.initialSelEnd;
        // Reversed selections are normalized so that start is the smaller end. Example:
        // initialSelStart 10, initialSelEnd 4 and cursorPosition 2 give newSelStart 2 and
        // newSelEnd 8.
        final int newSelStart = (initialSelStart > initialSelEnd)
                ? (initialSelEnd - cursorPosition)
                : (initialSelStart - cursorPosition);
        final int newSelEnd = (initialSelStart > initialSelEnd)
                ? (initialSelStart - cursorPosition)
                : (initialSelEnd - cursorPosition);
        final int newInitialSurroundingTextLength = initialSurroundingText.length();
        // A selection that falls outside the supplied text cannot be expressed, so null text with
        // a 0..0 selection is stored instead of wrong offsets.
        if (cursorPosition < 0 || newSelStart < 0 || newSelEnd > newInitialSurroundingTextLength) {
            putSurroundingText(editorInfo, null, 0, 0);
            return;
        }
        if (isPasswordInputType(editorInfo.inputType)) {
            putSurroundingText(editorInfo, null, 0, 0);
        } else if (newInitialSurroundingTextLength <= 2048) {
            putSurroundingText(editorInfo, initialSurroundingText, newSelStart, newSelEnd);
        } else {
            trimSurroundingText(editorInfo, initialSurroundingText, newSelStart, newSelEnd);
        }
    }

    /**
     * Treats the text as beginning at editor offset 0.
     */
    public static void setInitialSurroundingTextAtStart(@NonNull EditorInfo editorInfo,
                                                        @NonNull CharSequence initialSurroundingText) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            SurroundingTextApi30.setSurroundingSubText(editorInfo,
                    initialSurroundingText, 0);
        } else {
            setInitialSurroundingText(editorInfo, initialSurroundingText, 0);
        }
    }

    private static boolean isPasswordInputType(final int inputType) {
        // Keeps only the class and variation bits, so flag bits do not affect the comparison with
        // the three password kinds.
        final int variation = inputType & (InputType.TYPE_MASK_CLASS | InputType.TYPE_MASK_VARIATION);
        return variation == (InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD)
                || variation == (InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_WEB_PASSWORD)
                || variation == (InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_VARIATION_PASSWORD);
    }

    private static void putSurroundingText(@NonNull final EditorInfo editorInfo,
                                           @Nullable CharSequence surroundingText, final int selectionStart,
                                           final int selectionEnd) {

        // Extras are created when absent; the stored text is a SpannableStringBuilder copy, or
        // null when no text is given.
        if (editorInfo.extras == null) {
            editorInfo.extras = new Bundle();
        }

        SpannableStringBuilder spannableStringBuilder =
                surroundingText != null ? new SpannableStringBuilder(surroundingText) : null;
        editorInfo.extras.putCharSequence(
                "androidx.core.view.inputmethod.EditorInfoCompat.CONTENT_SURROUNDING_TEXT",
                spannableStringBuilder);

        editorInfo.extras.putInt("androidx.core.view.inputmethod.EditorInfoCompat.CONTENT_SELECTION_HEAD", selectionStart);

        editorInfo.extras
                .putInt("androidx.core.view.inputmethod.EditorInfoCompat.CONTENT_SELECTION_END", selectionEnd);
    }

    /**
     * Fits the text into 2048 chars around the selection. Example: start 3000, end 3010, length
     * 5000 gives possibleMaxLength 2038, textAfterLength min(1990, 2038 - 1630) = 408,
     * textBeforeLength 1630 and cutLeft 1370, so the selection lands at 1630..1640 in 2048 chars.
     */
    private static void trimSurroundingText(EditorInfo editorInfo,
                                            CharSequence initialSurroundingText, int start, int end) {
        int selLength = end - start;
        // 选区过长时不保留选区文本
        final int newSelLength;
        // A selection longer than 1024 chars is dropped, leaving an empty selection at its start.
        if (selLength > 1024) {
            newSelLength = 0;
        } else {
            newSelLength = selLength;
        }

        int textLengthAfterSelEnd =
                initialSurroundingText.length() - end;

        int possibleMaxLength = 2048 - newSelLength;
        // 选区前的文本最多占可用长度的 80%，选区后的文本取剩余部分
        int textAfterLength = Math.min(textLengthAfterSelEnd,
                possibleMaxLength - Math.min(start, (int) (possibleMaxLength * 0.8)));
        // The leading text takes whatever room the trailing text left, so a short trailing part
        // lets more leading text in.
        int textBeforeLength = Math.min(start, possibleMaxLength - textAfterLength);

        int cutLeft = start - textBeforeLength;

        // 左侧剪切位置落在低位代理上时，向后移一位
        if (isSurrogateAt(initialSurroundingText, cutLeft, 0)) {
            ++cutLeft;
            --textBeforeLength;
        }
        // 右侧末尾是高位代理时，去掉该字符
        if (isSurrogateAt(initialSurroundingText, end + textAfterLength - 1, 1)) {
            --textAfterLength;
        }

        int newTextLength = textBeforeLength + newSelLength + textAfterLength;
        // When the selection was dropped, the leading and trailing pieces are joined without the
        // selected chars; otherwise one contiguous slice is taken.
        CharSequence newInitialSurroundingText = (newSelLength != selLength)
                ? TextUtils.concat(
                initialSurroundingText.subSequence(cutLeft, cutLeft + textBeforeLength),
                initialSurroundingText.subSequence(end, textAfterLength + end))
                : initialSurroundingText.subSequence(cutLeft, newTextLength + cutLeft);
        // The selection is rebased to start right after the kept leading text.
        int newSelStart = textBeforeLength + 0;
        int newSelEnd = newSelLength + newSelStart;

        putSurroundingText(editorInfo, newInitialSurroundingText, newSelStart, newSelEnd);
    }

    /**
     * rangeFlag 0 tests for a low surrogate and 1 for a high surrogate; any other value returns
     * false.
     */
    private static boolean isSurrogateAt(final CharSequence text, final int position,
                                         final int rangeFlag) {
        switch (rangeFlag) {
            case 0: {
                return Character.isLowSurrogate(text.charAt(position));
            }
            case 1: {
                return Character.isHighSurrogate(text.charAt(position));
            }
            default: {
                return false;
            }
        }
    }


    /**
     * Holds the only API 30 call, which runs only after the SDK_INT check against R.
     */
    private static class SurroundingTextApi30 {
        static void setSurroundingSubText(@NonNull final EditorInfo editorInfo,
                                          @NonNull CharSequence subText, int subTextStart) {
            editorInfo.setInitialSurroundingSubText(subText, subTextStart);
        }
    }
}
