package net.coreprotect.utility;

import java.util.HashMap;
import java.util.Map;

import org.bukkit.inventory.EntityEquipment;
import org.bukkit.inventory.EquipmentSlot;
import org.bukkit.inventory.ItemStack;

/**
 * Item and container snapshot helpers.
 */
public final class ItemUtils {

    private ItemUtils() {
        throw new IllegalStateException("Utility class");
    }

    /** Null, air or an amount of 0 or less. */
    public static boolean isEmptyContainerSlot(ItemStack item) {
        return item == null || BlockUtils.isAir(item.getType()) || item.getAmount() <= 0;
    }

    /** A copy of the contents with every stack cloned, so later changes to the inventory do not reach it. */
    public static ItemStack[] getContainerState(ItemStack[] contents) {
        if (contents == null) {
            return null;
        }
        ItemStack[] state = new ItemStack[contents.length];
        for (int i = 0; i < contents.length; i++) {
            state[i] = contents[i] == null ? null : contents[i].clone();
        }
        return state;
    }

    /** Slots 0 feet, 1 legs, 2 chest, 3 head, 4 main hand, 5 off hand; cloned. */
    public static ItemStack[] getArmorStandContents(EntityEquipment equipment) {
        ItemStack[] contents = new ItemStack[6];
        if (equipment == null) {
            return contents;
        }
        EquipmentSlot[] slots = { EquipmentSlot.FEET, EquipmentSlot.LEGS, EquipmentSlot.CHEST, EquipmentSlot.HEAD, EquipmentSlot.HAND,
                EquipmentSlot.OFF_HAND };
        for (int i = 0; i < slots.length; i++) {
            ItemStack item = equipment.getItem(slots[i]);
            contents[i] = item == null ? null : item.clone();
        }
        return contents;
    }

    /**
     * True when both arrays hold the same stacks slot by slot; an empty slot equals null.
     */
    public static boolean compareContainers(ItemStack[] before, ItemStack[] after) {
        if (before == null || after == null || before.length != after.length) {
            return before == after;
        }
        for (int i = 0; i < before.length; i++) {
            boolean oldEmpty = isEmptyContainerSlot(before[i]);
            boolean newEmpty = isEmptyContainerSlot(after[i]);
            if (oldEmpty != newEmpty
                    || !oldEmpty && (!before[i].isSimilar(after[i]) || before[i].getAmount() != after[i].getAmount())) {
                return false;
            }
        }
        return true;
    }

    /**
     * Puts {@code amount} of {@code item} into the snapshot as an inventory would: first onto
     * similar stacks, then into empty slots, at most {@code maxStackSize} (and the item's own limit)
     * a slot. Returns the amount that did not fit.
     */
    public static long insertIntoContainerSnapshot(ItemStack[] snapshot, ItemStack item, long amount, int maxStackSize) {
        int limit = Math.max(1, Math.min(maxStackSize, item.getMaxStackSize()));
        for (int i = 0; i < snapshot.length && amount > 0; i++) {
            ItemStack slot = snapshot[i];
            if (!isEmptyContainerSlot(slot) && slot.isSimilar(item) && slot.getAmount() < limit) {
                int added = (int) Math.min(limit - slot.getAmount(), amount);
                slot.setAmount(slot.getAmount() + added);
                amount -= added;
            }
        }
        for (int i = 0; i < snapshot.length && amount > 0; i++) {
            if (isEmptyContainerSlot(snapshot[i])) {
                ItemStack placed = item.clone();
                placed.setAmount((int) Math.min(limit, amount));
                snapshot[i] = placed;
                amount -= placed.getAmount();
            }
        }
        return amount;
    }

    /**
     * One stored item: 0 slot, 1 material key, 2 amount, 3 the item's bytes, 4 the face it sits on
     * (only when given). An empty map for an empty slot.
     */
    public static Map<Integer, Object> serializeItemStackLegacy(ItemStack item, String faceName, int slot) {
        Map<Integer, Object> result = new HashMap<>();
        if (isEmptyContainerSlot(item)) {
            return result;
        }
        result.put(0, slot);
        result.put(1, item.getType().getKey().toString());
        result.put(2, item.getAmount());
        result.put(3, item.serializeAsBytes());
        if (faceName != null) {
            result.put(4, faceName);
        }
        return result;
    }
}
