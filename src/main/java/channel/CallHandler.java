/*
 * Entry point for method calls; any exception it throws goes back to whoever called the handler.
 */
package channel;

// Handles the method calls that the UI layer sends over a channel.
public interface CallHandler {
    void onMethodCall(ChannelCall call, ChannelResult result) throws Exception;
}
