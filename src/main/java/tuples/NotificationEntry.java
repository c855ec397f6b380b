/*
 * An immutable pair of untyped values, where readers cast first and second to the types they
 * expect.
 */
package tuples;

// A pair: a map entry for MapBuilder, or the server config (base URL, token) for PollTask.
public final class NotificationEntry {
    public final Object first;
    public final Object second;

    public NotificationEntry(Object first, Object second) {
        this.first = first;
        this.second = second;
    }
}
