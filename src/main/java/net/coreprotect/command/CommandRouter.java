package net.coreprotect.command;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import net.coreprotect.command.parser.LocationParser;
import net.coreprotect.command.parser.ParserUtils;
import net.coreprotect.language.Phrase;
import net.coreprotect.model.lookup.PageRequest;
import net.coreprotect.utility.Chat;
import net.coreprotect.utility.ChatUtils;
import net.coreprotect.utility.Color;

import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;

/**
 * Dispatches subcommands to the appropriate {@link Subcommand} implementation.
 *
 * <p>Use {@link #createDefault()} to obtain a fully-populated router with all
 * built-in subcommands registered, or {@link #register(Subcommand)} on an
 * empty instance.</p>
 */
public final class CommandRouter {

    /**
     * Names and aliases share this map, so one subcommand instance appears under several keys.
     */
    private final Map<String, Subcommand> byName = new HashMap<>();

    /**
     * Builds the default router wired with all built-in subcommands.
     *
     * @return a ready-to-use router
     */
    public static CommandRouter createDefault() {
        CommandRouter router = new CommandRouter();
        router.register(new SimpleSubcommand("help", Collections.emptySet(), "coreprotect.help",
                (sender, command, label, fullArgs) -> HelpCommand.runCommand(sender, sender.hasPermission("coreprotect.help"), label, fullArgs)));
        // Rollback and restore call the same runner with the same arguments. Only the permission
        // passed to it differs.
        router.register(new SimpleSubcommand("rollback", Set.of("rb", "ro"), "coreprotect.rollback",
                (sender, command, label, fullArgs) -> RollbackRestoreCommand.runCommand(sender, command, sender.hasPermission("coreprotect.rollback"), fullArgs, null, 0L, 0L)));
        router.register(new SimpleSubcommand("restore", Set.of("rs", "re"), "coreprotect.restore",
                (sender, command, label, fullArgs) -> RollbackRestoreCommand.runCommand(sender, command, sender.hasPermission("coreprotect.restore"), fullArgs, null, 0L, 0L)));
        // Apply, cancel and undo accept either the rollback or the restore permission, both in
        // canUse and in the flag handed to the runner.
        router.register(new RollbackOrRestoreSubcommand("apply",
                (sender, command, label, fullArgs) -> ApplyCommand.runCommand(sender, command, sender.hasPermission("coreprotect.rollback") || sender.hasPermission("coreprotect.restore"), fullArgs)));
        router.register(new RollbackOrRestoreSubcommand("cancel",
                (sender, command, label, fullArgs) -> CancelCommand.runCommand(sender, command, sender.hasPermission("coreprotect.rollback") || sender.hasPermission("coreprotect.restore"), fullArgs)));
        router.register(new RollbackOrRestoreSubcommand("undo",
                (sender, command, label, fullArgs) -> UndoCommand.runCommand(sender, command, sender.hasPermission("coreprotect.rollback") || sender.hasPermission("coreprotect.restore"), fullArgs)));
        router.register(new SimpleSubcommand("purge", Collections.emptySet(), "coreprotect.purge",
                (sender, command, label, fullArgs) -> PurgeCommand.runCommand(sender, label, sender.hasPermission("coreprotect.purge"), fullArgs)));
        router.register(new SimpleSubcommand("inspect", Set.of("i", "inspector"), "coreprotect.inspect",
                (sender, command, label, fullArgs) -> InspectCommand.runCommand(sender, command, label, sender.hasPermission("coreprotect.inspect"), fullArgs)));
        router.register(new SimpleSubcommand("lookup", Set.of("l"), "coreprotect.lookup",
                (sender, command, label, fullArgs) -> LookupCommand.runCommand(sender, command, label, sender.hasPermission("coreprotect.lookup"), fullArgs)));
        router.register(new PageSubcommand());
        router.register(new NearSubcommand());
        router.register(new SimpleSubcommand("teleport", Set.of("tp"), "coreprotect.teleport",
                (sender, command, label, fullArgs) -> TeleportCommand.runCommand(sender, label, sender.hasPermission("coreprotect.teleport"), fullArgs)));
        router.register(new SimpleSubcommand("status", Set.of("stats", "version"), "coreprotect.status",
                (sender, command, label, fullArgs) -> StatusCommand.runCommand(sender, label, sender.hasPermission("coreprotect.status"), fullArgs)));
        router.register(new SimpleSubcommand("reload", Collections.emptySet(), "coreprotect.reload",
                (sender, command, label, fullArgs) -> ReloadCommand.runCommand(sender, sender.hasPermission("coreprotect.reload"), fullArgs)));
        router.register(new SimpleSubcommand("consumer", Collections.emptySet(), "coreprotect.consumer",
                (sender, command, label, fullArgs) -> ConsumerCommand.runCommand(sender, label, sender.hasPermission("coreprotect.consumer"), fullArgs)));
        router.register(new SimpleSubcommand("network-debug", Collections.emptySet(), "coreprotect.networking",
                (sender, command, label, fullArgs) -> NetworkDebugCommand.runCommand(sender, sender.hasPermission("coreprotect.networking"), fullArgs)));
        router.register(new SimpleSubcommand("give", Collections.emptySet(), "coreprotect.give",
                (sender, command, label, fullArgs) -> GiveCommand.runCommand(sender, command, label, sender.hasPermission("coreprotect.give"), fullArgs)));
        router.register(new SimpleSubcommand("migrate", Collections.emptySet(), "coreprotect.migrate",
                (sender, command, label, fullArgs) -> MigrateCommand.runCommand(sender, label, sender.hasPermission("coreprotect.migrate"), fullArgs)));
        return router;
    }

