/*
 * An immutable pair of method name and arguments, where argument reads one keyed value from either
 * kind of argument.
 */
package channel;

import java.util.Map;

import org.json.JSONObject;

// One method call from the UI layer: its name and its arguments, a map or a JSON object.
public final class ChannelCall {
    public final String method;
    public final Object arguments;

    public ChannelCall(String method, Object arguments) {
        this.method = method;
        this.arguments = arguments;
    }

    // A missing key, or a call without arguments, gives null. Other argument types are a
    // ClassCastException, as the caller sent something no handler reads by key.
    public Object argument(String key) {
        // Calls sent without arguments, such as stopCallSignaling in the tests, read every key as
        // null.
        if (arguments == null) {
            return null;
        }
        if (arguments instanceof JSONObject) {
            // opt gives null for a missing key, as Map.get does, but a JSON null comes back as
            // JSONObject.NULL rather than null.
            return ((JSONObject) arguments).opt(key);
        }
        return ((Map) arguments).get(key);
    }
}
