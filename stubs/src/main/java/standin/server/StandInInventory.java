// Stand-in host server: an inventory of item slots with its holder, for containers, players and ender chests.
package standin.server;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.function.Supplier;

import org.bukkit.Location;
import org.bukkit.block.Furnace;
import org.bukkit.entity.HumanEntity;
import org.bukkit.event.inventory.InventoryType;
import org.bukkit.inventory.FurnaceInventory;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.PlayerInventory;

public class StandInInventory implements Inventory {

    private final InventoryType type;
    private final ItemStack[] slots;
    private final Supplier<? extends InventoryHolder> holder;
    private final Supplier<Location> location;

    public StandInInventory(InventoryType type, int size, Supplier<? extends InventoryHolder> holder, Supplier<Location> location) {
        this.type = type;
        this.slots = new ItemStack[size];
        this.holder = holder;
        this.location = location;
    }

    @Override
    public int getSize() {
        return slots.length;
    }

    @Override
    public int getMaxStackSize() {
        return 99;
    }

    @Override
    public ItemStack getItem(int index) {
        return slots[index];
    }

    @Override
    public void setItem(int index, ItemStack item) {
        slots[index] = item == null || item.isEmpty() ? null : item;
    }

    @Override
    public HashMap<Integer, ItemStack> addItem(ItemStack... items) {
        HashMap<Integer, ItemStack> leftover = new HashMap<>();
        int storage = getStorageContents().length;
        for (int i = 0; i < items.length; i++) {
            ItemStack item = items[i].clone();
            int limit = Math.min(getMaxStackSize(), item.getMaxStackSize());
            for (int pass = 0; pass < 2 && item.getAmount() > 0; pass++) {
                for (int slot = 0; slot < storage && item.getAmount() > 0; slot++) {
                    ItemStack current = slots[slot];
                    if (pass == 0 ? current != null && current.isSimilar(item) && current.getAmount() < limit : current == null) {
                        int had = current == null ? 0 : current.getAmount();
                        int moved = Math.min(limit - had, item.getAmount());
                        ItemStack stack = current == null ? item.clone() : current;
                        stack.setAmount(had + moved);
                        slots[slot] = stack;
                        item.setAmount(item.getAmount() - moved);
                    }
                }
            }
            if (item.getAmount() > 0) {
                leftover.put(i, item);
            }
        }
        return leftover;
    }

    @Override
    public ItemStack[] getContents() {
        return Arrays.copyOf(slots, slots.length);
    }

    @Override
    public void setContents(ItemStack[] items) {
        for (int i = 0; i < slots.length; i++) {
            setItem(i, i < items.length ? items[i] : null);
        }
    }

    @Override
    public ItemStack[] getStorageContents() {
        return getContents();
    }

    @Override
    public void clear() {
        Arrays.fill(slots, null);
    }

    @Override
    public InventoryType getType() {
        return type;
    }

    @Override
    public InventoryHolder getHolder() {
        return holder == null ? null : holder.get();
    }

    /**
     * The flag is ignored here: the live holder is returned even when a snapshot is asked for,
     * unlike Paper.
     */
    @Override
    public InventoryHolder getHolder(boolean useSnapshot) {
        return getHolder();
    }

    @Override
    public Location getLocation() {
        return location == null ? null : location.get();
    }

    @Override
    public Iterator<ItemStack> iterator() {
        return Arrays.asList(getContents()).iterator();
    }

    /** A player's inventory: 36 storage slots (0-8 the hotbar), then boots, leggings, chestplate, helmet and the off hand. */
    static final class Player extends StandInInventory implements PlayerInventory {

        private final HumanEntity owner;

        Player(HumanEntity owner) {
            super(InventoryType.PLAYER, 41, () -> owner, owner::getLocation);
            this.owner = owner;
        }

        @Override
        public ItemStack[] getStorageContents() {
            return Arrays.copyOf(getContents(), 36);
        }

        @Override
        public int getMaxStackSize() {
            return 99;
        }

        @Override
        public ItemStack getItemInMainHand() {
            ItemStack item = getItem(getHeldItemSlot());
            return item == null ? new ItemStack(org.bukkit.Material.AIR, 0) : item;
        }

        @Override
        public void setItemInMainHand(ItemStack item) {
            setItem(getHeldItemSlot(), item);
        }

        @Override
        public ItemStack getItemInOffHand() {
            ItemStack item = getItem(40);
            return item == null ? new ItemStack(org.bukkit.Material.AIR, 0) : item;
        }

        /**
         * Fixed at slot 0 in this stub, so the main hand is always hotbar slot 0; on a server this
         * follows the slot the player has selected.
         */
        @Override
        public int getHeldItemSlot() {
            return 0;
        }

        @Override
        public HumanEntity getHolder() {
            return owner;
        }
    }

    /** A furnace's inventory: smelting, fuel, result. */
    static final class FurnaceLike extends StandInInventory implements FurnaceInventory {

        FurnaceLike(InventoryType type, Supplier<Furnace> holder, Supplier<Location> location) {
            super(type, 3, holder, location);
        }

        @Override
        public Furnace getHolder() {
            return (Furnace) super.getHolder();
        }
    }
}
