/*
 * Implements the server adapter on Paper by calling Paper and Folia APIs directly, and reaches a
 * few entity and villager members through reflection. Villager reputations and merchant recipe
 * flags are flattened into plain lists for storage and read back from the same shapes. Skull and
 * sign helpers translate between profiles, skin URLs and section-coded text. Tasks go to the
 * region, entity, global or async scheduler depending on whether the target is a Location, an
 * Entity or neither. Adventure chat and sign reading share one volatile flag; the first linkage
 * error clears it, and from then on those methods fall back or return false.
 */
package net.coreprotect.paper;

import com.destroystokyo.paper.entity.villager.Reputation;
import com.destroystokyo.paper.entity.villager.ReputationType;
import com.destroystokyo.paper.profile.PlayerProfile;

import io.papermc.paper.threadedregions.scheduler.ScheduledTask;

import java.lang.reflect.Method;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.logging.Level;
import java.util.logging.Logger;

import net.coreprotect.bukkit.BukkitAdapter;
import net.coreprotect.config.Config;
import net.coreprotect.config.ConfigHandler;
import net.coreprotect.model.entity.VillagerReputationData;
import net.coreprotect.utility.AdapterMethods;
import net.coreprotect.utility.Color;
import net.coreprotect.utility.ErrorReporter;
import net.coreprotect.utility.SkullProfileUtils;
import net.kyori.adventure.text.serializer.legacy.LegacyComponentSerializer;

import org.bukkit.Bukkit;
import org.bukkit.Chunk;
import org.bukkit.DyeColor;
import org.bukkit.Location;
import org.bukkit.Server;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.block.BlockState;
import org.bukkit.block.Sign;
import org.bukkit.block.Skull;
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
import org.bukkit.profile.PlayerTextures;

public class PaperHandler extends PaperAdapter {

    /**
     * Assigned to Color.DARK_AQUA by the constructor, which changes that static for all code that
     * reads it once this handler is built.
     */
    private static final String HEX_DARK_AQUA = "\u00a7x\u00a73\u00a71\u00a7b\u00a70\u00a7e\u00a78";

    /**
     * Set once the sign method is found missing, so later calls skip the try and the error it
     * throws.
     */
    private volatile boolean missingSignInteractableSide;

    /**
     * Falls back to the boosted entity when the base adapter finds no rider.
     */
    @Override
    public LivingEntity getFireworkRider(Firework firework) {
        LivingEntity legacy = super.getFireworkRider(firework);
        if (legacy != null) {
            return legacy;
        }
        return firework.getBoostedEntity();
    }

    @Override
    public boolean isStopping(Server server) {
        return server.isStopping();
    }

    /**
     * Returns -1 when the server does not support tick time reporting.
     */
    @Override
    public double getAverageTickTime(Server server) {
        try {
            return server.getAverageTickTime();
        }
        catch (UnsupportedOperationException ignored) {
            return -1.0;
        }
    }

    @Override
    public CompletableFuture<Boolean> teleportAsync(Entity entity, Location location) {
        return entity.teleportAsync(location);
    }

    @Override
    public void prefetchChunk(World world, int chunkX, int chunkZ) {
        // The future is discarded; this only starts a background load for chunks that are not yet
        // loaded.
        if (!world.isChunkLoaded(chunkX, chunkZ)) {
            world.getChunkAtAsync(chunkX, chunkZ);
        }
    }

    @Override
    public CompletableFuture<Chunk> prefetchChunkAsync(World world, int chunkX, int chunkZ) {
        // A chunk that is already loaded is wrapped in a completed future, so callers get one
        // return type without an async round trip.
        if (world.isChunkLoaded(chunkX, chunkZ)) {
            return CompletableFuture.completedFuture(world.getChunkAt(chunkX, chunkZ));
        }

        return world.getChunkAtAsync(chunkX, chunkZ);
    }

    @Override
    public InventoryHolder getHolder(Inventory inventory, boolean useSnapshot) {
        return inventory.getHolder(useSnapshot);
    }

    @Override
    public BlockState getBlockState(Block block, boolean useSnapshot) {
        return block.getState(useSnapshot);
    }

    @Override
    public boolean isReplaceable(Block block) {
        return block != null && block.isReplaceable();
    }

