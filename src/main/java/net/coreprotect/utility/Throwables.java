/*
 * Searches an exception and everything linked to it for the first throwable a predicate accepts,
 * with anyMatch as the yes/no form of find. find walks an explicit stack instead of recursing, and
 * an identity set ensures each object is tested once.
 */
package net.coreprotect.utility;

import java.sql.SQLException;
import java.util.ArrayDeque;
import java.util.Collections;
import java.util.Deque;
import java.util.IdentityHashMap;
import java.util.Set;
import java.util.function.Predicate;

public final class Throwables {

    private Throwables() {
        throw new IllegalStateException("Utility class");
    }

    public static boolean anyMatch(Throwable root, Predicate<? super Throwable> predicate) {
        return find(root, predicate) != null;
    }

    /**
     * Walks the root, its causes, suppressed exceptions and chained SQL exceptions (each link once,
     * causes first) and returns the first that matches, or null.
     */
    public static Throwable find(Throwable root, Predicate<? super Throwable> predicate) {
        // Identity rather than equals, so distinct exceptions that compare equal are both tested,
        // and a cause loop stops when it reaches the same object again.
        Set<Throwable> seen = Collections.newSetFromMap(new IdentityHashMap<>());
        Deque<Throwable> pending = new ArrayDeque<>();
        // A null root leaves the stack empty, so find returns null and anyMatch false.
        if (root != null) {
            pending.push(root);
        }
        while (!pending.isEmpty()) {
            Throwable current = pending.pop();
            if (!seen.add(current)) {
                continue;
            }
            if (predicate.test(current)) {
                return current;
            }
            for (Throwable suppressed : current.getSuppressed()) {
                pending.push(suppressed);
            }
            if (current instanceof SQLException && ((SQLException) current).getNextException() != null) {
                pending.push(((SQLException) current).getNextException());
            }
            // The cause is pushed last so it pops first: with suppressed S and cause C, C is
            // tested before S.
            if (current.getCause() != null) {
                pending.push(current.getCause());
            }
        }
        return null;
    }
}
