/*
 * Merges at most one run of compressed chunks of the prefixed block hypertable, where the run
 * exactly tiles one span-aligned time bucket inside an age window. mergeOne first checks the
 * session schema, the TimescaleDB version and the time dimension. It then finds a candidate with
 * FIND, locks the parent table and the chunks without waiting, and re-runs the search to confirm
 * nothing moved. Finally it calls merge_chunks and checks that one compressed chunk covers the
 * range before committing. Every early exit returns a reason string, and autocommit is restored at
 * the end.
 */
package top.privilor.hyperprotect.database.postgres;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import net.coreprotect.config.ColdChunkMergePolicy;

/// Merges compressed chunks of the block hypertable that together fill one
/// span-sized time bucket. Locks are held for the one transaction.
public final class PostgresColdChunkMerge {

	private record Group(long start, long end, List<Long> ids, String lockTargets) {}

	/**
	 * bucket is the chunk start divided by span. A group qualifies when it has 2 to 64 chunks, all
	 * compressed with positive size stats, starts on a span boundary, covers exactly span seconds
	 * with lengths summing to span, and stays within the byte limit. %s takes the extension
	 * schema, which is why the other percent signs are doubled.
	 */
	private static final String FIND = """
			WITH slices AS (
			    SELECT c.range_start_integer AS lo, c.range_end_integer AS hi, c.is_compressed,
			           c.range_start_integer / ?::bigint AS bucket,
			           format('%%I.%%I', c.chunk_schema, c.chunk_name) AS rel,
			           s.after_compression_total_bytes AS bytes
			    FROM timescaledb_information.chunks c
			    LEFT JOIN %s.chunk_compression_stats(?::regclass) s USING (chunk_schema,chunk_name)
			    WHERE c.hypertable_schema=? AND c.hypertable_name=?
			      AND c.range_start_integer >= ? AND c.range_end_integer <= ?
			) SELECT min(lo), max(hi), array_agg(rel::regclass::oid::bigint ORDER BY lo), string_agg(rel, ',' ORDER BY lo)
			  FROM slices GROUP BY bucket
			  HAVING count(*) BETWEEN 2 AND 64 AND bool_and(is_compressed AND bytes IS NOT NULL AND bytes > 0)
			     AND min(lo) %% ? = 0 AND max(hi)-min(lo) = ? AND sum(hi-lo) = ? AND sum(bytes) <= ?
			  ORDER BY min(lo) LIMIT 1
			""";

	private PostgresColdChunkMerge() {}