    @Override
    public List<Object> getVillagerReputations(Villager villager) {
        // Each element is a two-item list of the UUID string and a list of [typeName, amount]
        // pairs, for example ["uuid", [["MAJOR_POSITIVE", 20]]].
        List<Object> reputationsJson = new ArrayList<>();

        for (Map.Entry<UUID, Reputation> entry : villager.getReputations().entrySet()) {
            // Entries with a null UUID or reputation are skipped rather than written as partial
            // records.
            if (entry.getKey() == null || entry.getValue() == null) {
                continue;
            }

            List<Object> values = new ArrayList<>();
            for (ReputationType type : ReputationType.values()) {
                if (entry.getValue().hasReputationSet(type)) {
                    values.add(List.of(type.name(), entry.getValue().getReputation(type)));
                }
            }

            // UUIDs whose reputation has no type set are omitted, so a villager with only blank
            // reputations yields an empty list.
            if (!values.isEmpty()) {
                reputationsJson.add(List.of(entry.getKey().toString(), values));
            }
        }

        return reputationsJson;
    }

    @Override
    public boolean setVillagerReputations(Villager villager, List<?> reputationsJson) {
        // The map is built from scratch and handed to setReputations as a whole, so the villager
        // receives only the entries parsed here; an empty input list passes an empty map.
        Map<UUID, Reputation> reputations = new HashMap<>();

        for (Object reputationObject : reputationsJson) {
            VillagerReputationData reputationData = VillagerReputationData.parse(reputationObject);
            // Entries that VillagerReputationData cannot parse are skipped instead of failing the
            // whole restore.
            if (reputationData == null) {
                continue;
            }

            Reputation reputation = new Reputation();

            for (VillagerReputationData.Value value : reputationData.values()) {
                // Type names are resolved through the legacy enum lookup; names it cannot resolve
                // are dropped.
                ReputationType type = (ReputationType) BukkitAdapter.getLegacyEnumValue(ReputationType.class, value.type());
                if (type != null) {
                    reputation.setReputation(type, value.amount());
                }
            }

            // A UUID that appears twice keeps only its last entry, because HashMap.put replaces
            // the earlier one.
            reputations.put(reputationData.uuid(), reputation);
        }

        villager.setReputations(reputations);

        return true;
    }

    @Override
    public Object getVillagerRestocksToday(Villager villager) {
        return villager.getRestocksToday();
    }

    @Override
    public void setVillagerRestocksToday(Villager villager, Object value) {
        // Null and non-numeric values leave the count unchanged; a Number is narrowed to int.
        if (value instanceof Number) {
            villager.setRestocksToday(((Number) value).intValue());
        }
    }

    @Override
    public void addMerchantRecipeMeta(MerchantRecipe recipe, List<Object> recipeMetaList) {
        // Appends the ignore-discounts flag at the end of the list the caller is building;
        // setMerchantRecipeMeta reads it back from index 7 or 8.
        recipeMetaList.add(recipe.shouldIgnoreDiscounts());
    }

    @Override
    public void setMerchantRecipeMeta(MerchantRecipe recipe, List<?> recipeMetaList) {
        // Lists of seven or fewer elements carry no flag, so the recipe is left unchanged.
        if (recipeMetaList.size() <= 7) {
            return;
        }

        // Index 8 wins only when it exists and holds a Boolean: a size-8 list reads index 7, and a
        // size-9 list with a Boolean at index 8 reads index 8.
        Object value = recipeMetaList.size() > 8 && recipeMetaList.get(8) instanceof Boolean ? recipeMetaList.get(8) : recipeMetaList.get(7);
        if (value instanceof Boolean) {
            recipe.setIgnoreDiscounts((Boolean) value);
        }
    }

    @Override
    public Boolean getSignInteractionSide(Sign sign, Player player) {
        // The base adapter answers first; this path is only tried when it returns null.
        Boolean side = super.getSignInteractionSide(sign, player);
        if (side != null) {
            return side;
        }

        if (missingSignInteractableSide) {
            return null;
        }

        Side interactableSide;
        try {
            interactableSide = sign.getInteractableSideFor(player);
        }
        catch (NoSuchMethodError exception) {
            // Once the method is missing on this server it stays missing, so the flag makes every
            // later call return null immediately.
            missingSignInteractableSide = true;
            return null;
        }

        // TRUE means the front side and FALSE the back side; null means the server did not name a
        // side.
        return interactableSide == null ? null : interactableSide == Side.FRONT;
    }

