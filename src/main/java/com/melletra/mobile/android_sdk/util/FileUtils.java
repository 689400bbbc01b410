package com.melletra.mobile.android_sdk.util;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Environment;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintWriter;

/**
 * Static helpers for files on external storage. Failures are logged or printed and are never
 * rethrown to the caller.
 */
public class FileUtils {

    public static final String TAG = "FileUtils";


    /**
     * Method to delete a specified file.
     * @param fileLocation File location.
     */
    public static void deleteFile(String fileLocation){
        try {
            File file = new File(fileLocation);

            // Start deleting file.
            deleteFiles(file);
        } catch (Exception e) {
            // Any failure, including a null path given to the File constructor, is swallowed here,
            // and the caller gets no result.
            Log.d(TAG, "Delete file exception.");
            e.printStackTrace();
        }

    }

    // Delete files.
    public static void deleteFiles(File mFile) {
        if (mFile.isDirectory()) {     //检查此路径名的文件是否是一个目录(文件夹)
            // Only the contents of a directory are removed, and this happens asynchronously. The
            // directory itself is not deleted, and this method returns before the deletion has
            // finished.
            deleteFilesThread(mFile);
        }
		else{
			// The boolean result of delete() is ignored, so a file that cannot be deleted is
			// skipped without any notice.
			mFile.delete();
		}
    }

    public static void deleteFilesThread(String filePath) {
        // Whitespace around the path is trimmed before it is resolved.
        deleteFilesThread(new File(filePath.trim()));
    }

    // Create a new thread to deal with files for deletion.
    public static void deleteFilesThread(File fileFolder) {
        // Each nested directory found during the walk starts a further thread of its own, so a
        // deep tree spawns one thread per directory.
        new Thread(new Runnable() {

            @Override
            public void run() {
                // listFiles() returns null when the path is not a directory or cannot be read, and
                // then there is nothing to delete.
                File[] mFiles = fileFolder.listFiles();
                if (mFiles == null) {
                    return;
                }
                for (File file : mFiles) {
                    deleteFiles(file);
                }
            }
        }, "File Delete Thread").start();
    }
    

    /**
     * Checks if a file exists.
     * @param path              path to file.
     * @return                  boolean of existence.
     */
    public static boolean fileExists(String path) {
        return new File(path).exists();
    }

    
    /**
     * Method to read image from external storage.
     * @param bmpPath  String with the path to the image.
     * @return Bitmap object
     */
    public static Bitmap readImageFromExternalStorage(String bmpPath){
        File filePath = new File(bmpPath);
        Bitmap bitmap = null;
        BitmapFactory.Options options = new BitmapFactory.Options();
        // The image is decoded as ARGB_8888, which uses 4 bytes per pixel.
        options.inPreferredConfig = Bitmap.Config.ARGB_8888;
        // The stream is closed after decoding. If the file is missing, the stack trace is printed
        // and null is returned.
        try (FileInputStream stream = new FileInputStream(filePath)) {
            bitmap = BitmapFactory.decodeStream(stream, null, options);
        } catch (IOException e) {
            e.printStackTrace();
        }

        return bitmap;
    }

    /**
     * Makes a directory if there is none on an external storage.
     * @param folderName    desired directory name.
     * @return              File with the newly made, or pre-existing directory.
     */
    public static File verifyOrMakeDirectory(String folderName){
        // The folder name is resolved relative to the root of external storage, not the app's own
        // directory.
        File root = new File(Environment.getExternalStorageDirectory().toString(), folderName);
        // Verify if File exists.
        if(!root.isDirectory()) {
            // Make a new directory
            root.mkdirs();    //创建文件夹
        }
        return root;
    }

    
    /**
     * Saves the bitmap as a JPEG file when external storage is mounted.
     * @param folderName    folder to save into.
     * @param fileName      name of the file.
     * @param bitmap        image to save.
     */
    public static void saveFingerPrint(String folderName, String fileName, Bitmap bitmap){
        OutputStream fOut;
        try {
            // Nothing is written when the bitmap is null or external storage is not mounted, and
            // no error is reported in that case.
            if (bitmap != null && Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {    //是否有可用的外部存储介质
                // Unlike verifyOrMakeDirectory, folderName is used here as a path of its own and
                // not under the external storage root.
                final File file = new File(folderName, fileName);    //打开文件
                fOut = new FileOutputStream(file);                //打开文件(文件夹+文件名)的输出流
                bitmap.compress(Bitmap.CompressFormat.JPEG, 100, fOut);

                fOut.flush();
                fOut.close();
            }

        } catch (FileNotFoundException e) {
            Log.d(TAG, "File not found: " + e.getMessage());
        } catch (IOException e) {
            Log.d(TAG, "Error accessing file: " + e.getMessage());
        }
    }
    
    public static byte[] toByteArrayFromJpeg(Bitmap bitmap){
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // Because the stream writes to memory, closing it afterwards has no effect on the returned
        // bytes.
        bitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);        // 100 is the highest quality
        byte[] data = out.toByteArray();
        try {
            out.flush();
            out.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return data;
    }

    /**
     * Writes the string to the file, replacing its content.
     * @param fullFilePath  String with path to file, relative to DCIM/MELLETRA.
     * @param textToPrint   String to be printed to the file.
     */
    public void printStringToFile (String fullFilePath, String textToPrint){
        PrintWriter pw = null; // 打开一个写文件器
        try {
            // Passing false for append truncates any existing file. The parent folders must
            // already exist, otherwise the failure is only printed.
            pw = new PrintWriter(new FileWriter(Environment.getExternalStorageDirectory().toString() + "/DCIM/MELLETRA/"+fullFilePath, false)) ;
            pw.print(textToPrint);
            pw.print("\n\n---------------------------------------------------------------------------\n\n");
            pw.flush();     // 写入文件中
        }catch (Throwable t){
            t.printStackTrace();
        }finally {
            if (pw!=null)       pw.close();
        }
    }

}
