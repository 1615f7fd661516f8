// Stand-in host server: the console's host verbs; each fires the events the game fires for that action, then applies the change unless cancelled.
package standin.server;

import java.net.MalformedURLException;
import java.net.URI;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import com.destroystokyo.paper.profile.PlayerProfile;
import com.sk89q.jnbt.CompoundTag;
import com.sk89q.worldedit.WorldEditException;

import org.bukkit.DyeColor;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.block.Banner;
import org.bukkit.block.BlockFace;
import org.bukkit.block.BlockState;
import org.bukkit.block.CommandBlock;
import org.bukkit.block.Container;
import org.bukkit.block.Sign;
import org.bukkit.block.Skull;
import org.bukkit.block.banner.Pattern;
import org.bukkit.block.sign.Side;
import org.bukkit.block.sign.SignSide;
import org.bukkit.entity.EntityType;
import org.bukkit.event.block.Action;
import org.bukkit.event.block.BlockBreakEvent;
import org.bukkit.event.entity.EntityDeathEvent;
import org.bukkit.event.inventory.ClickType;
import org.bukkit.event.inventory.InventoryAction;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.inventory.InventoryOpenEvent;
import org.bukkit.event.inventory.InventoryType;
import org.bukkit.event.player.PlayerCommandPreprocessEvent;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryView;
import org.bukkit.inventory.ItemStack;
import org.bukkit.plugin.Plugin;
import org.bukkit.profile.PlayerTextures;

import standin.craftengine.CraftEngineStandInPlugin;
import standin.worldedit.WorldEditStandInPlugin;

/**
 * Turns console lines into host actions: run splits a line into words, dispatches on the first
 * word to a verb helper, and treats any other first word as a console command. Each helper reads
 * players, blocks and materials from fixed word positions and returns a one-line summary. break,
 * container and as fire the event the game would fire through the server's plugin manager and go
 * ahead only if no listener cancelled it; click and kill fire theirs without acting on a cancel,
 * and the other verbs change the world or server directly or through the WorldEdit and CraftEngine
 * plug-in classes. Bad arguments surface as exceptions that run turns into a usage reply.
 */
final class ConsoleVerbs {

    /**
     * Returned by help and ?, and appended to every bad-line reply built in run.
     */
    static final String USAGE = "verbs: as <player> <command...> | break <player> <world> <x> <y> <z>"
            + " | click <player> <world> <x> <y> <z> | container <player> <world> <x> <y> <z> <slot> <material|air> [amount]"
            + " | kill <player> <entityType> <world> <x> <y> <z> | setblock <world> <x> <y> <z> <material> | give <player> <material> [amount]"
            + " | tile <world> <x> <y> <z> [pattern=<color>:<pattern>]... [owner=<name>] [skin=<url>] [lines=a|b|c|d] [color=<dye>] [glow] [wax] [command=<text>]"
            + " | op <player> | plugin enable|disable <name>"
            + " | we set <player> <world> <x> <y> <z> <block state> [lines=a|b|c|d] [items=slot:material:amount,...] [mob=<entity>]"
            + " | ce place|break <player> <world> <x> <y> <z> [id] | ce furniture place|hit|break <player> <world> <x> <y> <z> [id]"
            + " | stop; anything else is a console command";

    private ConsoleVerbs() {
    }

