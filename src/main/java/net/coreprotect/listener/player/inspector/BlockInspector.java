/*
 * Runs history lookups for a block, an air block or an entity tied to a block, all through one
 * private path. That path picks the world's row limit, captures the inspect-session generation and
 * hands a task to startInspection. Inside the task, withStatement supplies the connection and
 * statement, a BlockLookup method builds the text, and Chat sends it to the player. Signs
 * inspected by players outside creative mode also get a delayed sign refresh once the lookup has
 * run.
 */
package net.coreprotect.listener.player.inspector;

import java.util.UUID;

import net.coreprotect.CoreProtect;
import net.coreprotect.bukkit.BukkitAdapter;
import net.coreprotect.config.Config;
import net.coreprotect.config.ConfigHandler;
import net.coreprotect.database.lookup.BlockLookup;
import net.coreprotect.thread.Scheduler;
import net.coreprotect.utility.Chat;

import org.bukkit.GameMode;
import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.block.BlockState;
import org.bukkit.block.Sign;
import org.bukkit.entity.Player;

public class BlockInspector extends BaseInspector {

  public void performBlockLookup(Player player, BlockState block) {
    // The location is kept only for signs outside creative mode; a null here means inspectHistory
    // schedules no sign refresh.
    Location signLocation = block instanceof Sign && player.getGameMode() != GameMode.CREATIVE ? block.getLocation() : null;
    inspectHistory(player, block, signLocation, null);
  }

  public void performAirBlockLookup(Player player, BlockState block) {
    inspectHistory(player, block, null, null);
  }

  public void performEntityLookup(Player player, BlockState block, UUID entityUuid) {
    inspectHistory(player, block, null, entityUuid);
  }

  private void inspectHistory(Player player, BlockState block, Location signLocation, UUID entityUuid) {
    // Prefers the block's world and falls back to the player's, so a null block still yields a row
    // limit when the player is known.
    World world = block != null ? block.getWorld() : null;
    if (world == null && player != null) {
      world = player.getWorld();
    }
    int rows = lookupRows(world);
    // Captured before the task starts, so the lookup can tell whether a newer inspection has begun
    // by the time it runs.
    long inspectGeneration = ConfigHandler.inspectSessionStore().generation();
    startInspection(player, () -> {
      withStatement(player, (connection, statement) -> {
        // A null entity UUID selects the plain block lookup; otherwise the entity lookup keyed by
        // that UUID runs.
        String result = entityUuid == null
          ? BlockLookup.performLookup(null, statement, block, player, 0, 1, rows, null, inspectGeneration)
          : BlockLookup.performEntityLookup(null, statement, block, player, 1, rows, entityUuid, inspectGeneration);
        Chat.sendLookupComponents(player, result);
      });
      if (signLocation != null) {
        scheduleSignRefresh(player, signLocation);
      }
    });
  }

  private static int lookupRows(World world) {
    int rows = Config.lookupRows(world);
    // A configured value of zero or below falls back to eight rows, e.g. a setting of 0 gives 8.
    return rows > 0 ? rows : 8;
  }

  private void scheduleSignRefresh(Player player, Location location) {
    CoreProtect plugin = CoreProtect.getInstance();
    Scheduler.scheduleSyncDelayedTask(plugin, () -> {
      // Skips the refresh if the world unloaded during the delay of 30, since the block can no
      // longer be read.
      if (!location.isWorldLoaded()) {
        return;
      }

      World world = location.getWorld();
      // Block coordinates shifted by 4 give chunk coordinates
      if (!world.isChunkLoaded(location.getBlockX() >> 4, location.getBlockZ() >> 4)) {
        return;
      }

      // Re-reads the block so the update carries its current state; if it is no longer a sign,
      // nothing is sent.
      BlockState signState = location.getBlock().getState();
      if (signState instanceof Sign) {
        Runnable sendSignUpdate = () -> {
          // The player may have left or changed world while waiting, so the update goes out only
          // while they are online and in the sign's world.
          if (player.isOnline() && world.equals(player.getWorld())) {
            BukkitAdapter.ADAPTER.sendSignUpdate(player, location, (Sign) signState);
          }
        };
        // On Folia the send is handed to the player's task through Scheduler.runTask; otherwise it
        // runs directly inside this delayed task.
        if (ConfigHandler.isFolia) {
          Scheduler.runTask(plugin, sendSignUpdate, player);
        }
        else {
          sendSignUpdate.run();
        }
      }
    }, location, 30);
  }
}
