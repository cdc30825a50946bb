// Stand-in for the APK channel reader SDK (signing-block flavour), which can't be had here. Reads
// the value stored under an id in the APK Signing Block of the app's own APK file.
package com.sjjh.vasdolly.helper;

import android.content.Context;

import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class ChannelReaderUtil {

    /** The value under id as UTF-8 text; null when the APK has no such value or can't be read. */
    public static String getChannel(Context context, int id) {
        try (RandomAccessFile apk = new RandomAccessFile(context.getApplicationInfo().sourceDir, "r")) {
            // End of Central Directory: signature, ..., central directory offset at +16, comment length at +20.
            int tailLength = (int) Math.min(apk.length(), 22 + 0xffff);
            ByteBuffer tail = read(apk, apk.length() - tailLength, tailLength);
            int eocd = tailLength - 22;
            while (eocd >= 0 && (tail.getInt(eocd) != 0x06054b50
                    || eocd + 22 + (tail.getShort(eocd + 20) & 0xffff) != tailLength)) {
                eocd--;
            }
            if (eocd < 0) {
                return null;
            }
            long cdOffset = tail.getInt(eocd + 16) & 0xffffffffL;
            // The block ends right before the central directory: uint64 size, then the magic.
            if (cdOffset < 32) {
                return null;
            }
            ByteBuffer footer = read(apk, cdOffset - 24, 24);
            byte[] magic = new byte[16];
            footer.position(8);
            footer.get(magic);
            long size = footer.getLong(0);
            if (!"APK Sig Block 42".equals(new String(magic, "US-ASCII")) || size < 24 || size > cdOffset - 8) {
                return null;
            }
            // Id-value pairs: uint64 pair length, uint32 id, value.
            ByteBuffer pairs = read(apk, cdOffset - size, (int) (size - 24));
            while (pairs.remaining() >= 12) {
                long length = pairs.getLong();
                if (length < 4 || length > pairs.remaining()) {
                    return null;
                }
                int pairId = pairs.getInt();
                byte[] value = new byte[(int) (length - 4)];
                pairs.get(value);
                if (pairId == id) {
                    return new String(value, "UTF-8");
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    private static ByteBuffer read(RandomAccessFile file, long offset, int length) throws Exception {
        byte[] bytes = new byte[length];
        file.seek(offset);
        file.readFully(bytes);
        return ByteBuffer.wrap(bytes).order(ByteOrder.LITTLE_ENDIAN);
    }
}
