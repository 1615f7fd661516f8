/*
 * Issues per-player tokens that each stand for a cloned item snapshot, then hands that item to the
 * owning player when they redeem the token through the give subcommand. registerGivableItem stores
 * the snapshot in an expiring cache keyed by owner UUID plus token, and createGiveTokenComponent
 * wraps the token in a clickable chat command. runCommand validates the request and calls
 * giveItem, which grants on the current thread if it owns the player and otherwise schedules an
 * entity task. The grant checks liveness, permission, token ownership, a per-player cooldown and
 * free space before adding the item and writing an audit line. The token store and cooldown map
 * are static and shared by every caller.
 */
package net.coreprotect.command;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;
import java.util.logging.Logger;

import net.coreprotect.CoreProtect;
import net.coreprotect.command.parser.GivableItemIdParser;
import net.coreprotect.config.ConfigHandler;
import net.coreprotect.language.LocalizedNames;
import net.coreprotect.language.Phrase;
import net.coreprotect.paper.PaperAdapter;
import net.coreprotect.thread.Scheduler;
import net.coreprotect.utility.Chat;
import net.coreprotect.utility.ChatMessage;
import net.coreprotect.utility.Color;
import net.coreprotect.utility.ItemUtils;
import net.coreprotect.utility.Util;

import org.bukkit.Bukkit;
import org.bukkit.Server;
import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.PlayerInventory;

import top.privilor.hyperprotect.shaded.caffeine.cache.Cache;
import top.privilor.hyperprotect.shaded.caffeine.cache.Caffeine;

public class GiveCommand {

    /**
     * Outcomes of one give attempt; runCommand maps each value to its own chat phrase.
     */
    public enum GiveResult {
        GIVEN, INVENTORY_FULL, INVALID_ITEM, NO_PERMISSION, THROTTLED, UNAVAILABLE
    }

    /**
     * Tokens stop resolving five minutes after registration, so any chat component built for them
     * stops working then too.
     */
    public static final long TOKEN_TTL_MINUTES = 5L;
    /**
     * Minimum gap between two successful gives by the same player, checked in
     * tryAcquireGiveCooldown against System.nanoTime.
     */
    public static final long GIVE_COOLDOWN_MILLIS = 1000L;
    private static final Logger AUDIT_LOGGER = Logger.getLogger("HyperProtect");
    private static final SecureRandom RANDOM = new SecureRandom();
    /**
     * Holds 32 symbols, so each of the ten token characters carries 5 random bits, giving 50 bits
     * per token.
     */
    private static final char[] TOKEN_ALPHABET = "0123456789abcdefghjkmnpqrstvwxyz".toCharArray();
    private static final int TOKEN_LENGTH = 10;

    /**
     * Cache key pairing owner and token, so a lookup made under a different player's UUID misses
     * even when the token string matches; both parts must be non-null.
     */
    public static final class TokenKey {
        private final UUID ownerUuid;
        private final String token;

        public TokenKey(UUID ownerUuid, String token) {
            this.ownerUuid = Objects.requireNonNull(ownerUuid, "ownerUuid");
            this.token = Objects.requireNonNull(token, "token");
        }

        @Override
        public boolean equals(Object other) {
            if (this == other) {
                return true;
            }

            if (!(other instanceof TokenKey)) {
                return false;
            }

            TokenKey key = (TokenKey) other;
            return ownerUuid.equals(key.ownerUuid) && token.equals(key.token);
        }

        @Override
        public int hashCode() {
            return Objects.hash(ownerUuid, token);
        }
    }

    /**
     * Immutable record of what a token grants; itemSnapshot() returns the stored stack itself, so
     * callers must not modify it and should use resolveOwnedItem for a copy.
     */
    public static final class TokenEntry {
        private final UUID ownerUuid;
        private final String ownerName;
        private final ItemStack itemSnapshot;
        private final String sourceInfo;
        private final long createdAtMillis;