    /**
     * Registers a subcommand under its primary name and all declared aliases.
     *
     * @param command the subcommand implementation
     */
    public void register(Subcommand command) {
        Objects.requireNonNull(command, "command");
        addKey(command.name(), command);
        for (String alias : command.aliases()) {
            addKey(alias, command);
        }
    }

    /**
     * Returns all keys currently registered in this router.
     *
     * @return unmodifiable view of currently registered keys
     */
    public Set<String> registeredKeys() {
        // This is a live view, so it reflects later registrations.
        return Collections.unmodifiableSet(byName.keySet());
    }

    /**
     * Finds the {@link Subcommand} registered for {@code key}, or {@code null} if not found.
     *
     * @param key the subcommand name or alias (case-insensitive)
     * @return the matching subcommand, or {@code null}
     */
    public Subcommand find(String key) {
        // Lookup ignores case but does not trim, unlike registration, so a key with surrounding
        // spaces finds nothing.
        return key == null ? null : byName.get(key.toLowerCase(Locale.ROOT));
    }

    /**
     * Returns an alphabetically-sorted list of all primary subcommand names (no aliases).
     *
     * @return sorted list of primary names
     */
    public List<String> subcommandNames() {
        List<String> names = new ArrayList<>();
        for (Map.Entry<String, Subcommand> entry : byName.entrySet()) {
            // An entry is listed only when its key equals name() exactly. A name that is not
            // already trimmed and lower-case is stored under a different key and is left out.
            if (entry.getValue() != null && entry.getKey().equals(entry.getValue().name())) {
                names.add(entry.getKey());
            }
        }
        names.sort(Comparator.naturalOrder());
        return names;
    }

