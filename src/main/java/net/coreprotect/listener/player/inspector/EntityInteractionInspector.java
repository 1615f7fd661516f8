/*
 * Looks up interaction records for one entity, capturing the row limit and inspect-session
 * generation before handing a task to startInspection. The task gives LookupThrottle a
 * generation-guarded cleanup for the player's session, queries EntityInteractionLookup inside
 * withStatement and sends the lines through Chat.
 */
package net.coreprotect.listener.player.inspector;

import java.util.List;
import java.util.UUID;

import net.coreprotect.config.Config;
import net.coreprotect.config.ConfigHandler;
import net.coreprotect.database.lookup.EntityInteractionLookup;
import net.coreprotect.database.statement.EntitySpawnStatement;
import net.coreprotect.model.lookup.LookupSession;
import net.coreprotect.utility.Chat;
import net.coreprotect.utility.LookupThrottle;

import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.entity.Player;

public class EntityInteractionInspector extends BaseInspector {

  public void performLookup(Player player, UUID entityUuid, Location location) {
    int rows = lookupRows(player, location);
    long inspectGeneration = ConfigHandler.inspectSessionStore().generation();
    startInspection(player, () -> {
      String name = ConfigHandler.sessionIdentity(player);

      LookupThrottle.publish(name, () -> {
        // Stale completions must never clear inspection state for a newer lookup.
        if (!ConfigHandler.inspectSessionStore().removeIfCurrent(inspectGeneration, name)) {
          return;
        }
        // Clears both the entity-interaction and entity-container entries, and drops the lookup
        // type unless it is STANDARD_LOOKUP.
        ConfigHandler.lookupEntityInteraction.remove(name);
        ConfigHandler.lookupEntityContainer.remove(name);
        if (!Integer.valueOf(LookupSession.STANDARD_LOOKUP).equals(ConfigHandler.lookupType.get(name))) {
          ConfigHandler.lookupType.remove(name);
        }
      });

      withStatement(player, (connection, statement) -> {
        // A UUID with no spawn row gives a null id, which is still passed to the lookup instead of
        // ending early as the entity-container lookup does.
        Integer entityRowId = EntitySpawnStatement.findRowIdByUuid(connection, entityUuid);
        List<String> result = EntityInteractionLookup.performLookup(null, statement, player, 1, rows, entityRowId, location, inspectGeneration);
        Chat.sendLookupComponents(player, result);
      });
    });
  }

  private static int lookupRows(Player player, Location location) {
    World world = null;

    if (location != null) {
      try {
        // An unloaded world makes getWorld throw IllegalArgumentException, and the player's world
        // is used instead.
        world = location.getWorld();
      }
      catch (IllegalArgumentException ignored) {
      }
    }

    if (world == null && player != null) {
      world = player.getWorld();
    }

    int rows = Config.lookupRows(world);
    return rows > 0 ? rows : 8;
  }
}
