package com.solsavia.headphoneconnect.extras;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.webkit.MimeTypeMap;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;

/**
 * Utility class for performing generic file based operations
 */

public class FileUtils {

    public static final String TAG = FileUtils.class.getSimpleName();

// ---------------------------------------------------------------------------------------------------------------------

    /** Returns the file extension in String format, including the '.'
     * @param file A file for the method to return its extension
     * @return Extension in String format
     * */
    public static String getFileExtension(File file) {

        String fileName = file.getName();

        // A name with no '.' has no extension, "". "a.tar.gz" yields ".gz".
        if (fileName.lastIndexOf(".") < 0) return "";
        return fileName.substring(fileName.lastIndexOf("."), fileName.length());
    }

// ---------------------------------------------------------------------------------------------------------------------

    /** Attempts to open a directory using a FileExplorer app, prompts user to pick an app if multiple are supported.
     * Nothing is launched if the directory does not exist.
     * @param context For intent launching
     * @param directory the directory to launch explorer in
     * @return true if an explorer was launched or the directory does not exist, false otherwise */
    public static boolean openDirectory(Context context, File directory) {

        // Keep track of result
        boolean result = false;

        // Check for directory existence
        if (!directory.exists()) {
            // This returns true for any path that is missing, because isDirectory() is false for a
            // missing path, so mkdir() is never reached.
            if (!directory.isDirectory() || directory.mkdir()) result = true;
        } else {
            /* Launch the intent */
            Intent intent = new Intent(Intent.ACTION_VIEW);
            // Nothing is launched unless some installed app handles the "resource/folder" type.
            intent.setDataAndType(Uri.fromFile(directory), "resource/folder"); // Set the data

            if (intent.resolveActivityInfo(context.getPackageManager(), 0) != null) {
                context.startActivity(intent);
                result = true;
            }
        }

        return result;
    }

// ---------------------------------------------------------------------------------------------------------------------

    /**
     * Gets the Mime Type of a file from its file path
     *
     * @param filePath The file path as String
     * @return The Mime Type of filePath in String format, returns null if not found
     */
    public static String getMimeType(String filePath) {
        // The last segment after a split on '.' is taken, so a path with no dot passes its whole
        // path as the extension. split never yields null elements, so the null check is always
        // true.
        String extension;

        //Create Array of data from filePath
        String[] data = filePath.split("\\.");

        //Get the extension of the file
        extension = data[data.length - 1];

        //This will be null if MimeTypeMap can't find the type
        return extension != null ? MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension) : null;
    }

// ---------------------------------------------------------------------------------------------------------------------

    /**
     * Gets the size of a folder in bytes
     *
     * @param folder The directory to find the size for
     * @return The size of the folder in bytes
     */
    public static long getFolderSize(File folder) {
        // listFiles() returns null for non-directories and on I/O errors, which count as empty.
        long length = 0;
        //Get a list of files in the directory given
        File[] files = folder.listFiles();
        if (files == null) return length;

        //For every file found
        for (File file : files) {
            //If its a directory
            if (file.isDirectory()) {
                //Get the size of the directory in bytes and add it to the total
                length += getFolderSize(file);
            } else {
                //If its a file add it to the total
                length += file.length();
            }
        }
        //Return the total
        return length;
    }

// ---------------------------------------------------------------------------------------------------------------------

    /** Returns true if successful, false otherwise
     */
    public static boolean copyFile(File sourceFile, File destinationFile) {

        boolean result = false;

        // If an exception occurs, the streams are closed and false is returned.
        try (InputStream inputStream = new FileInputStream(sourceFile);
             OutputStream outputStream = new FileOutputStream(destinationFile)) {

            // Buffer for copying
            byte[] buffer = new byte[1024];
            int read; // Counter of how many bytes read

            // While there are still bytes to read, write to output stream
            while ((read = inputStream.read(buffer)) > 0) outputStream.write(buffer, 0, read);

            return true;

        } catch (Exception ignored) {
            result = false;
        }

        return result;
    }

// ---------------------------------------------------------------------------------------------------------------------

    /** Find and return a file within a directory given, null if not found
     */
    public static File searchDirectoryForFile(File directory, String target) {

        // A matching directory name is never returned; only regular files with an exact name match
        // count.
        if (directory.isDirectory()) {
            for (String fileName : directory.list()) {
                File file = searchDirectoryForFile(new File(directory, fileName), target);

                // Found
                if (file != null) return file;
            }
        }

        // File identifier parameters
        else if (directory.isFile() && directory.getName().equals(target)) return directory;

        return null;
    }

