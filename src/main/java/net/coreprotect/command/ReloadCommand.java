/*
 * Handles the reload subcommand. With permission, it rejects extra arguments and refuses to run
 * while conversion, migration, purge or a database reload is in progress. It then checks runtime
 * readiness, takes a throttle claim and performs the reload on a new thread. The claim is closed
 * in the worker's finally block, or at once if starting the thread throws, and close is also
 * handed to the reload as a callback.
 */
package net.coreprotect.command;

import net.coreprotect.config.ConfigHandler;
import net.coreprotect.consumer.Consumer;
import net.coreprotect.language.Phrase;
import net.coreprotect.services.CoreProtectRuntime;
import net.coreprotect.utility.Chat;
import net.coreprotect.utility.Color;
import net.coreprotect.utility.ErrorReporter;
import net.coreprotect.utility.LookupThrottle;

import org.bukkit.command.CommandSender;

public class ReloadCommand {

    protected static void runCommand(CommandSender player, boolean permission, String[] args) {
        if (permission) {
            if (args != null && args.length > 1) {
                Chat.sendMessage(player, Color.DARK_AQUA + "HyperProtect " + Color.WHITE + "- " + Phrase.build(Phrase.INVALID_PARAMETER, args[1]));
                return;
            }

            if (ConfigHandler.converterRunning || ConfigHandler.migrationRunning) {
                Chat.sendMessage(player, Color.DARK_AQUA + "HyperProtect " + Color.WHITE + "- " + Phrase.build(Phrase.UPGRADE_IN_PROGRESS));
                return;
            }
            else if (ConfigHandler.purgeRunning) {
                Chat.sendMessage(player, Color.DARK_AQUA + "HyperProtect " + Color.WHITE + "- " + Phrase.build(Phrase.PURGE_IN_PROGRESS));
                return;
            }

            if (Consumer.isDatabaseReloadRunning()) {
                Chat.sendMessage(player, Color.DARK_AQUA + "HyperProtect " + Color.WHITE + "- " + Phrase.build(Phrase.RELOAD_IN_PROGRESS));
                return;
            }

            if (!CoreProtectRuntime.checkCommandReadiness(player, false)) {
                return;
            }

            // A null claim means the sender is currently throttled, so the reload is not started.
            LookupThrottle.Claim commandThrottleClaim = LookupThrottle.acquire(player, 100L);
            if (commandThrottleClaim == null) {
                Chat.sendMessage(player, Color.DARK_AQUA + "HyperProtect " + Color.WHITE + "- " + Phrase.build(Phrase.COMMAND_THROTTLED));
                return;
            }
            try {
                new Thread(() -> {
                    try {
                        // Passing close as the callback lets the runtime release the throttle
                        // before its completion output, while the finally block still releases it
                        // if the reload throws.
                        performReload(player, commandThrottleClaim::close);
                    }
                    catch (Exception e) {
                        ErrorReporter.report(e);
                    }
                    finally {
                        commandThrottleClaim.close();
                    }
                }).start();
            }
            catch (RuntimeException | Error e) {
                commandThrottleClaim.close();
                throw e;
            }
        }
        else {
            Chat.sendMessage(player, Color.DARK_AQUA + "HyperProtect " + Color.WHITE + "- " + Phrase.build(Phrase.NO_PERMISSION));
        }
    }

    /**
     * Overload with no completion callback, so the throttle-release hook is null.
     */
    static boolean performReload(CommandSender player) throws InterruptedException {
        return performReload(player, null);
    }

    /**
     * Delegates to the active runtime's performLegacyReload and returns its result unchanged.
     */
    static boolean performReload(CommandSender player, Runnable beforeCompletionOutput) throws InterruptedException {
        return CoreProtectRuntime.active().performLegacyReload(player, beforeCompletionOutput);
    }

}
