package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

/** Utilities for dealing with input streams. */
public final class StreamUtils {

    /**
     * Reads the content of an {@link java.io.InputStream} and returns it as a {@link String} object.
     *
     * @param in The {@link java.io.InputStream} to read
     * @return A {@link String} representation of the input stream
     */
    public static String readStream(InputStream in) {
        // Reads one byte at a time to end of stream and decodes with the platform default charset.
        // An IOException yields null, not partial content; the stream is left open.
        try {
            ByteArrayOutputStream bos = new ByteArrayOutputStream();

            for(int next = in.read(); next != -1; next = in.read()) {
                bos.write(next);
            }

            return bos.toString();
        } catch(IOException x) {
            return null;
        }
    }
}