    /** Runs one line on the main thread; returns what it did (for a command: what the sender was sent meanwhile). */
    static String run(StandInServer server, String line) {
        // Splitting on runs of whitespace gives an empty first word for a line with leading
        // spaces, which the "" case turns into no output, as for an empty line.
        String[] words = line.split("\\s+");
        String result;
        try {
            result = switch (words[0].toLowerCase(Locale.ROOT)) {
                case "" -> "";
                // The limit of three keeps the command after the player name intact, spacing
                // included: "as Alex say hi  there" passes "say hi  there".
                case "as" -> as(server, server.player(words[1]), line.split("\\s+", 3)[2]);
                case "break" -> breakBlock(server, server.player(words[1]), block(server, words, 2));
                case "click" -> click(server, server.player(words[1]), block(server, words, 2));
                case "container" -> container(server, server.player(words[1]), block(server, words, 2), Integer.parseInt(words[6]), item(words, 7));
                case "kill" -> kill(server, server.player(words[1]), EntityType.valueOf(words[2].toUpperCase(Locale.ROOT)), block(server, words, 3));
                case "setblock" -> setBlock(block(server, words, 1), words[5]);
                case "tile" -> tile(server, block(server, words, 1), List.of(words).subList(5, words.length));
                case "give" -> give(server.player(words[1]), item(words, 2));
                // op changes the player directly and fires no event.
                case "op" -> {
                    server.player(words[1]).setOp(true);
                    yield "made " + words[1] + " a server operator";
                }
                case "plugin" -> plugin(server, words[1], words[2]);
                case "we" -> worldEdit(server, words);
                case "ce" -> craftEngine(server, words);
                case "help", "?" -> USAGE;
                // The result here is only what the console was sent while the command ran.
                default -> command(server.console(), () -> server.dispatchCommand(server.console(), line));
            };
        }
        catch (ArrayIndexOutOfBoundsException | IllegalArgumentException | WorldEditException e) {
            // Missing words raise ArrayIndexOutOfBoundsException, unparsable numbers
            // NumberFormatException (an IllegalArgumentException) and unknown enum names
            // IllegalArgumentException; each becomes this reply instead of escaping to the caller.
            result = "bad line (" + e.getMessage() + "); " + USAGE;
        }
        // Host verbs are echoed with a [host] prefix; as and console commands are not, because
        // their result is made of the sender's own messages. isCommand is true for every word
        // outside the verb list.
        if (!result.isEmpty() && !(words[0].equals("as") || isCommand(words[0]))) {
            System.out.println("[host] " + result);
        }
        return result;
    }

    private static boolean isCommand(String word) {
        return !List.of("break", "click", "container", "kill", "setblock", "tile", "give", "op", "plugin", "we", "ce", "help", "?", "").contains(word.toLowerCase(Locale.ROOT));
    }

    private static String command(StandInSender sender, Runnable run) {
        // Only messages added during the run are returned, joined by newlines: 3 before and 5
        // after gives the fourth and fifth.
        int before = sender.messages().size();
        run.run();
        List<String> messages = sender.messages();
        // Math.min keeps subList from throwing if the list is shorter afterwards than before; the
        // result is then empty.
        return String.join("\n", messages.subList(Math.min(before, messages.size()), messages.size()));
    }

    private static StandInBlock block(StandInServer server, String[] words, int at) {
        // The world name is at words[at] and x, y, z in the next three words; an unknown world or
        // a non-number throws IllegalArgumentException, which run reports.
        StandInWorld world = server.getWorld(words[at]);
        if (world == null) {
            throw new IllegalArgumentException("no world " + words[at]);
        }
        return world.getBlockAt(Integer.parseInt(words[at + 1]), Integer.parseInt(words[at + 2]), Integer.parseInt(words[at + 3]));
    }

    private static Material material(String name) {
        Material material = Material.matchMaterial(name);
        // An unknown name becomes an exception, so callers never get a null material.
        if (material == null) {
            throw new IllegalArgumentException("no material " + name);
        }
        return material;
    }

    /** The item of words[at] with the amount of words[at + 1] (1 if absent); null for air. */
    private static ItemStack item(String[] words, int at) {
        Material material = material(words[at]);
        // Air gives null, which container treats as clearing the slot and give as nothing to give;
        // any integer is accepted as the amount.
        return material.isAir() ? null : new ItemStack(material, words.length > at + 1 ? Integer.parseInt(words[at + 1]) : 1);
    }

    private static String where(StandInBlock block) {
        return block.world().getName() + " " + block.x() + " " + block.y() + " " + block.z();
    }

    private static String as(StandInServer server, StandInPlayer player, String commandLine) {
        return command(player, () -> {
            // The event carries the line with a leading slash, as a typed command would; a
            // listener may cancel it or rewrite the message, and the message as it then stands,
            // minus its first character, is dispatched.
            PlayerCommandPreprocessEvent event = new PlayerCommandPreprocessEvent(player, "/" + commandLine);
            server.getPluginManager().callEvent(event);
            if (!event.isCancelled()) {
                server.dispatchCommand(player, event.getMessage().substring(1));
            }
        });
    }

    private static String breakBlock(StandInServer server, StandInPlayer player, StandInBlock block) {
        // The type is read before the event and the change, so the reply can name what was broken
        // after the block has become air.
        Material type = block.getType();
        BlockBreakEvent event = new BlockBreakEvent(block, player);
        server.getPluginManager().callEvent(event);
        if (event.isCancelled()) {
            return "break of " + type + " at " + where(block) + " cancelled";
        }
        block.setType(Material.AIR);
        return player.getName() + " broke " + type + " at " + where(block);
    }

