/*
 * Turns rollback and restore arguments into Rollback.Options, runs them on the rollback lane, and
 * reports the counters to the sender. It uses the same guard order as purge: permission, upgrade,
 * a running purge, then readiness. A run that returns rows, or aborts, is saved through
 * SavedRollbackStore as an index-ordered list, together with the origin captured before the task
 * was queued. takeSaved is the read side: it returns that list only when its preview kind matches
 * the request and consumeIfCurrent accepts it.
 */
package net.coreprotect.command;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import net.coreprotect.command.parser.LocationParser;
import net.coreprotect.command.parser.ParserUtils;
import net.coreprotect.command.parser.TimeParser;
import net.coreprotect.config.ConfigHandler;
import net.coreprotect.database.rollback.Rollback;
import net.coreprotect.language.Phrase;
import net.coreprotect.model.rollback.RollbackRowSnapshot;
import net.coreprotect.model.rollback.SavedOrigin;
import net.coreprotect.model.rollback.SavedRollbackEntry;
import net.coreprotect.model.rollback.SavedRollbackStore;
import net.coreprotect.services.CoreProtectRuntime;
import net.coreprotect.utility.Chat;
import net.coreprotect.utility.Color;
import net.coreprotect.utility.ErrorReporter;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.command.BlockCommandSender;
import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;

/**
 * {@code rollback}/{@code restore} with {@code u:} users, {@code t:} time (required), {@code r:}
 * radius, {@code #world} or {@code #global}, {@code a:} block|container|sign|kill, {@code i:}/{@code e:}
 * materials, coordinates and {@code #preview}. The run goes to the rollback lane; its arguments,
 * centre and fixed time range are saved per sender for apply, cancel and undo.
 *
 * <p>Saved list: 0 start time, 1 end time, 2 args, 3 centre, 4 rollback type, 5 preview, 6 the
 * previewed block locations.</p>
 */
public final class RollbackRestoreCommand {

    static final String PREFIX = Color.DARK_AQUA + "HyperProtect " + Color.WHITE + "- ";

    private RollbackRestoreCommand() {
        throw new IllegalStateException("Utility class");
    }

    /**
     * Public entry point that restricts nothing: the row snapshot filter passed on is null.
     */
    public static void runCommand(CommandSender sender, Command command, boolean permission, String[] args, Location argLocation, long forceStart,
            long forceEnd) {
        execute(sender, command, permission, args, argLocation, forceStart, forceEnd, null);
    }

    static void execute(CommandSender sender, Command command, boolean permission, String[] args, Location argLocation, long forceStart,
            long forceEnd, RollbackRowSnapshot only) {
        if (!permission) {
            Chat.sendMessage(sender, PREFIX + Phrase.build(Phrase.NO_PERMISSION));
            return;
        }
        if (ConfigHandler.converterRunning || ConfigHandler.migrationRunning) {
            Chat.sendMessage(sender, PREFIX + Phrase.build(Phrase.UPGRADE_IN_PROGRESS));
            return;
        }
        if (ConfigHandler.purgeRunning) {
            Chat.sendMessage(sender, PREFIX + Phrase.build(Phrase.PURGE_IN_PROGRESS));
            return;
        }
        if (!CoreProtectRuntime.checkCommandReadiness(sender, true)) {
            return;
        }
        // The centre is taken in this order: a given location (cloned), the player's location, the
        // command block's location, or null for other senders. For a null centre, parse can still
        // build one from coordinates when a #world was given.
        Location center = argLocation != null ? argLocation.clone() : sender instanceof Player player ? player.getLocation()
                : sender instanceof BlockCommandSender block ? block.getBlock().getLocation() : null;
        Rollback.Options options = parse(sender, command, args, center, forceStart, forceEnd);
        if (options == null) {
            return;
        }
        options.only = only;
        SavedRollbackStore store = ConfigHandler.savedRollbackStore;
        // Captured on the calling thread, with the store's generation at this moment, before the
        // task is queued.
        SavedOrigin origin = SavedOrigin.capture(sender, store.generation());
        // The selector is 3 for a preview, and rollbackType + 1 otherwise (1 for rollback, 2 for
        // restore). It goes into each phrase as "\0{selector}".
        int selector = options.preview ? 3 : options.rollbackType + 1;
        CommandExecutorPool.submitRollback(sender, () -> {
            // Timing starts inside the task, so the reported length leaves out time spent waiting
            // in the queue.
            long started = System.currentTimeMillis();
            try {
                Rollback.Result result = Rollback.run(sender, options);
                // An aborted run still reports its counters and is saved. A run with zero rows and
                // no abort returns before saving, so whatever saved run the sender had before
                // stays in place.
                if (result.aborted != null) {
                    Chat.sendMessage(sender, PREFIX + Phrase.build(Phrase.ROLLBACK_ABORTED, result.aborted, "\0{" + selector + "}"));
                }
                else if (result.rows == 0) {
                    Chat.sendMessage(sender, PREFIX + Phrase.build(Phrase.NO_DATA));
                    return;
                }
                else {
                    Chat.sendMessage(sender, PREFIX + Phrase.build(Phrase.ROLLBACK_COMPLETED, "\0{" + selector + "}"));
                }
                Chat.sendMessage(sender, Color.WHITE + Phrase.build(Phrase.ROLLBACK_BLOCKS, Integer.toString(result.counters.blocks())));
                Chat.sendMessage(sender, Color.WHITE + Phrase.build(Phrase.ROLLBACK_ITEMS, Integer.toString(result.counters.items())));
                Chat.sendMessage(sender, Color.WHITE + Phrase.build(Phrase.ROLLBACK_ENTITIES, Integer.toString(result.counters.entities())));
                Chat.sendMessage(sender, Color.WHITE + Phrase.build(Phrase.ROLLBACK_LENGTH,
                        String.format(Locale.ROOT, "%.2f", (System.currentTimeMillis() - started) / 1000.0)));
                // The list positions follow the class comment. args is cloned and the previewed
                // locations are copied, so later changes to either cannot alter the saved list.
                List<Object> saved = new ArrayList<>(Arrays.asList(options.startTime, options.endTime, args.clone(), options.center, options.rollbackType,
                        options.preview, new ArrayList<>(result.previewed)));
                store.rememberIfCurrent(sender, new SavedRollbackEntry(saved, origin, options.preview, result.snapshot.build()),
                        ConfigHandler.savedRollbackMirror);
            }
            catch (SQLException e) {
                // A database failure saves nothing. An interrupt restores the thread's interrupt
                // flag, and a runtime error is only reported.
                Chat.sendMessage(sender, PREFIX + Phrase.build(Phrase.DATABASE_BUSY));
            }
            catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
            catch (RuntimeException e) {
                ErrorReporter.report(e);
            }
        });
    }

