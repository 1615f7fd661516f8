// Stand-in host server: an online player (offline-mode UUID from the name) with game mode, inventories, op status and permissions.
package standin.server;

import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.GameMode;
import org.bukkit.Location;
import org.bukkit.block.TileState;
import org.bukkit.block.data.BlockData;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.Player;
import org.bukkit.event.inventory.InventoryCloseEvent;
import org.bukkit.event.inventory.InventoryType;
import org.bukkit.inventory.EquipmentSlot;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryView;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.PlayerInventory;

public final class StandInPlayer extends StandInEntity implements Player {

    private final StandInInventory.Player inventory = new StandInInventory.Player(this);
    private final StandInInventory enderChest = new StandInInventory(InventoryType.ENDER_CHEST, 27, () -> this, this::getLocation);
    private final Map<String, Boolean> permissions = new ConcurrentHashMap<>();
    private final Map<String, BlockData> blockChanges = new ConcurrentHashMap<>();
    private volatile boolean op;
    private volatile boolean online = true;
    private volatile GameMode gameMode = GameMode.SURVIVAL;
    private volatile int foodLevel = 20;
    private volatile InventoryView openView;

    StandInPlayer(StandInServer server, String name, Location location) {
        super(server, name, UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8)), EntityType.PLAYER, location);
    }

    /** Sets a permission on this player, as a plug-in's permission attachment would; children from plugin.yml follow it. */
    public void addPermission(String node, boolean value) {
        permissions.put(node, value);
    }

    @Override
    public boolean hasPermission(String name) {
        return op || server.permissionValue(name, permissions, false);
    }

    @Override
    public boolean isOp() {
        return op;
    }

    @Override
    public void setOp(boolean value) {
        op = value;
    }

    @Override
    public boolean isOnline() {
        return online;
    }

    void setOnline(boolean online) {
        this.online = online;
    }

    /** No client is connected: there is nothing to show the update to. */
    @Override
    public void sendBlockUpdate(Location location, TileState tileState) {
    }

    /** No client is connected: the fake block is only kept, see blockChanges(). */
    @Override
    public void sendBlockChange(Location location, BlockData data) {
        blockChanges.put(location.getWorld().getName() + " " + location.getBlockX() + " " + location.getBlockY() + " " + location.getBlockZ(), data);
    }

    /** The blocks this player's client was last shown with sendBlockChange, by "world x y z". */
    public Map<String, BlockData> blockChanges() {
        return blockChanges;
    }

    @Override
    public PlayerInventory getInventory() {
        return inventory;
    }

    @Override
    public Inventory getEnderChest() {
        return enderChest;
    }

    @Override
    public GameMode getGameMode() {
        return gameMode;
    }

    @Override
    public int getFoodLevel() {
        return foodLevel;
    }

    @Override
    public void setFoodLevel(int value) {
        foodLevel = value;
    }

    @Override
    public InventoryView openInventory(Inventory top) {
        closeInventory();
        StandInInventoryView view = new StandInInventoryView(top, this);
        openView = view;
        return view;
    }

    /** Fires InventoryCloseEvent for the open inventory, as the game does. */
    @Override
    public void closeInventory() {
        InventoryView view = openView;
        if (view != null) {
            server.getPluginManager().callEvent(new InventoryCloseEvent(view));
            openView = null;
        }
    }

    @Override
    ItemStack getItem(EquipmentSlot slot) {
        return switch (slot) {
            case HAND -> inventory.getItemInMainHand();
            case OFF_HAND -> inventory.getItemInOffHand();
            default -> {
                ItemStack item = inventory.getItem(armorSlot(slot));
                yield item == null ? new ItemStack(org.bukkit.Material.AIR, 0) : item;
            }
        };
    }

    private static int armorSlot(EquipmentSlot slot) {
        return switch (slot) {
            case FEET -> 36;
            case LEGS -> 37;
            case CHEST -> 38;
            default -> 39;
        };
    }
}
