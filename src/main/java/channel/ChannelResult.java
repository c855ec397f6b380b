/*
 * Callback that ends one method call with a value, an error code, or a report that no handler
 * exists.
 */
package channel;

// Answers one method call: exactly one of the three is called.
public interface ChannelResult {
    void success(Object result);

    void error(String code, String message, Object details);

    void notImplemented();
}