    @Override
    public DyeColor getCushionColor(Entity entity) {
        try {
            // Walks handle, then color, then numeric id through no-argument reflective calls; the
            // id is read as wool data to map it to a Bukkit DyeColor.
            Object entityHandle = AdapterMethods.invokeNoArguments(entity, "getHandle");
            Object dyeColor = AdapterMethods.invokeNoArguments(entityHandle, "getColor");
            Object colorId = AdapterMethods.invokeNoArguments(dyeColor, "getId");

            if (colorId instanceof Number) {
                return DyeColor.getByWoolData(((Number) colorId).byteValue());
            }
        }
        catch (ReflectiveOperationException | LinkageError e) {
            // Reflection or linkage failures are reported and the method returns null, as it also
            // does when the id is not a Number.
            ErrorReporter.report(e);
        }

        return null;
    }

    @Override
    public void setCushionColor(Entity entity, DyeColor dyeColor) {
        // A null color is a no-op rather than a reset.
        if (dyeColor == null) {
            return;
        }

        try {
            Object entityHandle = AdapterMethods.invokeNoArguments(entity, "getHandle");
            if (entityHandle == null) {
                return;
            }

            Method getColor = AdapterMethods.find(entityHandle.getClass(), "getColor");
            if (getColor == null) {
                return;
            }

            // The color type is taken from getColor's return type, so byId and setColor are looked
            // up against whatever class this server uses.
            Class<?> colorClass = getColor.getReturnType();
            Method colorById = AdapterMethods.find(colorClass, "byId", int.class);
            Method setColor = AdapterMethods.find(entityHandle.getClass(), "setColor", colorClass);
            if (colorById == null || setColor == null) {
                return;
            }

            // byId is invoked with a null receiver, so only a static method works here; the wool
            // data byte is widened to int to match its parameter.
            Object color = colorById.invoke(null, (int) dyeColor.getWoolData());
            if (color != null) {
                setColor.invoke(entityHandle, color);
            }
        }
        catch (ReflectiveOperationException | LinkageError e) {
            ErrorReporter.report(e);
        }
    }

    @Override
    public Object getVillagerGossipDecayTime(Villager villager) {
        try {
            // Returns null when the method cannot be called, so callers cannot tell a missing
            // method from a null result.
            return AdapterMethods.invokeNoArguments(villager, "getGossipDecayTime");
        }
        catch (ReflectiveOperationException | LinkageError ignored) {
            return null;
        }
    }

    @Override
    public void setVillagerGossipDecayTime(Villager villager, Object value) {
        if (value instanceof Number) {
            try {
                // Failures are swallowed silently, unlike the cushion color setter, which reports
                // them.
                Method setGossipDecayTime = AdapterMethods.find(villager.getClass(), "setGossipDecayTime", long.class);
                if (setGossipDecayTime != null) {
                    setGossipDecayTime.invoke(villager, ((Number) value).longValue());
                }
            }
            catch (ReflectiveOperationException | LinkageError ignored) {
            }
        }
    }

    @Override
    public Object scheduleSyncRepeatingTask(Plugin plugin, Runnable runnable, Object plot, long delay, long period) {
        // Delay and period are raised to at least one tick, so a delay of 0 and period of 20
        // become 1 and 20.
        long safeDelay = Math.max(1L, delay);
        long safePeriod = Math.max(1L, period);

        if (plot instanceof Location) {
            // The returned ScheduledTask is what cancelScheduledTask later accepts.
            return plugin.getServer().getRegionScheduler().runAtFixedRate(plugin, ((Location) plot), value -> runnable.run(), safeDelay, safePeriod);
        }
        else if (plot instanceof Entity) {
            // The retired callback is null, so nothing runs if the entity is removed before or
            // between runs.
            return ((Entity) plot).getScheduler().runAtFixedRate(plugin, value -> runnable.run(), null, safeDelay, safePeriod);
        }
        else {
            return plugin.getServer().getGlobalRegionScheduler().runAtFixedRate(plugin, value -> runnable.run(), safeDelay, safePeriod);
        }
    }

    @Override
    public void scheduleAsyncDelayedTask(Plugin plugin, Runnable runnable, long delay) {
        // Zero or negative delays run at once instead of being passed to runDelayed.
        if (delay <= 0) {
            plugin.getServer().getAsyncScheduler().runNow(plugin, value -> runnable.run());
        }
        else {
            // The delay is in ticks and converted at 50 ms per tick, so 20 ticks becomes 1000 ms.
            plugin.getServer().getAsyncScheduler().runDelayed(plugin, value -> runnable.run(), delay * 50L, TimeUnit.MILLISECONDS);
        }
    }

