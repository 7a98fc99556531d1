package com.allalin.articlelibrary.kits;

import android.content.Context;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class TWXFileKit {
    /**
     * The folder of the app's databases, ending in a separator.
     */
    public static String databasePath(Context context) {
        // Any name works here, as only its parent folder is used.
        return context.getDatabasePath("x").getParent() + File.separator;
    }

    /**
     * The folder of the downloaded and previewed content, ending in a separator.
     */
    public static String localPath(Context context) {
        return context.getFilesDir() + File.separator + "local" + File.separator;
    }

    private static File legacyPath(Context context) {
        return new File(context.getExternalFilesDir(null), "local");
    }

    /**
     * True when the folder exists afterwards, whether it was already there or was just made
     * together with its parents.
     */
    public static boolean createDirectory(String path) {
        File directory = new File(path);
        return directory.isDirectory() || directory.mkdirs();
    }

    /**
     * Children go first because a folder must be empty to be deleted. Failures are ignored, and a
     * missing file does nothing.
     */
    public static void deleteRecursive(File file) {
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                deleteRecursive(child);
            }
        }
        file.delete();
    }

    public static void copy(File source, File destination) throws IOException {
        try (InputStream in = new FileInputStream(source); OutputStream out = new FileOutputStream(destination)) {
            copy(in, out);
        }
    }

    /**
     * Copies the whole stream and gives the number of bytes copied.
     */
    public static long copy(InputStream in, OutputStream out) throws IOException {
        byte[] buffer = new byte[8192];
        long total = 0;
        int read;
        // read gives -1 at the end of the stream. Neither stream is closed here.
        while ((read = in.read(buffer)) > 0) {
            out.write(buffer, 0, read);
            total += read;
        }
        return total;
    }

    /**
     * Earlier versions kept the content on external storage; true when that folder still holds
     * something.
     */
    public static boolean checkIfMovesToDataAreNeeded(Context context) {
        // list gives null when the folder is missing or unreadable, which counts as nothing to
        // move.
        String[] entries = legacyPath(context).list();
        return entries != null && entries.length > 0;
    }

    /**
     * Order: make the new folder, move in what it lacks, then delete the old folder with whatever
     * stayed behind, including files the new folder already had.
     */
    public static void moveEverythingToData(Context context) {
        File legacy = legacyPath(context);
        createDirectory(localPath(context));
        merge(legacy, new File(localPath(context)));
        deleteRecursive(legacy);
    }

    /**
     * Moves each entry to the same relative path under destination; a folder on both sides is
     * merged, and a file the destination already holds stays, as the newer one.
     */
    private static void merge(File source, File destination) {
        File[] entries = source.listFiles();
        if (entries != null) {
            for (File entry : entries) {
                File target = new File(destination, entry.getName());
                // A file meeting a folder of the same name, either way round, is not moved.
                if (entry.isDirectory() && target.isDirectory()) {
                    merge(entry, target);
                } else if (!target.exists()) {
                    entry.renameTo(target);
                }
            }
        }
    }
}
