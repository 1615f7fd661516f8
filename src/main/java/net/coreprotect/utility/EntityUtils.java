/*
 * Works out which player or entity type an entity-driven action is credited to, and converts
 * entity types to and from stored numeric ids, names and item materials. getEntityUser is the
 * entry point. It checks tamed owners and block-fired projectiles first, then follows
 * getEntitySource's chain of responsible entities and formats the end of that chain with
 * getDirectEntityUser, giving either a player name or a "#"-prefixed lowercase type name.
 * getBreakUser then merges several type names into shared labels. Most indirect links are followed
 * only while FarmControlConfig.active().isIndirectPlayerAttribution() is true, and that flag is
 * re-read on every call. Name lookups use one immutable map built at class load.
 */
package net.coreprotect.utility;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import net.coreprotect.bukkit.BukkitAdapter;
import net.coreprotect.config.ConfigHandler;

import org.bukkit.Material;
import org.bukkit.damage.DamageSource;
import org.bukkit.entity.AnimalTamer;
import org.bukkit.entity.AreaEffectCloud;
import org.bukkit.entity.EnderCrystal;
import org.bukkit.entity.Entity;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.EvokerFangs;
import org.bukkit.entity.LightningStrike;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Player;
import org.bukkit.entity.Projectile;
import org.bukkit.entity.TNTPrimed;
import org.bukkit.entity.Tameable;
import org.bukkit.entity.ThrowableProjectile;
import org.bukkit.event.entity.EntityDamageByEntityEvent;
import org.bukkit.event.entity.EntityDamageEvent;
import org.bukkit.inventory.ItemStack;
import org.bukkit.projectiles.BlockProjectileSource;
import org.bukkit.projectiles.ProjectileSource;

import top.privilor.hyperprotect.farm.FarmControlConfig;

public class EntityUtils {

    private static final String MINECRAFT_NAMESPACE = "minecraft:";
    /**
     * Built once during static initialisation. Keys are trimmed, lowercase and have the
     * "minecraft:" prefix removed, so both enum names and namespaced keys resolve to the same
     * type.
     */
    private static final Map<String, EntityType> ENTITY_TYPES = entityTypes();

    private EntityUtils() {
        throw new IllegalStateException("Utility class");
    }

    /**
     * A tamed entity with a non-empty owner name is credited straight to that name, but only under
     * indirect attribution. A projectile fired by a block source returns "#dispenser" before any
     * chain walk. Every other entity goes through getEntitySource.
     */
    public static String getEntityUser(Entity entity) {
        if (FarmControlConfig.active().isIndirectPlayerAttribution()
                && entity instanceof Tameable
                && ((Tameable) entity).isTamed()) {
            AnimalTamer owner = ((Tameable) entity).getOwner();
            if (owner != null && owner.getName() != null && !owner.getName().isEmpty()) {
                return owner.getName();
            }
        }

        if (entity instanceof Projectile
                && ((Projectile) entity).getShooter() instanceof BlockProjectileSource) {
            return "#dispenser";
        }

        // Returns null only when the walk yields null or an entity with a null type. Otherwise the
        // result is a player name or a "#type" string.
        return getDirectEntityUser(getEntitySource(entity));
    }

    public static String getDirectEntityUser(Entity entity) {
        if (entity instanceof Player) {
            return entity.getName();
        }

        return getEntityTypeUser(entity);
    }

    public static String getEntityTypeUser(Entity entity) {
        if (entity == null) {
            return null;
        }

        EntityType type = entity.getType();
        // For example, EntityType.ZOMBIE becomes "#zombie".
        return type == null ? null : "#" + type.name().toLowerCase(Locale.ROOT);
    }

    public static String getLivingProjectileShooterUser(Projectile projectile) {
        ProjectileSource shooter = projectile.getShooter();
        // Block sources and a null shooter both give null, because only living shooters are
        // credited.
        return shooter instanceof LivingEntity ? getDirectEntityUser((Entity) shooter) : null;
    }

