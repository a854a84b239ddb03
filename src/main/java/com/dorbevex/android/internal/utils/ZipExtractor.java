/*
 * Unpacks every file entry of a zip archive on disk into a target directory. The constructor only
 * stores both paths and extract does all the work, returning true only if at least one file entry
 * was written and no IOException was raised while extracting.
 */
package com.dorbevex.android.internal.utils;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Enumeration;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

public class ZipExtractor {
    private final String targetDirectory;
    private final String zipPath;

    public ZipExtractor(String zipPath, String targetDirectory) {
        this.zipPath = zipPath;
        this.targetDirectory = targetDirectory;
    }

    public boolean extract() {
        // A missing zip file returns false without throwing, and so does an archive holding only
        // directory entries.
        boolean result = false;
        File file = new File(this.zipPath);
        BufferedInputStream inputStream = null;
        ZipFile zipFile = null;
        FileOutputStream outputStream = null;
        BufferedOutputStream bufferedOutputStream = null;
        try {
            if (file.exists()) {
                zipFile = new ZipFile(file);
                Enumeration<? extends ZipEntry> entries = zipFile.entries();
                result = false;
                outputStream = null;
                bufferedOutputStream = null;
                // The trailing separator makes the prefix test exact: with target /data/out, an
                // entry resolving to /data/out2/x fails the check even though it starts with
                // /data/out.
                String targetRoot = new File(this.targetDirectory).getCanonicalPath() + File.separator;
                while (entries.hasMoreElements()) {
                    ZipEntry entry = entries.nextElement();
                    File destinationFilePath = new File(this.targetDirectory, entry.getName());
                    // Entries resolving outside the target directory are skipped
                    if (!destinationFilePath.getCanonicalPath().startsWith(targetRoot)) {
                        continue;
                    }
                    // Parent folders are created for nested entries such as a/b/c.txt before the
                    // file is opened.
                    destinationFilePath.getParentFile().mkdirs();
                    if (!entry.isDirectory()) {
                        inputStream = new BufferedInputStream(zipFile.getInputStream(entry));
                        // Data is copied in 16384-byte chunks until read returns -1, then flushed
                        // and closed before the next entry reuses the stream variables.
                        byte[] readData = new byte[16384];
                        outputStream = new FileOutputStream(destinationFilePath);
                        bufferedOutputStream = new BufferedOutputStream(outputStream, 16384);
                        while (true) {
                            int readSize = inputStream.read(readData, 0, 16384);
                            if (readSize == -1) {
                                break;
                            }
                            bufferedOutputStream.write(readData, 0, readSize);
                        }
                        bufferedOutputStream.flush();
                        bufferedOutputStream.close();
                        inputStream.close();
                        result = true;
                    }
                }
            }
        } catch (IOException e) {
            // An IOException stops extraction and reports false, but files already written are
            // left in place.
            e.printStackTrace();
            result = false;
        } finally {
            // Closes whatever streams are still referenced, then the archive; an exception while
            // closing is printed and does not change the result.
            try {
                if (inputStream != null) {
                    inputStream.close();
                }
                if (outputStream != null) {
                    outputStream.close();
                }
                if (bufferedOutputStream != null) {
                    bufferedOutputStream.close();
                }
                if (zipFile != null) {
                    zipFile.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return result;
    }
}
