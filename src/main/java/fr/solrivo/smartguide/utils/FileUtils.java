/*
 * Static file helpers that take the last segment of a slash-separated path, delete a file or a
 * directory tree, and copy one file to another path.
 */
package fr.solrivo.smartguide.utils;

import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

import org.slf4j.LoggerFactory;

public class FileUtils {

    static private String TAG = FileUtils.class.getSimpleName();
    /**
     * Splits on "/" and keeps the last piece, so "media/tours/intro.mp3" gives "intro.mp3".
     * Trailing empty pieces are dropped, so "media/tours/" gives "tours".
     */
    static String getFileNameOutOfPath(String networkPath) {
        String [] components = networkPath.split("/");

        return components[components.length - 1];
    }

    /**
     * Recurses into subdirectories and deletes plain children, then deletes the directory,
     * returning only that last delete's result. A plain file returns true whatever its delete
     * does, and a missing path returns false.
     */
    public static boolean deleteFile(File file) {
        if (file.exists()) {
            if (file.isDirectory()) {
                for (File child : file.listFiles()) {
                    if(child.isDirectory()) {
                        deleteFile(child);
                        continue;
                    }
                    child.delete();
                }
            } else {
                file.delete();
                return true;
            }
        }
        return file.delete();
    }

    /**
     * Copies in 1 KB chunks, overwriting the target. It returns false for a missing source or for
     * an exception, which is logged to both the Android log and SLF4J.
     */
    public static boolean copyFile(String inputPath, String outputPath) {
        try {
            File srcFile;
            srcFile = new File(inputPath);
            if (!srcFile.exists())
                return false;
            InputStream in = new FileInputStream(srcFile);
            OutputStream out = new FileOutputStream(new File(outputPath));

            byte[] buffer = new byte[1024];
            int read;
            while((read = in.read(buffer)) != -1){
                out.write(buffer, 0, read);
            }
            in.close();

            out.flush();
            out.close();

            return true;
        }
        catch  (Exception e) {
            Log.e(TAG, e.getMessage());
            LoggerFactory.getLogger(FileUtils.class).error(e.getMessage());
        }

        return false;
    }
}
