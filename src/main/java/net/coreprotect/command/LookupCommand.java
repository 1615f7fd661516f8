/*
 * Runs standard lookups and pages through them. runCommand sends page-only arguments to runPage
 * and otherwise parses the tokens into a StandardLookupRequest, which StandardLookup runs on a
 * lookup worker. StandardLookup builds one UNION ALL query over the block, container and item
 * tables plus a capped count query, formats the page and publishes a LookupSession for later
 * pages. runPage prefers an inspector session and hands it to one of the inspector lookup threads;
 * otherwise it reruns the stored standard request for the requested page and rows.
 */
package net.coreprotect.command;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.coreprotect.command.lookup.BlockLookupThread;
import net.coreprotect.command.lookup.ChestTransactionLookupThread;
import net.coreprotect.command.lookup.EntityInteractionLookupThread;
import net.coreprotect.command.lookup.LookupWorker;
import net.coreprotect.command.parser.LocationParser;
import net.coreprotect.command.parser.ParserUtils;
import net.coreprotect.command.parser.TimeParser;
import net.coreprotect.config.ConfigHandler;
import net.coreprotect.database.Database;
import net.coreprotect.database.DatabaseType;
import net.coreprotect.database.Lookup;
import net.coreprotect.database.LookupRaw;
import net.coreprotect.database.QueryGuard;
import net.coreprotect.database.TablePrefix;
import net.coreprotect.language.Phrase;
import net.coreprotect.model.lookup.InspectSessionStore;
import net.coreprotect.model.lookup.LookupCursor;
import net.coreprotect.model.lookup.LookupOutputMode;
import net.coreprotect.model.lookup.LookupRollbackState;
import net.coreprotect.model.lookup.LookupSession;
import net.coreprotect.model.lookup.LookupSessionStore;
import net.coreprotect.model.lookup.PageRequest;
import net.coreprotect.model.lookup.StandardLookupRequest;
import net.coreprotect.utility.Chat;
import net.coreprotect.utility.Color;
import net.coreprotect.utility.LookupThrottle;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.command.BlockCommandSender;
import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;

/**
 * {@code lookup}, {@code near} and {@code page}: parses a standard lookup, pages it (block,
 * container and item rows together, newest first) and keeps it as the sender's lookup session;
 * pages of inspector sessions go to the inspector lookup threads.
 */
public final class LookupCommand {

    private static final String PREFIX = Color.DARK_AQUA + "HyperProtect " + Color.WHITE + "- ";
    /**
     * An array index doubles as the "source" column of the union query. It decides how each result
     * row is read and formatted, and which slot of the per-source counts it adds to.
     */
    private static final String[] UNION_TABLES = { "block", "container", "item" };
    /** Default actions: block breaks, places and kills, every container and item row. */
    private static final List<Integer> DEFAULT_ACTIONS = List.of(0, 1, 3, 19, 29);
    /**
     * Each a: value maps to its action codes; a value not in this map rejects the whole request.
     * Codes 10 to 19 are the container ones, which the #container filter relies on.
     */
    private static final Map<String, List<Integer>> ACTIONS = new HashMap<>();

    static {
        ACTIONS.put("block", List.of(0, 1));
        ACTIONS.put("+block", List.of(1));
        ACTIONS.put("-block", List.of(0));
        ACTIONS.put("click", List.of(2));
        ACTIONS.put("kill", List.of(3));
        ACTIONS.put("container", List.of(19));
        ACTIONS.put("+container", List.of(11));
        ACTIONS.put("-container", List.of(10));
        ACTIONS.put("item", List.of(29));
    }

    private LookupCommand() {
        throw new IllegalStateException("Utility class");
    }