    /**
     * Routes the command to the matching subcommand and executes it.
     *
     * <p>Handles the following cases in order:</p>
     * <ol>
     *   <li>No arguments — delegates to default help behaviour</li>
     *   <li>Unknown subcommand — sends "command not found"</li>
     *   <li>No permission — sends generic permission-denied message</li>
     *   <li>Args exceed the maximum command length — sends length warning</li>
     *   <li>Otherwise — delegates to the matched {@link Subcommand}</li>
     * </ol>
     *
     * @param sender   the command sender
     * @param command  the Bukkit command
     * @param label    the label as typed by the user
     * @param fullArgs full argument array including the subcommand token
     * @return always {@code true}
     */
    public boolean execute(CommandSender sender, Command command, String label, String[] fullArgs) {
        Objects.requireNonNull(sender, "sender");

        // The label is resolved before the empty-argument check, so default help also receives a
        // non-blank label.
        String safeLabel = resolveLabel(label, command);
        if (fullArgs == null || fullArgs.length == 0) {
            return executeDefault(sender, command, safeLabel);
        }

        // Null entries become empty strings so that lower-casing safeArgs[0] cannot throw. A blank
        // key is never registered, so an empty first token ends in the not-found message.
        String[] safeArgs = sanitizeArgs(fullArgs);

        String rawKey = safeArgs[0];
        String key = rawKey.toLowerCase(Locale.ROOT);
        Subcommand subcommand = byName.get(key);
        if (subcommand == null) {
            // Formatting codes are stripped before the unknown token is echoed back to the sender.
            String stripped = ChatUtils.stripFormatting(rawKey);
            Chat.sendMessage(sender, Color.DARK_AQUA + "HyperProtect " + Color.WHITE + "- " + Phrase.build(Phrase.COMMAND_NOT_FOUND, Color.WHITE, "/" + safeLabel + " " + stripped));
            return true;
        }

        // Permission is checked before length, so an unauthorised sender gets the denial message
        // whatever the argument length.
        if (!subcommand.canUse(sender)) {
            Chat.sendMessage(sender, Color.DARK_AQUA + "HyperProtect " + Color.WHITE + "- " + Phrase.build(Phrase.NO_PERMISSION));
            return true;
        }

        if (ParserUtils.isCommandLengthExceeded(safeArgs)) {
            Chat.sendMessage(sender, Color.DARK_AQUA + "HyperProtect " + Color.WHITE + "- " + Phrase.build(Phrase.COMMAND_TOO_LONG, Integer.toString(ParserUtils.MAX_COMMAND_LENGTH)));
            return true;
        }

        // The subcommand receives the sanitised arguments with its own token still at index 0.
        subcommand.execute(sender, command, safeLabel, safeArgs);
        return true;
    }

    /**
     * The caller's array is returned as is when it has no nulls. Otherwise a copy is made, so the
     * input is never modified.
     */
    private static String[] sanitizeArgs(String[] args) {
        for (String arg : args) {
            if (arg == null) {
                String[] copy = new String[args.length];
                for (int i = 0; i < args.length; i++) {
                    copy[i] = args[i] == null ? "" : args[i];
                }
                return copy;
            }
        }
        return args;
    }

    /**
     * Delegates to the {@code help} subcommand if available, otherwise
     * performs a generic help listing.
     *
     * @param sender  the command sender
     * @param command the Bukkit command
     * @param label   the command label
     * @return always {@code true}
     */
    private boolean executeDefault(CommandSender sender, Command command, String label) {
        Subcommand help = byName.get("help");
        if (help != null && help.canUse(sender)) {
            // Help receives an empty argument array, not the caller's arguments.
            help.execute(sender, command, label, new String[0]);
            return true;
        }
        return executeGenericHelp(sender, label);
    }

    /**
     * Sends a list of subcommands the sender is permitted to use.
     * Used as a fallback when no {@code help} subcommand is registered or accessible.
     *
     * @param sender the command sender
     * @param label  the command label
     * @return always {@code true}
     */
    private boolean executeGenericHelp(CommandSender sender, String label) {
        List<String> permitted = new ArrayList<>();
        // Names come sorted, so the fallback listing is alphabetical, and each entry is filtered
        // by canUse.
        for (String name : subcommandNames()) {
            Subcommand cmd = byName.get(name);
            if (cmd != null && cmd.canUse(sender)) {
                permitted.add(name);
            }
        }
        // A sender who may use none of the subcommands gets the denial message instead of an empty
        // list.
        if (permitted.isEmpty()) {
            Chat.sendMessage(sender, Color.DARK_AQUA + "HyperProtect " + Color.WHITE + "- " + Phrase.build(Phrase.NO_PERMISSION));
            return true;
        }

        Chat.sendMessage(sender, Color.DARK_AQUA + "HyperProtect " + Color.WHITE + "- " + Phrase.build(Phrase.HELP_AVAILABLE_COMMANDS));
        for (String name : permitted) {
            Chat.sendMessage(sender, Color.DARK_AQUA + "/" + label + " " + name);
        }
        Chat.sendMessage(sender, Color.DARK_AQUA + "HyperProtect " + Color.WHITE + "- " + Phrase.build(Phrase.HELP_TIP, Color.DARK_AQUA + "/" + label + " help" + Color.WHITE));
        return true;
    }