    @Override
    public String getLine(Sign sign, int lineNumber) {
        // Indexes 0 to 3 map to the front and 4 to 7 to the back; anything outside 0 to 7 returns
        // an empty string.
        if (lineNumber < 0 || lineNumber >= 8) {
            return "";
        }

        if (!this.supportsAdventure) {
            return super.getLine(sign, lineNumber);
        }

        try {
            if (lineNumber < 4) {
                return LegacyComponentSerializer.legacySection().serialize(sign.getSide(Side.FRONT).line(lineNumber));
            }

            return LegacyComponentSerializer.legacySection().serialize(sign.getSide(Side.BACK).line(lineNumber - 4));
        }
        catch (LinkageError error) {
            // A linkage error turns off Adventure for every later call and answers this one
            // through the base adapter.
            disableAdventure(error);
            return super.getLine(sign, lineNumber);
        }
    }

    @Override
    public String getSkullOwner(Skull head) {
        PlayerProfile profile = head.getPlayerProfile();
        if (profile == null) {
            return null;
        }

        String owner = profile.getName();

        // A UUID, when present, replaces the name, so truncation only applies to profiles that
        // have a name alone.
        if (profile.getId() != null) {
            owner = profile.getId().toString();
        }
        else if (Config.getGlobal().MYSQL && owner != null && owner.length() > 255) {
            // Under MySQL, names longer than 255 characters are cut to their first 255.
            return owner.substring(0, 255);
        }

        return owner;
    }

    @Override
    public void setSkullOwner(Skull head, String owner) {
        UUID ownerUuid = SkullProfileUtils.parseOwnerUuid(owner);
        // Input is tried as a UUID first; if it is neither a UUID nor a valid owner name, the
        // skull is left untouched.
        if (ownerUuid == null && !SkullProfileUtils.isOwnerName(owner)) {
            return;
        }

        try {
            PlayerProfile profile = ownerUuid == null ? Bukkit.createProfile(owner) : Bukkit.createProfile(ownerUuid);
            head.setPlayerProfile(profile);
        }
        catch (IllegalArgumentException ignored) {
        }
    }

    @Override
    public String getSkullSkin(Skull head) {
        PlayerProfile playerProfile = head.getPlayerProfile();
        if (playerProfile == null) {
            return null;
        }

        URL skin = playerProfile.getTextures().getSkin();

        return skin == null ? null : skin.toString();
    }

    @Override
    public void setSkullSkin(Skull head, String skinURL) {
        try {
            URL url = SkullProfileUtils.getSkinUrl(skinURL);
            if (url == null) {
                return;
            }

            PlayerProfile playerProfile = head.getPlayerProfile();
            if (playerProfile == null) {
                // A skull without a profile gets one with a random UUID, so the texture has an
                // owner to attach to.
                playerProfile = Bukkit.createProfile(UUID.randomUUID());
            }

            PlayerTextures playerTextures = playerProfile.getTextures();

            playerTextures.setSkin(url);

            // The edited textures are set back on the profile, and the profile on the head, so the
            // change is applied to the skull.
            playerProfile.setTextures(playerTextures);
            head.setPlayerProfile(playerProfile);
        }
        catch (Exception e) {
            ErrorReporter.report(e);
        }
    }

    public PaperHandler() {
        Color.DARK_AQUA = HEX_DARK_AQUA;
    }

    /**
     * Cleared when the Adventure chat API fails to link.
     */
    private volatile boolean supportsAdventure = true;
    /**
     * Ensures the fallback warning is logged at most once, even if several threads hit linkage
     * errors together.
     */
    private final AtomicBoolean loggedAdventureFallback = new AtomicBoolean(false);

    boolean isAdventureSupported() {
        return this.supportsAdventure;
    }

    private void disableAdventure(LinkageError error) {
        this.supportsAdventure = false;
        // compareAndSet lets only the first caller log, while each caller still clears the support
        // flag.
        if (this.loggedAdventureFallback.compareAndSet(false, true)) {
            String message = "[HyperProtect] Adventure component API linkage error ("
                + error.getClass().getSimpleName()
                + (error.getMessage() == null ? "" : ": " + error.getMessage())
                + "); falling back to plain legacy chat formatting.";

            // Uses the Bukkit logger when a server exists and a class-named JDK logger otherwise.
            if (Bukkit.getServer() != null) {
                Bukkit.getLogger().log(Level.WARNING, message, error);
            }
            else {
                Logger.getLogger(PaperHandler.class.getName()).log(Level.WARNING, message, error);
            }
        }
    }

