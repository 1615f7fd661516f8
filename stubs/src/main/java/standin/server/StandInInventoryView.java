// Stand-in host server: a player's view of an opened inventory above the player's own.
package standin.server;

import org.bukkit.entity.HumanEntity;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryView;
import org.bukkit.inventory.ItemStack;

public final class StandInInventoryView implements InventoryView {

    private final Inventory top;
    private final HumanEntity player;

    public StandInInventoryView(Inventory top, HumanEntity player) {
        this.top = top;
        this.player = player;
    }

    @Override
    public Inventory getTopInventory() {
        return top;
    }

    @Override
    public Inventory getBottomInventory() {
        return player.getInventory();
    }

    @Override
    public HumanEntity getPlayer() {
        return player;
    }

    @Override
    public ItemStack getItem(int slot) {
        return getInventory(slot).getItem(convertSlot(slot));
    }

    @Override
    public Inventory getInventory(int rawSlot) {
        return rawSlot < top.getSize() ? top : getBottomInventory();
    }

    /** Raw slots past the top inventory map to the player's rows 9-35, then the hotbar 0-8. */
    @Override
    public int convertSlot(int slot) {
        if (slot < top.getSize()) {
            return slot;
        }
        int bottom = slot - top.getSize();
        return bottom >= 27 ? bottom - 27 : bottom + 9;
    }

    @Override
    public void close() {
        player.closeInventory();
    }
}