    private static String click(StandInServer server, StandInPlayer player, StandInBlock block) {
        ItemStack hand = player.getInventory().getItemInMainHand();
        // An empty main hand is passed as a null item. Only the event is fired: nothing else
        // follows the click, and a cancel just adds "(cancelled)" to the reply.
        PlayerInteractEvent event = new PlayerInteractEvent(player, Action.RIGHT_CLICK_BLOCK, hand.getType().isAir() ? null : hand, block, BlockFace.UP);
        server.getPluginManager().callEvent(event);
        return player.getName() + " right-clicked " + block.getType() + " at " + where(block) + (event.isCancelled() ? " (cancelled)" : "");
    }

    /** Opens the block's inventory, clicks the slot with the item on the cursor, sets the slot unless cancelled, and closes. */
    private static String container(StandInServer server, StandInPlayer player, StandInBlock block, int slot, ItemStack item) {
        // Only blocks whose state is a Container qualify, and the slot is checked against the
        // inventory size before any event, so slot 27 of a 27-slot chest is refused without one.
        if (!(block.getState() instanceof Container container)) {
            return block.getType() + " at " + where(block) + " is no container";
        }
        Inventory inventory = container.getInventory();
        if (slot < 0 || slot >= inventory.getSize()) {
            return "slot " + slot + " is outside " + inventory.getType() + " of " + inventory.getSize() + " slots";
        }
        // The open event gets a fresh view before the player opens anything; only if it is not
        // cancelled does openInventory produce the view the click event uses.
        InventoryView view = new StandInInventoryView(inventory, player);
        InventoryOpenEvent open = new InventoryOpenEvent(view);
        server.getPluginManager().callEvent(open);
        if (open.isCancelled()) {
            return "opening " + block.getType() + " at " + where(block) + " cancelled";
        }
        view = player.openInventory(inventory);
        ItemStack current = inventory.getItem(slot);
        // Mirrors a left click with item on the cursor: no item is PICKUP_ALL whatever the slot
        // holds, an item onto an empty slot is PLACE_ALL, and an item onto a filled slot, e.g.
        // dirt onto stone, is SWAP_WITH_CURSOR.
        InventoryAction action = item == null ? InventoryAction.PICKUP_ALL : current == null ? InventoryAction.PLACE_ALL : InventoryAction.SWAP_WITH_CURSOR;
        InventoryClickEvent click = new InventoryClickEvent(view, InventoryType.SlotType.CONTAINER, slot, ClickType.LEFT, action);
        server.getPluginManager().callEvent(click);
        if (!click.isCancelled()) {
            // The slot gets a copy, so the stack the inventory holds and the item named in the
            // reply are separate objects.
            inventory.setItem(slot, item == null ? null : item.clone());
        }
        // The inventory is closed whether or not the click was cancelled.
        player.closeInventory();
        return click.isCancelled() ? "click on slot " + slot + " cancelled"
                : player.getName() + " set slot " + slot + " of " + block.getType() + " at " + where(block) + " to " + (item == null ? "AIR" : item.getType() + " x" + item.getAmount());
    }

    private static String kill(StandInServer server, StandInPlayer player, EntityType type, StandInBlock at) {
        // Half a block on x and z puts the mob at the centre of the block's column, at the block's
        // own height.
        Location location = at.getLocation().add(0.5, 0, 0.5);
        StandInEntity mob = (StandInEntity) at.world().spawnEntity(location, type);
        mob.setKiller(player);
        // The drop list is mutable so listeners can change it, but nothing is dropped: the mob is
        // removed right after the event.
        EntityDeathEvent event = new EntityDeathEvent(mob, new ArrayList<>());
        server.getPluginManager().callEvent(event);
        mob.remove();
        return player.getName() + " killed " + type + " at " + where(at);
    }

    private static String setBlock(StandInBlock block, String material) {
        // A name with [ or : is parsed as full block data, e.g. minecraft:oak_stairs[facing=east];
        // a plain name such as stone goes through material lookup. The reply reads the data back
        // from the block.
        block.setBlockData(material.contains("[") || material.contains(":") ? StandInBlockData.parse(material) : StandInBlockData.of(material(material)));
        return "set " + where(block) + " to " + block.getBlockData().getAsString();
    }

