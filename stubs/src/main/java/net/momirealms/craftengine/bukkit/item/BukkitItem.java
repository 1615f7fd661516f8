// Stand-in for the CraftEngine API type of this name: only the members HyperProtect calls.
package net.momirealms.craftengine.bukkit.item;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import net.momirealms.craftengine.bukkit.api.CraftEngineItems;
import net.momirealms.craftengine.core.item.Item;
import net.momirealms.craftengine.core.util.Key;

import org.bukkit.Material;
import org.bukkit.inventory.ItemStack;

/** A Bukkit stack as a CraftEngine item. */
public final class BukkitItem extends Item {

    private final ItemStack item;

    public BukkitItem(ItemStack item) {
        this.item = item;
    }

    public ItemStack getBukkitItem() {
        return item;
    }

    @Override
    public boolean isEmpty() {
        return item == null || item.isEmpty();
    }

    /** Material, amount and custom id ("" for a vanilla item); fromBytes reads them back. */
    @Override
    public byte[] toBytes() {
        if (isEmpty()) {
            return new byte[0];
        }
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (DataOutputStream out = new DataOutputStream(bytes)) {
            Key id = CraftEngineItems.getCustomItemId(item);
            out.writeUTF(item.getType().name());
            out.writeInt(item.getAmount());
            out.writeUTF(id == null ? "" : id.asString());
        }
        catch (IOException e) {
            throw new IllegalStateException(e);
        }
        return bytes.toByteArray();
    }

    public static Item fromBytes(byte[] bytes) {
        if (bytes.length == 0) {
            return Item.empty();
        }
        try (DataInputStream in = new DataInputStream(new ByteArrayInputStream(bytes))) {
            ItemStack item = new ItemStack(Material.valueOf(in.readUTF()), in.readInt());
            String id = in.readUTF();
            if (!id.isEmpty()) {
                item.setItemMeta(new BukkitItemDefinition.CustomItemMeta(Key.of(id)));
            }
            return new BukkitItem(item);
        }
        catch (IOException e) {
            throw new IllegalArgumentException("Unreadable item data", e);
        }
    }
}
