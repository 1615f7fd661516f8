/*
 * Chooses compress-after windows, in seconds, for the event hypertables. resolve either uses a
 * positive configured value for both windows, or estimates the daily uncompressed volume of the
 * large tables and lets chooseLarge rank it against half of shared_buffers; small tables get seven
 * days in every case. reconcileSql turns the pair into one statement that updates the compression
 * policy jobs.
 */
package top.privilor.hyperprotect.database.postgres;

import java.sql.Connection;
import java.sql.SQLException;

/// Compression windows for the event tables. The large-table window is chosen from
/// `shared_buffers` and the data rate of the last 24h, weighted by covered span.
record HotWindows(long large, long small) {

	/// Resolve from configuration plus `shared_buffers` and recent chunk rates.
	static HotWindows resolve(Connection c, String prefix, int configured) throws SQLException {
		// Any positive configured value replaces both windows, and no query is run.
		if (configured > 0) return new HotWindows(configured, configured);
		var tables = new java.util.StringJoiner(",");
		var p = PostgresSchema.validatePrefix(prefix).toLowerCase(java.util.Locale.ROOT);
		for (var t : PostgresSchema.LARGE_EVENT_TABLES) tables.add("'" + p + t + "'");
		// Each uncompressed chunk overlapping the last 86400 seconds adds its size scaled by the
		// share of its elapsed span that falls inside that window. Each table's sum is then
		// stretched to a full day over at least 3600 covered seconds, so 1 GB seen over 6 hours
		// counts as 4 GB a day.
		var sql = """
				WITH clock AS (SELECT extract(epoch FROM now())::bigint AS t),
				per_table AS (
				    SELECT hypertable_name,
				           sum(pg_total_relation_size(format('%I.%I', chunk_schema, chunk_name)::regclass)::numeric
				               * (least(t, range_end_integer) - greatest(t - 86400, range_start_integer))
				               / greatest(1, least(t, range_end_integer) - range_start_integer)) AS window_bytes,
				           least(86400, sum(least(t, range_end_integer) - greatest(t - 86400, range_start_integer))) AS covered_sec
				    FROM timescaledb_information.chunks CROSS JOIN clock
				    WHERE hypertable_schema = current_schema() AND NOT is_compressed
				      AND range_end_integer > t - 86400 AND range_start_integer < t AND hypertable_name IN (
				""" + tables + """
				    )
				    GROUP BY hypertable_name
				)
				SELECT pg_size_bytes(current_setting('shared_buffers')),
				       COALESCE(sum(window_bytes * 86400 / greatest(3600, covered_sec)), 0)::bigint
				FROM per_table""";
		try (var s = c.createStatement(); var rs = s.executeQuery(sql)) {
			if (rs == null || !rs.next()) return new HotWindows(43200L, 604800L);
			return new HotWindows(chooseLarge(rs.getLong(1), rs.getLong(2)), 604800L);
		}
	}

	/// Half shared buffers is the hot budget.
	static long chooseLarge(long sharedBuffersBytes, long estimatedDailyBytes) {
		if (sharedBuffersBytes <= 0 || estimatedDailyBytes <= 0) return 43200L;
		// With 8 GiB of shared buffers the budget is 4 GiB. About 585 MiB a day or less gets 7
		// days, up to about 1.33 GiB gets 3 days, up to 4 GiB gets one day, and anything more gets
		// 12 hours. Non-positive inputs also give 12 hours.
		var budget = sharedBuffersBytes / 2;
		if (estimatedDailyBytes <= budget / 7) return 604800L;
		if (estimatedDailyBytes <= budget / 3) return 259200L;
		if (estimatedDailyBytes <= budget) return 86400L;
		return 43200L;
	}

	/// Builds SQL that sets `compress_after` of the compression policy jobs whose
	/// value differs from these windows.
	String reconcileSql(String prefix) {
		var p = PostgresSchema.validatePrefix(prefix).toLowerCase(java.util.Locale.ROOT);
		var v = new java.util.StringJoiner(",");
		for (var t : PostgresSchema.ALL_EVENT_TABLES)
			v.add("('" + p + t + "'," + (PostgresSchema.LARGE_EVENT_TABLES.contains(t) ? large : small) + "::bigint)");
		// Only compression policy jobs whose stored compress_after text differs are altered, so
		// repeating the statement with the same windows changes nothing.
		return "SELECT alter_job(j.job_id, config => jsonb_set(j.config, '{compress_after}', to_jsonb(w.seconds))) "
				+ "FROM timescaledb_information.jobs j JOIN (VALUES " + v + ") w(name,seconds)"
				+ " ON j.hypertable_name=w.name WHERE j.hypertable_schema=current_schema()"
				+ " AND j.proc_name='policy_compression' AND j.config ? 'compress_after'"
				+ " AND j.config->>'compress_after' IS DISTINCT FROM w.seconds::text";
	}
}
