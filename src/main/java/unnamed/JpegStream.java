/*
 * getBuffer returns the internal array without copying it; only the first size() bytes hold data.
 */
package unnamed;

import java.io.ByteArrayOutputStream;

/**
 * A reusable byte buffer whose array is read directly.
 */
public class JpegStream extends ByteArrayOutputStream {
    public byte[] getBuffer() {
        return buf;
    }
}
