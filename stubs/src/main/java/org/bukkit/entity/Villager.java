// Stand-in for the Paper API type of this name: only the members HyperProtect calls.
package org.bukkit.entity;

import java.util.Map;
import java.util.UUID;

import com.destroystokyo.paper.entity.villager.Reputation;

public interface Villager extends Mob {

    Map<UUID, Reputation> getReputations();

    void setReputations(Map<UUID, Reputation> reputations);

    int getRestocksToday();

    void setRestocksToday(int restocksToday);
}
