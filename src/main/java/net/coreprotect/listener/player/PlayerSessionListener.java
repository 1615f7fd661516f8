package net.coreprotect.listener.player;

import net.coreprotect.command.CommandThrottle;
import net.coreprotect.config.ConfigHandler;
import net.coreprotect.consumer.Queue;
import net.coreprotect.services.UpdateCheckService;

import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerQuitEvent;

/**
 * Logs logins and logouts (session rows), and drops what was kept for a player's connection when
 * the player leaves: command throttles, the saved rollback, update alerts and inspect mode.
 */
public final class PlayerSessionListener implements Listener {

    @EventHandler(priority = EventPriority.MONITOR)
    protected void onPlayerJoin(PlayerJoinEvent event) {
        Queue.queuePlayerSession(event.getPlayer(), 1);
    }

    @EventHandler(priority = EventPriority.MONITOR)
    protected void onPlayerQuit(PlayerQuitEvent event) {
        Player player = event.getPlayer();
        Queue.queuePlayerSession(player, 0);
        ContainerCapture.finishEnderChest(player);
        CommandThrottle.clearConnection(player);
        ConfigHandler.savedRollbackStore.clearConnection(player, ConfigHandler.savedRollbackMirror);
        UpdateCheckService.clearConnection(player);
        ConfigHandler.inspecting.remove(player.getName());
    }
}