    /** The options of a run, or null after telling the sender what is wrong. */
    static Rollback.Options parse(CommandSender sender, Command command, String[] args, Location center, long forceStart, long forceEnd) {
        Rollback.Options options = new Rollback.Options();
        // args[0] is the subcommand and defaults to "rollback". restore, rs and re select type 1;
        // anything else selects 0.
        String sub = CommandArguments.normalize(args.length > 0 ? args[0] : "rollback");
        options.rollbackType = sub.equals("restore") || sub.equals("rs") || sub.equals("re") ? 1 : 0;
        String usage = "/" + command.getName() + " " + (args.length > 0 ? args[0] : "rollback") + " t:<time> u:<users> r:<radius>";
        List<String> users = new ArrayList<>();
        List<Material> included = new ArrayList<>();
        List<Material> excluded = new ArrayList<>();
        Set<String> actions = new HashSet<>();
        boolean global = false;
        World world = null;
        // Only the tokens after the subcommand are merged and scanned. Math.min keeps subList
        // valid when args is empty.
        List<String> tokens = CommandArguments.mergeSeparatedValues(Arrays.asList(args).subList(Math.min(1, args.length), args.length));
        for (String token : tokens) {
            String lower = CommandArguments.normalize(token);
            String value = ParserUtils.value(token == null ? "" : token);
            String coordinate = LocationParser.stripCoordinatePrefix(lower);
            if (lower.equals("#preview")) {
                options.preview = true;
            }
            else if (lower.startsWith("t:") || lower.startsWith("time:")) {
                // Time tokens are skipped here because TimeParser reads them from the raw args
                // further down.
                continue;
            }
            else if (lower.startsWith("u:") || lower.startsWith("user:") || lower.startsWith("users:") || lower.startsWith("p:")) {
                // Users are split on commas and blank entries are dropped, so "u:a,,b" gives a and
                // b.
                for (String user : value.split(",")) {
                    if (!user.isBlank()) {
                        users.add(user.trim());
                    }
                }
            }
            else if (lower.startsWith("r:") || lower.startsWith("radius:")) {
                String radius = value.toLowerCase(Locale.ROOT);
                // #global or global means every world. "#name" picks a world by name. Anything
                // else is parsed as a radius, assigned inside the condition, and a null result
                // rejects the token.
                if (radius.equals("#global") || radius.equals("global")) {
                    global = true;
                }
                else if (radius.startsWith("#")) {
                    world = Bukkit.getWorld(value.substring(1));
                    if (world == null) {
                        return invalid(sender, token);
                    }
                }
                else if ((options.radius = LocationParser.parseRadius(radius)) == null) {
                    return invalid(sender, token);
                }
            }
            else if (lower.startsWith("a:") || lower.startsWith("action:")) {
                // "+" and "-" are removed first, so "a:+block" counts as block. One unknown action
                // rejects the whole command.
                for (String action : value.toLowerCase(Locale.ROOT).replace("+", "").replace("-", "").split(",")) {
                    if (!Set.of("block", "container", "sign", "kill").contains(action)) {
                        return invalid(sender, token);
                    }
                    actions.add(action);
                }
            }
            else if (lower.startsWith("i:") || lower.startsWith("include:") || lower.startsWith("e:") || lower.startsWith("exclude:")) {
                for (String name : value.split(",")) {
                    Material material = Material.matchMaterial(name.trim());
                    if (material == null) {
                        return invalid(sender, token);
                    }
                    (lower.startsWith("i") ? included : excluded).add(material);
                }
            }
            else if (coordinate != null) {
                // The world is taken from an earlier r:#world token, or else from the current
                // centre. A later r:#world changes options.world but not this centre; if a radius
                // is also set, needsCenter then fails.
                int[] xyz = LocationParser.parseCoordinates(coordinate);
                if (xyz == null || center == null && world == null) {
                    return invalid(sender, token);
                }
                center = new Location(world != null ? world : center.getWorld(), xyz[0], xyz[1], xyz[2]);
            }
            else {
                return invalid(sender, token);
            }
        }
        // A preview is only accepted from a player.
        if (options.preview && !(sender instanceof Player)) {
            Chat.sendMessage(sender, PREFIX + Phrase.build(Phrase.COMMAND_PLAYERS));
            return null;
        }
        // A positive forceStart replaces the time arguments entirely, so no t: token is needed in
        // that case.
        if (forceStart > 0L) {
            options.startTime = forceStart;
            options.endTime = forceEnd;
        }
        else {
            long[] time = TimeParser.parseTime(args);
            if (time == null) {
                return invalid(sender, "t:");
            }
            options.startTime = time[0];
            options.endTime = time[1];
        }
        // The world is null for a global run; otherwise it is the named world, and failing that,
        // the centre's world.
        options.world = global ? null : world != null ? world : center != null ? center.getWorld() : null;
        // A radius needs a centre that lies in the chosen world.
        boolean needsCenter = options.radius != null && (center == null || options.world != center.getWorld());
        // Rejected when there is no start time, a radius without a matching centre, no world for a
        // non-global run, or no scope at all. For example, a player sending "rollback t:1h" has no
        // radius, users, global flag or #world, so only the usage line is sent.
        if (options.startTime <= 0L || needsCenter || (!global && options.world == null) || (options.radius == null && users.isEmpty() && !global
                && world == null)) {
            Chat.sendMessage(sender, PREFIX + Phrase.build(Phrase.MISSING_PARAMETERS, Color.WHITE, usage));
            return null;
        }
        options.center = center;
        options.users = users;
        options.includedBlocks = included;
        options.excludedBlocks = excluded;
        options.actions = actions;
        return options;
    }