        TokenEntry(UUID ownerUuid, String ownerName, ItemStack itemSnapshot, String sourceInfo, long createdAtMillis) {
            this.ownerUuid = ownerUuid;
            this.ownerName = ownerName;
            this.itemSnapshot = itemSnapshot;
            this.sourceInfo = sourceInfo;
            this.createdAtMillis = createdAtMillis;
        }

        public UUID ownerUuid() {
            return ownerUuid;
        }

        public String ownerName() {
            return ownerName;
        }

        public ItemStack itemSnapshot() {
            return itemSnapshot;
        }

        public String sourceInfo() {
            return sourceInfo;
        }

        public long createdAtMillis() {
            return createdAtMillis;
        }
    }

    /**
     * Entries expire five minutes after being written and at most 4096 are kept, so under heavy
     * use a token can be evicted before its five minutes are up.
     */
    private static final Cache<TokenKey, TokenEntry> TOKEN_STORE = Caffeine.newBuilder()
            .expireAfterWrite(TOKEN_TTL_MINUTES, TimeUnit.MINUTES)
            .maximumSize(4096)
            .build();
    /**
     * Time of each player's last allowed give, in nanoTime units; entries are only removed by
     * clearTokensForTesting.
     */
    private static final ConcurrentHashMap<UUID, Long> LAST_GIVE_NANOS = new ConcurrentHashMap<>();

    /**
     * Only players can own tokens; console senders and null items get null, which
     * createGiveTokenComponent turns into an empty string.
     */
    public static String registerGivableItem(CommandSender viewer, ItemStack item, String sourceInfo) {
        if (!(viewer instanceof Player) || item == null) {
            return null;
        }
        Player player = (Player) viewer;
        return registerGivableItem(player.getUniqueId(), player.getName(), item, sourceInfo);
    }

    /**
     * Clones the item so later changes to the caller's stack cannot alter what is given; a null
     * name falls back to the UUID string and a null source to "lookup".
     */
    public static String registerGivableItem(UUID ownerUuid, String ownerName, ItemStack item, String sourceInfo) {
        if (ownerUuid == null || item == null) {
            return null;
        }

        String token = generateToken();
        ItemStack snapshot = item.clone();
        TokenEntry entry = new TokenEntry(
                ownerUuid,
                ownerName != null ? ownerName : ownerUuid.toString(),
                snapshot,
                sourceInfo != null ? sourceInfo : "lookup",
                System.currentTimeMillis());
        TOKEN_STORE.put(new TokenKey(ownerUuid, token), entry);
        return token;
    }

    /**
     * The lookup key already includes the requester's UUID, so only that player's own tokens are
     * found; null or empty tokens return null without touching the cache.
     */
    public static TokenEntry resolveOwnedEntry(UUID requesterUuid, String token) {
        if (requesterUuid == null || token == null || token.isEmpty()) {
            return null;
        }

        TokenEntry entry = TOKEN_STORE.getIfPresent(new TokenKey(requesterUuid, token));
        if (entry == null || !requesterUuid.equals(entry.ownerUuid)) {
            return null;
        }
        return entry;
    }

    /**
     * Returns a fresh clone on every call, so callers may modify the result freely.
     */
    public static ItemStack resolveOwnedItem(UUID requesterUuid, String token) {
        TokenEntry entry = resolveOwnedEntry(requesterUuid, token);
        return entry == null ? null : entry.itemSnapshot.clone();
    }

    /**
     * Empties both shared maps, dropping all tokens and cooldowns at once.
     */
    public static void clearTokensForTesting() {
        TOKEN_STORE.invalidateAll();
        LAST_GIVE_NANOS.clear();
    }

    /**
     * For phrase "Give", command "hp" and token "abc" this yields COMMAND|, then the escaped text
     * "/hp give #abc", then |, then the escaped "Give", all inside COMPONENT tags.
     */
    public static String createGiveTokenComponent(String phrase, String command, String token) {
        if (token == null || token.isEmpty()) {
            return "";
        }

        return "<COMPONENT>COMMAND|" + Chat.escapeComponent("/" + command + " give #" + token) + "|"
                + Chat.escapeComponentTags(phrase) + "</COMPONENT>";
    }