    private void addKey(String key, Subcommand command) {
        // A null or blank key throws. Keys added earlier in the same register call, such as the
        // name before a bad alias, stay in the map.
        String normalized = key == null ? "" : key.trim();
        if (normalized.isEmpty()) {
            throw new IllegalArgumentException("Command name/alias cannot be blank");
        }
        // Keys are stored trimmed and lower-cased. A later registration with the same key replaces
        // the earlier mapping, so name or alias clashes resolve to the last registered subcommand.
        byName.put(normalized.toLowerCase(Locale.ROOT), command);
    }

    /**
     * Fallback order: the typed label, then the command's name, then "hp". The result is never
     * blank.
     */
    private static String resolveLabel(String label, Command command) {
        if (label != null && !label.trim().isEmpty()) {
            return label.trim();
        }
        if (command != null && command.getName() != null && !command.getName().trim().isEmpty()) {
            return command.getName().trim();
        }
        return "hp";
    }

    @FunctionalInterface
    private interface Executor {
        void execute(CommandSender sender, Command command, String label, String[] fullArgs);
    }

    private static final class SimpleSubcommand implements Subcommand {

        private final String name;
        private final Set<String> aliases;
        private final String permission;
        private final Executor executor;

        private SimpleSubcommand(String name, Set<String> aliases, String permission, Executor executor) {
            this.name = name;
            this.aliases = aliases;
            this.permission = permission;
            this.executor = executor;
        }

        @Override
        public String name() {
            return name;
        }

        @Override
        public Set<String> aliases() {
            return aliases;
        }

        @Override
        public String permission() {
            return permission;
        }

        @Override
        public void execute(CommandSender sender, Command command, String label, String[] fullArgs) {
            executor.execute(sender, command, label, fullArgs);
        }
    }

    /**
     * This type declares no aliases, and its canUse allows either the rollback or the restore
     * permission.
     */
    private static final class RollbackOrRestoreSubcommand implements Subcommand {

        private final String name;
        private final Executor executor;

        private RollbackOrRestoreSubcommand(String name, Executor executor) {
            this.name = name;
            this.executor = executor;
        }

        @Override
        public String name() {
            return name;
        }

        @Override
        public boolean canUse(CommandSender sender) {
            return sender.hasPermission("coreprotect.rollback") || sender.hasPermission("coreprotect.restore");
        }

        @Override
        public void execute(CommandSender sender, Command command, String label, String[] fullArgs) {
            executor.execute(sender, command, label, fullArgs);
        }
    }

    /**
     * Handles the {@code page} subcommand and its {@code pg} alias by
     * delegating to {@link LookupCommand#runCommand}.
     */
    private static final class PageSubcommand implements Subcommand {

        @Override
        public String name() {
            return "page";
        }

        @Override
        public Set<String> aliases() {
            return Set.of("pg");
        }

        /**
         * Any one of lookup, inspect or near permission allows paging, but execute passes only the
         * lookup permission on to the runner.
         */
        @Override
        public boolean canUse(CommandSender sender) {
            return sender.hasPermission("coreprotect.lookup")
                || sender.hasPermission("coreprotect.inspect")
                || sender.hasPermission("coreprotect.lookup.near");
        }

        /**
         * Delegates to {@link LookupCommand#runCommand}, passing whether the
         * sender holds the lookup permission.
         */
        @Override
        public void execute(CommandSender sender, Command command, String label, String[] fullArgs) {
            LookupCommand.runCommand(sender, command, label, sender.hasPermission("coreprotect.lookup"), fullArgs);
        }
    }

    /**
     * Handles the {@code near} subcommand by rewriting its arguments to use a
     * 5×5 radius lookup and delegating to {@link LookupCommand#runCommand}.
     *
     * <p>Page-only arguments are forwarded directly without rewriting. For all
     * other usages the default {@code r:5x5} radius is injected unless an
     * explicit radius flag is supplied.</p>
     */
    private static final class NearSubcommand implements Subcommand {

        @Override
        public String name() {
            return "near";
        }

        @Override
        public String permission() {
            return "coreprotect.lookup.near";
        }