	/// Merges at most one group and returns a one-line result.
	public static String mergeOne(Connection c, String schema, String prefix, ColdChunkMergePolicy policy, long now, long retentionSeconds) throws SQLException {
		// The method ends its own transaction in the finally block with a rollback, which would
		// discard an open transaction belonging to the caller.
		if (!c.getAutoCommit()) throw new SQLException("Cold merge needs a dedicated autocommit connection");
		var table = PostgresSchema.validatePrefix(prefix).toLowerCase(Locale.ROOT) + "block";
		var relation = quote(schema) + "." + quote(table);
		var span = policy.spanDays() * 86400L;
		var cutoff = now - policy.afterDays() * 86400L;
		// With afterDays 14, spanDays 7 and 30 days of retention, floor is now minus 23 days and
		// cutoff is now minus 14 days, giving a 9-day range. With 20 days of retention the range
		// is negative and nothing runs.
		var floor = retentionSeconds > 0 ? Math.max(0L, now - retentionSeconds + span) : 0L;
		if (cutoff - floor < span) return "no eligible age range";
		// Autocommit is turned off first so that the SET LOCAL timeouts and the locks last for
		// this one transaction.
		c.setAutoCommit(false);
		try (var ddl = c.createStatement()) {
			ddl.execute("SET LOCAL lock_timeout='2s'");
			ddl.execute("SET LOCAL statement_timeout='60s'");
			String ext;
			try (var rs = ddl.executeQuery("SELECT n.nspname,e.extversion,current_schema() FROM pg_extension e JOIN pg_namespace n ON n.oid=e.extnamespace WHERE e.extname='timescaledb'")) {
				if (!rs.next() || !schema.equals(rs.getString(3))) return "not the configured TimescaleDB schema";
				var v = PostgresSchema.TimescaleVersion.parse(rs.getString(2));
				if (v == null || !v.isAtLeast(new PostgresSchema.TimescaleVersion(2, 26, 0))) return "requires TimescaleDB >= 2.26";
				ext = quote(rs.getString(1));
			}
			// The hypertable must have exactly one dimension, a bigint column named time, so that
			// the integer range columns are the time bounds.
			try (var q = c.prepareStatement(
					"SELECT 1 FROM timescaledb_information.dimensions WHERE hypertable_schema=? AND hypertable_name=? " +
							"GROUP BY hypertable_schema,hypertable_name HAVING count(*)=1 AND bool_and(column_name='time' AND column_type='bigint'::regtype)")) {
				q.setString(1, schema);
				q.setString(2, table);
				try (var rs = q.executeQuery()) {
					if (!rs.next()) return "not a single BIGINT time dimension";
				}
			}
			try (var find = c.prepareStatement(FIND.formatted(ext))) {
				find.setLong(1, span);
				find.setString(2, relation);
				find.setString(3, schema);
				find.setString(4, table);
				find.setLong(5, floor);
				find.setLong(6, cutoff);
				find.setLong(7, span);
				find.setLong(8, span);
				find.setLong(9, span);
				find.setLong(10, policy.maxMiB() * 1024L * 1024L);
				var g = candidate(find);
				if (g == null) return "no complete eligible group";
				// NOWAIT makes a lock conflict fail at once instead of queuing behind other work.
				ddl.execute("LOCK TABLE ONLY " + relation + " IN SHARE UPDATE EXCLUSIVE MODE NOWAIT");
				ddl.execute("LOCK TABLE " + g.lockTargets() + " IN ACCESS EXCLUSIVE MODE NOWAIT");
				// Record equality compares the bounds, the ids and the lock list, which catches
				// changes made before the locks were granted.
				if (!g.equals(candidate(find))) return "candidates changed";
				var ids = c.createArrayOf("int8", g.ids().toArray(Long[]::new));
				try (var merge = c.prepareStatement("CALL " + ext + ".merge_chunks(?::bigint[]::oid[]::regclass[])")) {
					merge.setArray(1, ids);
					merge.execute();
				} finally {
					ids.free();
				}
				try (var check = c.prepareStatement(
						"SELECT 1 FROM timescaledb_information.chunks WHERE hypertable_schema=? AND hypertable_name=? AND is_compressed AND range_start_integer=? AND range_end_integer=?")) {
					check.setString(1, schema);
					check.setString(2, table);
					check.setLong(3, g.start());
					check.setLong(4, g.end());
					try (var rs = check.executeQuery()) {
						if (!rs.next()) throw new SQLException("Merged compressed range not found; rolling back");
					}
				}
				c.commit();
				return "merged " + g.ids().size() + " compressed chunks of " + relation + " [" + g.start() + "," + g.end() + ")";
			}
		} finally {
			// After a commit this rollback has nothing to undo. On early returns and errors it
			// releases the locks and the SET LOCAL settings.
			c.rollback();
			c.setAutoCommit(true);
		}
	}

	private static Group candidate(PreparedStatement find) throws SQLException {
		try (var rs = find.executeQuery()) {
			if (!rs.next()) return null;
			var ids = rs.getArray(3);
			try {
				return new Group(rs.getLong(1), rs.getLong(2), Arrays.asList((Long[]) ids.getArray()), rs.getString(4));
			} finally {
				ids.free();
			}
		}
	}

	private static String quote(String identifier) {
		return "\"" + identifier.replace("\"", "\"\"") + "\"";
	}
}
