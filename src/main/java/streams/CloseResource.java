/*
 * Stream helpers: writeText encodes and writes without closing the stream, and closeFinally closes
 * while keeping an earlier failure as the main one.
 */
package streams;

import java.io.Closeable;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.Charset;

public abstract class CloseResource {
    public static void writeText(OutputStream stream, String text, Charset charset) throws IOException {
        stream.write(text.getBytes(charset));
    }

    // Closes after a failure: the first failure stays the one thrown, a close failure is added to it.
    public static void closeFinally(Closeable closeable, Throwable cause) {
        try {
            closeable.close();
        } catch (Throwable closeFailure) {
            // With no cause, a failure to close is caught and not thrown again.
            if (cause != null) {
                cause.addSuppressed(closeFailure);
            }
        }
    }
}
