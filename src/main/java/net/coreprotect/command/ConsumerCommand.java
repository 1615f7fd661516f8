package net.coreprotect.command;

import java.util.Locale;

import net.coreprotect.config.ConfigHandler;
import net.coreprotect.consumer.Consumer;
import net.coreprotect.language.Phrase;
import net.coreprotect.services.CoreProtectRuntime;
import net.coreprotect.utility.Chat;
import net.coreprotect.utility.Color;

import org.bukkit.command.CommandSender;
import org.bukkit.command.ConsoleCommandSender;

public class ConsumerCommand {

    private ConsumerCommand() {
        throw new IllegalStateException("Command class");
    }

    protected static void runCommand(final CommandSender player, boolean permission, String[] args) {
        runCommand(player, "hp", permission, args);
    }

    protected static void runCommand(final CommandSender player, String label, boolean permission, String[] args) {
        String commandLabel = label == null || label.trim().isEmpty() ? "hp" : label.trim();

        Runnable runnable = () -> {
            if (!permission) {
                Chat.sendMessage(player, Color.DARK_AQUA + "HyperProtect " + Color.WHITE + "- " + Phrase.build(Phrase.NO_PERMISSION));
            }
            else if (!(player instanceof ConsoleCommandSender)) {
                Chat.sendMessage(player, Color.DARK_AQUA + "HyperProtect " + Color.WHITE + "- " + Phrase.build(Phrase.COMMAND_CONSOLE));
            }
            else if (ConfigHandler.converterRunning || ConfigHandler.migrationRunning) {
                Chat.sendMessage(player, Color.DARK_AQUA + "HyperProtect " + Color.WHITE + "- " + Phrase.build(Phrase.UPGRADE_IN_PROGRESS));
            }
            else if (ConfigHandler.purgeRunning) {
                Chat.sendMessage(player, Color.DARK_AQUA + "HyperProtect " + Color.WHITE + "- " + Phrase.build(Phrase.PURGE_IN_PROGRESS));
            }
            else if (Consumer.isPersistenceHalted() || Consumer.isDatabaseReloadPaused()) {
                Chat.sendMessage(player, Color.DARK_AQUA + "HyperProtect " + Color.WHITE + "- " + Phrase.build(Phrase.DATABASE_BUSY));
            }
            else if (!CoreProtectRuntime.checkCommandReadiness(player, false)) {
                // not ready; stop here
            }
            else if (args != null && args.length == 2 && args[1] != null) {
                String action = args[1].toLowerCase(Locale.ROOT);
                boolean pauseCommand = action.equals("pause") || action.equals("disable") || action.equals("stop");
                boolean resumeCommand = action.equals("resume") || action.equals("enable") || action.equals("start");

                if (!pauseCommand && !resumeCommand) {
                    Chat.sendMessage(player, Color.DARK_AQUA + "HyperProtect " + Color.WHITE + "- " + Phrase.build(Phrase.MISSING_PARAMETERS, Color.WHITE, "/" + commandLabel + " consumer <pause|resume>"));
                }
                else {
                    String selector = pauseCommand ? "\u0000{1}" : "\u0000{2}";
                    if (ConfigHandler.pauseConsumer == pauseCommand) {
                        Chat.sendMessage(player, Color.DARK_AQUA + "HyperProtect " + Color.WHITE + "- " + Phrase.build(Phrase.CONSUMER_ERROR, selector));
                    }
                    else if (Consumer.trySetManualPause(pauseCommand)) {
                        Chat.sendMessage(player, Color.DARK_AQUA + "HyperProtect " + Color.WHITE + "- " + Phrase.build(Phrase.CONSUMER_TOGGLED, selector));
                    }
                    else {
                        Chat.sendMessage(player, Color.DARK_AQUA + "HyperProtect " + Color.WHITE + "- " + Phrase.build(Phrase.DATABASE_BUSY));
                    }
                }
            }
            else {
                Chat.sendMessage(player, Color.DARK_AQUA + "HyperProtect " + Color.WHITE + "- " + Phrase.build(Phrase.MISSING_PARAMETERS, Color.WHITE, "/" + commandLabel + " consumer <pause|resume>"));
            }
        };

        runnable.run();
    }
}
