/*
 * Moves bytes between streams and strings: toString collects an input stream into memory through
 * copy and decodes it as UTF-8, and toOutputStream encodes a string as UTF-8 and writes it in one
 * call.
 */
package lv.tele2.manazz.util;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Stream helpers; every method closes the streams it is given.
 */
public class IOUtil {

    /**
     * Reads the stream as UTF-8; a null stream gives null.
     */
    public static String toString(InputStream in) throws IOException {
        if (in == null) {
            return null;
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        copy(in, out);
        return out.toString("UTF-8");
    }

    public static void toOutputStream(String data, OutputStream out) throws IOException {
        try {
            out.write(data.getBytes("UTF-8"));
        } finally {
            out.close();
        }
    }

    public static void copy(InputStream in, OutputStream out) throws IOException {
        try {
            // Reads at most 4096 bytes per pass and writes only the count read; read returns -1 at
            // end of stream, which ends the loop.
            byte[] buffer = new byte[4096];
            int count;
            while ((count = in.read(buffer)) != -1) {
                out.write(buffer, 0, count);
            }
        } finally {
            in.close();
            out.close();
        }
    }
}