    /**
     * Takes the sender's saved run if it is a preview ({@code preview}) or a finished run (not);
     * otherwise answers NO_ROLLBACK and gives null. {@code snapshot[0]} receives the saved rows.
     */
    static List<Object> takeSaved(CommandSender sender, boolean preview, RollbackRowSnapshot[] snapshot) {
        SavedRollbackStore store = ConfigHandler.savedRollbackStore;
        List<Object> saved = store.resolveForCommand(sender, ConfigHandler.savedRollbackMirror);
        SavedRollbackEntry entry = saved == null ? null : store.entryFor(sender, saved);
        // The entry's own flag wins when there is one; otherwise the Boolean at list index 5 is
        // used.
        boolean isPreview = entry != null ? entry.isPreview() : saved != null && saved.size() > 5 && Boolean.TRUE.equals(saved.get(5));
        // Because of short-circuiting, a missing list or a preview mismatch never reaches
        // consumeIfCurrent, so the saved run is left untouched.
        if (saved == null || isPreview != preview || !store.consumeIfCurrent(sender, saved, ConfigHandler.savedRollbackMirror)) {
            Chat.sendMessage(sender, PREFIX + Phrase.build(Phrase.NO_ROLLBACK, preview ? "\0{2}" : "\0{1}"));
            return null;
        }
        if (snapshot != null) {
            // Filled with null when the store has no entry for the list.
            snapshot[0] = entry != null ? entry.snapshot() : null;
        }
        return saved;
    }

    /**
     * Returning null lets parse hand the result straight back as its own failure value.
     */
    private static Rollback.Options invalid(CommandSender sender, String token) {
        Chat.sendMessage(sender, PREFIX + Phrase.build(Phrase.INVALID_PARAMETER, token));
        return null;
    }
}
