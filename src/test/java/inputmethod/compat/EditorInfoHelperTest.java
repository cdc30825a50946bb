/*
 * Tests EditorInfoHelper.setInitialSurroundingText on both of its paths. At the test's default SDK
 * level, the platform's own EditorInfo call stores the text. With SDK_INT forced to Q, the text
 * and the selection, shifted by the offset, go into extras keys. Longer text is cut to 2048 chars
 * around the selection, and password fields or a selection outside the text store nothing.
 */
package inputmethod.compat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.os.Build;
import android.text.InputType;
import android.view.inputmethod.EditorInfo;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class EditorInfoHelperTest {
    private static final String KEY = "androidx.core.view.inputmethod.EditorInfoCompat.CONTENT_";
    /**
     * Read once when the class loads, so restoreSdk can undo a test's change to the static SDK_INT
     * before later tests run.
     */
    private static final int SDK = Build.VERSION.SDK_INT;

    @After
    public void restoreSdk() {
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", SDK);
    }

    private static EditorInfo editor(int selStart, int selEnd, int inputType) {
        EditorInfo editorInfo = new EditorInfo();
        editorInfo.initialSelStart = selStart;
        editorInfo.initialSelEnd = selEnd;
        editorInfo.inputType = inputType;
        return editorInfo;
    }

    /**
     * A missing int key reads as 0, so 0 for head and end together with null text means nothing
     * was stored.
     */
    private static void assertExtras(EditorInfo editorInfo, String text, int head, int end) {
        CharSequence stored = editorInfo.extras.getCharSequence(KEY + "SURROUNDING_TEXT");
        assertEquals(text, stored == null ? null : stored.toString());
        assertEquals(head, editorInfo.extras.getInt(KEY + "SELECTION_HEAD"));
        assertEquals(end, editorInfo.extras.getInt(KEY + "SELECTION_END"));
    }

    @Test
    public void fromRUsesThePlatformCall() {
        EditorInfo editorInfo = editor(3, 5, InputType.TYPE_CLASS_TEXT);
        EditorInfoHelper.setInitialSurroundingText(editorInfo, "abcdefgh", 2);
        // Selection 3..5 shifted back by offset 2 is 1..3 within the text, which is "bc".
        assertEquals("bc", editorInfo.getInitialSelectedText(0).toString());
        assertNull(editorInfo.extras);
    }

    @Test
    public void beforeRPutsTextAndSelectionInExtras() {
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", Build.VERSION_CODES.Q);
        // Selection 7..5 in the editor, text starting at offset 2: 3..5 within the text.
        EditorInfo editorInfo = editor(7, 5, InputType.TYPE_CLASS_TEXT);
        EditorInfoHelper.setInitialSurroundingText(editorInfo, "abcdefgh", 2);
        assertExtras(editorInfo, "abcdefgh", 3, 5);

        editorInfo = editor(3, 5, InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        EditorInfoHelper.setInitialSurroundingText(editorInfo, "abcdefgh", 2);
        assertExtras(editorInfo, null, 0, 0);

        // Selection end 11 minus offset 2 is 9, past the 8 chars of text, so the selection does
        // not fit and nothing is stored.
        editorInfo = editor(3, 11, InputType.TYPE_CLASS_TEXT);
        EditorInfoHelper.setInitialSurroundingText(editorInfo, "abcdefgh", 2);
        assertExtras(editorInfo, null, 0, 0);
    }

    @Test
    public void beforeRTrimsLongTextAroundTheSelection() {
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", Build.VERSION_CODES.Q);
        // Builds "0,1,2,..." until it is long enough, then cuts it to exactly 5000 chars.
        StringBuilder builder = new StringBuilder();
        for (int i = 0; builder.length() < 5000; i++) {
            builder.append(i).append(',');
        }
        String text = builder.substring(0, 5000);

        // 2048 chars kept: 80% of what the selection leaves goes before it.
        EditorInfo editorInfo = editor(3000, 3010, InputType.TYPE_CLASS_TEXT);
        EditorInfoHelper.setInitialSurroundingText(editorInfo, text, 0);
        assertExtras(editorInfo, text.substring(1370, 3418), 1630, 1640);

        // A selection over 1024 chars is left out and becomes a caret.
        editorInfo = editor(1000, 3000, InputType.TYPE_CLASS_TEXT);
        EditorInfoHelper.setInitialSurroundingText(editorInfo, text, 0);
        assertExtras(editorInfo, text.substring(0, 1000) + text.substring(3000, 4048), 1000, 1000);
    }
}
