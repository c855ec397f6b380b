/*
 * A single charset constant, which AppUtils.loadToken uses to decode the decrypted token.
 */
package strings;

import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;

public abstract class DefaultCharsets {
    // The charset of the diagnostics log and of the token before encryption.
    public static final Charset DEFAULT = StandardCharsets.UTF_8;
}