    /**
     * Uses the trimmed command name as the label, or "hp" when the command or its name is missing
     * or blank.
     */
    public static void runCommand(CommandSender sender, Command command, boolean permission, String[] args) {
        String fallback = command != null && command.getName() != null && !command.getName().trim().isEmpty()
                ? command.getName().trim()
                : "hp";
        runCommand(sender, command, fallback, permission, args);
    }

    /**
     * Checks run in a fixed order: permission, then token syntax, then sender type, so a console
     * sender with bad arguments sees usage text before being told the command is for players.
     */
    public static void runCommand(CommandSender sender, Command command, String label, boolean permission, String[] args) {
        String safeLabel = label != null && !label.trim().isEmpty() ? label.trim()
                : command != null && command.getName() != null && !command.getName().trim().isEmpty()
                        ? command.getName().trim()
                        : "hp";

        if (!permission) {
            Chat.sendMessage(sender, new ChatMessage(Phrase.build(Phrase.NO_PERMISSION)).build());
            return;
        }

        String token = GivableItemIdParser.parseStrictGivableToken(args);
        if (token == null) {
            String usage = Phrase.build(Phrase.USAGE_GIVE, "/" + safeLabel);
            Chat.sendMessage(sender,
                    new ChatMessage(Phrase.build(Phrase.MISSING_PARAMETERS, Color.WHITE, usage)).build());
            return;
        }

        if (!(sender instanceof Player)) {
            Chat.sendMessage(sender, new ChatMessage(Phrase.build(Phrase.COMMAND_PLAYERS)).build());
            return;
        }

        Player player = (Player) sender;
        // A player that fails the liveness check gets no message at all.
        if (!isLivePlayer(player)) {
            return;
        }
        // The entry is read before the give so the success message can report material and amount.
        TokenEntry previewEntry = resolveOwnedEntry(player.getUniqueId(), token);
        // Captured here so no reply is sent if the player disconnects before the future completes.
        Util.SenderConnection connection = Util.captureSenderConnection(player);
        // The inline permission check is skipped because the caller already passed it, but it is
        // repeated when the grant runs in a scheduled task.
        giveItem(player, token, false, true, true).whenComplete((result, error) -> {
            // Failures, null results and disconnected senders end silently without any chat reply.
            if (error != null || result == null || !connection.isConnected()) {
                return;
            }

            switch (result) {
                case GIVEN:
                    if (previewEntry != null && previewEntry.itemSnapshot() != null) {
                        // The enum name is lowercased before formatting, for example DIAMOND_SWORD
                        // becomes "diamond_sword".
                        String matName = previewEntry.itemSnapshot().getType() != null
                                ? LocalizedNames.formatMaterialPlain(previewEntry.itemSnapshot().getType().name()
                                        .toLowerCase(Locale.ROOT))
                                : "item";

                        Chat.sendMessage(sender, new ChatMessage(Phrase.build(Phrase.GIVE_SUCCESS,
                                Color.DARK_AQUA + matName + Color.WHITE,
                                Integer.toString(previewEntry.itemSnapshot().getAmount())))
                                .build());
                    }
                    break;
                case INVENTORY_FULL:
                    Chat.sendMessage(sender, new ChatMessage(Phrase.build(Phrase.INVENTORY_FULL)).build());
                    break;
                case INVALID_ITEM:
                    Chat.sendMessage(sender, new ChatMessage(Phrase.build(Phrase.INVALID_ITEM_ID)).build());
                    break;
                case NO_PERMISSION:
                    Chat.sendMessage(sender, new ChatMessage(Phrase.build(Phrase.NO_PERMISSION)).build());
                    break;
                case THROTTLED:
                    Chat.sendMessage(sender, new ChatMessage(Phrase.build(Phrase.COMMAND_THROTTLED)).build());
                    break;
                case UNAVAILABLE:
                    Chat.sendMessage(sender, new ChatMessage(Phrase.build(Phrase.ACTION_NOT_SUPPORTED)).build());
                    break;
                default:
                    break;
            }
        });
    }

    /**
     * Public entry points check permission on both the immediate and the scheduled path.
     */
    public static CompletableFuture<GiveResult> giveItem(Player player, String token) {
        return giveItem(player, token, true, true, true);
    }