    public static void runCommand(CommandSender sender, Command command, String label, boolean permission, String[] args) {
        // With no arguments the verb is "lookup"; otherwise the first token is always taken as the
        // verb and only the rest are parameters.
        String verb = args.length > 0 ? CommandArguments.normalize(args[0]) : "lookup";
        List<String> params = args.length > 1 ? Arrays.asList(args).subList(1, args.length) : List.of();
        // Paging takes priority and skips the permission check here, because runPage applies
        // lookupPermission to the stored session itself.
        if (verb.equals("page") || verb.equals("pg") || (!params.isEmpty() && PageRequest.fromArgs(params).pageOnly)) {
            runPage(sender, command, label, permission, params.toArray(new String[0]));
            return;
        }
        if (!permission) {
            Chat.sendMessage(sender, PREFIX + Phrase.build(Phrase.NO_PERMISSION));
            return;
        }
        // Only the verb "near" marks the request as a near lookup; a null result means parse has
        // already told the sender why.
        StandardLookupRequest request = parse(sender, label, params, verb.equals("near"));
        if (request != null) {
            new StandardLookup(sender, command, label, request).start();
        }
    }

    /**
     * Continues the sender's last lookup: an inspector session (block, container, sign or entity
     * history) or, with lookupPermission or a session that needs none, the standard lookup.
     */
    public static void runPage(CommandSender sender, Command command, String label, boolean lookupPermission, String[] pageArgs) {
        PageRequest pageRequest = PageRequest.fromArgs(Arrays.asList(pageArgs));
        // Anything PageRequest does not read as a pure page request gets the usage line instead.
        if (!pageRequest.pageOnly) {
            String usage = "/" + label + " page <page>[:<rows>]";
            Chat.sendMessage(sender, PREFIX + Phrase.build(Phrase.MISSING_PARAMETERS, Color.WHITE, usage));
            return;
        }
        // Sessions, lookup types and inspector sessions are all keyed by the same identity.
        String identity = ConfigHandler.sessionIdentity(sender);
        Integer type = ConfigHandler.lookupType.get(identity);
        InspectSessionStore.InspectSession inspect = ConfigHandler.resolveInspectSession(identity);
        // Without a Command object, an anonymous one named after the label stands in; its execute
        // always returns false and it only fills the constructor argument.
        Command target = command != null ? command : new Command(label) {
            @Override
            public boolean execute(CommandSender commandSender, String commandLabel, String[] arguments) {
                return false;
            }
        };
        // An inspector session wins unless the last recorded lookup type is the standard one; no
        // recorded type also counts as inspector.
        if (inspect != null && (type == null || type != LookupSession.STANDARD_LOOKUP)) {
            // A page or row count above zero in the request overrides the stored one; zero or less
            // keeps the session's value.
            int page = pageRequest.page > 0 ? pageRequest.page : inspect.page();
            int rows = pageRequest.rows > 0 ? pageRequest.rows : inspect.rowsPerPage();
            // Type 1 pages the container history at the stored coordinates, type 9 the entity
            // interactions, and any other type the block history, with that type and the stored
            // spawn row id passed on.
            switch (inspect.type()) {
                case 1 -> new ChestTransactionLookupThread(sender, target, location(inspect.worldId(), inspect.x(), inspect.y(), inspect.z()),
                        page, rows).start();
                case 9 -> new EntityInteractionLookupThread(sender, target, page, rows).start();
                default -> new BlockLookupThread(sender, target, inspect.worldId(), inspect.x(), inspect.y(), inspect.z(), page, rows,
                        inspect.type(), inspect.entitySpawnRowId()).start();
            }
            return;
        }
        LookupSessionStore.Session session = ConfigHandler.lookupSessionStore().get(identity);
        if (session == null) {
            Chat.sendMessage(sender, PREFIX + Phrase.build(Phrase.LOOKUP_NO_SESSION));
            return;
        }
        // Sessions flagged as needing the lookup permission can only be paged with it; other
        // sessions page without it.
        if (session.request().requiresLookupPermission && !lookupPermission) {
            Chat.sendMessage(sender, PREFIX + Phrase.build(Phrase.NO_PERMISSION));
            return;
        }
        int page = pageRequest.page > 0 ? pageRequest.page : session.cursor().getPage();
        // Rows fall back to the page size the session was stored with.
        int rows = pageRequest.rows > 0 ? pageRequest.rows : session.request().pageSize;
        new StandardLookup(sender, command, label, session.request().forPage(page, rows)).start();
    }

