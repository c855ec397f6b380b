/*
 * Callback that receives a reply value after the channel has decoded it.
 */
package channel;

// The UI layer's answer to a message, already decoded by the channel's codec.
public interface MessageReply {
    void reply(Object reply);
}
