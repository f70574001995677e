package com.netease.cc.utils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public class FileUtil {

    public static boolean fileIsExists(String path) {
        return path != null && new File(path).exists();
    }

    /**
     * Deletes a file or an empty folder; false when nothing was deleted.
     */
    public static boolean deleteFile(String path) {
        return path != null && new File(path).delete();
    }

    /**
     * Packs every file under dir, with its path relative to dir, into the zip file.
     */
    public static void zipFolder(String dir, String zip) throws IOException {
        File folder = new File(dir);
        if (!folder.isDirectory()) {
            throw new IOException("not a folder: " + dir);
        }
        ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip));
        try {
            zipFiles(folder, "", out);
        } finally {
            out.close();
        }
    }

    private static void zipFiles(File folder, String prefix, ZipOutputStream out) throws IOException {
        File[] files = folder.listFiles();
        if (files == null) {
            return;
        }
        byte[] buffer = new byte[8192];
        for (File file : files) {
            if (file.isDirectory()) {
                zipFiles(file, prefix + file.getName() + "/", out);
                continue;
            }
            out.putNextEntry(new ZipEntry(prefix + file.getName()));
            InputStream in = new FileInputStream(file);
            try {
                int len;
                while ((len = in.read(buffer)) > 0) {
                    out.write(buffer, 0, len);
                }
            } finally {
                in.close();
            }
            out.closeEntry();
        }
    }

    /**
     * Deletes everything inside dir, keeping dir itself; a plain file has no contents, so it is left.
     */
    public static void deleteContents(File dir) throws IOException {
        File[] files = dir.listFiles();
        if (files == null) {
            return;
        }
        for (File file : files) {
            if (file.isDirectory()) {
                deleteContents(file);
            }
            if (!file.delete()) {
                throw new IOException("failed to delete file: " + file);
            }
        }
    }
}
