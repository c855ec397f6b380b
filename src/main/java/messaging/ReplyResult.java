package messaging;

import channel.ChannelResult;

// The result that the UI layer's method channel hands to NotificationBridge for each call.
public interface ReplyResult extends ChannelResult {
}
