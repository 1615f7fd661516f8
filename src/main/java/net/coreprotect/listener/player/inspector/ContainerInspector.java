/*
 * Runs container transaction lookups for block containers, hanging entities and entity containers.
 * Each path first captures the world's row limit and the inspect-session generation, then hands a
 * task to startInspection. Block and entity paths first flush pending data through
 * MachineContainerCoalescer. Each task gives LookupThrottle a cleanup keyed by the player's
 * session identity and guarded by the captured generation, so it only touches state from the same
 * inspection. It then queries ChestTransactionLookup inside withStatement and sends the lines
 * through Chat.
 */
package net.coreprotect.listener.player.inspector;

import java.util.List;
import java.util.UUID;

import net.coreprotect.config.Config;
import net.coreprotect.config.ConfigHandler;
import net.coreprotect.database.lookup.ChestTransactionLookup;
import net.coreprotect.database.statement.EntitySpawnStatement;
import net.coreprotect.language.Phrase;
import net.coreprotect.model.lookup.LookupSession;
import net.coreprotect.utility.Chat;
import net.coreprotect.utility.Color;
import net.coreprotect.utility.LookupThrottle;

import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.entity.Player;

import top.privilor.hyperprotect.farm.MachineContainerCoalescer;

public class ContainerInspector extends BaseInspector {

  public void performContainerLookup(Player player, Location location) {
    performLocationLookup(player, location, false);
  }

  public void performHangingLookup(Player player, Location location) {
    performLocationLookup(player, location, true);
  }

  private void performLocationLookup(Player player, Location location, boolean hanging) {
    // Hanging lookups and locations without a world skip the flush, so only block containers are
    // flushed by location.
    if (!hanging && location != null && location.getWorld() != null) {
      MachineContainerCoalescer.active().flushBlockLocation(location);
    }

    int rows = lookupRows(player, location);
    long inspectGeneration = ConfigHandler.inspectSessionStore().generation();
    startInspection(player, () -> {
      String name = ConfigHandler.sessionIdentity(player);

      LookupThrottle.publish(name, () -> {
        // Only checks the generation: unlike the entity path, it leaves the inspect session in
        // place and clears just the entity-container entry.
        if (ConfigHandler.inspectSessionStore().isCurrentGeneration(inspectGeneration)) {
          ConfigHandler.lookupEntityContainer.remove(name);
        }
      });

      withStatement(player, (connection, statement) -> {
        List<String> result = ChestTransactionLookup.performLookup(null, statement, location, player, 1, rows, hanging, null, inspectGeneration);
        Chat.sendLookupComponents(player, result);
      });
    });
  }

  public void performEntityContainerLookup(Player player, UUID entityUuid, Location location) {
    if (entityUuid != null) {
      MachineContainerCoalescer.active().flushEntity(entityUuid);
    }
    int rows = lookupRows(player, location);
    long inspectGeneration = ConfigHandler.inspectSessionStore().generation();
    startInspection(player, () -> {
      String name = ConfigHandler.sessionIdentity(player);

      LookupThrottle.publish(name, () -> {
        // removeIfCurrent both checks and clears the session, so a stale generation leaves every
        // map untouched.
        if (!ConfigHandler.inspectSessionStore().removeIfCurrent(inspectGeneration, name)) {
          return;
        }
        ConfigHandler.lookupEntityContainer.remove(name);
        // A STANDARD_LOOKUP type is kept; any other lookup type stored for this player is dropped.
        if (!Integer.valueOf(LookupSession.STANDARD_LOOKUP).equals(ConfigHandler.lookupType.get(name))) {
          ConfigHandler.lookupType.remove(name);
        }
      });

      withStatement(player, (connection, statement) -> {
        Integer entityRowId = EntitySpawnStatement.findRowIdByUuid(connection, entityUuid);
        // An entity with no stored spawn row has no transactions to show. This cleanup therefore
        // also clears the lookup command, a no-data message is sent and the query is skipped.
        if (entityRowId == null) {
          LookupThrottle.publish(name, () -> {
            if (!ConfigHandler.inspectSessionStore().removeIfCurrent(inspectGeneration, name)) {
              return;
            }
            // Clean up inspection mode
            ConfigHandler.lookupEntityContainer.remove(name);
            if (!Integer.valueOf(LookupSession.STANDARD_LOOKUP).equals(ConfigHandler.lookupType.get(name))) {
              ConfigHandler.lookupType.remove(name);
            }
            ConfigHandler.lookupCommand.remove(name);
          });
          Chat.sendMessage(player, Color.DARK_AQUA + "HyperProtect " + Color.WHITE + "- " + Phrase.build(Phrase.NO_DATA_LOCATION, "\0{2}"));
          return;
        }

        // The row id narrows the location lookup to this entity, and hanging is passed as false.
        List<String> result = ChestTransactionLookup.performLookup(null, statement, location, player, 1, rows, false, entityRowId, inspectGeneration);
        Chat.sendLookupComponents(player, result);
      });
    });
  }

  private static int lookupRows(Player player, Location location) {
    World world = null;

    if (location != null) {
      // Location.getWorld throws IllegalArgumentException when its world is unloaded; that case
      // falls back to the player's world, just as a null world does.
      try {
        world = location.getWorld();
      }
      catch (IllegalArgumentException throwable) {
      }
    }

    if (world == null && player != null) {
      world = player.getWorld();
    }

    int rows = Config.lookupRows(world);
    // Zero or negative settings become eight rows.
    return rows > 0 ? rows : 8;
  }
}