    private static Location location(int worldId, int x, int y, int z) {
        // The world id is turned into a name through the identifier cache; an unknown name or no
        // server gives a Location with a null world.
        String name = ConfigHandler.getIdentifierValue(ConfigHandler.CacheType.WORLDS, worldId);
        World world = name != null && Bukkit.getServer() != null ? Bukkit.getServer().getWorld(name) : null;
        return new Location(world, x, y, z);
    }

    /**
     * Players are centred on their position and command blocks on their block; other senders have
     * no centre until coordinates are given.
     */
    private static Location senderLocation(CommandSender sender) {
        if (sender instanceof Player player) {
            return player.getLocation();
        }
        if (sender instanceof BlockCommandSender block) {
            return block.getBlock().getLocation();
        }
        return null;
    }

    /**
     * Reads u:, e:, i:, a:, t:, r:, c:, w:, page:/rows: and #container; answers the error phrase
     * and returns null on a bad argument.
     */
    static StandardLookupRequest parse(CommandSender sender, String label, List<String> params, boolean near) {
        List<String> users = new ArrayList<>();
        List<String> excludedUsers = new ArrayList<>();
        List<Object> included = new ArrayList<>();
        Map<Object, Boolean> excluded = new HashMap<>();
        List<Integer> actions = new ArrayList<>();
        Integer[] radius = null;
        boolean global = false;
        boolean filtered = false;
        Location center = senderLocation(sender);
        String worldName = null;
        // Merging lets "r: 10" or "u:a, b" be written across tokens and still be read as one key.
        List<String> tokens = CommandArguments.mergeSeparatedValues(params);
        // TimeParser is given a copy with "lookup" prepended, as if it were the full command; a
        // null result becomes {0, 0}, meaning no time range.
        List<String> timeArgs = new ArrayList<>(tokens);
        timeArgs.add(0, "lookup");
        long[] time = TimeParser.parseTime(timeArgs.toArray(new String[0]));
        if (time == null) {
            time = new long[] { 0L, 0L };
        }
        // Every token must match one branch; anything else rejects the whole request.
        for (String token : tokens) {
            String lower = CommandArguments.normalize(token);
            // The value is taken from the lower-cased token, so include, action and radius values
            // are case-insensitive, while the user, exclude and world branches re-read the
            // original token to keep case.
            String value = ParserUtils.value(lower);
            String coordinates = LocationParser.stripCoordinatePrefix(lower);
            // Paging tokens are skipped here and read later by extractFilteredPage, and they do
            // not count as a filter, so "page:2" alone gets the missing-parameters message.
            if (lower.isEmpty() || lower.startsWith("page:") || lower.startsWith("rows:") || lower.startsWith("row:")
                    || lower.startsWith("limit:")) {
                continue;
            }
            if (lower.equals("#container")) {
                users.add("#container");
            }
            else if (lower.startsWith("u:") || lower.startsWith("user:") || lower.startsWith("users:") || lower.startsWith("p:")) {
                // Names keep their case and blank entries are dropped: "u:a,,b" adds "a" and "b".
                for (String user : ParserUtils.value(token.trim()).split(",")) {
                    if (!user.isBlank()) {
                        users.add(user.trim());
                    }
                }
            }
            else if (lower.startsWith("e:") || lower.startsWith("exclude:")) {
                for (String entry : ParserUtils.value(token.trim()).split(",")) {
                    // Each entry that names a material is excluded as a block; any other non-blank
                    // entry is excluded as a user, so "e:stone,player1" excludes stone and the
                    // user player1.
                    Material material = Material.matchMaterial(entry.trim());
                    if (material != null) {
                        excluded.put(material, Boolean.FALSE);
                    }
                    else if (!entry.isBlank()) {
                        excludedUsers.add(entry.trim());
                    }
                }
            }
            else if (lower.startsWith("i:") || lower.startsWith("include:") || lower.startsWith("b:") || lower.startsWith("block:")
                    || lower.startsWith("blocks:")) {
                for (String entry : value.split(",")) {
                    Material material = Material.matchMaterial(entry.trim());
                    // Unlike e:, an include entry that is not a material rejects the request.
                    if (material == null) {
                        return invalid(sender, token);
                    }
                    included.add(material);
                }
            }
            else if (lower.startsWith("a:") || lower.startsWith("action:")) {
                for (String entry : value.split(",")) {
                    // The first unknown action ends parsing with ACTION_NOT_SUPPORTED, and no
                    // request is returned.
                    List<Integer> codes = ACTIONS.get(entry.trim());
                    if (codes == null) {
                        Chat.sendMessage(sender, PREFIX + Phrase.build(Phrase.ACTION_NOT_SUPPORTED));
                        return null;
                    }
                    actions.addAll(codes);
                }
            }
            else if (lower.startsWith("t:") || lower.startsWith("time:")) {
                // The t: value is not parsed here; the token only checks that the earlier
                // TimeParser call found a start time above zero.
                if (time[0] <= 0L) {
                    return invalid(sender, token);
                }
            }
            else if (lower.startsWith("r:") || lower.startsWith("radius:")) {
                // #global and #world only toggle the scope, and a later r: token overrides an
                // earlier one. A numeric radius is kept, but global later drops it from the scope.
                if (value.equals("#global")) {
                    global = true;
                }
                else if (value.equals("#world")) {
                    global = false;
                }
                else if ((radius = LocationParser.parseRadius(value)) == null) {
                    return invalid(sender, token);
                }
            }
            else if (coordinates != null) {
                // New coordinates keep the current centre's world, which is null for a sender with
                // no location.
                int[] xyz = LocationParser.parseCoordinates(coordinates);
                if (xyz == null) {
                    return invalid(sender, token);
                }
                World world = center != null ? center.getWorld() : null;
                center = new Location(world, xyz[0], xyz[1], xyz[2]);
            }
            else if (lower.startsWith("w:") || lower.startsWith("world:")) {
                worldName = ParserUtils.value(token.trim());
                // The world must be loaded on the server. An existing centre is moved into it with
                // the same coordinates, but with no centre yet nothing changes, so a console needs
                // coordinates before w: to get a centred world.
                World world = Bukkit.getServer() != null ? Bukkit.getServer().getWorld(worldName) : null;
                if (world == null) {
                    return invalid(sender, token);
                }
                if (center != null) {
                    center = new Location(world, center.getX(), center.getY(), center.getZ());
                }
            }
            else {
                return invalid(sender, token);
            }
            // Reached only after a token was accepted.
            filtered = true;
        }
        if (!filtered) {
            Chat.sendMessage(sender, PREFIX + Phrase.build(Phrase.MISSING_PARAMETERS, Color.WHITE,
                    "/" + label + " lookup u:<user> t:<time> r:<radius> a:<action> i:<include> e:<exclude>"));
            return null;
        }
        // A radius needs a centre in a world; a console with no coordinates, or with w: given
        // before them, gets the players-only message.
        if (radius != null && (center == null || center.getWorld() == null)) {
            Chat.sendMessage(sender, PREFIX + Phrase.build(Phrase.COMMAND_PLAYERS));
            return null;
        }
        if (users.contains("#container")) {
            // With #container, any code outside 10 to 19 is dropped: "a:block,+container" keeps
            // only 11. If nothing remains, 19 is used to select every container row.
            actions.removeIf(code -> code / 10 != 1);
            if (actions.isEmpty()) {
                actions.add(19);
            }
        }
        // A null page request echoes all the parameters as the invalid part.
        PageRequest pageRequest = PageRequest.extractFilteredPage(tokens);
        if (pageRequest == null) {
            return invalid(sender, String.join(" ", params));
        }
        int worldId = 0;
        // A world id is resolved only for world-bound scopes, that is a radius or an explicit w:
        // without #global; otherwise it stays 0.
        if (!global && (radius != null || worldName != null) && center != null && center.getWorld() != null) {
            worldId = ConfigHandler.resolveIdentifierId(ConfigHandler.CacheType.WORLDS, center.getWorld().getName(), false);
        }
        int x = center != null ? center.getBlockX() : 0;
        int y = center != null ? center.getBlockY() : 0;
        int z = center != null ? center.getBlockZ() : 0;
        StandardLookupRequest.Filters filters = new StandardLookupRequest.Filters(users, included, excluded, excludedUsers,
                actions.isEmpty() ? DEFAULT_ACTIONS : actions, null, List.of(), near);
        // The same world id is passed in both world slots, and #global removes the radius.
        StandardLookupRequest.Scope scope = new StandardLookupRequest.Scope(center, x, y, z, worldId, worldId, worldName, time[0],
                time[1], global ? null : radius);
        // Four rows per page unless the request set a positive count.
        int rows = pageRequest.rows > 0 ? pageRequest.rows : 4;
        return new StandardLookupRequest(filters, scope, pageRequest.page, rows, LookupOutputMode.DETAIL, LookupRollbackState.ANY,
                near ? StandardLookupRequest.Origin.NEAR : StandardLookupRequest.Origin.LOOKUP);
    }