    /**
     * The number is used as a token string, so 42 resolves only if a token "42" was registered for
     * this player.
     */
    public static CompletableFuture<GiveResult> giveItem(Player player, long itemId) {
        return giveItem(player, Long.toString(itemId), true, true, true);
    }

    /**
     * On the owning thread the future is already completed when returned; otherwise it completes
     * from the scheduled task, or with UNAVAILABLE through the fallback callback passed to the
     * scheduler.
     */
    private static CompletableFuture<GiveResult> giveItem(Player player, String token, boolean checkPermissionInline,
            boolean checkPermissionDeferred, boolean enforceLivePlayer) {
        if (player == null) {
            return CompletableFuture.completedFuture(GiveResult.UNAVAILABLE);
        }

        if (isOwningThread(player)) {
            return CompletableFuture.completedFuture(
                    giveItemOnOwningThread(player, token, checkPermissionInline, enforceLivePlayer));
        }

        if (enforceLivePlayer && !isLivePlayer(player)) {
            return CompletableFuture.completedFuture(GiveResult.UNAVAILABLE);
        }

        // Captured before scheduling so the task can tell that the player left in the meantime.
        Util.SenderConnection connection = Util.captureSenderConnection(player);
        CoreProtect plugin = CoreProtect.getInstance();
        if (plugin == null || !plugin.isEnabled()) {
            return CompletableFuture.completedFuture(GiveResult.UNAVAILABLE);
        }

        CompletableFuture<GiveResult> future = new CompletableFuture<>();
        Scheduler.executeEntityTask(plugin, player, () -> {
            try {
                if (!connection.isConnected()) {
                    future.complete(GiveResult.UNAVAILABLE);
                    return;
                }
                future.complete(giveItemOnOwningThread(player, token, checkPermissionDeferred, enforceLivePlayer));
            } catch (Throwable throwable) {
                future.completeExceptionally(throwable);
                if (throwable instanceof Error) {
                    throw (Error) throwable;
                }
            }
        }, () -> future.complete(GiveResult.UNAVAILABLE));
        return future;
    }

    /**
     * With no server running, a player counts as live; otherwise the player must be online and be
     * the very instance the server returns for that UUID, so a Player object kept from an earlier
     * session fails.
     */
    private static boolean isLivePlayer(Player player) {
        if (player == null) {
            return false;
        }

        Server server = Bukkit.getServer();
        if (server == null) {
            return true;
        }
        if (!player.isOnline()) {
            return false;
        }

        UUID uuid = player.getUniqueId();
        return uuid == null || server.getPlayer(uuid) == player;
    }

    /**
     * On Folia the current region must own the player, and a missing adapter counts as owning;
     * elsewhere the primary thread counts, or any thread when no server exists.
     */
    private static boolean isOwningThread(Player player) {
        if (ConfigHandler.isFolia) {
            return PaperAdapter.ADAPTER == null || PaperAdapter.ADAPTER.isOwnedByCurrentRegion(player);
        }

        return Bukkit.getServer() == null || Bukkit.isPrimaryThread();
    }

    /**
     * compute runs atomically per key, so two concurrent gives cannot both pass. Previous at t and
     * now at t+400ms gives 400 < 1000, so the old time is kept and the give is denied; at t+1200ms
     * it is allowed and the time updated. Denied calls never extend the wait.
     */
    private static boolean tryAcquireGiveCooldown(UUID playerUuid) {
        long nowNanos = System.nanoTime();
        long cooldownNanos = TimeUnit.MILLISECONDS.toNanos(GIVE_COOLDOWN_MILLIS);
        boolean[] allowed = {false};
        LAST_GIVE_NANOS.compute(playerUuid, (key, previous) -> {
            if (previous != null && nowNanos - previous < cooldownNanos) {
                return previous;
            }
            allowed[0] = true;
            return nowNanos;
        });
        return allowed[0];
    }

