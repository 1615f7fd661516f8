package net.coreprotect.listener.entity;

import java.util.ArrayList;
import java.util.List;

import net.coreprotect.consumer.Queue;
import net.coreprotect.paper.PaperAdapter;
import net.coreprotect.utility.EntityUtils;

import org.bukkit.entity.Entity;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Player;
import org.bukkit.entity.Villager;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.entity.EntityDeathEvent;

/**
 * Logs a mob's death when a player killed it, or when the attribution of {@link EntityUtils}
 * names its killer (e.g. a tamed wolf's owner, "#tnt"). The kill row keeps the entity's UUID, which
 * links it to the entity's spawn record, and for a villager its reputations, restocks and gossip
 * decay.
 */
public final class EntityDeathListener implements Listener {

    @EventHandler(priority = EventPriority.MONITOR)
    protected void onEntityDeath(EntityDeathEvent event) {
        LivingEntity entity = event.getEntity();
        if (entity instanceof Player) {
            return;
        }
        String user = null;
        if (entity.getKiller() != null) {
            user = entity.getKiller().getName();
        }
        else {
            Entity damager = EntityUtils.getDamager(entity.getLastDamageCause());
            if (damager != null && damager != entity) {
                user = EntityUtils.getBreakUser(damager, null);
            }
        }
        if (user == null || user.isEmpty()) {
            return;
        }

        List<Object> data = new ArrayList<>();
        data.add(entity.getUniqueId());
        if (entity instanceof Villager villager && PaperAdapter.ADAPTER != null) {
            data.add(PaperAdapter.ADAPTER.getVillagerReputations(villager));
            data.add(PaperAdapter.ADAPTER.getVillagerRestocksToday(villager));
            data.add(PaperAdapter.ADAPTER.getVillagerGossipDecayTime(villager));
        }
        Queue.queueEntityKill(user, entity.getLocation(), data, entity.getType());
    }
}
