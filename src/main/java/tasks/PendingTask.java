/*
 * A callback with one method that takes no arguments and returns no result.
 */
package tasks;

// Work handed to a listener, run once when the listener fires.
public interface PendingTask {
    void run();
}
