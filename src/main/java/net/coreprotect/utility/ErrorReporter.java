package net.coreprotect.utility;

import java.util.logging.Level;
import java.util.logging.Logger;

import net.coreprotect.CoreProtect;

public final class ErrorReporter {

    private ErrorReporter() {
        throw new IllegalStateException("Utility class");
    }

    public static void report(Throwable error) {
        report(error, true);
    }

    /**
     * Logs through the plug-in's logger: with the stack trace at SEVERE, or without it as one
     * WARNING line.
     */
    public static void report(Throwable error, boolean stackTrace) {
        if (error == null) {
            return;
        }
        String message = error.getClass().getName() + ": " + normalizeMessage(error.getMessage());
        if (stackTrace) {
            logger().log(Level.SEVERE, message, error);
        }
        else {
            logger().warning(message);
        }
    }

    /**
     * Folds a message onto one line; null gives "".
     */
    public static String normalizeMessage(String message) {
        return message == null ? "" : message.replaceAll("\\s+", " ").trim();
    }

    private static Logger logger() {
        CoreProtect plugin = CoreProtect.getInstance();
        return plugin != null ? plugin.getLogger() : Logger.getLogger("HyperProtect");
    }
}
