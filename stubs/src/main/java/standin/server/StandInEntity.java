// Stand-in host server: an entity (a mob, or the base of a player) at a location in a world.
package standin.server;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;

import io.papermc.paper.threadedregions.scheduler.EntityScheduler;

import org.bukkit.Location;
import org.bukkit.entity.Entity;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Player;
import org.bukkit.event.entity.EntityDamageEvent;
import org.bukkit.inventory.EntityEquipment;
import org.bukkit.inventory.EquipmentSlot;
import org.bukkit.inventory.ItemStack;

public class StandInEntity extends StandInSender implements LivingEntity {

    private final UUID uuid;
    private final EntityType type;
    private Location location;
    private volatile boolean dead;
    private Player killer;
    private EntityDamageEvent lastDamageCause;
    private final Map<EquipmentSlot, ItemStack> equipment = new EnumMap<>(EquipmentSlot.class);

    public StandInEntity(StandInServer server, String name, UUID uuid, EntityType type, Location location) {
        super(server, name);
        this.uuid = uuid;
        this.type = type;
        this.location = location.clone();
    }

    static String typeName(EntityType type) {
        StringBuilder name = new StringBuilder();
        for (String word : type.name().toLowerCase(Locale.ROOT).split("_")) {
            name.append(name.isEmpty() ? "" : " ").append(Character.toUpperCase(word.charAt(0))).append(word.substring(1));
        }
        return name.toString();
    }

    @Override
    public Location getLocation() {
        return location.clone();
    }

    @Override
    public StandInWorld getWorld() {
        return (StandInWorld) location.getWorld();
    }

    /**
     * Always reports success, where Bukkit's teleport returns false when it fails; a removed
     * entity still has its location moved but is not put back in its world's entity list.
     */
    @Override
    public boolean teleport(Location target) {
        getWorld().entities.remove(this);
        location = target.clone();
        if (!dead) {
            getWorld().entities.add(this);
        }
        return true;
    }

    /**
     * Completes at once with the result of the synchronous teleport, where Paper finishes the
     * teleport later.
     */
    @Override
    public CompletableFuture<Boolean> teleportAsync(Location target) {
        return CompletableFuture.completedFuture(teleport(target));
    }

    @Override
    public UUID getUniqueId() {
        return uuid;
    }

    @Override
    public EntityType getType() {
        return type;
    }

    @Override
    public boolean isValid() {
        return !dead && getWorld().entities.contains(this);
    }

    @Override
    public void remove() {
        dead = true;
        getWorld().entities.remove(this);
    }

    @Override
    public List<Entity> getPassengers() {
        return new ArrayList<>();
    }

    @Override
    public EntityDamageEvent getLastDamageCause() {
        return lastDamageCause;
    }

    @Override
    public EntityScheduler getScheduler() {
        return server.scheduler().entityScheduler(this);
    }

    @Override
    public Player getKiller() {
        return killer;
    }

    @Override
    public void setKiller(Player killer) {
        this.killer = killer;
    }

    @Override
    public EntityEquipment getEquipment() {
        return new EntityEquipment() {
            @Override
            public ItemStack getItem(EquipmentSlot slot) {
                return StandInEntity.this.getItem(slot);
            }
        };
    }

    ItemStack getItem(EquipmentSlot slot) {
        ItemStack item = equipment.get(slot);
        return item == null ? new ItemStack(org.bukkit.Material.AIR, 0) : item;
    }

    @Override
    public boolean isOp() {
        return false;
    }

    @Override
    public void setOp(boolean value) {
    }

    @Override
    public boolean hasPermission(String name) {
        return false;
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + "{" + type + " " + getName() + "}";
    }
}
