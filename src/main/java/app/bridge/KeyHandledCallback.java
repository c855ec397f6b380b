/*
 * Receives the handled flag decoded from a key-event reply, once for each reply.
 */
package app.bridge;

// Told whether the UI layer handled a key event, so an unhandled one can go on to the system.
public interface KeyHandledCallback {
    void onHandled(Boolean handled);
}
