/*
 * Checks how AppInfo.getChannel picks the channel: the APK's zip comment first, then
 * StringHolder's static value, then a promote id in the APK signing block, and "0" when none has a
 * value. The apk helper writes a minimal APK to a temp file and points the activity's sourceDir at
 * it, so each call reads whatever was written last.
 */
package app.util;

import static org.junit.Assert.assertEquals;

import android.app.Activity;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class AppInfoChannelTest {
    private final Activity activity = Robolectric.buildActivity(Activity.class).get();

    @After
    public void clearHolder() {
        // StringHolder.value is static, so it is reset after each test to keep one test's value
        // out of the next.
        ReflectionHelpers.setStaticField(StringHolder.class, "value", null);
    }

    /** Makes the app's APK an empty zip with the given comment and signing-block promote id. */
    private void apk(String comment, String promoteId) throws Exception {
        // Little-endian, as both zip records and the signing block use it; the 256 bytes must hold
        // the block and the comment together.
        ByteBuffer bytes = ByteBuffer.allocate(256).order(ByteOrder.LITTLE_ENDIAN);
        if (promoteId != null) {
            byte[] value = promoteId.getBytes(StandardCharsets.UTF_8);
            // The block size leaves out its own leading size field: pair length (8) + id (4) +
            // value + repeated size (8) + 16-byte magic = 36 + len. For "promote_9" that is 45,
            // and the whole block takes 53 bytes.
            long size = 12 + value.length + 24;
            bytes.putLong(size).putLong(4 + value.length).putInt(-2012129796).put(value)
                    .putLong(size).put("APK Sig Block 42".getBytes(StandardCharsets.US_ASCII));
        }
        byte[] text = comment == null ? new byte[0] : comment.getBytes(StandardCharsets.UTF_8);
        // End of central directory: an empty directory starting where the signing block ends.
        bytes.putInt(0x06054b50).putInt(0).putInt(0).putInt(0).putInt(bytes.position() - 16)
                .putShort((short) text.length).put(text);
        File file = File.createTempFile("base", ".apk");
        file.deleteOnExit();
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(bytes.array(), 0, bytes.position());
        }
        // getChannel reads the APK from sourceDir, so this points it at the new file.
        activity.getApplicationInfo().sourceDir = file.getPath();
    }

    @Test
    public void readsTheChannelWrittenInTheApk() throws Exception {
        apk("channel_7", null);
        assertEquals("channel_7", AppInfo.getChannel(activity));
    }

    @Test
    public void firstSourceWithAValueWinsElseZero() throws Exception {
        ReflectionHelpers.setStaticField(StringHolder.class, "value", "huawei");
        apk("channel_7", "promote_9");
        assertEquals("channel_7", AppInfo.getChannel(activity));

        apk(null, "promote_9");
        assertEquals("huawei", AppInfo.getChannel(activity));

        // An empty text is no value, however it was made.
        ReflectionHelpers.setStaticField(StringHolder.class, "value", new String(""));
        assertEquals("promote_9", AppInfo.getChannel(activity));

        // The text "null" in the block also counts as no value, so every source is empty and the
        // result is "0".
        apk(null, "null");
        assertEquals("0", AppInfo.getChannel(activity));
    }
}