        /**
         * Rewrites {@code fullArgs} to inject a default 5×5 radius (if not supplied)
         * and forwards to {@link LookupCommand#runCommand} with lookup enabled.
         *
         * <p>Page-only arguments are forwarded without modification. Radius,
         * coordinate or container arguments require the lookup permission.</p>
         */
        @Override
        public void execute(CommandSender sender, Command command, String label, String[] fullArgs) {
            // Checked here as well as in the router, so a call that reaches this method directly
            // still gets the denial message.
            if (!canUse(sender)) {
                Chat.sendMessage(sender, Color.DARK_AQUA + "HyperProtect " + Color.WHITE + "- " + Phrase.build(Phrase.NO_PERMISSION));
                return;
            }

            // The remaining arguments exclude the subcommand token at index 0. The sub-list is a
            // view backed by fullArgs.
            List<String> remaining = fullArgs.length > 1 ? Arrays.asList(fullArgs).subList(1, fullArgs.length) : Collections.emptyList();
            // Page-only arguments skip both the radius injection and the extra lookup check, and
            // the original fullArgs go through unchanged.
            if (PageRequest.fromArgs(remaining).pageOnly) {
                LookupCommand.runCommand(sender, command, label, true, fullArgs);
                return;
            }

            List<String> merged = CommandArguments.mergeSeparatedValues(remaining);
            // A flag counts if it appears in either the raw tokens or the merged ones, so a form
            // recognised in only one of the two lists still triggers it.
            boolean hasRadius = containsRadiusFlag(remaining) || containsRadiusFlag(merged);
            boolean hasCoordinate = containsCoordinateFlag(remaining) || containsCoordinateFlag(merged);
            boolean hasContainer = containsContainerFlag(remaining) || containsContainerFlag(merged);

            // The near permission alone allows only the default r:5x5 form. Any radius, coordinate
            // or container argument also needs the lookup permission, checked only on this path.
            if (hasRadius || hasCoordinate || hasContainer) {
                if (!sender.hasPermission("coreprotect.lookup")) {
                    Chat.sendMessage(sender, Color.DARK_AQUA + "HyperProtect " + Color.WHITE + "- " + Phrase.build(Phrase.NO_PERMISSION));
                    return;
                }
            }

            // The array holds the merged tokens plus one slot for the original subcommand token,
            // plus one more for the injected radius when none was given. With two merged tokens
            // and no radius the length is 4 (token, "r:5x5", then both tokens); with a radius it
            // is 3.
            String[] routedArgs = new String[merged.size() + (hasRadius ? 1 : 2)];
            // The original subcommand token keeps index 0 so the lookup sees the same first
            // argument.
            routedArgs[0] = fullArgs[0];
            int dest = 1;
            if (!hasRadius) {
                routedArgs[dest++] = "r:5x5";
            }
            for (String token : merged) {
                routedArgs[dest++] = token;
            }

            // True is passed as the lookup flag because every required permission was checked
            // above. The page path passes the sender's real lookup permission instead.
            LookupCommand.runCommand(sender, command, label, true, routedArgs);
        }

        private static boolean containsRadiusFlag(List<String> tokens) {
            for (String token : tokens) {
                String normalized = CommandArguments.normalize(token);
                if (normalized.startsWith("r:") || normalized.startsWith("radius:")) {
                    return true;
                }
            }
            return false;
        }

        private static boolean containsCoordinateFlag(List<String> tokens) {
            for (String token : tokens) {
                // Any token for which stripCoordinatePrefix returns non-null counts as a
                // coordinate argument.
                if (LocationParser.stripCoordinatePrefix(CommandArguments.normalize(token)) != null) {
                    return true;
                }
            }
            return false;
        }

        /**
         * A container counts either as a bare "#container" token or as one comma-separated entry
         * of a user list, e.g. "u:Steve,#container".
         */
        private static boolean containsContainerFlag(List<String> tokens) {
            for (String token : tokens) {
                String normalized = CommandArguments.normalize(token);
                if (normalized.equals("#container")) {
                    return true;
                }
                String userSpec = stripUserPrefix(normalized);
                if (userSpec != null) {
                    for (String part : userSpec.split(",")) {
                        if (part.trim().equals("#container")) {
                            return true;
                        }
                    }
                }
            }
            return false;
        }

        private static String stripUserPrefix(String normalized) {
            // The first prefix that matches is removed. A token with none of these prefixes yields
            // null and is not treated as a user list.
            for (String prefix : new String[]{"u:", "user:", "users:", "p:"}) {
                if (normalized.startsWith(prefix)) {
                    return normalized.substring(prefix.length());
                }
            }
            return null;
        }

    }
}
