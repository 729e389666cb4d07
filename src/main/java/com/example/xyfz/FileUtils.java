/*
 * Reads and writes whole files as UTF-8 text by path. Reading gives null for a missing file, and
 * writing creates the file or replaces all of its content.
 */
package com.example.xyfz;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

public class FileUtils {
    // 文件不存在时返回 null
    public static String readFileText(String path) throws IOException {
        File file = new File(path);
        if (!file.exists()) {
            return null;
        }
        return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
    }

    public static void writeFileText(String path, String text) throws IOException {
        Files.write(new File(path).toPath(), text.getBytes(StandardCharsets.UTF_8));
    }
}
