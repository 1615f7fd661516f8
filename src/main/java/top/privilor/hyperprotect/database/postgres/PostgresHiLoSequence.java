package top.privilor.hyperprotect.database.postgres;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;

/// Provides range-based key allocation for sequence-backed event tables.
///
/// One `nextval` call yields the upper end of a range of `increment` ids,
/// which are then handed out locally.
public final class PostgresHiLoSequence {

	/// Default range size: one round-trip per 1000 ids.
	public static final int DEFAULT_INCREMENT = 1000;

	/// Fetch the next sequence value.
	@FunctionalInterface
	public interface NextValFetcher {
		long fetchNextVal(String sequenceName) throws SQLException;
	}

	private static final class RangeAllocator {
		private long nextValue = 0;
		private long upperBound = -1;

		synchronized long next(String sequenceName, int increment, Connection connection) throws SQLException {
			// The initial state (0 > -1) forces a fetch on the first call.
			if (nextValue > upperBound) {
				var hi = queryNextVal(connection, sequenceName);
				// A fetched value hi yields the ids (hi - increment, hi]. For example, hi 3000
				// with increment 1000 gives 2001..3000. The sequence's own step must equal
				// increment, or ranges overlap or leave gaps.
				var low = hi - increment + 1;
				// Clamped at 1, so a small first hi yields fewer ids. hi 1 gives only id 1.
				if (low < 1) low = 1;
				nextValue = low;
				upperBound = hi;
			}
			return nextValue++;
		}

		synchronized long next(String sequenceName, int increment, NextValFetcher fetcher) throws SQLException {
			if (nextValue > upperBound) {
				var hi = fetcher.fetchNextVal(sequenceName);
				var low = hi - increment + 1;
				if (low < 1) low = 1;
				nextValue = low;
				upperBound = hi;
			}
			return nextValue++;
		}
	}

	private final int increment;
	/**
	 * One allocator per sequence name. Calls for the same name serialize on that allocator.
	 */
	private final ConcurrentHashMap<String, RangeAllocator> allocators = new ConcurrentHashMap<>();

	public PostgresHiLoSequence() {
		this(DEFAULT_INCREMENT);
	}

	public PostgresHiLoSequence(int increment) {
		if (increment < 1) throw new IllegalArgumentException("increment must be >= 1");
		this.increment = increment;
	}

	public int increment() {
		return increment;
	}

	/// The name of a table's row id sequence.
	public static String sequenceName(String prefix, String tableName) {
		return PostgresSchema.validatePrefix(prefix) + tableName + "_rowid_seq";
	}

	/// Returns the next value for a table's sequence.
	///
	/// @param sequenceName `<prefix><table>_rowid_seq`
	public long nextId(Connection connection, String sequenceName) throws SQLException {
		Objects.requireNonNull(connection, "connection");
		Objects.requireNonNull(sequenceName, "sequenceName");
		// A plain get first avoids computeIfAbsent's locking on the common path.
		var allocator = allocators.get(sequenceName);
		if (allocator == null) {
			allocator = allocators.computeIfAbsent(sequenceName, ignored -> new RangeAllocator());
		}
		return allocator.next(sequenceName, increment, connection);
	}

	/// Returns the next value using a supplied sequence fetcher.
	///
	/// @param sequenceName `<prefix><table>_rowid_seq`
	/// @param fetcher provider for server-side `nextval` calls
	public long nextId(String sequenceName, NextValFetcher fetcher) throws SQLException {
		Objects.requireNonNull(sequenceName, "sequenceName");
		Objects.requireNonNull(fetcher, "fetcher");
		var allocator = allocators.get(sequenceName);
		if (allocator == null) {
			allocator = allocators.computeIfAbsent(sequenceName, ignored -> new RangeAllocator());
		}
		return allocator.next(sequenceName, increment, fetcher);
	}

	/// Returns an ordered block of ids.
	///
	/// @param sequenceName `<prefix><table>_rowid_seq`
	/// @param count number of ids to return; must be >= 0
	public long[] nextBatch(Connection connection, String sequenceName, int count) throws SQLException {
		Objects.requireNonNull(connection, "connection");
		return nextBatch(sequenceName, count, seq -> queryNextVal(connection, seq));
	}

	/// Returns an ordered block of ids using a supplied sequence fetcher.
	///
	/// @param sequenceName `<prefix><table>_rowid_seq`
	/// @param count number of ids to return; must be >= 0
	/// @param fetcher provider for server-side `nextval` calls
	public long[] nextBatch(String sequenceName, int count, NextValFetcher fetcher) throws SQLException {
		// A count of zero returns an empty array without touching the sequence.
		if (count < 0) throw new IllegalArgumentException("count must be >= 0");
		var ids = new long[count];
		// Each id comes from the shared allocator, so other threads can take ids in between and
		// leave gaps in the batch.
		for (int i = 0; i < count; i++) ids[i] = nextId(sequenceName, fetcher);
		return ids;
	}

	/// Drop cached ranges. Later calls allocate new ranges from PostgreSQL.
	public void reset() {
		// Unused ids left in discarded ranges are never handed out.
		allocators.clear();
	}

	private static long queryNextVal(Connection connection, String sequenceName) throws SQLException {
		try (var ps = connection.prepareStatement("SELECT nextval(?)")) {
			ps.setString(1, sequenceName);
			try (var rs = ps.executeQuery()) {
				if (rs != null && rs.next()) return rs.getLong(1);
			}
		}
		// Reached when nextval returns no row.
		throw new SQLException("PostgreSQL sequence did not return a value: " + sequenceName);
	}
}
