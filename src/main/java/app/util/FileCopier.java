/*
 * Copies one file to another path byte for byte and reports success as a boolean, logging why a
 * source file is rejected.
 */
package app.util;

import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;

public class FileCopier
{
    // 复制文件
    public static boolean copyFile(String oldPath, String newPath) {
        // Returns false without touching the target when the source is missing, not a regular file
        // or unreadable; an exception while copying also gives false.
        try {
            File old = new File(oldPath);
            if (!old.exists()) {
                Log.e("HYGame", "copyFile:  oldFile not exist.");
                return false;
            } else if (!old.isFile()) {
                Log.e("HYGame", "copyFile:  oldFile not file.");
                return false;
            } else if (!old.canRead()) {
                Log.e("HYGame", "copyFile:  oldFile cannot read.");
                return false;
            }

            FileInputStream in = new FileInputStream(oldPath);
            // Opening the output creates the target file or truncates an existing one.
            FileOutputStream out = new FileOutputStream(newPath);
            // Copies in 1024-byte chunks until read returns -1 at end of file, writing only the
            // bytes actually read.
            byte buffer[] = new byte[1024];
            int len;
            while ((len = in.read(buffer)) != -1) {
                out.write(buffer, 0, len);
            }
            in.close();
            out.flush();
            out.close();

            return true;

        } catch (Exception e) {
            e.printStackTrace();
            return false;

        }
    }
}
