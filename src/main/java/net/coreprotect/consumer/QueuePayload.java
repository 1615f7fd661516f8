/*
 * Wraps a queued value with an optional detail object: primary unwraps a payload or returns any
 * other value unchanged, and detail returns null for anything that is not a payload.
 */
package net.coreprotect.consumer;

public final class QueuePayload {

    private final Object primary;
    private final Object detail;

    
    public QueuePayload(Object primary, Object detail) {
        this.primary = primary;
        this.detail = detail;
    }

    
    public static Object primary(Object value) {
        return value instanceof QueuePayload payload ? payload.primary : value;
    }

    
    @SuppressWarnings("unchecked")
    public static <T> T detail(Object value) {
        return value instanceof QueuePayload payload ? (T) payload.detail : null;
    }

}