    /**
     * When indirect attribution is off, this returns the legacy damager for an
     * EntityDamageByEntityEvent and null for any other event, including a null event. When it is
     * on, the DamageSource is preferred in this order: a direct TNT, then the causing entity, then
     * the direct entity.
     */
    public static Entity getDamager(EntityDamageEvent event) {
        if (!FarmControlConfig.active().isIndirectPlayerAttribution()) {
            return event instanceof EntityDamageByEntityEvent ? ((EntityDamageByEntityEvent) event).getDamager() : null;
        }

        if (event != null) {
            // NoSuchMethodError is caught so that a server API without getDamageSource falls back
            // to the legacy damager instead of failing.
            try {
                DamageSource source = event.getDamageSource();
                if (source != null) {
                    // A primed TNT that deals the damage directly stays the breaker. Otherwise
                    // prefer the causing entity over the direct entity.
                    Entity direct = source.getDirectEntity();
                    if (direct instanceof TNTPrimed) {
                        return direct;
                    }

                    Entity causing = source.getCausingEntity();
                    if (causing != null) {
                        return causing;
                    }
                    if (direct != null) {
                        return direct;
                    }
                }
            }
            catch (NoSuchMethodError | UnsupportedOperationException e) {
                // Fall through to the legacy damager below.
            }
        }

        return event instanceof EntityDamageByEntityEvent ? ((EntityDamageByEntityEvent) event).getDamager() : null;
    }

    /**
     * Follows responsibility links from the given entity and returns the last entity reached. As
     * an example, take a lingering cloud whose source is a player. The cloud links to the player,
     * the player matches no branch, and the walk stops and returns the player. A chain that passes
     * through TNT and ends at a non-player returns that TNT instead.
     */
    public static Entity getEntitySource(Entity entity) {
        boolean indirect = FarmControlConfig.active().isIndirectPlayerAttribution();
        Entity current = entity;
        Entity firstTnt = null;

        // The cap allows at most four hops, so a chain of five entities ends on the fifth. It also
        // bounds loops between two or more entities, which the self-reference check below cannot
        // detect.
        for (int i = 0; i < 4 && current != null; i++) {
            // Compute the next responsible entity for the current entity. Everything except
            // projectile shooters is gated on configured attribution.
            Entity next = null;
            if (current instanceof Projectile) {
                ProjectileSource shooter = ((Projectile) current).getShooter();
                if (shooter instanceof Entity) {
                    next = (Entity) shooter;
                }
            }
            else if (indirect && current instanceof AreaEffectCloud) {
                ProjectileSource source = ((AreaEffectCloud) current).getSource();
                if (source instanceof Entity) {
                    next = (Entity) source;
                }
            }
            else if (indirect && current instanceof TNTPrimed) {
                // Remember the first TNT in the chain; it is credited when the walk
                // doesn't end at a player.
                if (firstTnt == null) {
                    firstTnt = current;
                }
                // A TNT with no source gives a null next, which ends the walk at the TNT itself.
                next = ((TNTPrimed) current).getSource();
            }
            else if (indirect && current instanceof EnderCrystal) {
                // An end crystal carries no source reference; recover the breaker from its last
                // damage cause. The self/null guard stops the walk at the crystal itself.
                Entity damager = getDamager(current.getLastDamageCause());
                if (damager != null && damager != current) {
                    next = damager;
                }
            }
            else if (indirect && current instanceof Tameable) {
                Tameable tameable = (Tameable) current;
                // The owner is followed only when the AnimalTamer is also an Entity.
                if (tameable.isTamed() && tameable.getOwner() instanceof Entity) {
                    next = (Entity) tameable.getOwner();
                }
            }
            else if (indirect && current instanceof EvokerFangs) {
                next = ((EvokerFangs) current).getOwner();
            }
            else if (indirect && current instanceof LightningStrike) {
                // When getCausingPlayer returns null, next stays null and the walk ends at the
                // lightning.
                next = ((LightningStrike) current).getCausingPlayer();
            }

            // No further link in the chain (or a self-reference) — stop walking.
            if (next == null || next == current) {
                break;
            }
            current = next;
        }

        // If the walk resolved to a player, or no TNT was seen, that entity is the breaker.
        // Otherwise it's the first TNT of the chain.
        return (firstTnt != null && !(current instanceof Player)) ? firstTnt : current;
    }