    /** Sets a banner's layers, a head's owner and skin, a sign's front text, colour and glow and its wax, or a command block's command; then shows the block's tile data. */
    private static String tile(StandInServer server, StandInBlock block, List<String> words) {
        BlockState state = block.getState();
        for (String word : words) {
            // The key is everything before the first =, the value everything after it. A bare word
            // such as glow gives an empty value: Math.min lowers the start from 5 to the word's
            // length 4.
            String key = word.replaceFirst("=.*", "");
            String value = word.substring(Math.min(word.length(), key.length() + 1));
            // Each branch needs both the matching state type and key; anything else, such as
            // owner= on a sign, throws and run reports the whole line as bad.
            if (state instanceof Banner banner && key.equals("pattern")) {
                List<Pattern> patterns = banner.getPatterns();
                String[] layer = value.split(":", 2);
                // A layer is written color:pattern, e.g. red:stripe_top; the colour is
                // upper-cased, and a value without : makes layer[1] throw.
                patterns.add(new Pattern(Map.<String, Object>of("color", layer[0].toUpperCase(Locale.ROOT), "pattern", layer[1])));
                banner.setPatterns(patterns);
            }
            else if (state instanceof Skull skull && key.equals("owner")) {
                skull.setPlayerProfile(server.createProfile(value));
            }
            else if (state instanceof Skull skull && key.equals("skin")) {
                // The head's existing profile is reused, else one with a random UUID is made, so
                // owner= before skin= keeps the named owner.
                PlayerProfile profile = skull.getPlayerProfile() != null ? skull.getPlayerProfile() : server.createProfile(UUID.randomUUID());
                PlayerTextures textures = profile.getTextures();
                try {
                    // URI.create throws IllegalArgumentException itself on bad syntax; toURL's
                    // MalformedURLException is turned into the same type, so run reports both as a
                    // bad line.
                    textures.setSkin(URI.create(value).toURL());
                }
                catch (MalformedURLException e) {
                    throw new IllegalArgumentException(e.getMessage());
                }
                profile.setTextures(textures);
                skull.setPlayerProfile(profile);
            }
            else if (state instanceof Sign sign && key.equals("lines")) {
                // Words cannot hold spaces, so _ stands for one; the -1 limit keeps empty trailing
                // parts. lines=Hi|there sets the first two lines and blanks the other two, and
                // parts past the fourth are ignored.
                String[] lines = value.replace('_', ' ').split("\\|", -1);
                for (int line = 0; line < 4; line++) {
                    sign.getSide(Side.FRONT).setLine(line, line < lines.length ? lines[line] : "");
                }
            }
            else if (state instanceof Sign sign && key.equals("color")) {
                sign.getSide(Side.FRONT).setColor(DyeColor.valueOf(value.toUpperCase(Locale.ROOT)));
            }
            else if (state instanceof Sign sign && key.equals("glow")) {
                sign.getSide(Side.FRONT).setGlowingText(true);
            }
            else if (state instanceof Sign sign && key.equals("wax")) {
                sign.setWaxed(true);
            }
            else if (state instanceof CommandBlock commandBlock && key.equals("command")) {
                // Underscores become spaces, as for sign lines.
                commandBlock.setCommand(value.replace('_', ' '));
            }
            else {
                throw new IllegalArgumentException(word + " does not fit " + block.getType());
            }
        }
        // update is called with force true and applyPhysics false, and the reply describes a newly
        // read state rather than the edited one, so it shows what the block now holds.
        state.update(true, false);
        return block.getType() + " at " + where(block) + ": " + describe(block.getState());
    }

    /**
     * The first matching type wins; a state of none of these types gives "no tile data".
     */
    private static String describe(BlockState state) {
        if (state instanceof Banner banner) {
            return "patterns " + banner.getPatterns().stream().map(layer -> layer.getColor() + ":" + layer.getPattern().getKey()).toList();
        }
        if (state instanceof Skull skull) {
            PlayerProfile profile = skull.getPlayerProfile();
            // A profile without a name is shown by its id.
            return profile == null ? "no owner" : "owner " + (profile.getName() != null ? profile.getName() : profile.getId()) + ", skin " + profile.getTextures().getSkin();
        }
        if (state instanceof CommandBlock commandBlock) {
            return "command " + commandBlock.getCommand();
        }
        if (state instanceof Sign sign) {
            SignSide front = sign.getSide(Side.FRONT);
            List<String> lines = new ArrayList<>();
            for (int line = 0; line < 4; line++) {
                lines.add(front.getLine(line));
            }
            return "front " + lines + " " + front.getColor() + (front.isGlowingText() ? " glowing" : "") + (sign.isWaxed() ? ", waxed" : "");
        }
        return "no tile data";
    }

    private static String give(StandInPlayer player, ItemStack item) {
        if (item == null) {
            return "nothing to give";
        }
        // addItem returns the stacks that did not fit; their amounts summed give what was left,
        // e.g. 100 stone with room for 64 leaves 36 and reports gave 64.
        int left = player.getInventory().addItem(item).values().stream().mapToInt(ItemStack::getAmount).sum();
        return "gave " + (item.getAmount() - left) + " " + item.getType() + " to " + player.getName() + (left > 0 ? " (" + left + " did not fit)" : "");
    }

