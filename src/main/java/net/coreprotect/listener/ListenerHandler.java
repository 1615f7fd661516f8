/*
 * Registers the plug-in's event listeners with the server's plugin manager. A fixed array of
 * listeners is registered on every server. After that, ConfigHandler.isPaper chooses between the
 * Bukkit flower-pot listener alone and the Paper set. The copper golem pair is added only when
 * hasClass can load both named classes.
 */
package net.coreprotect.listener;

import net.coreprotect.CoreProtect;
import net.coreprotect.config.ConfigHandler;
import net.coreprotect.listener.block.BlockBreakListener;
import net.coreprotect.listener.block.BlockIgniteListener;
import net.coreprotect.listener.block.CauldronLevelChangeListener;
import net.coreprotect.listener.block.FurnaceListener;
import net.coreprotect.listener.block.SpongeAbsorbListener;
import net.coreprotect.listener.block.TNTPrimeListener;
import net.coreprotect.listener.entity.EntityDeathListener;
import net.coreprotect.listener.entity.EntityPickupItemListener;
import net.coreprotect.listener.entity.EntitySpawnListener;
import net.coreprotect.listener.entity.VehicleMoveListener;
import net.coreprotect.listener.player.ArmorStandManipulateListener;
import net.coreprotect.listener.player.FlowerPotListener;
import net.coreprotect.listener.player.FoodLevelChangeListener;
import net.coreprotect.listener.player.InventoryChangeListener;
import net.coreprotect.listener.player.PlayerCommandListener;
import net.coreprotect.listener.player.PlayerDropItemListener;
import net.coreprotect.listener.player.PlayerHarvestBlockListener;
import net.coreprotect.listener.player.PlayerInteractEntityListener;
import net.coreprotect.listener.player.PlayerInteractListener;
import net.coreprotect.listener.player.PlayerPickupArrowListener;
import net.coreprotect.listener.player.PlayerSessionListener;
import net.coreprotect.listener.player.ProjectileLaunchListener;
import net.coreprotect.listener.world.PortalCreateListener;
import net.coreprotect.paper.listener.CopperGolemChestListener;
import net.coreprotect.paper.listener.CopperGolemSortListener;
import net.coreprotect.paper.listener.EntityMoveListener;
import net.coreprotect.paper.listener.FlowerPotManipulateListener;
import net.coreprotect.paper.listener.PlayerShearBlockListener;

import org.bukkit.event.Listener;
import org.bukkit.plugin.PluginManager;

public final class ListenerHandler {

    /**
     * Throws so that no instance is ever made, even through reflection; the class is used only
     * through its static method.
     */
    private ListenerHandler() {
        throw new IllegalStateException("Utility class");
    }

    /**
     * Registers every listener; called once from onEnable. On Paper its own flower-pot event
     * replaces the Bukkit click listener (both would log the same change), and the copper golem
     * listeners are registered only where the server has the sort event.
     */
    public static void registerListeners(CoreProtect plugin) {
        PluginManager manager = plugin.getServer().getPluginManager();
        // Every server gets each of these listeners, whichever branch below runs;
        // FlowerPotListener is kept out of this array because it depends on the server type.
        Listener[] listeners = { new BlockBreakListener(), new BlockIgniteListener(), new CauldronLevelChangeListener(),
                new FurnaceListener(), new SpongeAbsorbListener(), new TNTPrimeListener(), new EntityDeathListener(),
                new EntityPickupItemListener(), new EntitySpawnListener(), new VehicleMoveListener(), new ArmorStandManipulateListener(),
                new FoodLevelChangeListener(), new InventoryChangeListener(), new PlayerCommandListener(), new PlayerDropItemListener(),
                new PlayerHarvestBlockListener(), new PlayerInteractEntityListener(), new PlayerInteractListener(),
                new PlayerPickupArrowListener(), new PlayerSessionListener(), new ProjectileLaunchListener(), new PortalCreateListener() };
        // Each listener is registered with the plug-in as its owner.
        for (Listener listener : listeners) {
            manager.registerEvents(listener, plugin);
        }

        // Without Paper the method returns right after the flower-pot listener, so none of the
        // registrations below it happen.
        if (!ConfigHandler.isPaper) {
            manager.registerEvents(new FlowerPotListener(), plugin);
            return;
        }
        manager.registerEvents(new EntityMoveListener(), plugin);
        manager.registerEvents(new FlowerPotManipulateListener(), plugin);
        manager.registerEvents(new PlayerShearBlockListener(), plugin);
        // Both the sort event and the CopperGolem entity class must be loadable; if either is
        // missing, neither copper golem listener is registered.
        if (hasClass("io.papermc.paper.event.entity.ItemTransportingEntitySortEvent") && hasClass("org.bukkit.entity.CopperGolem")) {
            // The same CopperGolemChestListener instance is registered and also handed to the sort
            // listener's constructor, so the two work with one object.
            CopperGolemChestListener chestListener = new CopperGolemChestListener();
            manager.registerEvents(chestListener, plugin);
            manager.registerEvents(new CopperGolemSortListener(chestListener), plugin);
        }
    }

    /**
     * Checks whether a class exists without using it directly, so a missing class cannot stop
     * registration.
     */
    private static boolean hasClass(String name) {
        try {
            // Passing false for initialize means the class's static initialisers do not run during
            // the check.
            Class.forName(name, false, ListenerHandler.class.getClassLoader());
            return true;
        }
        catch (ClassNotFoundException | LinkageError e) {
            return false;
        }
    }
}
