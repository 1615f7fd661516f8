package net.coreprotect.bukkit;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.Locale;

import net.coreprotect.config.ConfigHandler;
import net.coreprotect.utility.AdapterRegistry;
import net.coreprotect.utility.MinecraftVersion;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.block.Sign;
import org.bukkit.entity.AbstractArrow;
import org.bukkit.entity.Arrow;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;

/**
 * Bukkit-level adapter. {@link #ADAPTER} is the one chosen for the running server by
 * {@link #loadAdapter()}; version classes extend this one.
 */
public class BukkitAdapter {

    public static BukkitAdapter ADAPTER;

    /**
     * Picks the adapter for {@code ConfigHandler.SERVER_VERSION}. Call after the version checks have
     * set it.
     */
    public static void loadAdapter() {
        ADAPTER = AdapterRegistry.<BukkitAdapter>builder(BukkitAdapter::new)
                .register(MinecraftVersion.parse("26.2"), () -> new Bukkit_v26_2())
                .build()
                .resolve(ConfigHandler.SERVER_VERSION);
    }

    /**
     * The public static constant of that name (an enum constant, or a constant of a class that
     * replaced an old enum), or null when there is none.
     */
    public static Object getLegacyEnumValue(Class<?> enumClass, String name) {
        try {
            Field field = enumClass.getField(name);
            return Modifier.isStatic(field.getModifiers()) && enumClass.isAssignableFrom(field.getType()) ? field.get(null) : null;
        }
        catch (ReflectiveOperationException e) {
            return null;
        }
    }

    /**
     * Gives {@code itemStack} the arrow's potion data: a tipped arrow comes back as the tipped
     * arrow item the arrow would drop, in the same amount.
     */
    public ItemStack getArrowMeta(Arrow arrow, ItemStack itemStack) {
        ItemStack item = arrow.getItem();
        if (item == null || item.getType() != Material.TIPPED_ARROW) {
            return itemStack;
        }
        item.setAmount(itemStack.getAmount());
        return item;
    }

    /**
     * The item the arrow would be picked up as.
     */
    public ItemStack getArrowItem(AbstractArrow arrow) {
        return arrow.getItem();
    }

    public void sendSignUpdate(Player player, Location location, Sign sign) {
        player.sendBlockUpdate(location, sign);
    }

    /**
     * The item of a frame entity type not mapped by the caller, or null.
     */
    public Material getFrameType(EntityType entityType) {
        return "GLOW_ITEM_FRAME".equals(entityType.name()) ? Material.getMaterial("GLOW_ITEM_FRAME") : null;
    }

    /**
     * The entity type of a stored boat: per wood ("OAK_BOAT", "BAMBOO_CHEST_RAFT"), else the single
     * BOAT/CHEST_BOAT type of older servers, else UNKNOWN. A missing variant is oak.
     */
    public EntityType resolveStoredBoatType(boolean chestBoat, String variant) {
        String wood = variant == null || variant.isBlank() ? "OAK" : variant.trim().toUpperCase(Locale.ROOT).replace("MINECRAFT:", "");
        String kind = wood.equals("BAMBOO") ? "_RAFT" : "_BOAT";
        for (String name : new String[] { wood + (chestBoat ? "_CHEST" : "") + kind, chestBoat ? "CHEST_BOAT" : "BOAT" }) {
            try {
                return EntityType.valueOf(name);
            }
            catch (IllegalArgumentException ignored) {
            }
        }
        return EntityType.UNKNOWN;
    }
}
