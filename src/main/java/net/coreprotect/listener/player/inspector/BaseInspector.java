package net.coreprotect.listener.player.inspector;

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

import org.bukkit.entity.Player;

/**
 * Runs an inspector lookup on the lookup pool under the sender's lookup throttle, with a read
 * connection and a statement carrying the default timeout.
 */
public abstract class BaseInspector {

  @FunctionalInterface
  protected interface StatementTask {
    void run(Connection connection, Statement statement) throws Exception;
  }

  /**
   * Queues the inspection; a throttled player is told so and nothing runs.
   */
  protected void startInspection(Player player, Runnable inspection) {
    LookupThrottle.Claim claim = LookupThrottle.acquire(player, CommandThrottle.LOOKUP_MILLIS);
    if (claim == null) {
      Chat.sendMessage(player, Color.DARK_AQUA + "HyperProtect " + Color.WHITE + "- " + Phrase.build(Phrase.COMMAND_THROTTLED));
      return;
    }
    if (!CommandExecutorPool.submitLookup(player, () -> claim.runLookup(() -> {
      try {
        inspection.run();
      }
      catch (RuntimeException e) {
        ErrorReporter.report(e);
      }
    }))) {
      claim.close();
    }
  }

  /**
   * Runs the task on a read connection; a refused or busy database answers DATABASE_BUSY.
   */
  protected void withStatement(Player player, StatementTask task) {
    if (!CoreProtectRuntime.canAcquireActiveUnscopedRead()) {
      sendBusy(player);
      return;
    }
    try (Connection connection = CoreProtectRuntime.acquirePostOpenReadConnection(Database.getReadOnlyConnection())) {
      if (connection == null) {
        sendBusy(player);
        return;
      }
      try (Statement statement = connection.createStatement()) {
        QueryGuard.applyDefaultTimeout(statement);
        task.run(connection, statement);
      }
    }
    catch (QueryGuard.QueryBusyException busy) {
      sendBusy(player);
    }
    catch (Exception e) {
      ErrorReporter.report(e);
    }
  }

  private static void sendBusy(Player player) {
    Chat.sendMessage(player, Color.DARK_AQUA + "HyperProtect " + Color.WHITE + "- " + Phrase.build(Phrase.DATABASE_BUSY));
  }
}
