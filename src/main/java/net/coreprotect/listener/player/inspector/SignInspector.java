/*
 * Looks up sign message history at a location, taking the row limit from that location's world or
 * else the player's world. The lines go through Chat's sign-specific sender rather than the
 * general lookup sender.
 */
package net.coreprotect.listener.player.inspector;

import java.util.List;

import net.coreprotect.config.Config;
import net.coreprotect.config.ConfigHandler;
import net.coreprotect.database.lookup.SignMessageLookup;
import net.coreprotect.utility.Chat;

import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.entity.Player;

public class SignInspector extends BaseInspector {

  public void performSignLookup(Player player, Location location) {
    int rows = lookupRows(player, location);
    long inspectGeneration = ConfigHandler.inspectSessionStore().generation();
    startInspection(player, () -> {
      withStatement(player, (connection, statement) -> {
        List<String> result = SignMessageLookup.performLookup(null, statement, location, player, 1, rows, inspectGeneration);
        Chat.sendSignLookupComponents(player, result);
      });
    });
  }

  private static int lookupRows(Player player, Location location) {
    World world = null;

    if (location != null) {
      try {
        // getWorld throws IllegalArgumentException for an unloaded world, which then falls back to
        // the player's world.
        world = location.getWorld();
      }
      catch (IllegalArgumentException ignored) {
      }
    }

    if (world == null && player != null) {
      world = player.getWorld();
    }

    int rows = Config.lookupRows(world);
    // A setting of 0 or less yields eight rows.
    return rows > 0 ? rows : 8;
  }
}
