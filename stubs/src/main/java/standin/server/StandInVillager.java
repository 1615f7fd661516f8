// Stand-in host server: a villager, with the reputations, restocks and gossip decay time a Paper villager keeps.
package standin.server;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import com.destroystokyo.paper.entity.villager.Reputation;

import org.bukkit.Location;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.Villager;

public class StandInVillager extends StandInEntity implements Villager {

    private Map<UUID, Reputation> reputations = new HashMap<>();
    private int restocksToday;
    private long gossipDecayTime;

    public StandInVillager(StandInServer server, UUID uuid, Location location) {
        super(server, "Villager", uuid, EntityType.VILLAGER, location);
    }

    @Override
    public Map<UUID, Reputation> getReputations() {
        return new HashMap<>(reputations);
    }

    @Override
    public void setReputations(Map<UUID, Reputation> reputations) {
        this.reputations = new HashMap<>(reputations);
    }

    @Override
    public int getRestocksToday() {
        return restocksToday;
    }

    @Override
    public void setRestocksToday(int restocksToday) {
        this.restocksToday = restocksToday;
    }

    /** Paper's own method, which HyperProtect reaches by reflection. */
    public long getGossipDecayTime() {
        return gossipDecayTime;
    }

    public void setGossipDecayTime(long gossipDecayTime) {
        this.gossipDecayTime = gossipDecayTime;
    }
}