    @Override
    public boolean sendComponent(CommandSender sender, String message, String command) {
        // False is returned without sending when Adventure is off or either argument is null.
        if (!this.supportsAdventure || sender == null || message == null) {
            return false;
        }

        try {
            return PaperComponentChat.sendComponent(sender, message, command);
        }
        catch (LinkageError e) {
            // The first linkage error disables Adventure for this instance, so later calls return
            // false at the guard.
            disableAdventure(e);
            return false;
        }
    }

    @Override
    public boolean sendMessage(CommandSender sender, String message) {
        // Same guard and fallback rules as sendComponent.
        if (!this.supportsAdventure || sender == null || message == null) {
            return false;
        }

        try {
            return PaperComponentChat.sendMessage(sender, message);
        }
        catch (LinkageError e) {
            disableAdventure(e);
            return false;
        }
    }

    @Override
    public boolean isOwnedByCurrentRegion(Entity entity) {
        // Off Folia every caller counts as owning the region, so this returns true without asking
        // the server.
        return !ConfigHandler.isFolia || Bukkit.isOwnedByCurrentRegion(entity);
    }

    @Override
    public boolean isOwnedByCurrentRegion(World world, int chunkX, int chunkZ) {
        return !ConfigHandler.isFolia || Bukkit.isOwnedByCurrentRegion(world, chunkX, chunkZ);
    }

    @Override
    public boolean executeEntityTask(Plugin plugin, Entity entity, Runnable task, Runnable retired) {
        // Delegates with no delay.
        return executeEntityTask(plugin, entity, task, retired, 0L);
    }

    @Override
    public boolean executeEntityTask(Plugin plugin, Entity entity, Runnable task, Runnable retired, long delay) {
        // Returns false off Folia without running the task.
        if (!ConfigHandler.isFolia) {
            return false;
        }

        // Negative delays are raised to zero before being passed to the entity scheduler.
        return entity.getScheduler().execute(plugin, task, retired, Math.max(0L, delay));
    }

    @Override
    public void scheduleSyncDelayedTask(Plugin plugin, Runnable runnable, Runnable retired, Object plot, long delay) {
        if (plot instanceof Location) {
            if (delay <= 0L) {
                plugin.getServer().getRegionScheduler().run(plugin, (Location) plot, value -> runnable.run());
            }
            else {
                plugin.getServer().getRegionScheduler().runDelayed(plugin, (Location) plot, value -> runnable.run(), delay);
            }
            return;
        }

        if (plot instanceof Entity) {
            ScheduledTask task =
                delay <= 0L
                    ? ((Entity) plot).getScheduler().run(plugin, value -> runnable.run(), retired)
                    : ((Entity) plot).getScheduler().runDelayed(plugin, value -> runnable.run(), retired, delay);
            // A null task means the entity scheduler did not accept it, so the retired callback is
            // run directly instead of being lost.
            if (task == null && retired != null) {
                retired.run();
            }
            return;
        }

        // With neither a Location nor an Entity, the task goes to the global region scheduler.
        if (delay <= 0L) {
            plugin.getServer().getGlobalRegionScheduler().run(plugin, value -> runnable.run());
        }
        else {
            plugin.getServer().getGlobalRegionScheduler().runDelayed(plugin, value -> runnable.run(), delay);
        }
    }

    @Override
    public boolean cancelScheduledTask(Object task) {
        // Only Paper ScheduledTask handles are cancelled; any other object, including null,
        // returns false.
        if (task instanceof ScheduledTask) {
            ((ScheduledTask) task).cancel();
            return true;
        }
        return false;
    }

    @Override
    public boolean sendLink(CommandSender sender, String prefix, String linkText, String suffix, String url) {
        // Unlike the other senders, null text arguments are passed through to
        // PaperComponentChat.sendLink.
        if (!this.supportsAdventure || sender == null) {
            return false;
        }

        try {
            return PaperComponentChat.sendLink(sender, prefix, linkText, suffix, url);
        }
        catch (LinkageError e) {
            disableAdventure(e);
            return false;
        }
    }

}
