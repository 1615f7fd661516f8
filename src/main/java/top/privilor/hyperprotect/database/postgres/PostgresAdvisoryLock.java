package top.privilor.hyperprotect.database.postgres;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.Objects;
import java.util.concurrent.atomic.AtomicBoolean;

/// Holds a dedicated PostgreSQL session-level advisory lock so one Minecraft
/// server cluster owns a given prefix/schema at a time.
///
/// The lock is acquired on a connection from the supplied connection supplier and
/// is held until [#close()] runs. Advisory locks are bound to the connection and
/// are released automatically by PostgreSQL if the session ends.
///
/// Use [#buildLockKey(String, String)] to derive a stable key
/// from the connection schema and table prefix.
public final class PostgresAdvisoryLock implements AutoCloseable {

	/// Default startup wait before giving up on a held lock.
	public static final long DEFAULT_STARTUP_WAIT_MILLIS = 16_000L;

	/// Default retry interval while waiting for a held lock at startup.
	public static final long DEFAULT_RETRY_MILLIS = 500L;

	/// Supplies a connection dedicated to advisory lock ownership.
	@FunctionalInterface
	public interface ConnectionSupplier {
		Connection open() throws SQLException;
	}

	private final Connection connection;
	private final String lockKey;
	private final AtomicBoolean held = new AtomicBoolean(false);
	private final AtomicBoolean closed = new AtomicBoolean(false);

	private PostgresAdvisoryLock(Connection connection, String lockKey) {
		this.connection = Objects.requireNonNull(connection, "connection");
		this.lockKey = Objects.requireNonNull(lockKey, "lockKey");
		// Instances are created only after pg_try_advisory_lock returned true, so they start as
		// held.
		this.held.set(true);
	}

	/// Build a stable advisory lock key from the connection schema and the
	/// configured table prefix.
	public static String buildLockKey(String schema, String prefix) {
		// A null or blank schema maps to "public" and surrounding whitespace is trimmed. Callers
		// spelling the same schema or prefix differently therefore still contend for one key.
		var safeSchema = (schema == null || schema.isBlank()) ? "public" : schema.trim();
		var safePrefix = prefix == null ? "" : prefix.trim();
		return safeSchema + "." + safePrefix;
	}

	/// Acquire an advisory lock for the given schema/prefix.
	///
	/// The method polls with `pg_try_advisory_lock` until either the lock is
	/// acquired or the wait budget is exhausted. If the wait budget is exhausted
	/// a [SQLException] is thrown and the dedicated connection is
	/// closed.
	///
	/// @param connectionSupplier produces a dedicated connection
	/// @param schema the PostgreSQL schema used for the connection
	/// @param prefix the configured table prefix
	/// @param wait whether the caller should poll until the lock becomes
	/// available or fail immediately. When false, an immediate `false`
	/// response from `pg_try_advisory_lock` raises a SQLException
	/// mentioning the held lock.
	/// @param waitMillis total wait budget when waiting; ignored otherwise
	/// @param retryMillis polling interval while waiting
	public static PostgresAdvisoryLock acquire(ConnectionSupplier connectionSupplier, String schema, String prefix, boolean wait, long waitMillis, long retryMillis) throws SQLException {
		Objects.requireNonNull(connectionSupplier, "connectionSupplier");
		var key = buildLockKey(schema, prefix);
		var conn = connectionSupplier.open();
		if (conn == null)
			throw new SQLException("Unable to open PostgreSQL connection for advisory lock");

		boolean acquired = false;
		try {
			// A negative budget is clamped to zero, which allows exactly one attempt. The deadline
			// uses nanoTime, so wall-clock changes do not shorten or extend the wait.
			var deadline = System.nanoTime() + java.util.concurrent.TimeUnit.MILLISECONDS.toNanos(Math.max(0L, waitMillis));
			while (true) {
				if (tryLock(conn, key)) {
					acquired = true;
					return new PostgresAdvisoryLock(conn, key);
				}
				var remaining = deadline - System.nanoTime();
				// When wait is false, the first refusal fails regardless of the budget.
				if (!wait || remaining <= 0L)
					throw new SQLException("PostgreSQL advisory lock '" + key + "' is held by another HyperProtect instance.");
				// The retry interval is at least 50 ms and never sleeps past the deadline.
				var sleep = Math.min(remaining, java.util.concurrent.TimeUnit.MILLISECONDS.toNanos(Math.max(50L, retryMillis)));
				try {
					java.util.concurrent.TimeUnit.NANOSECONDS.sleep(sleep);
				} catch (InterruptedException interrupted) {
					// The interrupt flag is restored before the interruption is turned into an
					// SQLException.
					Thread.currentThread().interrupt();
					throw new SQLException("Interrupted while waiting for PostgreSQL advisory lock '" + key + "'", interrupted);
				}
			}
		} finally {
			// Every failure path closes the connection, including exceptions from tryLock or the
			// supplier's statement. On success the instance owns the connection.
			if (!acquired) closeQuietly(conn);
		}
	}

	private static boolean tryLock(Connection conn, String key) throws SQLException {
		// hashtext reduces the key to an int4, so distinct keys can share a lock. The lock is
		// session-level and lasts until unlock or until the connection ends.
		try (var ps = conn.prepareStatement("SELECT pg_try_advisory_lock(hashtext(?))")) {
			ps.setString(1, key);
			try (var rs = ps.executeQuery()) {
				return rs != null && rs.next() && rs.getBoolean(1);
			}
		}
	}

	/// The PostgreSQL advisory lock key this session holds.
	public String lockKey() {
		return lockKey;
	}

	/// Whether the lock is still held by this session.
	public boolean isHeld() {
		// This checks only local state and the driver's closed flag, without a server round trip.
		// Use verifyAlive for that.
		if (!held.get() || closed.get()) return false;
		try {
			return !connection.isClosed();
		} catch (SQLException exception) {
			return false;
		}
	}

	/// Verify the lock by issuing a lightweight ping. Returns false and marks the
	/// lock as released if the connection has gone stale (the lock has been
	/// released by PostgreSQL).
	public boolean verifyAlive(int timeoutSeconds) {
		if (!held.get() || closed.get()) return false;
		try {
			// The timeout is at least one second. A stale session means PostgreSQL has already
			// dropped the lock, so held is cleared for good.
			boolean valid = !connection.isClosed() && connection.isValid(Math.max(1, timeoutSeconds));
			if (!valid) held.set(false);
			return valid;
		} catch (SQLException exception) {
			held.set(false);
			return false;
		}
	}

	/// Release the advisory lock and close the dedicated connection. Idempotent.
	@Override
	public void close() {
		// Only the first close runs the unlock and the connection close.
		if (!closed.compareAndSet(false, true)) return;
		var wasHeld = held.getAndSet(false);
		if (wasHeld) {
			// Unlock errors are ignored because closing the connection ends the session and
			// releases the lock anyway.
			try (var ps = connection.prepareStatement("SELECT pg_advisory_unlock(hashtext(?))")) {
				ps.setString(1, lockKey);
				ps.executeQuery().close();
			} catch (SQLException ignored) {}
		}
		closeQuietly(connection);
	}

	private static void closeQuietly(Connection conn) {
		if (conn == null) return;
		try {
			conn.close();
		} catch (SQLException ignored) {}
	}
}
