package app.util;

import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;

public class FileCopier
{
    // 复制文件
    public static boolean copyFile(String oldPath, String newPath) {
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

            FileInputStream fosfrom = new FileInputStream(oldPath);
            FileOutputStream fosto = new FileOutputStream(newPath);
            byte bt[] = new byte[1024];
            int c;
            while ((c = fosfrom.read(bt)) != -1) {
                fosto.write(bt, 0, c);
            }
            fosfrom.close();
            fosto.flush();
            fosto.close();

            return true;

        } catch (Exception e) {
            e.printStackTrace();
            return false;

        }
    }
}
