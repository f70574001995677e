/*
 * Runs FileUtil on real files in a JUnit TemporaryFolder, where write makes parent folders so a
 * nested path takes one call. One test zips a folder and reads each entry back into a map of name
 * to text; the other empties a folder and checks that a plain file given to the same call is still
 * there.
 */
package com.netease.cc.utils;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

public class FileUtilTest {

    @Rule
    public TemporaryFolder mTmp = new TemporaryFolder();

    /**
     * Makes any missing parent folders, then writes the text as UTF-8 over any old content;
     * returns the file so a caller can keep it.
     */
    private static File write(File file, String text) throws Exception {
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
        return file;
    }

    @Test
    public void zipFolderPacksEveryFileUnderItsRelativePath() throws Exception {
        File log = mTmp.newFolder("log");
        write(new File(log, "a_2020-01-02.log"), "line a");
        write(new File(log, "native/b.log"), "line b");
        String zip = new File(mTmp.getRoot(), "log.zip").getPath();

        // Entry names are relative to the zipped folder: log/native/b.log becomes "native/b.log",
        // without the folder's own name.
        FileUtil.zipFolder(log.getPath(), zip);

        Map<String, String> entries = new HashMap<>();
        ZipFile zipFile = new ZipFile(zip);
        try {
            // Each entry is read in full into the map, so the check covers names and contents but
            // not entry order.
            for (ZipEntry entry : java.util.Collections.list(zipFile.entries())) {
                entries.put(entry.getName(), new String(zipFile.getInputStream(entry).readAllBytes(), StandardCharsets.UTF_8));
            }
        } finally {
            zipFile.close();
        }
        Map<String, String> expected = new HashMap<>();
        expected.put("a_2020-01-02.log", "line a");
        expected.put("native/b.log", "line b");
        assertEquals(expected, entries);

        // Zipping a folder that does not exist must throw IOException; returning normally hits
        // fail.
        try {
            FileUtil.zipFolder(new File(mTmp.getRoot(), "missing").getPath(), zip);
            fail("a missing folder must fail the zip");
        } catch (java.io.IOException expectedError) {
        }
    }

    @Test
    public void deleteContentsEmptiesAFolderAndLeavesAPlainFileToItsCaller() throws Exception {
        File dir = mTmp.newFolder("dir");
        write(new File(dir, "sub/deep/x.log"), "x");
        write(new File(dir, "y.log"), "y");
        File plain = write(new File(mTmp.getRoot(), "big.log"), "z");

        // The folder stays and ends empty, nested sub/deep included; the plain file is left, so
        // its delete() still returns true.
        FileUtil.deleteContents(dir);
        FileUtil.deleteContents(plain);

        assertTrue(dir.isDirectory());
        assertEquals(0, dir.list().length);
        assertTrue(plain.delete()); // as LocalLogFileUploadUtil deletes the largest log next
    }
}
