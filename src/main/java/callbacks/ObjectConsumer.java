/*
 * A callback with one method that takes an untyped value, so one interface can serve several value
 * types.
 */
package callbacks;

// Takes one value from the window layout tracker; the consumer casts it to the type it expects.
public interface ObjectConsumer {
    void accept(Object value);
}
