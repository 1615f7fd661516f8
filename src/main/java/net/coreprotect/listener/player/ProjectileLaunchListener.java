/*
 * Records items a player fires as pending item logs. A bow shot stores a per-player entry in the
 * shared entityBlockMapper, and the launch event that follows looks it up by player name, checks
 * that it fits the world and the projectile, removes it, and queues the ammunition through
 * playerLaunchProjectile. The bow event must come first for a bow shot to be logged.
 */
package net.coreprotect.listener.player;

import java.util.Objects;

import net.coreprotect.bukkit.BukkitAdapter;
import net.coreprotect.config.Config;
import net.coreprotect.config.ConfigHandler;
import net.coreprotect.consumer.Queue;
import net.coreprotect.paper.PaperAdapter;
import net.coreprotect.utility.BlockUtils;
import net.coreprotect.utility.EntityUtils;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.entity.AbstractArrow;
import org.bukkit.entity.Firework;
import org.bukkit.entity.Player;
import org.bukkit.entity.Projectile;
import org.bukkit.entity.Trident;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.entity.EntityShootBowEvent;
import org.bukkit.event.entity.ProjectileLaunchEvent;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.CrossbowMeta;
import org.bukkit.inventory.meta.ItemMeta;

public final class ProjectileLaunchListener implements Listener {

    /**
     * Does nothing unless item drops are logged for the location's world and a stack is given. A
     * clone is logged; a positive amount replaces its size, and the time is the current Unix
     * second plus delay. Action 7 is kept and any other value is stored as 6, so 3 becomes 6.
     */
    public static void playerLaunchProjectile(Location location, String user, ItemStack itemStack, int amount, int delay, int offset, int action) {
        Config config = Config.getConfig(location.getWorld());
        if (config.ITEM_DROPS && itemStack != null) {
            itemStack = itemStack.clone();
            if (amount > 0) {
                itemStack.setAmount(amount);
            }
            int time = (int) (System.currentTimeMillis() / 1000L) + delay;
            Queue.queuePendingItems(user, location, time, offset, action == 7 ? 7 : 6, itemStack);
        }
    }

    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    protected void onEntityShootBow(EntityShootBowEvent event) {
        if (!(event.getEntity() instanceof Player)) {
            return;
        }

        ItemStack itemStack = event.getBow();
        if (itemStack != null && itemStack.getType() == Material.BOW) {
            Player player = (Player) event.getEntity();
            World world = player.getWorld();
            Location location = player.getLocation();
            // Keys for the two blocks above the player's feet; at block 10, 64, -5 in world
            // "world" they are "world-10-65--5" and "world-10-66--5".
            String cellKey1 = world.getName() + "-" + location.getBlockX() + "-" + (location.getBlockY() + 1) + "-" + location.getBlockZ();
            String cellKey2 = world.getName() + "-" + location.getBlockX() + "-" + (location.getBlockY() + 2) + "-" + location.getBlockZ();
            // Layout read back on launch: index 0 is the time in milliseconds, 1 and 2 the cell
            // keys, 3 a clone of the bow, 4 the world UID.
            Object[] data = new Object[] { System.currentTimeMillis(), cellKey1, cellKey2, itemStack.clone(), world.getUID() };
            ConfigHandler.entityBlockMapper.put(player.getName(), data);
        }
    }

    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    protected void onProjectileLaunch(ProjectileLaunchEvent event) {
        Projectile projectile = event.getEntity();
        Object shooterObj = projectile.getShooter();
        // A firework with no shooter is credited to its rider when the Paper adapter reports one.
        if (shooterObj == null && projectile instanceof Firework) {
            shooterObj = PaperAdapter.ADAPTER.getFireworkRider((Firework) projectile);
        }

        if (!(shooterObj instanceof Player)) {
            return;
        }

        Player player = (Player) shooterObj;
        String name = player.getName();
        Object[] data = ConfigHandler.entityBlockMapper.get(name);
        Location location = projectile.getLocation();
        // Index 4 must equal the projectile's world UID, so an entry left over from another world
        // is ignored.
        if (data == null || data.length < 5 || location == null || location.getWorld() == null || !Objects.equals(location.getWorld().getUID(), data[4])) {
            return;
        }

        ItemStack itemStack = (ItemStack) data[3];
        Material material = itemStack.getType();
        boolean shotBow = material == Material.BOW || material == Material.CROSSBOW;
        // A bow or crossbow entry matches any arrow other than a trident, and a crossbow also
        // matches a firework; any other stored item matches by the projectile's material, with a
        // splash potion entity also accepted for a lingering potion item.
        boolean matched = shotBow ? projectile instanceof AbstractArrow && !(projectile instanceof Trident) || material == Material.CROSSBOW && projectile instanceof Firework : EntityUtils.getEntityMaterial(projectile) == material || EntityUtils.getEntityMaterial(projectile) == Material.SPLASH_POTION && material == Material.LINGERING_POTION;
        // The two-argument remove succeeds only while the name still maps to this very array, so
        // each entry is logged by at most one projectile.
        if (!matched || !ConfigHandler.entityBlockMapper.remove(name, data)) {
            return;
        }

        ItemStack ammo = shotBow ? getAmmunition(projectile, itemStack) : itemStack;
        playerLaunchProjectile(location, name, ammo, 1, 1, 0, shotBow || projectile instanceof Firework ? 7 : 6);
    }

    /**
     * Tries the arrow's own item first, then a crossbow's charged projectiles, then the arrow
     * type; a non-arrow projectile with no firework charge yields null, which
     * playerLaunchProjectile then skips.
     */
    private static ItemStack getAmmunition(Projectile projectile, ItemStack bow) {
        AbstractArrow arrow = projectile instanceof AbstractArrow ? ((AbstractArrow) projectile) : null;
        if (arrow != null) {
            ItemStack ammo = BukkitAdapter.ADAPTER.getArrowItem(arrow);
            if (ammo != null && !BlockUtils.isAir(ammo.getType())) {
                return ammo;
            }
        }

        if (bow.getType() == Material.CROSSBOW) {
            ItemMeta meta = bow.getItemMeta();
            if (meta instanceof CrossbowMeta) {
                for (ItemStack ammo : ((CrossbowMeta) meta).getChargedProjectiles()) {
                    // Fireworks are picked for non-arrow projectiles, other charges for arrows
                    if ((ammo.getType() == Material.FIREWORK_ROCKET) == (arrow == null)) {
                        return ammo;
                    }
                }
            }
        }

        return arrow == null ? null : PlayerPickupArrowListener.getArrowType(arrow);
    }
}
