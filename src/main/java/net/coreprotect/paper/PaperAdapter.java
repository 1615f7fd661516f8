package net.coreprotect.paper;

import java.util.List;
import java.util.concurrent.CompletableFuture;

import net.coreprotect.config.ConfigHandler;
import net.coreprotect.utility.AdapterRegistry;
import net.coreprotect.utility.MinecraftVersion;

import org.bukkit.Chunk;
import org.bukkit.DyeColor;
import org.bukkit.Location;
import org.bukkit.Server;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.block.BlockState;
import org.bukkit.block.Sign;
import org.bukkit.block.Skull;
import org.bukkit.block.data.BlockData;
import org.bukkit.block.sign.Side;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Firework;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Player;
import org.bukkit.entity.Villager;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.inventory.MerchantRecipe;
import org.bukkit.plugin.Plugin;

/**
 * Base of the Paper adapters. {@link #ADAPTER} is the one chosen for the running server by
 * {@link #loadAdapter()}; the version classes override what changed in their version.
 */
public abstract class PaperAdapter {

    public static PaperAdapter ADAPTER;

    /**
     * Picks the adapter for {@code ConfigHandler.SERVER_VERSION}: the highest version class whose
     * minimum is reached, else PaperHandler. Call after the version checks have set it.
     */
    public static void loadAdapter() {
        ADAPTER = AdapterRegistry.<PaperAdapter>builder(PaperHandler::new)
                .register(MinecraftVersion.parse("1.21.11"), () -> new Paper_v1_21_11())
                .register(MinecraftVersion.parse("26.2"), () -> new Paper_v26_2())
                .register(MinecraftVersion.parse("26.4"), () -> new Paper_v26_4())
                .build()
                .resolve(ConfigHandler.SERVER_VERSION);
    }

    /**
     * The Bukkit-level rider: the entity the firework is attached to, or null.
     */
    public LivingEntity getFireworkRider(Firework firework) {
        return firework.getAttachedTo();
    }

    /**
     * True means front, false back, null unknown; the Bukkit level cannot tell.
     */
    public Boolean getSignInteractionSide(Sign sign, Player player) {
        return null;
    }

    /**
     * Lines 0-3 are the front, 4-7 the back; anything else is "".
     */
    public String getLine(Sign sign, int lineNumber) {
        if (lineNumber < 0 || lineNumber >= 8) {
            return "";
        }
        return sign.getSide(lineNumber < 4 ? Side.FRONT : Side.BACK).getLine(lineNumber % 4);
    }

    public boolean isCopperGolemInteracting(Entity entity) {
        return false;
    }

    /**
     * Whether {@code block} hangs on {@code parent}. At this level a block rests on the block below
     * it; version classes handle blocks that hang from above. {@code type} is unused here.
     */
    public boolean isAttached(Block parent, Block block, BlockData blockData, int type) {
        return parent.getWorld().equals(block.getWorld()) && parent.getX() == block.getX() && parent.getZ() == block.getZ()
                && parent.getY() == block.getY() - 1;
    }

    public abstract boolean isStopping(Server server);

    public abstract double getAverageTickTime(Server server);

    public abstract CompletableFuture<Boolean> teleportAsync(Entity entity, Location location);

    public abstract void prefetchChunk(World world, int chunkX, int chunkZ);

    public abstract CompletableFuture<Chunk> prefetchChunkAsync(World world, int chunkX, int chunkZ);

    public abstract InventoryHolder getHolder(Inventory inventory, boolean useSnapshot);

    public abstract BlockState getBlockState(Block block, boolean useSnapshot);

    public abstract boolean isReplaceable(Block block);

    public abstract List<Object> getVillagerReputations(Villager villager);

    public abstract boolean setVillagerReputations(Villager villager, List<?> reputationsJson);

    public abstract Object getVillagerRestocksToday(Villager villager);

    public abstract void setVillagerRestocksToday(Villager villager, Object value);

    public abstract void addMerchantRecipeMeta(MerchantRecipe recipe, List<Object> recipeMetaList);

    public abstract void setMerchantRecipeMeta(MerchantRecipe recipe, List<?> recipeMetaList);

    public abstract DyeColor getCushionColor(Entity entity);

    public abstract void setCushionColor(Entity entity, DyeColor dyeColor);

    public abstract Object getVillagerGossipDecayTime(Villager villager);

    public abstract void setVillagerGossipDecayTime(Villager villager, Object value);

    public abstract Object scheduleSyncRepeatingTask(Plugin plugin, Runnable runnable, Object plot, long delay, long period);

    public abstract void scheduleAsyncDelayedTask(Plugin plugin, Runnable runnable, long delay);

    public abstract String getSkullOwner(Skull head);

    public abstract void setSkullOwner(Skull head, String owner);

    public abstract String getSkullSkin(Skull head);

    public abstract void setSkullSkin(Skull head, String skinURL);

    public abstract boolean sendComponent(CommandSender sender, String message, String command);

    public abstract boolean sendMessage(CommandSender sender, String message);

    public abstract boolean isOwnedByCurrentRegion(Entity entity);

    public abstract boolean isOwnedByCurrentRegion(World world, int chunkX, int chunkZ);

    public abstract boolean executeEntityTask(Plugin plugin, Entity entity, Runnable task, Runnable retired);

    public abstract boolean executeEntityTask(Plugin plugin, Entity entity, Runnable task, Runnable retired, long delay);

    public abstract void scheduleSyncDelayedTask(Plugin plugin, Runnable runnable, Runnable retired, Object plot, long delay);

    public abstract boolean cancelScheduledTask(Object task);

    public abstract boolean sendLink(CommandSender sender, String prefix, String linkText, String suffix, String url);
}
