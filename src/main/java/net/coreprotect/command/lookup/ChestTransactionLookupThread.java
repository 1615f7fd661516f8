/*
 * Looks up container transactions at one location for a sender, on a worker. The constructor fixes
 * the entity row id. It is taken from the inspect session resolved for the sender's session
 * identity when that session has type 1. Otherwise it comes from the per-identity
 * lookupEntityContainer map, and it can still be null. query passes that id, the page, limit and
 * generation to the transaction lookup with a false flag, then sends the lines if the sender is
 * still connected.
 */
package net.coreprotect.command.lookup;

import java.sql.Statement;
import java.util.List;

import net.coreprotect.config.ConfigHandler;
import net.coreprotect.database.lookup.ChestTransactionLookup;
import net.coreprotect.model.lookup.InspectSessionStore;
import net.coreprotect.utility.Chat;

import org.bukkit.Location;
import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;

public class ChestTransactionLookupThread extends LookupWorker {

    private final Command command;
    private final Location location;
    private final int page;
    private final int limit;
    private final Integer entitySpawnRowId;
    private final long inspectGeneration;

    public ChestTransactionLookupThread(CommandSender player, Command command, Location location, int page, int limit) {
        // The generation is snapshotted now, not when the query runs.
        this(player, command, location, page, limit, ConfigHandler.inspectSessionStore().generation());
    }

    public ChestTransactionLookupThread(CommandSender player, Command command, Location location, int page, int limit, long inspectGeneration) {
        super(player);
        this.command = command;
        this.location = location;
        this.page = page;
        this.limit = limit;
        this.inspectGeneration = inspectGeneration;
        String identity = ConfigHandler.sessionIdentity(player);
        InspectSessionStore.InspectSession inspectSession = ConfigHandler.resolveInspectSession(identity);
        // No session, or a session of any type other than 1, yields null here.
        Integer storeEntityId = inspectSession != null && inspectSession.type() == 1 ? inspectSession.entitySpawnRowId() : null;
        // A non-null session value takes precedence over the map entry for the same identity.
        this.entitySpawnRowId = storeEntityId != null ? storeEntityId : ConfigHandler.lookupEntityContainer.get(identity);
    }

    @Override
    protected void query(Statement statement) {
        List<String> results = ChestTransactionLookup.performLookup(command.getName(), statement, location, player, page, limit, false, entitySpawnRowId, inspectGeneration);
        if (isSenderConnected()) {
            Chat.sendLookupComponents(player, results);
        }
    }

}
