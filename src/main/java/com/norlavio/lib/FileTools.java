/*
 * File helpers rooted in the app's external files directory: a per-user content folder named by
 * AppContext.APP_USER_ID and a shared Logs folder. There are also generic read, write, append,
 * move, delete and JSON-load routines. Folder paths end in a slash so file names can be appended
 * directly, and listing returns null when a folder is absent, which deleteAllFiles checks. Most
 * I/O failures are logged or swallowed and reported through null, false or an empty string rather
 * than exceptions.
 */
package com.norlavio.lib;

import android.graphics.Bitmap;
import android.util.Log;

import com.google.gson.Gson;
import com.norlavio.core.AppContext;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class FileTools {
    /**
     * getExternalFilesDir(null) may return null when shared storage is unavailable.
     */
    public static File getExternalFilesDir(){
        return AppContext.getLoadedInstance().getExternalFilesDir(null);
    }

    public static String getFilePath(String fileName,int typeId){
        return getFilePath(fileName,Integer.toString(typeId));
    }

    /**
     * Builds a relative path, not prefixed by the external files directory: APP_USER_ID, then
     * /typeId and /fileName when each is non-empty. For example, fileName "a.jpg" with typeId 3
     * gives "<APP_USER_ID>/3/a.jpg".
     */
    public static String getFilePath(String fileName,String typeId){
        String result = AppContext.APP_USER_ID;
        if(typeId != null && typeId.isEmpty() == false)
            result += "/" + typeId;

        if(fileName != null && fileName.isEmpty() == false)
            result += "/" + fileName;

        return result;
    }

    /**
     * mkdirs also creates missing parents; failure is only printed, not reported to the caller.
     */
    public static void createDirectory(String parent, String child) {
        File file = new File(parent, child);

        if (!file.exists()) {
            if (!file.mkdirs()) {
                System.out.println(" -- Create directory failed --");

            }
        }
    }

    public static void createDirectory(String child) {
        createDirectory(getExternalFilesDir().getPath(), child);
    }

    public static File[] getContentFiles() {
        return getFiles(getContentFolderPath());
    }

    public static File[] getDeviceLogFiles() {
        return getFiles(getDeviceLogFolder());
    }

    public static String getContentFolderPath() {
        return getExternalFilesDir() + "/" + AppContext.APP_USER_ID + "/";
    }

    public static String getContentFilePath(String fileName) {
        return getContentFolderPath() + fileName;
    }

    public static String getDeviceLogFile(String fileName) {
        return getDeviceLogFolder() + fileName;
    }

    public static String getDeviceLogFolder() {
        return getExternalFilesDir() + "/Logs/";
    }

    /**
     * Lists the same Logs folder as getDeviceLogFiles.
     */
    public static File[] getPlayLogFiles() {
        return getFiles(getDeviceLogFolder());
    }

    /**
     * Null when the path does not exist; listFiles also returns null if the path is not a
     * directory or cannot be read.
     */
    public static File[] getFiles(String path) {
        File directory = new File(path);
        if (!directory.exists()) {
            return null;
        }

        return directory.listFiles();
    }

    /**
     * The ".jpg" suffix is appended to path, so pass the path without an extension; JPEG quality
     * is 100.
     */
    public static File saveFile(Bitmap bmp, String path) throws IOException {
        File result = new File(path + ".jpg");

        // Save bitmap to file.
        OutputStream outStream = null;
        try {
            try {
                outStream = new FileOutputStream(result);
                bmp.compress(Bitmap.CompressFormat.JPEG, 100, outStream);
                // Closing here lets a close failure be caught and turned into a null result. The
                // finally block closes again only as a fallback, and a repeated close on
                // FileOutputStream has no effect.
                outStream.close();
            } catch (IOException e) {
                Log.w("Upload", 	"Cannot write to " + result, e);

                result = null;
            }
        } finally {
            if (outStream != null) {
                try {
                    outStream.close();
                } catch (IOException e) {
                    // Empty
                }
            }
        }

        return result;
    }

    public static void writeToFile(String data, String filePath) {
        File file = new File(filePath);
        // Truncates any existing file. The stream is closed on an exception too.
        try (OutputStream os = new FileOutputStream(file)) {
            // Uses the platform default charset; failures are logged and not rethrown.
            os.write(data.getBytes());
        }
        catch (IOException e) {
            Log.e("Exception", "File write failed: " + e.toString());
        }
    }

    // Append data to the filePath. This will create the file if it does not exist.
    public static void appendToFile(String filePath, String data) {
        File file = new File(filePath);
        // true selects append mode instead of truncation.
        try (OutputStream os = new FileOutputStream(file, true)) {
            os.write(data.getBytes());
        }
        catch (IOException e) {
            Log.e("Exception", "File write failed: " + e.toString());
        }
    }

    /**
     * Deletes only the direct entries of the two folders; non-empty subdirectories stay, because
     * File.delete removes only files and empty directories.
     */
    public static void deleteAllFiles() {
        // Delete files from user folder.
        File[] uFiles = getContentFiles();
        if (null != uFiles) {
            for (File f : uFiles) {
                deleteFile(f.getPath());
            }
        }

        // Delete files from device log folder.
        File[] pFiles = getDeviceLogFiles();
        if (null != pFiles) {
            for (File f : pFiles) {
                deleteFile(f.getPath());
            }
        }
    }

    /**
     * False when the file is missing or cannot be deleted.
     */
    public static boolean deleteFile(String filePath) {
        File targetFile = new File(filePath);

        return targetFile.delete();
    }

    /**
     * File.length gives 0 for a missing file, so a size of 0 does not prove the file exists.
     */
    public static long getFileSize(String filePath) {
        return (new File(filePath)).length();
    }

    public static boolean exists(String filePath) {
        return (new File(filePath)).exists();
    }

    public static void moveFile(String inputPath, String outputFile) {

        // The streams are closed on an exception too; the closes below come first so that the
        // source is deleted only after both are closed.
        try (InputStream in = new FileInputStream(inputPath);
             OutputStream out = new FileOutputStream(outputFile)) {

            // Copies in 1 KB chunks until read returns -1 at end of stream.
            byte[] buffer = new byte[1024];
            int read;
            while ((read = in.read(buffer)) != -1) {
                out.write(buffer, 0, read);
            }
            in.close();

            // write the output file (You have now copied the file)
            out.flush();
            out.close();

            // delete the original file
            (new File(inputPath)).delete();


        }  catch (FileNotFoundException fnfe1) {
            // Errors are only logged; a failure mid-copy can leave a partial output file with the
            // source still in place.
            Log.e("tag", fnfe1.getMessage());
        }
        catch (Exception e) {
            Log.e("tag", e.getMessage());
        }

    }

    /**
     * Copies a file into a caller-owned stream in 64 KB chunks; only the input is closed, so the
     * caller must close out.
     */
    public static void readToFile(String inputPath, OutputStream out) {

        try (InputStream in = new FileInputStream(inputPath)) {

            byte[] buffer = new byte[65536];
            int read;
            while ((read = in.read(buffer)) != -1) {
                out.write(buffer, 0, read);
            }

        }  catch (FileNotFoundException fnfe1) {
            Log.e("tag", fnfe1.getMessage());
        }
        catch (Exception e) {
            Log.e("tag", e.getMessage());
        }

    }

    public static byte[] getBytes(File file)
    {
        byte[] bytes = null;
        try
        {
            // A missing file has length 0 and then fails to open, so the result is an empty array,
            // not null.
            int size = (int) file.length();
            bytes = new byte[size];
            try (BufferedInputStream buf = new BufferedInputStream(new FileInputStream(file))) {
                buf.read(bytes, 0, bytes.length);
            }
        }
        catch (IOException e)
        {
            e.printStackTrace();
        }
        return bytes;
    }

    public static String getFileText(String filePath) {
        File file = new File(filePath);
        String response = "";

        try (BufferedReader br = new BufferedReader(new FileReader(file))) {
            StringBuilder text = new StringBuilder();

            String line;
            // Each line gets a trailing '\n' and CRLF endings become '\n', so "a\r\nb" yields
            // "a\nb\n". Any IOException, including a missing file, gives an empty string.
            while ((line = br.readLine()) != null) {
                text.append(line);
                text.append('\n');
            }

            return text.toString();
        }
        catch (IOException e) {
        }

        return response;
    }

    /**
     * Any parse exception yields null, and Gson also returns null for empty input.
     */
    public static <T> T getObject(String json, Class<T> type){
        try {
            Gson gson = new Gson();
            return gson.fromJson(json, type);
        }
        catch (Exception e){
            return null;
        }
    }

    /**
     * A missing file reads as empty text, so the result is null.
     */
    public static <T> T getObjectFromPath(String filePath, Class<T> type) {
        String text = getFileText(filePath);
        return getObject(text, type);
    }
}
