package app.bridge;

import android.util.Log;

import channel.BinaryReply;

import java.nio.Buffer;
import java.nio.ByteBuffer;

// Reads the one-byte "handled" flag of a binary key event reply; an empty or
// missing reply counts as not handled.
public final class KeyEventBinaryReply implements
        BinaryReply {
    public final KeyHandledCallback responder;

    public KeyEventBinaryReply(KeyHandledCallback responder) {
        this.responder = responder;
    }

    @Override
    public void reply(ByteBuffer buffer) {
        Boolean handled = Boolean.FALSE;
        if (buffer != null) {
            ((Buffer) buffer).rewind();
            // Only the first byte counts, and any nonzero value means handled. A zero-capacity
            // buffer stays false.
            if (buffer.capacity() != 0) {
                handled = Boolean.valueOf(buffer.get() != 0);
            }
        } else {
            Log.w("KeyEmbedderResponder", "A null reply was received when sending a key event to the framework.");
        }
        responder.onHandled(handled);
    }
}
