/*
 * Base for lookup jobs that run on the command executor pool. The constructor takes a throttle
 * claim and records the sender's connection. start submits the job, and run either reports
 * throttling or runs execute through the claim. execute checks that the sender is still present
 * and that a read is allowed. It then opens a read-only connection and a statement with the
 * default timeout and hands the statement to the subclass's query. Busy conditions produce a chat
 * message, and other exceptions go to the error reporter.
 */
package net.coreprotect.command.lookup;

import java.sql.Connection;
import java.sql.Statement;

import net.coreprotect.command.CommandExecutorPool;
import net.coreprotect.command.CommandThrottle;
import net.coreprotect.database.Database;
import net.coreprotect.database.QueryGuard;
import net.coreprotect.language.Phrase;
import net.coreprotect.services.CoreProtectRuntime;
import net.coreprotect.utility.Chat;
import net.coreprotect.utility.Color;
import net.coreprotect.utility.ErrorReporter;
import net.coreprotect.utility.LookupThrottle;
import net.coreprotect.utility.Util;

import org.bukkit.command.CommandSender;

public abstract class LookupWorker implements Runnable {

    protected final CommandSender player;
    private final LookupThrottle.Claim claim;
    private final Util.SenderConnection senderConnection;

    protected LookupWorker(CommandSender player) {
        this.player = player;
        // A null claim means the sender is throttled; it is taken at construction, before the job
        // is submitted.
        this.claim = LookupThrottle.acquire(player, CommandThrottle.LOOKUP_COMMAND_MILLIS);
        this.senderConnection = Util.captureSenderConnection(player);
    }

    public final void start() {
        // When the pool refuses the job, run will not be reached through it, so a held claim is
        // closed here.
        if (!CommandExecutorPool.submitLookup(player, this) && claim != null) {
            claim.close();
        }
    }

    @Override
    public final void run() {
        // The job was throttled at construction, so no database work happens.
        if (claim == null) {
            sendThrottled();
            return;
        }
        claim.runLookup(this::execute);
    }

    private void execute() {
        // The sender left while the job was queued, so all database work is skipped.
        if (!senderConnection.isConnected()) {
            return;
        }
        // Capacity is checked before any connection is opened.
        if (!CoreProtectRuntime.canAcquireActiveUnscopedRead()) {
            sendBusy();
            return;
        }
        // try-with-resources closes the connection, and it tolerates the null that the acquire
        // call can return.
        try (Connection connection = CoreProtectRuntime.acquirePostOpenReadConnection(Database.getReadOnlyConnection())) {
            if (connection == null) {
                sendBusy();
                return;
            }
            // Checked again because acquiring the connection can take time.
            if (!senderConnection.isConnected()) {
                return;
            }
            try (Statement statement = connection.createStatement()) {
                // The timeout is set before query, so every subclass query runs under it.
                QueryGuard.applyDefaultTimeout(statement);
                query(statement);
            }
        }
        catch (QueryGuard.QueryBusyException busy) {
            sendBusy();
        }
        catch (Exception e) {
            ErrorReporter.report(e);
        }
    }

    protected final boolean isSenderConnected() {
        return senderConnection.isConnected();
    }

    private void sendBusy() {
        if (senderConnection.isConnected()) {
            Chat.sendMessage(player, Color.DARK_AQUA + "HyperProtect " + Color.WHITE + "- " + Phrase.build(Phrase.DATABASE_BUSY));
        }
    }

    private void sendThrottled() {
        if (senderConnection.isConnected()) {
            Chat.sendMessage(player, Color.DARK_AQUA + "HyperProtect " + Color.WHITE + "- " + Phrase.build(Phrase.COMMAND_THROTTLED));
        }
    }

    /**
     * Runs with an open statement that is closed when this returns, so implementations must not
     * keep it.
     */
    protected abstract void query(Statement statement);
}
