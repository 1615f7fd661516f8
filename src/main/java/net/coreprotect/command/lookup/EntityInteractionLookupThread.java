/*
 * Looks up entity interactions for a sender, on a worker. The constructor chooses the entity row
 * id. It uses the inspect session resolved for the sender's identity when that session has type 9,
 * and otherwise falls back to the lookupEntityInteraction map. query runs the interaction lookup
 * with that id, the page, limit and generation, then sends the resulting lines only if the sender
 * is still connected.
 */
package net.coreprotect.command.lookup;

import java.sql.Statement;
import java.util.List;

import net.coreprotect.config.ConfigHandler;
import net.coreprotect.database.lookup.EntityInteractionLookup;
import net.coreprotect.model.lookup.InspectSessionStore;
import net.coreprotect.utility.Chat;

import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;

public final class EntityInteractionLookupThread extends LookupWorker {

    private final Command command;
    private final int page;
    private final int limit;
    private final Integer entitySpawnRowId;
    private final long inspectGeneration;

    public EntityInteractionLookupThread(CommandSender player, Command command, int page, int limit) {
        // Captures the store's current generation at construction time.
        this(player, command, page, limit, ConfigHandler.inspectSessionStore().generation());
    }

    public EntityInteractionLookupThread(CommandSender player, Command command, int page, int limit, long inspectGeneration) {
        super(player);
        this.command = command;
        this.page = page;
        this.limit = limit;
        this.inspectGeneration = inspectGeneration;
        String identity = ConfigHandler.sessionIdentity(player);
        InspectSessionStore.InspectSession inspectSession = ConfigHandler.resolveInspectSession(identity);
        // Only a type 9 session supplies the id; any other session, or none, gives null.
        Integer storeEntityId = inspectSession != null && inspectSession.type() == 9 ? inspectSession.entitySpawnRowId() : null;
        // Falls back to the map entry, which can also be null.
        this.entitySpawnRowId = storeEntityId != null ? storeEntityId : ConfigHandler.lookupEntityInteraction.get(identity);
    }

    @Override
    protected void query(Statement statement) {
        // The argument after entitySpawnRowId is always null from this worker.
        List<String> results = EntityInteractionLookup.performLookup(command.getName(), statement, player, page, limit, entitySpawnRowId, null, inspectGeneration);
        if (isSenderConnected()) {
            Chat.sendLookupComponents(player, results);
        }
    }
}
