package com.cydavik.kxusgui.util;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

/**
 * String helpers shared by the client.
 */
public final class StringUtils {

    private StringUtils() {
    }

    public static boolean isEmpty(String s) {
        return s == null || s.isEmpty();
    }

    public static boolean isBlank(String s) {
        return s == null || s.trim().isEmpty();
    }

    public static String join(List<String> parts) {
        return join(parts, ", ");
    }

    public static String join(String[] parts, String separator) {
        return join(Arrays.asList(parts), separator);
    }

    public static String join(Collection<String> parts, String separator) {
        return parts == null ? "" : String.join(separator, parts);
    }

    /**
     * Breaks the text at spaces into lines of at most width characters; a longer word stays whole
     * on a line of its own, and existing line breaks are kept.
     */
    public static String wrap(String text, int width) {
        if (text == null) {
            return null;
        }
        StringBuilder sb = new StringBuilder();
        for (String line : text.split("\n", -1)) {
            if (sb.length() > 0) {
                sb.append('\n');
            }
            int lineLength = 0;
            for (String word : line.split(" ")) {
                if (lineLength > 0 && lineLength + 1 + word.length() > width) {
                    sb.append('\n');
                    lineLength = 0;
                } else if (lineLength > 0) {
                    sb.append(' ');
                    lineLength++;
                }
                sb.append(word);
                lineLength += word.length();
            }
        }
        return sb.toString();
    }

    /**
     * Reads the stream to its end as UTF-8 text and closes it; read failures are passed on
     * unchecked.
     */
    public static String readStream(InputStream in) {
        try {
            return readText(in);
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    public static String readText(InputStream in) throws IOException {
        return readTextWithCharset(in, StandardCharsets.UTF_8.name());
    }

    public static String readTextWithCharset(InputStream in, String charset) throws IOException {
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[4096];
            int n;
            while ((n = in.read(buf)) != -1) {
                out.write(buf, 0, n);
            }
            return out.toString(charset);
        } finally {
            in.close();
        }
    }
}