    private static StandardLookupRequest invalid(CommandSender sender, String token) {
        Chat.sendMessage(sender, PREFIX + Phrase.build(Phrase.INVALID_PARAMETER, token));
        return null;
    }

    /** One page of a standard lookup on the lookup pool; the result becomes the sender's session. */
    private static final class StandardLookup extends LookupWorker {

        private final String label;
        private final StandardLookupRequest request;
        private final long generation;

        private StandardLookup(CommandSender sender, Command command, String label, StandardLookupRequest request) {
            super(sender);
            // The label falls back to the command's name and then to "hp".
            this.label = label != null ? label : command != null ? command.getName() : "hp";
            this.request = request;
            // The store generation is read now, at construction; the finished session is stored
            // only through putIfCurrent with this value.
            this.generation = ConfigHandler.lookupSessionStore().generation();
        }

        @Override
        protected void query(Statement statement) {
            List<String> lines = new ArrayList<>();
            try {
                lines = page(statement.getConnection());
            }
            catch (QueryGuard.QueryBusyException busy) {
                lines.add(PREFIX + Phrase.build(Phrase.DATABASE_BUSY));
            }
            catch (SQLException e) {
                if (!QueryGuard.isTimeoutException(e)) {
                    Database.reportDatabaseFailure(e);
                }
                lines.add(PREFIX + Phrase.build(Phrase.DATABASE_BUSY));
            }
            // The lines are sent only if the sender is still connected when the query finishes.
            if (isSenderConnected()) {
                Chat.sendLookupComponents(player, lines);
            }
        }