    /**
     * A missing token is rejected before the cooldown is taken, but a full inventory is found
     * after it, so a failed attempt for lack of space still starts the cooldown.
     */
    private static GiveResult giveItemOnOwningThread(Player player, String token, boolean checkPermission,
            boolean enforceLivePlayer) {
        if (enforceLivePlayer && !isLivePlayer(player)) {
            return GiveResult.UNAVAILABLE;
        }
        if (checkPermission && !player.hasPermission("coreprotect.give")) {
            return GiveResult.NO_PERMISSION;
        }

        UUID playerUuid = player.getUniqueId();
        if (playerUuid == null) {
            return GiveResult.UNAVAILABLE;
        }
        TokenEntry entry = resolveOwnedEntry(playerUuid, token);
        if (entry == null) {
            return GiveResult.INVALID_ITEM;
        }

        if (!tryAcquireGiveCooldown(playerUuid)) {
            return GiveResult.THROTTLED;
        }

        // Cloned so that addItem cannot change the stored snapshot.
        ItemStack item = entry.itemSnapshot.clone();
        PlayerInventory inventory = player.getInventory();
        if (inventory == null) {
            return GiveResult.UNAVAILABLE;
        }

        // Simulates the insert on a copy of the storage slots and rejects the give if any part of
        // the amount would not fit, leaving the real inventory untouched.
        ItemStack[] storageContents = inventory.getStorageContents();
        if (storageContents != null && storageContents.length > 0) {
            ItemStack[] snapshot = ItemUtils.getContainerState(storageContents);
            long remaining = ItemUtils.insertIntoContainerSnapshot(snapshot, item, item.getAmount(),
                    inventory.getMaxStackSize());
            if (remaining > 0) {
                return GiveResult.INVENTORY_FULL;
            }
        }

        // The leftover check also covers the case where storage contents were null or empty and
        // the simulation was skipped.
        Map<Integer, ItemStack> leftover = inventory.addItem(item);
        if (leftover != null && !leftover.isEmpty()) {
            return GiveResult.INVENTORY_FULL;
        }

        // Only successful gives are written to the audit log.
        logAuditEvent(player, token, item, entry.sourceInfo);
        return GiveResult.GIVEN;
    }

    /**
     * Writes one line of key=value pairs; the source is whatever was recorded at registration,
     * "lookup" by default.
     */
    private static void logAuditEvent(Player player, String token, ItemStack item, String sourceInfo) {
        String material = item.getType() != null ? item.getType().name() : "UNKNOWN";
        int amount = item.getAmount();
        String metaHash = computeItemHash(item);
        AUDIT_LOGGER.info("[AUDIT][give] player=" + player.getName()
                + " uuid=" + player.getUniqueId()
                + " token=" + token
                + " material=" + material
                + " amount=" + amount
                + " metaHash=" + metaHash
                + " source=" + sourceInfo);
    }

    /**
     * Hashes "TYPE:amount:meta", for example "DIRT:64:" for a plain stack, and keeps the first 8
     * digest bytes as 16 hex characters; any exception yields "unknown".
     */
    private static String computeItemHash(ItemStack item) {
        try {
            MessageDigest md = MessageDigest.getInstance("SHA-256");
            String summary = (item.getType() != null ? item.getType().name() : "")
                    + ":" + item.getAmount()
                    + ":" + (item.hasItemMeta() && item.getItemMeta() != null ? item.getItemMeta().toString() : "");
            byte[] digest = md.digest(summary.getBytes(StandardCharsets.UTF_8));
            StringBuilder hex = new StringBuilder(16);
            for (int i = 0; i < 8 && i < digest.length; i++) {
                hex.append(String.format("%02x", digest[i]));
            }
            return hex.toString();
        }
        catch (Exception e) {
            return "unknown";
        }
    }

    /**
     * Each character is drawn independently and uniformly from the 32-symbol alphabet using
     * SecureRandom.
     */
    private static String generateToken() {
        char[] chars = new char[TOKEN_LENGTH];
        for (int i = 0; i < TOKEN_LENGTH; i++) {
            chars[i] = TOKEN_ALPHABET[RANDOM.nextInt(TOKEN_ALPHABET.length)];
        }
        return new String(chars);
    }
}
