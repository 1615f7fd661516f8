/*
 * Looks up interaction history for a block. The row limit comes from the block's world or, with no
 * block, the player's world. The text built by InteractionLookup inside the startInspection task
 * is sent through Chat.
 */
package net.coreprotect.listener.player.inspector;

import net.coreprotect.config.Config;
import net.coreprotect.config.ConfigHandler;
import net.coreprotect.database.lookup.InteractionLookup;
import net.coreprotect.utility.Chat;

import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.entity.Player;

public class InteractionInspector extends BaseInspector {

  public void performInteractionLookup(Player player, Block block) {
    World world = block != null ? block.getWorld() : null;
    if (world == null && player != null) {
      world = player.getWorld();
    }
    int rows = lookupRows(world);
    // Captured here, before the task, so the lookup compares against the generation at call time.
    long inspectGeneration = ConfigHandler.inspectSessionStore().generation();
    startInspection(player, () -> {
      withStatement(player, (connection, statement) -> {
        String result = InteractionLookup.performLookup(null, statement, block, player, 0, 1, rows, inspectGeneration);
        Chat.sendLookupComponents(player, result);
      });
    });
  }

  private static int lookupRows(World world) {
    int rows = Config.lookupRows(world);
    // Non-positive settings become eight rows.
    return rows > 0 ? rows : 8;
  }
}