        private List<String> page(Connection connection) throws SQLException {
            DatabaseType type = LookupRaw.currentType();
            TablePrefix prefix = TablePrefix.current();
            // The page size is clamped to 1 to 50 and the page to at least 1; page 3 with 4 rows
            // gives offset (3 − 1) × 4 = 8.
            int limit = Math.max(1, Math.min(50, request.pageSize));
            int page = Math.max(1, request.page);
            LookupRaw.SqlBuilder rowsSql = new LookupRaw.SqlBuilder().append("SELECT * FROM (");
            LookupRaw.SqlBuilder countSql = new LookupRaw.SqlBuilder().append("SELECT COUNT(*) FROM (");
            int arms = 0;
            for (int source = 0; source < UNION_TABLES.length; source++) {
                String table = UNION_TABLES[source];
                // A table whose actions come back null is left out of both queries.
                List<Integer> actions = Lookup.tableActions(table, request.filters.actions);
                if (actions == null) {
                    continue;
                }
                LookupRaw.BoundSql where = Lookup.where(connection, table, request, actions, type);
                String from = " FROM " + prefix.readTable(table, type) + " WHERE ";
                // Each arm adds its index in UNION_TABLES as "source", so every merged row can be
                // traced back to its table.
                rowsSql.append(arms > 0 ? " UNION ALL " : "").append("SELECT ").append(Lookup.rowColumns(table, type)).append(", " + source + " AS source")
                        .append(from).append(where);
                // The count arm selects a constant 1 per matching row under the same FROM and
                // WHERE as the row arm.
                countSql.append(arms > 0 ? " UNION ALL " : "").append("SELECT 1").append(from).append(where);
                arms++;
            }
            // Sorting by time and then rowid, both descending, gives a fixed newest-first order,
            // so the offsets of different pages do not overlap.
            rowsSql.append(") AS u ORDER BY time DESC, rowid DESC LIMIT ? OFFSET ?").addInt(limit).addLong((long) (page - 1) * limit);
            // Counting stops at 10001 rows. The footer shows at most 10000 and flags when there
            // are more: 12000 matches count as 10001 and show as 10000 plus the flag.
            countSql.append(" LIMIT 10001) AS c");
            List<Object[]> rows = new ArrayList<>();
            List<Integer> sources = new ArrayList<>();
            long count;
            // Both queries run under a single query-guard permit, taken before either statement is
            // prepared.
            try (QueryGuard.Permit ignored = QueryGuard.acquire()) {
                try (PreparedStatement query = rowsSql.build().prepare(connection, QueryGuard.DEFAULT_QUERY_TIMEOUT_SECONDS);
                     ResultSet results = query.executeQuery()) {
                    while (results.next()) {
                        int source = results.getInt("source");
                        // Each row is read with the column layout of the table its source column
                        // names.
                        rows.add(Lookup.readRow(results, UNION_TABLES[source]));
                        sources.add(source);
                    }
                }
                try (PreparedStatement query = countSql.build().prepare(connection, QueryGuard.DEFAULT_QUERY_TIMEOUT_SECONDS);
                     ResultSet results = query.executeQuery()) {
                    count = results.next() ? results.getLong(1) : 0L;
                }
            }
            // The session is stored even when the page is empty, so a later page request still
            // finds it.
            storeSession(page, limit, count, rows, sources);
            List<String> lines = new ArrayList<>();
            if (rows.isEmpty()) {
                lines.add(PREFIX + Phrase.build(Phrase.NO_DATA));
                return lines;
            }
            lines.add(Lookup.header(ConfigHandler.EDITION_NAME));
            for (int i = 0; i < rows.size(); i++) {
                Object[] row = rows.get(i);
                // row[2] is read as the user id and resolved to a name over the same connection.
                lines.add(Lookup.formatRow(label, player, UNION_TABLES[sources.get(i)], row, Lookup.userName(connection, (Integer) row[2]), true));
            }
            lines.add(Lookup.footer(label, page, Math.min(count, 10000L), count > 10000L, limit));
            return lines;
        }