    private static String plugin(StandInServer server, String verb, String name) {
        Plugin plugin = server.getPluginManager().getPlugin(name);
        if (plugin == null) {
            return "no plug-in " + name;
        }
        // The verb ignores case, and the reply states the plug-in's state after the call rather
        // than the verb requested.
        if (verb.equalsIgnoreCase("enable")) {
            server.getPluginManager().enablePlugin(plugin);
        }
        else if (verb.equalsIgnoreCase("disable")) {
            server.getPluginManager().disablePlugin(plugin);
        }
        else {
            throw new IllegalArgumentException("plugin enable|disable <name>");
        }
        return name + (plugin.isEnabled() ? " is enabled" : " is disabled");
    }

    /** we set: a WorldEdit edit of one block by the player, with tile data from plain arguments. */
    private static String worldEdit(StandInServer server, String[] words) throws WorldEditException {
        // The sub-verb is checked before WorldEdit's state, so a wrong sub-verb is a bad line even
        // when WorldEdit is off.
        if (!words[1].equalsIgnoreCase("set")) {
            throw new IllegalArgumentException("we set <player> <world> <x> <y> <z> <block state> [tile arguments]");
        }
        if (!server.getPluginManager().isPluginEnabled("WorldEdit")) {
            return "WorldEdit is not enabled";
        }
        // words[2] is the player, words[3] to words[6] the world and coordinates, words[7] the
        // block state, and words from 8 on become the compound tag of tile data.
        StandInBlock block = block(server, words, 3);
        CompoundTag data = WorldEditStandInPlugin.tileData(List.of(words).subList(8, words.length));
        boolean changed = WorldEditStandInPlugin.setBlock(server.player(words[2]), block.world(), block.x(), block.y(), block.z(), words[7], data);
        // setBlock's result picks "set" or "left"; the block data is read back either way.
        return words[2] + (changed ? " set " : " left ") + where(block) + " to " + block.getBlockData().getAsString() + " with WorldEdit";
    }

    /** ce place|break (custom blocks, id e.g. demo:ruby_block[lit=true]) and ce furniture place|hit|break, as the player. */
    private static String craftEngine(StandInServer server, String[] words) {
        if (!server.getPluginManager().isPluginEnabled("CraftEngine")) {
            return "CraftEngine is not enabled";
        }
        // furniture shifts every position by one: in "ce place Alex world 1 64 1 demo:ruby_block"
        // the verb is at 1 and the id at 7, in "ce furniture place Alex world 1 64 1 demo:chair"
        // at 2 and 8.
        boolean furniture = words[1].equalsIgnoreCase("furniture");
        int at = furniture ? 2 : 1;
        String verb = words[at].toLowerCase(Locale.ROOT);
        StandInPlayer player = server.player(words[at + 1]);
        StandInBlock block = block(server, words, at + 2);
        // The id is optional; without it the place calls get an empty string.
        String id = words.length > at + 6 ? words[at + 6] : "";
        // The furniture prefix keeps bare place and break for custom blocks: "ce furniture hit" is
        // matched as "furniture hit".
        boolean done = switch ((furniture ? "furniture " : "") + verb) {
            case "place" -> CraftEngineStandInPlugin.placeBlock(player, block.getLocation(), id);
            case "break" -> CraftEngineStandInPlugin.breakBlock(player, block);
            // Furniture is placed at the centre of the block's column, while hit and break pass
            // the block's corner; furnitureAt compares only block coordinates, so both reach the
            // same piece.
            case "furniture place" -> CraftEngineStandInPlugin.placeFurniture(player, block.getLocation().add(0.5, 0, 0.5), id) != null;
            case "furniture hit" -> CraftEngineStandInPlugin.hitFurniture(player, block.getLocation());
            case "furniture break" -> CraftEngineStandInPlugin.breakFurniture(player, block.getLocation());
            default -> throw new IllegalArgumentException("ce place|break ... or ce furniture place|hit|break ...");
        };
        // The reply repeats words[1] up to the verb, i.e. "place" or "furniture hit", then the id
        // if one was given.
        return player.getName() + (done ? " did " : " could not do ") + "ce " + String.join(" ", List.of(words).subList(1, at + 1)) + (id.isEmpty() ? "" : " " + id)
                + " at " + where(block);
    }
}