// ---------------------------------------------------------------------------------------------------------------------

    /** Searches a directory entirely and returns the amount of files found, not including directories. Recommended to only search once
     * @param dir to search through
     * @return amount of files found
     * */
    public static int getFilesInDirectoryCount(File dir) {

        int count = 0;

        // The two overloads differ only in the name filter: a nested directory adds nothing itself
        // and adds only its files.
        if (dir != null && dir.isDirectory()) for (String fileName : dir.list()) { // If the file is a directory, scan it
            count += getFilesInDirectoryCount(new File(dir, fileName));
        } else if (dir != null && dir.isFile()) count = 1; // Add one if the file is valid file

        return count;
    }

    /** Searches a directory entirely and returns the amount of files found, not including directories. Recommended to only search once
     * Collects files that only contain an expression somewhere in the file name given
     * @param dir to search through
     * @param expression - the highlight to collect files by
     * @return amount of files found
     * */
    public static int getFilesInDirectoryCount(File dir, String expression) {

        int count = 0;

        if (dir != null && dir.isDirectory()) for (String fileName : dir.list()) { // If the file is a directory, scan it
            count += getFilesInDirectoryCount(new File(dir, fileName), expression);
        } else if (dir != null && dir.isFile() && dir.getName().contains(expression)) count = 1; // Add one if the file is valid file

        return count;
    }

// ---------------------------------------------------------------------------------------------------------------------

    /** Prepares a file path by creating its directories if non-existent and then deleting the file itself
     * @param file to prepare
     * @return true if successful
     * */
    public static boolean prepFile(File file) {

        boolean result;

        try {
            // A path that exists is deleted. One that does not is created as a directory, then
            // exists, and is deleted at once. So a fresh path ends with its parents created and
            // nothing left at the path.
            result = ((file.exists() || file.mkdirs()) && (!file.exists() || file.delete()));
        } catch (Exception ignored) {
            result = false;
        }

        return result;
    }

// ---------------------------------------------------------------------------------------------------------------------

    /**
     * Recursively deletes all empty sub directories, and this directory too if it ends up empty
     * NOTE: does nothing if the file given is not a directory
     *
     * @param dir to clean
     */
    public static void deleteEmptyFolders(File dir) {

        // Children are pruned first, so a chain of empty nested folders is removed in a single
        // pass.
        if (dir.isDirectory()) {
            // Check all files and folders and delete empty sub directories
            for (File sub : dir.listFiles()) deleteEmptyFolders(sub);

            // Delete this directory if the listFiles() count is now 0, a failed delete is ignored
            if (dir.listFiles().length == 0 && !dir.delete()) {
            }
        }
    }

// ---------------------------------------------------------------------------------------------------------------------

    /**
     * Reads a file and returns the content as a string
     *
     * @param file The file to read
     * @return Content as String
     */
    public static String readfileToString(File file) {

        // Every line, including the last, ends with "\n", and the platform default charset is
        // used. Any failure returns null, and the streams close either way.
        try (FileInputStream inputStream = new FileInputStream(file);
             BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream))) {

            // Buffered reader parameters
            String line;

            StringBuilder builder = new StringBuilder();

            //Read file line by line until there are no lines left
            line = reader.readLine();
            while (line != null) {
                //add the lines to a string builder
                builder.append(line).append("\n");
                //get next line
                line = reader.readLine();
            }

            // Convert the string builder to a String
            String output = builder.toString();

            //Return the string
            return output;
        } catch (Exception e) {
            //Unable to convert the file to a string
            //return null
            return null;
        }

    }

// ---------------------------------------------------------------------------------------------------------------------

    /** Deletes empty sub directories of the given directory, but never the directory itself
     */
    public static void deleteEmptyFoldersLeaveParent(File dir) {

        // Only the children go through deleteEmptyFolders, so dir stays in place even if it ends
        // up empty.
        if (dir.isDirectory()) {
            // Recursive search extents through the children folders
            for (File sub : dir.listFiles()) deleteEmptyFolders(sub);
        }
    }

// ---------------------------------------------------------------------------------------------------------------------

    public static void deleteDir(File file) {
        // listFiles() is null for plain files, so the recursion ends there. Failed deletes are
        // ignored.
        File[] subFiles = file.listFiles();
        if (subFiles != null)
            for (File subFile : subFiles)
                deleteDir(subFile);
        file.delete();
    }

// ---------------------------------------------------------------------------------------------------------------------

    public static String getFileNameWithoutExtension(String name) {
        // A name with no '.' is returned whole. "a.tar.gz" yields "a.tar".
        if (name.lastIndexOf(".") < 0) return name;
        return name.substring(0, name.lastIndexOf("."));
    }
}
