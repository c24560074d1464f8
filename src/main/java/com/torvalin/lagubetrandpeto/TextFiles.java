package com.torvalin.lagubetrandpeto;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Reads and writes the UTF-8 text of the cache and playlist files and of status pages.
 */
final class TextFiles {
    private TextFiles() {
    }

    /**
     * Reads the stream to its end and closes it.
     */
    static String read(InputStream stream) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (InputStream in = stream) {
            byte[] buffer = new byte[8192];
            int count;
            while ((count = in.read(buffer)) > 0) {
                bytes.write(buffer, 0, count);
            }
        }
        return bytes.toString("UTF-8");
    }

    /**
     * Writes the text through a temporary file, so a reader never sees half.
     */
    static void write(File file, String text) throws IOException {
        File temp = new File(file.getPath() + ".tmp");
        try (FileOutputStream out = new FileOutputStream(temp)) {
            out.write(text.getBytes("UTF-8"));
        }
        if (!temp.renameTo(file)) {
            throw new IOException("Unable to write " + file.getPath());
        }
    }
}
