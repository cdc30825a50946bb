// Stand-in for the APK channel reader SDK (zip-comment flavour), which can't be had here.
// readV1Channel reads the channel from the zip comment of the APK file. The project's code names
// no signing-block id for readV2Channel, so it finds no V2 channel (ChannelReaderUtil reads
// signing-block values by id).
package channel;

import java.io.File;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class ApkChannelUtil {

    public static String readV2Channel(File apkFile) {
        return null;
    }

    /** The zip comment as UTF-8 text; null when there is none or the file can't be read. */
    public static String readV1Channel(File apkFile) {
        try (RandomAccessFile apk = new RandomAccessFile(apkFile, "r")) {
            // End of Central Directory: signature, ..., comment length at +20, comment at +22.
            int tailLength = (int) Math.min(apk.length(), 22 + 0xffff);
            byte[] bytes = new byte[tailLength];
            apk.seek(apk.length() - tailLength);
            apk.readFully(bytes);
            ByteBuffer tail = ByteBuffer.wrap(bytes).order(ByteOrder.LITTLE_ENDIAN);
            for (int eocd = tailLength - 22; eocd >= 0; eocd--) {
                int commentLength = tail.getShort(eocd + 20) & 0xffff;
                if (tail.getInt(eocd) == 0x06054b50 && eocd + 22 + commentLength == tailLength) {
                    return commentLength == 0 ? null : new String(bytes, eocd + 22, commentLength, "UTF-8");
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }
}