        private void storeSession(int page, int limit, long count, List<Object[]> rows, List<Integer> sources) {
            String identity = ConfigHandler.sessionIdentity(player);
            // The cursor gets the page, the page size, two values from the last row, that row's
            // source and the capped count; an empty page gives 0, -1 and 0 instead.
            Object[] last = rows.isEmpty() ? null : rows.get(rows.size() - 1);
            LookupCursor cursor = new LookupCursor(page, limit, last == null ? 0L : (Long) last[1],
                    last == null ? -1 : sources.get(sources.size() - 1), last == null ? 0L : (Long) last[0], true, count, -1);
            // Rows on this page are counted per source, indexed by source number; slots that no
            // source uses stay 0.
            Long[] counts = new Long[5];
            Arrays.fill(counts, 0L);
            for (Integer source : sources) {
                counts[source]++;
            }
            LookupSession session = new LookupSession(request.forSession(request.scope.explicitWorldId), counts, cursor);
            // The lookup type is set to standard only when putIfCurrent accepts the session, so
            // runPage then continues this lookup instead of an inspector session.
            LookupThrottle.publish(identity, () -> {
                if (ConfigHandler.lookupSessionStore().putIfCurrent(generation, identity, session, null, session.updatedAt())) {
                    ConfigHandler.lookupType.put(identity, LookupSession.STANDARD_LOOKUP);
                }
            });
        }
    }
}