    /**
     * When getEntityUser returns null, the caller's fallback is used. Spelling variants are then
     * merged into one label; for example "#minecart_tnt" and "#primed_tnt" both become "#tnt".
     * Names not listed pass through unchanged.
     */
    public static String getBreakUser(Entity entity, String fallback) {
        String user = getEntityUser(entity);
        if (user == null) {
            return fallback;
        }

        switch (user) {
            case "#primed_tnt":
            case "#tnt":
            case "#tnt_minecart":
            case "#minecart_tnt":
                return "#tnt";
            case "#ender_dragon":
            case "#ender_dragon_part":
                return "#enderdragon";
            case "#wither_skull":
                return "#wither";
            case "#wind_charge":
                return "#windcharge";
            case "#breeze_wind_charge":
                return "#breezewindcharge";
            case "#lightning_bolt":
                return "#lightning";
            default:
                return user;
        }
    }

    /**
     * A null type gives -1, which getSpawnerType turns into 0.
     */
    public static int getEntityId(EntityType entityType) {
        if (entityType == null) {
            return -1;
        }
        return getEntityId(entityType.name(), true);
    }

    /**
     * The name is normalised before lookup, so entityName must be non-null. The create flag is
     * passed through unchanged to ConfigHandler.resolveIdentifierId.
     */
    public static int getEntityId(String entityName, boolean create) {
        entityName = entityName.toLowerCase(Locale.ROOT).trim();
        return ConfigHandler.resolveIdentifierId(ConfigHandler.CacheType.ENTITIES, entityName, create);
    }

    /**
     * A throwable projectile reports the type of the item it carries, such as the item in a thrown
     * snowball. Otherwise, or when that item is null, the result comes from the entity type.
     */
    public static Material getEntityMaterial(Entity entity) {
        if (entity instanceof ThrowableProjectile) {
            ItemStack item = ((ThrowableProjectile) entity).getItem();
            if (item != null) {
                return item.getType();
            }
        }

        return getEntityMaterial(entity.getType());
    }

    /**
     * Both current and older enum names are matched here, such as END_CRYSTAL and ENDER_CRYSTAL,
     * so both spellings map to the same material.
     */
    public static Material getEntityMaterial(EntityType entityType) {
        // Direct entity type -> item mappings.
        switch (entityType.name()) {
            case "ARMOR_STAND":
                return Material.ARMOR_STAND;
            case "ITEM_FRAME":
                return Material.ITEM_FRAME;
            case "END_CRYSTAL":
            case "ENDER_CRYSTAL":
                return Material.END_CRYSTAL;
            case "ENDER_PEARL":
                return Material.ENDER_PEARL;
            case "POTION":
            case "SPLASH_POTION":
                return Material.SPLASH_POTION;
            case "LINGERING_POTION":
                // Material.getMaterial returns null, rather than throwing, when no constant has
                // that name.
                return Material.getMaterial("LINGERING_POTION");
            case "EXPERIENCE_BOTTLE":
            case "THROWN_EXP_BOTTLE":
                return Material.EXPERIENCE_BOTTLE;
            case "TRIDENT":
                return Material.TRIDENT;
            case "FIREWORK_ROCKET":
            case "FIREWORK":
                return Material.FIREWORK_ROCKET;
            case "EGG":
                return Material.EGG;
            case "SNOWBALL":
                return Material.SNOWBALL;
            case "WIND_CHARGE":
                return Material.valueOf("WIND_CHARGE");
            default:
                break;
        }

        // Remaining types are resolved by the adapter.
        return BukkitAdapter.ADAPTER.getFrameType(entityType);
    }

    /**
     * An unknown id gives an empty string rather than null.
     */
    public static String getEntityName(int id) {
        String entityName = ConfigHandler.getIdentifierValue(ConfigHandler.CacheType.ENTITIES, id);
        return entityName == null ? "" : entityName;
    }

    public static EntityType getEntityType(int id) {
        return getEntityType(id, null);
    }

    public static EntityType getEntityType(int id, String variant) {
        // An empty or unknown name matches no key, so this overload returns UNKNOWN instead of
        // null.
        String entityName = entityKey(getEntityName(id));

        // Plain boats and chest boats are resolved by the adapter from the stored variant. For
        // example, a stored "minecraft:chest_boat" becomes the key "chest_boat" and is passed with
        // the chest flag set. This branch is skipped when no adapter is set.
        if (BukkitAdapter.ADAPTER != null && ("boat".equals(entityName) || "chest_boat".equals(entityName))) {
            return BukkitAdapter.ADAPTER.resolveStoredBoatType("chest_boat".equals(entityName), variant);
        }

        return ENTITY_TYPES.getOrDefault(entityName, EntityType.UNKNOWN);
    }

