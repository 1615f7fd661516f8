package net.coreprotect.model.entity;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/**
 * One villager's reputation towards one player, in the stored shape
 * {@code [uuidString, [[typeName, amount], ...]]}.
 */
public record VillagerReputationData(UUID uuid, List<Value> values) {

    public record Value(String type, int amount) {
    }

    /**
     * Null when the entry has not that shape or its UUID is invalid; a malformed value pair is
     * skipped.
     */
    public static VillagerReputationData parse(Object entry) {
        if (!(entry instanceof List<?> list) || list.size() < 2 || !(list.get(1) instanceof List<?> pairs)) {
            return null;
        }
        UUID uuid;
        try {
            uuid = UUID.fromString(String.valueOf(list.get(0)));
        }
        catch (IllegalArgumentException e) {
            return null;
        }
        List<Value> values = new ArrayList<>();
        for (Object pair : pairs) {
            if (pair instanceof List<?> value && value.size() >= 2 && value.get(0) != null && value.get(1) instanceof Number amount) {
                values.add(new Value(String.valueOf(value.get(0)), amount.intValue()));
            }
        }
        return new VillagerReputationData(uuid, List.copyOf(values));
    }
}
