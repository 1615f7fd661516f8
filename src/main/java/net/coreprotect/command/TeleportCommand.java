/*
 * Teleports a player to a world and coordinates given as four arguments. Before taking a throttle
 * claim, it checks the sender kind, permission, argument count, world, and the range of each
 * coordinate. The claim is closed in the completion callback of the asynchronous teleport, so it
 * stays held until the teleport finishes or fails.
 */
package net.coreprotect.command;

import net.coreprotect.language.Phrase;
import net.coreprotect.paper.PaperAdapter;
import net.coreprotect.utility.Chat;
import net.coreprotect.utility.Color;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;

/**
 * {@code teleport <world> <x> <y> <z>}, the link of lookup result coordinates.
 */
public final class TeleportCommand {

    private static final String PREFIX = Color.DARK_AQUA + "HyperProtect " + Color.WHITE + "- ";

    private TeleportCommand() {
        throw new IllegalStateException("Utility class");
    }

    /**
     * Non-player senders are refused before the permission check.
     */
    public static void runCommand(CommandSender sender, String label, boolean permission, String[] args) {
        if (!(sender instanceof Player player)) {
            Chat.sendMessage(sender, PREFIX + Phrase.build(Phrase.COMMAND_PLAYERS));
            return;
        }
        if (!permission) {
            Chat.sendMessage(sender, PREFIX + Phrase.build(Phrase.NO_PERMISSION));
            return;
        }
        // args[0] is the subcommand, so world, x, y and z make exactly five.
        if (args.length != 5) {
            Chat.sendMessage(sender, PREFIX + Phrase.build(Phrase.MISSING_PARAMETERS, Color.WHITE, "/" + label + " teleport <world> <x> <y> <z>"));
            return;
        }
        World world = Bukkit.getServer().getWorld(args[1]);
        if (world == null) {
            Chat.sendMessage(sender, PREFIX + Phrase.build(Phrase.INVALID_PARAMETER, args[1]));
            return;
        }
        double[] xyz = new double[3];
        for (int i = 0; i < 3; i++) {
            try {
                xyz[i] = Double.parseDouble(args[i + 2]);
            }
            catch (NumberFormatException e) {
                Chat.sendMessage(sender, PREFIX + Phrase.build(Phrase.INVALID_PARAMETER, args[i + 2]));
                return;
            }
            // Rejects NaN, infinities and any value beyond ±30,000,000.
            if (!Double.isFinite(xyz[i]) || Math.abs(xyz[i]) > 30_000_000D) {
                Chat.sendMessage(sender, PREFIX + Phrase.build(Phrase.INVALID_PARAMETER, args[i + 2]));
                return;
            }
        }
        // A null claim means the sender is throttled.
        CommandThrottle.Claim claim = CommandThrottle.tryAcquireTeleport(sender);
        if (claim == null) {
            Chat.sendMessage(sender, PREFIX + Phrase.build(Phrase.COMMAND_THROTTLED));
            return;
        }
        // Whole block coordinates go to the block centre; the player keeps the direction it faces.
        double x = xyz[0] == Math.floor(xyz[0]) ? xyz[0] + 0.5D : xyz[0];
        double z = xyz[2] == Math.floor(xyz[2]) ? xyz[2] + 0.5D : xyz[2];
        Location current = player.getLocation();
        Location destination = new Location(world, x, xyz[1], z, current.getYaw(), current.getPitch());
        // The Paper adapter is used when present; otherwise the call goes to Bukkit's
        // Player.teleportAsync.
        PaperAdapter adapter = PaperAdapter.ADAPTER;
        (adapter != null ? adapter.teleportAsync(player, destination) : player.teleportAsync(destination)).whenComplete((done, failure) -> {
            // The claim is closed on every completion, whether it succeeded or failed. The
            // confirmation repeats the raw argument text, not the centred x and z.
            claim.close();
            if (failure == null && Boolean.TRUE.equals(done)) {
                Chat.sendMessage(player, PREFIX + Phrase.build(Phrase.TELEPORTED,
                        world.getName() + " " + args[2] + " " + args[3] + " " + args[4]));
            }
        });
    }
}
