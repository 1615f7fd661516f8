// Stand-in for the Paper API type of this name: only the members HyperProtect calls.
package com.destroystokyo.paper.entity.villager;

import java.util.EnumMap;
import java.util.Map;

public final class Reputation {

    private final Map<ReputationType, Integer> reputation;

    public Reputation() {
        this(new EnumMap<>(ReputationType.class));
    }

    public Reputation(Map<ReputationType, Integer> reputation) {
        this.reputation = reputation;
    }

    public int getReputation(ReputationType type) {
        // A null type gives 0 here with the default map, where Paper rejects null.
        return reputation.getOrDefault(type, 0);
    }

    public void setReputation(ReputationType type, int value) {
        reputation.put(type, value);
    }

    public boolean hasReputationSet(ReputationType type) {
        return reputation.containsKey(type);
    }
}
