/*
 * Runs a lookup for one block position on a worker and sends the formatted result to the sender.
 * It is built either from a live block and its state or from a stored world id and x/y/z.
 * coordinateOnly records which form was used, and the fields of the other form are left null or
 * zero. In query, type 8 selects sign messages, type 7 selects interactions, and any other type
 * selects block history, each for the requested page and limit. The inspect generation is
 * forwarded to every lookup call.
 */
package net.coreprotect.command.lookup;

import java.sql.Statement;
import java.util.List;

import net.coreprotect.config.ConfigHandler;
import net.coreprotect.database.lookup.BlockLookup;
import net.coreprotect.database.lookup.InteractionLookup;
import net.coreprotect.database.lookup.SignMessageLookup;
import net.coreprotect.utility.Chat;
import net.coreprotect.utility.WorldUtils;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.block.BlockState;
import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;

public class BlockLookupThread extends LookupWorker {

    private final Command command;
    private final Block block;
    private final BlockState blockState;
    private final int worldId;
    private final int x;
    private final int y;
    private final int z;
    /**
     * True only from the world-id constructors; query uses it to choose the coordinate lookups
     * over the ones that take block or blockState.
     */
    private final boolean coordinateOnly;
    private final int page;
    private final int limit;
    private final int type;
    /**
     * May be null; only the block-history lookups receive it, while the sign and interaction
     * lookups do not.
     */
    private final Integer entitySpawnRowId;
    /**
     * Snapshot of the inspect session store generation, taken when the worker is built rather than
     * when query later runs.
     */
    private final long inspectGeneration;

    public BlockLookupThread(CommandSender player, Command command, Block block, BlockState blockState, int page, int limit, int type, Integer entitySpawnRowId) {
        // Reads the current generation at construction, so a lookup that waits in the queue still
        // carries the generation that was in force when it was created.
        this(player, command, block, blockState, page, limit, type, entitySpawnRowId, ConfigHandler.inspectSessionStore().generation());
    }

    public BlockLookupThread(CommandSender player, Command command, Block block, BlockState blockState, int page, int limit, int type, Integer entitySpawnRowId, long inspectGeneration) {
        super(player);
        this.command = command;
        this.block = block;
        this.blockState = blockState;
        // Coordinates are zeroed because this form works from block and blockState instead.
        this.worldId = 0;
        this.x = 0;
        this.y = 0;
        this.z = 0;
        this.coordinateOnly = false;
        this.page = page;
        this.limit = limit;
        this.type = type;
        this.entitySpawnRowId = entitySpawnRowId;
        this.inspectGeneration = inspectGeneration;
    }

    public BlockLookupThread(CommandSender player, Command command, int worldId, int x, int y, int z, int page, int limit, int type, Integer entitySpawnRowId) {
        this(player, command, worldId, x, y, z, page, limit, type, entitySpawnRowId, ConfigHandler.inspectSessionStore().generation());
    }

    public BlockLookupThread(CommandSender player, Command command, int worldId, int x, int y, int z, int page, int limit, int type, Integer entitySpawnRowId, long inspectGeneration) {
        super(player);
        this.command = command;
        // Block and state are null in this form; coordinateOnly keeps query out of the branches
        // that would dereference them.
        this.block = null;
        this.blockState = null;
        this.worldId = worldId;
        this.x = x;
        this.y = y;
        this.z = z;
        this.coordinateOnly = true;
        this.page = page;
        this.limit = limit;
        this.type = type;
        this.entitySpawnRowId = entitySpawnRowId;
        this.inspectGeneration = inspectGeneration;
    }

    @Override
    protected void query(Statement statement) {
        // type 8: sign message lookup
        if (type == 8) {
            Location signLocation;
            if (coordinateOnly) {
                // Resolves the world by name from the stored id. If there is no server or the
                // world is not loaded, signLocation ends up null and is passed to the sign lookup
                // as is.
                World world = Bukkit.getServer() != null ? Bukkit.getServer().getWorld(WorldUtils.getWorldName(worldId)) : null;
                signLocation = world != null ? new Location(world, x, y, z) : null;
            }
            else {
                signLocation = blockState != null ? blockState.getLocation() : null;
            }
            List<String> results = SignMessageLookup.performLookup(command.getName(), statement, signLocation, player, page, limit, inspectGeneration);
            // The sender may have left while the query ran; the results are then dropped without
            // being sent.
            if (isSenderConnected()) {
                Chat.sendSignLookupComponents(player, results);
            }
        }
        else if (coordinateOnly) {
            // The interaction coordinate lookup takes no entity row id. The block coordinate
            // lookup gets a null in the slot after z and also receives entitySpawnRowId.
            String result = type == 7 ? InteractionLookup.performCoordinateLookup(command.getName(), statement, worldId, x, y, z, player, 0, page, limit, inspectGeneration) : BlockLookup.performCoordinateLookup(command.getName(), statement, worldId, x, y, z, null, player, 0, page, limit, entitySpawnRowId, inspectGeneration);
            if (isSenderConnected()) {
                Chat.sendLookupComponents(player, result);
            }
        }
        else {
            // The interaction lookup uses the live Block, while the block-history lookup uses the
            // BlockState captured when the worker was created.
            String result = type == 7 ? InteractionLookup.performLookup(command.getName(), statement, block, player, 0, page, limit, inspectGeneration) : BlockLookup.performLookup(command.getName(), statement, blockState, player, 0, page, limit, entitySpawnRowId, inspectGeneration);
            if (isSenderConnected()) {
                Chat.sendLookupComponents(player, result);
            }
        }
    }

}