    /**
     * Unlike the id overload, this one returns null for a name that is not in the map.
     */
    public static EntityType getEntityType(String entityName) {
        return ENTITY_TYPES.get(entityKey(entityName));
    }

    /**
     * Scans the whole entity cache while holding its lock. Any cached spelling or alias that
     * resolves to the target type is included, so one type can yield several ids.
     */
    public static List<Integer> getEntityIds(EntityType target) {
        if (target == null) {
            return List.of();
        }

        List<Integer> ids = new ArrayList<>();
        synchronized (ConfigHandler.entities) {
            for (Map.Entry<String, Integer> entry : ConfigHandler.entities.entrySet()) {
                if (getEntityType(entry.getKey()) == target) {
                    ids.add(entry.getValue());
                }
            }
        }
        return ids;
    }

    /**
     * For example, " Minecraft:Zombie " is trimmed to "Minecraft:Zombie", lowercased to
     * "minecraft:zombie" and returned as "zombie". A null name becomes an empty string.
     */
    private static String entityKey(String entityName) {
        String key = entityName == null ? "" : entityName.trim().toLowerCase(Locale.ROOT);
        if (key.startsWith(MINECRAFT_NAMESPACE)) {
            return key.substring(MINECRAFT_NAMESPACE.length());
        }
        return key;
    }

    private static Map<String, EntityType> entityTypes() {
        Map<String, EntityType> types = new HashMap<>();
        for (EntityType type : EntityType.values()) {
            // UNKNOWN is left out of the map, so lookups only produce it as the default in
            // getEntityType(int, String).
            if (type == EntityType.UNKNOWN) {
                continue;
            }
            types.put(entityKey(type.name()), type);
            types.put(entityKey(type.getKey().toString()), type);
        }

        String[][] aliases = {
                { "mooshroom", "mushroom_cow" },
                { "snow_golem", "snowman" },
                { "end_crystal", "ender_crystal" },
                { "tnt", "primed_tnt" },
                { "leash_knot", "leash_hitch" },
                { "item", "dropped_item" },
                { "firework_rocket", "firework" },
                { "experience_bottle", "thrown_exp_bottle" },
                { "splash_potion", "potion" },
                { "fishing_bobber", "fishing_hook" },
                { "lightning_bolt", "lightning" },
                { "eye_of_ender", "ender_signal" },
                { "zombified_piglin", "zombie_pigman", "pig_zombie" },
                { "chest_minecart", "minecart_chest" },
                { "hopper_minecart", "minecart_hopper" },
                { "furnace_minecart", "minecart_furnace" },
                { "tnt_minecart", "minecart_tnt" },
                { "spawner_minecart", "minecart_mob_spawner" },
                { "command_block_minecart", "minecart_command" }
        };

        // In each group, the first name already in the map decides the type, and every name in the
        // group is then added with putIfAbsent, so no existing key is overwritten. For example, on
        // a server that only has SNOWMAN, "snow_golem" is mapped to SNOWMAN. A group with no known
        // name is skipped.
        for (String[] group : aliases) {
            EntityType type = null;
            for (String name : group) {
                type = types.get(name);
                if (type != null) {
                    break;
                }
            }
            if (type == null) {
                continue;
            }
            for (String name : group) {
                types.putIfAbsent(name, type);
            }
        }

        // Map.copyOf returns an unmodifiable map, so the shared lookup table cannot change after
        // class load.
        return Map.copyOf(types);
    }

    public static int getSpawnerType(EntityType entityType) {
        int result = getEntityId(entityType);
        if (result == -1) {
            result = 0;
        }

        return result;
    }

    /**
     * An id that resolves to nothing usable gives PIG as the spawner default.
     */
    public static EntityType getSpawnerType(int id) {
        EntityType type = getEntityType(id);
        if (type == null || type == EntityType.UNKNOWN) {
            type = EntityType.PIG;
        }

        return type;
    }

}
