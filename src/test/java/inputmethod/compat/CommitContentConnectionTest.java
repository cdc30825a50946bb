/*
 * Tests the InputConnection wrapper that shows committed content to a listener first. A true from
 * the listener consumes the content. A false passes it on to the wrapped connection, whose own
 * answer is returned. A recording target and a flag the test flips between calls show both paths
 * on one wrapper.
 */
package inputmethod.compat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.content.ClipDescription;
import android.net.Uri;
import android.os.Bundle;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;
import android.view.inputmethod.InputConnectionWrapper;
import android.view.inputmethod.InputContentInfo;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CommitContentConnectionTest {
    private final List<Uri> passedOn = new ArrayList<>();
    /**
     * Records every URI that reaches it and answers false, which is what the second commit
     * returns.
     */
    private final InputConnection target = new InputConnectionWrapper(null, false) {
        @Override
        public boolean commitContent(InputContentInfo info, int flags, Bundle opts) {
            passedOn.add(info.getContentUri());
            return false;
        }
    };

    @Test
    public void listenerConsumesContentOrPassesItOn() {
        Uri uri = Uri.parse("content://media/image/1");
        InputContentInfo content =
                new InputContentInfo(uri, new ClipDescription("image", new String[] {"image/png"}));
        List<Uri> heard = new ArrayList<>();
        // A one-element array, so the lambda, which needs an effectively final variable, reads the
        // value the test flips later.
        boolean[] consume = {true};
        InputConnection connection = CommitContentConnection.createCommitContentConnection(
                target, new EditorInfo(), (info, flags, opts) -> {
                    heard.add(info.getContentUri());
                    return consume[0];
                });

        assertTrue(connection.commitContent(content, 0, null));
        // Content the listener consumed never reaches the target.
        assertTrue(passedOn.isEmpty());

        consume[0] = false;
        assertFalse(connection.commitContent(content, 0, null));
        assertEquals(1, passedOn.size());
        // The listener hears every commit, whether it consumes it or not.
        assertEquals(2, heard.size());
        assertEquals(uri, heard.get(0));
    }

    @Test
    public void refusesNullArguments() {
        EditorInfo editorInfo = new EditorInfo();
        CommitContentConnection.CommitListener listener = (info, flags, opts) -> true;
        assertThrows(IllegalArgumentException.class,
                () -> CommitContentConnection.createCommitContentConnection(null, editorInfo, listener));
        assertThrows(IllegalArgumentException.class,
                () -> CommitContentConnection.createCommitContentConnection(target, null, listener));
        assertThrows(IllegalArgumentException.class,
                () -> CommitContentConnection.createCommitContentConnection(target, editorInfo, null));
    }
}
