/*
 * Callback for a raw binary reply; whoever receives it decodes the buffer itself.
 */
package channel;

import java.nio.ByteBuffer;

// The UI layer's answer to a binary message; null when it sent none.
public interface BinaryReply {
    void reply(ByteBuffer reply);
}
