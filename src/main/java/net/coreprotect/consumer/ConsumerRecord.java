package net.coreprotect.consumer;

import java.util.Objects;
import java.util.UUID;

/**
 * Lightweight record representing a queued consumer entry.
 */
public final class ConsumerRecord implements BatchEntry {

    /**
     * Transaction identity of this record. Volatile publishes the lazily initialized value between
     * threads.
     */
    private volatile UUID storageToken;
    private final int id;
    private final Object[] data;
    private final String[] user;
    private final Object object;

    /**
     * Creates a record whose storage identity is assigned lazily.
     */
    public ConsumerRecord(int id, Object[] data, String[] user, Object object) {
        // A null token is filled in by storageToken() on first use.
        this.storageToken = null;
        this.id = id;
        this.data = data;
        this.user = user;
        this.object = object;
    }

    /**
     * Creates a record with an explicit storage identity.
     */
    public ConsumerRecord(UUID storageToken, int id, Object[] data, String[] user, Object object) {
        this.storageToken = Objects.requireNonNull(storageToken, "storageToken");
        this.id = id;
        this.data = data;
        this.user = user;
        this.object = object;
    }

    /** Copy constructor that retains the transaction identity, which may still be unassigned. */
    private ConsumerRecord(UUID storageToken, int id, Object[] data, String[] user, Object object,
            boolean allowNullToken) {
        // With allowNullToken an unassigned record yields an unassigned copy. Original and copy
        // then each draw their own token when first asked.
        this.storageToken = allowNullToken ? storageToken : Objects.requireNonNull(storageToken, "storageToken");
        this.id = id;
        this.data = data;
        this.user = user;
        this.object = object;
    }

    /**
     * Returns this transaction's identity, assigning a random one lazily the first time it is requested.
     *
     * @return the existing or newly assigned storage identity
     */
    @Override
    public UUID storageToken() {
        // After the first assignment the token stays fixed. ConsumerBatch keys its failure counts
        // on it.
        UUID token = storageToken;
        if (token == null) {
            synchronized (this) {
                token = storageToken;
                if (token == null) {
                    token = UUID.randomUUID();
                    storageToken = token;
                }
            }
        }
        return token;
    }

    /** @return the record ID */
    public int id() {
        return id;
    }

    /** @return the consumer row data, or {@code null} */
    public Object[] data() {
        return data;
    }

    /** @return user info array, or {@code null} */
    public String[] user() {
        return user;
    }

    /** @return the block/entity/target object, or {@code null} */
    public Object object() {
        return object;
    }

    /**
     * Convenience: the consumer-side action code ({@code data[1]}).
     * Returns -1 if no data array is present, it is too short, or the value is not an integer.
     */
    public int action() {
        // A null, a short array, or a non-Integer at index 1 all map to -1.
        if (data == null || data.length <= 1 || !(data[1] instanceof Integer)) {
            return -1;
        }
        return (Integer) data[1];
    }

    /**
     * Convenience: the user/actor string ({@code user[0]}).
     * Returns empty string if no user array is present.
     */
    public String actor() {
        // A null first element also yields "".
        return user == null || user.length <= 0 || user[0] == null ? "" : user[0];
    }

    /**
     * Returns true when the actor is a machine actor (its name starts with {@code #}).
     */
    public boolean isMachineEvent() {
        String actor = actor();
        return !actor.isEmpty() && actor.charAt(0) == '#';
    }

    /**
     * Convenience: returns a new record with an updated object reference.
     *
     * <p>Returns {@code this} when {@code newObject} equals the current object.
     */
    public ConsumerRecord withObject(Object newObject) {
        // Uses equals, not identity, so an equal replacement keeps this instance.
        if (Objects.equals(object, newObject)) {
            return this;
        }
        // Retain the transaction identity.
        return new ConsumerRecord(storageToken, id, data, user, newObject, true);
    }
}
