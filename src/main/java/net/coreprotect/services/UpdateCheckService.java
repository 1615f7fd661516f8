package net.coreprotect.services;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;
import java.util.regex.Pattern;

import net.coreprotect.CoreProtect;
import net.coreprotect.config.ConfigHandler;
import net.coreprotect.language.Phrase;
import net.coreprotect.paper.PaperAdapter;
import net.coreprotect.thread.Scheduler;
import net.coreprotect.utility.Chat;
import net.coreprotect.utility.Color;
import net.coreprotect.utility.ErrorReporter;
import net.coreprotect.utility.VersionUtils;

import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;

/**
 * Centralizes the periodic release-update check used by both the boot
 * console summary and the op-only in-game notice.
 *
 * <p>Design notes:
 *
 * <ul>
 *   <li>The freshness timer is armed only after a check completes.
 *   <li>A single-slot in-flight marker coalesces concurrent triggers, so
 *       refresh requests share one active HTTP check, while a newer
 *       {@link #configure} call can still supersede an older check.
 *   <li>Reconfiguration bumps an internal epoch. Async work scheduled
 *       before a reconfigure (or reset) sees the epoch change and bails
 *       before mutating shared state.
 *   <li>The periodic task passes a request-scoped abort rather than
 *       relying only on plugin enabled state.
 * </ul>
 */
public final class UpdateCheckService {

	/**
	 * Modrinth project identifier used to build the version API endpoint.
	 * The {@code include_changelog=false} query parameter drops the
	 * changelog field from each returned version object.
	 */
	public static final String MODRINTH_PROJECT_ID = "6QK7S0oH";
	public static final String MODRINTH_PROJECT_URL = "https://modrinth.com/plugin/hyperprotect";
	public static final String GITHUB_RELEASES_URL = "https://github.com/ExampleOwner/HyperProtect/releases/latest";
	public static final String DEFAULT_UPDATE_URL = "https://api.modrinth.com/v2/project/" + MODRINTH_PROJECT_ID + "/version?include_changelog=false";
	public static final String DEFAULT_FALLBACK_UPDATE_URL = "https://api.github.com/repos/ExampleOwner/HyperProtect/releases/latest";
	public static final String DEFAULT_EDGE_URL = "";
	/** Freshness window for reusing a completed background check. */
	static final long REFRESH_INTERVAL_MILLIS = TimeUnit.HOURS.toMillis(1L);
	/** Backoff after a transient endpoint failure, without discarding a known result. */
	static final long FAILURE_RETRY_INTERVAL_MILLIS = TimeUnit.MINUTES.toMillis(5L);
	/**
	 * Delay before an accepted in-game version alert is dispatched.
	 */
	private static final long ALERT_DELAY_MILLIS = TimeUnit.SECONDS.toMillis(5L);
	private static final Pattern VERSION_BASE_PATTERN = Pattern.compile("^\\d+(?:\\.\\d+)+$");

	/**
	 * The endpoint vars are non-final so tests can swap them via
	 * {@link #setEndpointsForTesting(String, String)}.
	 *
	 * <p>{@code updateUrl} is the primary release channel. {@code fallbackUpdateUrl}
	 * is consulted only when the primary fetch ends with a transient failure
	 * (non-200 status, exception, empty/unparseable body) — a definitive
	 * up-to-date answer from the primary never falls back. Both parsers skip
	 * prereleases, so a prerelease with a higher version never surfaces an
	 * update prompt.
	 */
	static volatile String updateUrl = DEFAULT_UPDATE_URL;
	static volatile String fallbackUpdateUrl = DEFAULT_FALLBACK_UPDATE_URL;
	static volatile String updateEdgeUrl = DEFAULT_EDGE_URL;
	/** Non-final so tests can shorten the alert delay. */
	static volatile long alertDelayMillis = ALERT_DELAY_MILLIS;

	private static final AtomicBoolean enabled = new AtomicBoolean(false);
	/** Distinguishes an explicit disabled setting from an enabled plugin. */
	private static final AtomicBoolean explicitlyDisabled = new AtomicBoolean(false);
	/**
	 * Bumped by every configure with updates on and by every reset; work captured under an older
	 * value must not write shared state.
	 */
	private static final AtomicLong EPOCH = new AtomicLong(0L);
	private static final AtomicReference<String> latestVersion = new AtomicReference<>();
	private static final AtomicReference<String> latestEdgeVersion = new AtomicReference<>();
	private static final AtomicReference<String> latestDownloadUrl = new AtomicReference<>(MODRINTH_PROJECT_URL);
	/** {@code 0} means a check is eligible immediately. */
	private static final AtomicLong nextCheckEligibleAt = new AtomicLong(0L);
	private static final AtomicReference<InFlightCheck> inFlight = new AtomicReference<>();
	/**
	 * Scheduled alert tasks, kept so reset or reconfigure can cancel them.
	 */
	private static final Set<CompletableFuture<Void>> scheduledTasks = ConcurrentHashMap.newKeySet();
	/**
	 * Identities whose alert has been recorded; an entry suppresses further
	 * alerts until it is cleared.
	 */
	private static final Set<Object> alerted = ConcurrentHashMap.newKeySet();
	/** The newest epoch already requested for each pending identity. */
	private static final ConcurrentHashMap<Object, Long> pendingAlerts = new ConcurrentHashMap<>();
	private static final ConcurrentHashMap<Object, ScheduledAlert> scheduledAlertsByIdentity = new ConcurrentHashMap<>();
	private static volatile String currentVersion = "";

	private UpdateCheckService() {
		throw new IllegalStateException("Utility class");
	}

	/** Overrides all channels (test-only). {@code null} restores primary/fallback defaults. */
	public static void setEndpointsForTesting(String primaryUrl, String edgeUrl) {
		updateUrl = primaryUrl == null ? DEFAULT_UPDATE_URL : primaryUrl;
		// This overload blanks the fallback whenever a primary is given, so a test hits only its
		// own endpoint.
		fallbackUpdateUrl = primaryUrl == null ? DEFAULT_FALLBACK_UPDATE_URL : "";
		updateEdgeUrl = edgeUrl == null ? DEFAULT_EDGE_URL : edgeUrl;
	}

	/** Overrides the primary, fallback and edge endpoints (test-only). */
	public static void setEndpointsForTesting(String primaryUrl, String fallbackUrl, String edgeUrl) {
		updateUrl = primaryUrl == null ? DEFAULT_UPDATE_URL : primaryUrl;
		// A null fallback turns the fallback off instead of restoring the default.
		fallbackUpdateUrl = fallbackUrl == null ? "" : fallbackUrl;
		updateEdgeUrl = edgeUrl == null ? DEFAULT_EDGE_URL : edgeUrl;
	}

	/** Restores production endpoints (test-only). */
	public static void resetEndpoints() {
		updateUrl = DEFAULT_UPDATE_URL;
		fallbackUpdateUrl = DEFAULT_FALLBACK_UPDATE_URL;
		updateEdgeUrl = DEFAULT_EDGE_URL;
	}

	/**
	 * (Re)configures the service. Bumps the internal epoch and cancels any
	 * in-flight check so a stale async fetch from the previous configuration
	 * cannot publish results after the new one is installed.
	 */
	public static void configure(boolean checkUpdates, String version) {
		// Stored trimmed; an empty version makes every later check return without a request.
		currentVersion = version == null ? "" : version.trim();
		if (!checkUpdates) {
			explicitlyDisabled.set(true);
			enabled.set(false);
			resetState();
			return;
		}
		explicitlyDisabled.set(false);
		boolean previous = enabled.get();
		// Invalidate work captured under the previous epoch.
		EPOCH.incrementAndGet();
		// An already enabled service keeps its results on reconfigure; only one coming back from
		// disabled starts empty.
		if (!previous) {
			// Re-enabling must not resurrect data from an older explicit opt-out.
			latestVersion.set(null);
			latestEdgeVersion.set(null);
			latestDownloadUrl.set(MODRINTH_PROJECT_URL);
			nextCheckEligibleAt.set(0L);
		}
		cancelInFlight();
		cancelScheduledTasks();
		// Pending lookups belong to the old epoch and are dropped; alerted entries stay so OPs are
		// not notified again.
		pendingAlerts.clear();
		enabled.set(true);
	}

	/**
	 * Applies the current command-context settings. Explicit disabling always
	 * reconfigures; enabling reconfigures only when the service is not yet
	 * enabled or the version changed, so an unchanged enabled configuration
	 * keeps its completed result and pending work.
	 */
	public static void ensureConfigured(boolean checkUpdates, String version) {
		String normalized = version == null ? "" : version.trim();
		if (!checkUpdates) {
			configure(false, normalized);
		} else if (!enabled.get() || explicitlyDisabled.get() || !Objects.equals(currentVersion, normalized)) {
			configure(true, normalized);
		}
	}

	/**
	 * Disables the service and clears every retained result/alert.
	 */
	public static void reset() {
		explicitlyDisabled.set(true);
		enabled.set(false);
		resetState();
	}

	/** Clears lifecycle and endpoint overrides for test isolation. */
	public static void resetForTesting() {
		reset();
		// Clears the flag reset() set, so notifyOnCommand is not blocked in the next test.
		explicitlyDisabled.set(false);
		alertDelayMillis = ALERT_DELAY_MILLIS;
		resetEndpoints();
	}

	public static String latestVersion() {
		return latestVersion.get();
	}

	public static String latestEdgeVersion() {
		return latestEdgeVersion.get();
	}

	public static String latestDownloadUrl() {
		return latestDownloadUrl.get();
	}

	/**
	 * Runs a single update check on the calling thread. If another check of
	 * the same epoch is already running, a non-startup call waits for it
	 * instead of starting its own.
	 *
	 * <p>The {@code aborted} supplier is consulted before and during the
	 * check and aborts the HTTP request when it becomes true.
	 */
	public static void runPeriodicCheck(boolean startup, BooleanSupplier aborted) {
		// A null abort supplier never aborts.
		BooleanSupplier abortCheck = aborted != null ? aborted : () -> false;
		long capturedEpoch = EPOCH.get();
		if (isAborted(abortCheck) || capturedEpoch != EPOCH.get() || !enabled.get()) {
			return;
		}
		if (currentVersion.isEmpty()) {
			return;
		}
		// Register a marker in the single-flight slot so concurrent
		// requests can find and wait for this check.
		CompletableFuture<Void> marker = new CompletableFuture<>();
		InFlightCheck check = new InFlightCheck(capturedEpoch, marker);
		boolean registered = false;
		InFlightCheck existingCheck = null;
		while (!isAborted(abortCheck) && capturedEpoch == EPOCH.get() && enabled.get()) {
			InFlightCheck existing = inFlight.get();
			// A finished future or one from an older epoch is not joined; this check replaces it.
			if (existing != null && existing.epoch == capturedEpoch && !existing.future.isDone()) {
				existingCheck = existing;
			} else if (inFlight.compareAndSet(existing, check)) {
				registered = true;
			} else {
				// Another thread changed the slot between the read and the compare-and-set; read
				// it again and decide again.
				continue;
			}
			break;
		}
		if (!registered && existingCheck == null) {
			// Aborted or superseded before a decision was made.
			marker.complete(null);
			return;
		}
		// The startup path completes its own marker without registering it, so it never owns the
		// slot and the finally block leaves the slot to its holder.
		if (!registered) {
			marker.complete(null);
			if (!startup) {
				// Wait for the running check in short slices so cancellation
				// and reconfiguration are noticed promptly.
				while (!existingCheck.future.isDone() && !isAborted(abortCheck)
						&& capturedEpoch == EPOCH.get() && enabled.get()) {
					try {
						// A 50 ms slice bounds how long a reconfigure, disable or abort goes
						// unnoticed; a cancelled or failed running check ends the wait through the
						// generic catch.
						existingCheck.future.get(50L, TimeUnit.MILLISECONDS);
						break;
					} catch (TimeoutException e) {
						// Re-check cancellation and completion.
					} catch (InterruptedException e) {
						Thread.currentThread().interrupt();
						break;
					} catch (Exception ignored) {
						break;
					}
				}
				return;
			}
			// The startup check runs even while another check holds the slot.
		}
		try {
			performCheck(startup, capturedEpoch, abortCheck);
		} finally {
			marker.complete(null);
			// Only the marker's original holder may clear the single-flight slot.
			if (registered) {
				// Compare-and-set so that a check registered later, after this one lost the slot
				// to a reconfigure, is not cleared by this thread.
				inFlight.compareAndSet(check, null);
			}
		}
	}

	public static void refreshIfStale() {
		// Captured first so a reconfigure before the request makes requestAsyncCheck return at
		// once.
		long capturedEpoch = EPOCH.get();
		if (!enabled.get()) {
			return;
		}
		if (!isStale()) {
			return;
		}
		requestAsyncCheck(capturedEpoch);
	}

	/**
	 * Clears a disconnected player's recorded, pending and scheduled notice.
	 */
	public static void clearConnection(Player player) {
		if (player == null) {
			return;
		}
		ConnectionKey key = new ConnectionKey(player);
		alerted.remove(key);
		pendingAlerts.remove(key);
		ScheduledAlert scheduled = scheduledAlertsByIdentity.remove(key);
		if (scheduled != null) {
			scheduled.cancel();
		}
	}

	/**
	 * Clears all notice suppression state and cancels scheduled alerts.
	 */
	public static void clearAlerts() {
		alerted.clear();
		pendingAlerts.clear();
		// Copied before clearing so each alert is cancelled once, even while other threads add or
		// remove entries.
		List<ScheduledAlert> snapshot = new ArrayList<>(scheduledAlertsByIdentity.values());
		scheduledAlertsByIdentity.clear();
		for (ScheduledAlert alert : snapshot) {
			alert.cancel();
		}
	}

	/**
	 * Sends the notice only to an OP who hasn't been notified yet. Players
	 * are tracked per connection, other senders by lower-cased name.
	 *
	 * <p>When no update is known and the cached result is stale, an async
	 * check is requested once per identity and epoch, and the notice is
	 * scheduled after it completes if it found an update. A fresh cache
	 * without an update sends nothing.
	 */
	public static void notifyOnCommand(CommandSender user, String knownLatest, String knownEdge, boolean communityEdition, Runnable onAlertRecorded) {
		notifyOnCommand(user, knownLatest, knownEdge, communityEdition, onAlertRecorded, null);
	}

	public static void notifyOnCommand(CommandSender user, String knownLatest, String knownEdge, boolean communityEdition, Runnable onAlertRecorded, Runnable onAlertCleared) {
		// Gated on explicitlyDisabled rather than enabled, so a notice with versions passed in is
		// still sent before the service is first configured.
		if (user == null || !user.isOp() || explicitlyDisabled.get()) {
			return;
		}
		long capturedEpoch = EPOCH.get();
		Object identity = alertIdentity(user);
		// The community edition ignores the edge channel, so only a release version counts there.
		if (knownLatest == null && (knownEdge == null || communityEdition)) {
			// Only a stale cache triggers a lookup; a fresh result without an
			// update stays quiet.
			if (!enabled.get() || !isStale()) {
				return;
			}
			// Record the requested epoch per identity so repeated calls
			// within one epoch do not queue duplicate callbacks.
			while (capturedEpoch == EPOCH.get() && enabled.get()) {
				Long existingEpoch = pendingAlerts.putIfAbsent(identity, capturedEpoch);
				if (existingEpoch != null) {
					// An entry with this epoch or a newer one means a lookup is already queued for
					// this identity, so no second callback is added.
					if (existingEpoch >= capturedEpoch) {
						return;
					}
					// Fails if another thread changed the entry after putIfAbsent; loop to read it
					// again.
					if (!pendingAlerts.replace(identity, existingEpoch, capturedEpoch)) {
						continue;
					}
				}
				// The epoch may have moved while recording; drop only the entry this call wrote.
				if (capturedEpoch != EPOCH.get() || !enabled.get()) {
					pendingAlerts.remove(identity, capturedEpoch);
					return;
				}
				requestAsyncCheck(capturedEpoch).whenComplete((ignored, error) -> {
					// Removing exactly (identity, capturedEpoch) lets only the callback that still
					// owns the pending entry go on; an entry from a newer epoch makes the removal
					// fail and this callback stays silent.
					if (!pendingAlerts.remove(identity, capturedEpoch) || capturedEpoch != EPOCH.get()) {
						return;
					}
					if (error != null || !enabled.get() || explicitlyDisabled.get()) {
						return;
					}
					if (!isSenderConnected(user)) {
						return;
					}
					String fetchedVersion = latestVersion.get();
					String fetchedEdge = latestEdgeVersion.get();
					// The edition flag is read again here rather than taken from the caller, since
					// the check finishes later.
					boolean edition = VersionUtils.isCommunityEdition();
					if (fetchedVersion == null && (fetchedEdge == null || edition)) {
						return;
					}
					// Only the first caller to add the identity records and schedules the notice.
					if (alerted.add(identity)) {
						if (onAlertRecorded != null) {
							onAlertRecorded.run();
						}
						scheduleAlert(user, fetchedVersion, fetchedEdge, edition, capturedEpoch, identity, onAlertCleared);
					}
				});
				return;
			}
			return;
		}
		// Record the alert once per identity before scheduling it.
		if (alerted.add(identity)) {
			if (onAlertRecorded != null) {
				onAlertRecorded.run();
			}
			scheduleAlert(user, knownLatest, knownEdge, communityEdition, capturedEpoch, identity, onAlertCleared);
		}
	}

	/**
	 * Parses update channels into a bare release version string, or null.
	 *
	 * <ul>
	 *   <li>A top-level JSON array is treated as Modrinth: only entries with a
	 *       release type and listed status are considered, and the highest
	 *       version wins.
	 *   <li>A top-level JSON object is treated as a GitHub release:
	 *       draft/prerelease entries are excluded and {@code tag_name}
	 *       supplies the version.
	 *   <li>Anything else is a plain text body ({@code 2.0.14}, {@code v2.0.14},
	 *       etc.).
	 * </ul>
	 */
	public static String parseRemoteVersion(String response) {
		if (response == null) {
			return null;
		}
		String trimmed = response.trim();
		if (trimmed.isEmpty()) {
			return null;
		}
		if (trimmed.startsWith("[")) {
			return parseModrinthReleaseVersion(trimmed);
		}
		if (trimmed.startsWith("{")) {
			return parseGitHubReleaseVersion(trimmed);
		}
		return normalizePlainVersion(trimmed);
	}

	private static String parseGitHubReleaseVersion(String jsonObjectBody) {
		try {
			JsonElement root = JsonParser.parseString(jsonObjectBody);
			if (!root.isJsonObject()) {
				return null;
			}
			JsonObject obj = root.getAsJsonObject();
			JsonElement draftEl = obj.get("draft");
			// getAsBoolean on a value that is not a boolean throws and lands in the catch, giving
			// null.
			if (draftEl != null && !draftEl.isJsonNull() && draftEl.getAsBoolean()) {
				return null;
			}
			JsonElement prereleaseEl = obj.get("prerelease");
			if (prereleaseEl != null && !prereleaseEl.isJsonNull() && prereleaseEl.getAsBoolean()) {
				return null;
			}
			JsonElement tagEl = obj.get("tag_name");
			if (tagEl == null || tagEl.isJsonNull()) {
				return null;
			}
			return normalizePlainVersion(tagEl.getAsString());
		} catch (Exception ignored) {
			return null;
		}
	}

	private static String parseSafeGitHubReleaseUrl(String jsonObjectBody) {
		try {
			JsonElement root = JsonParser.parseString(jsonObjectBody);
			if (!root.isJsonObject()) {
				return GITHUB_RELEASES_URL;
			}
			JsonElement htmlUrlEl = root.getAsJsonObject().get("html_url");
			if (htmlUrlEl == null || htmlUrlEl.isJsonNull()) {
				return GITHUB_RELEASES_URL;
			}
			String url = htmlUrlEl.getAsString().trim();
			// Only a link under the project's own release path is accepted; any other value falls
			// back to the default release page.
			if (!url.startsWith("https://github.com/ExampleOwner/HyperProtect/releases/")) {
				return GITHUB_RELEASES_URL;
			}
			return url;
		} catch (Exception ignored) {
			return GITHUB_RELEASES_URL;
		}
	}

	private static String parseModrinthReleaseVersion(String jsonArrayBody) {
		try {
			JsonElement root = JsonParser.parseString(jsonArrayBody);
			if (!root.isJsonArray()) {
				return null;
			}
			JsonArray versions = root.getAsJsonArray();
			String bestRelease = null;
			for (JsonElement element : versions) {
				if (!element.isJsonObject()) {
					continue;
				}
				JsonObject obj = element.getAsJsonObject();
				JsonElement statusEl = obj.get("status");
				// A missing or null status is accepted; only an explicit status other than listed
				// excludes the entry.
				if (statusEl != null && !statusEl.isJsonNull()) {
					String status = statusEl.getAsString();
					if (!"listed".equalsIgnoreCase(status)) {
						continue;
					}
				}
				JsonElement typeEl = obj.get("version_type");
				// A missing version_type counts as a release.
				String versionType = typeEl == null || typeEl.isJsonNull() ? "release" : typeEl.getAsString();
				if (!"release".equalsIgnoreCase(versionType)) {
					continue;
				}
				JsonElement numberEl = obj.get("version_number");
				if (numberEl == null || numberEl.isJsonNull()) {
					continue;
				}
				String normalized = normalizePlainVersion(numberEl.getAsString());
				// A later entry replaces the current best only when VersionUtils.newVersion
				// reports it newer, so the result is the highest entry by that comparison.
				if (normalized == null || (bestRelease != null && !VersionUtils.newVersion(bestRelease, normalized))) {
					continue;
				}
				bestRelease = normalized;
			}
			return bestRelease;
		} catch (Exception ignored) {
			return null;
		}
	}

	private static String normalizePlainVersion(String raw) {
		if (raw == null) {
			return null;
		}
		String trimmed = raw.trim();
		if (trimmed.isEmpty()) {
			return null;
		}
		// One leading 'v' or 'V' is removed: "v2.0.14-beta" becomes "2.0.14".
		if (trimmed.startsWith("v") || trimmed.startsWith("V")) {
			trimmed = trimmed.substring(1).trim();
		}
		int dashIndex = trimmed.indexOf('-');
		int plusIndex = trimmed.indexOf('+');
		int cutIndex = -1;
		if (dashIndex >= 0 && plusIndex >= 0) {
			// The cut falls at whichever of '-' or '+' comes first: "2.0.14+build-7" cuts at '+',
			// giving "2.0.14".
			cutIndex = Math.min(dashIndex, plusIndex);
		} else if (dashIndex >= 0) {
			cutIndex = dashIndex;
		} else if (plusIndex >= 0) {
			cutIndex = plusIndex;
		}
		if (cutIndex >= 0) {
			// A suffix after '-' or '+' is dropped, but one containing
			// whitespace or angle brackets rejects the whole value so that
			// surrounding text or markup cannot yield a version token.
			String suffix = trimmed.substring(cutIndex + 1);
			for (int i = 0; i < suffix.length(); i++) {
				char c = suffix.charAt(i);
				if (Character.isWhitespace(c) || c == '<' || c == '>') {
					return null;
				}
			}
			trimmed = trimmed.substring(0, cutIndex).trim();
		}
		// At least two dot-separated numeric parts are required, so "2" and "2.0.x" give null
		// while "2.0" passes.
		if (!VERSION_BASE_PATTERN.matcher(trimmed).matches()) {
			return null;
		}
		return trimmed;
	}

	private static boolean isStale() {
		long eligibleAt = nextCheckEligibleAt.get();
		// Zero means never checked or just reset, and is always stale.
		return eligibleAt == 0L || System.currentTimeMillis() >= eligibleAt;
	}

	private static CompletableFuture<Void> requestAsyncCheck(long capturedEpoch) {
		if (capturedEpoch != EPOCH.get() || !enabled.get()) {
			return CompletableFuture.completedFuture(null);
		}
		String version = currentVersion;
		if (version.isEmpty()) {
			return CompletableFuture.completedFuture(null);
		}
		while (capturedEpoch == EPOCH.get() && enabled.get()) {
			InFlightCheck existing = inFlight.get();
			if (existing != null && existing.epoch == capturedEpoch && !existing.future.isDone()) {
				return existing.future;
			}
			CompletableFuture<Void> placeholder = new CompletableFuture<>();
			InFlightCheck next = new InFlightCheck(capturedEpoch, placeholder);
			if (!inFlight.compareAndSet(existing, next)) {
				continue;
			}
			// The epoch may have changed just after the slot was taken; release the slot and
			// cancel the placeholder so waiters do not hang.
			if (capturedEpoch != EPOCH.get() || !enabled.get()) {
				inFlight.compareAndSet(next, null);
				placeholder.cancel(false);
				return placeholder;
			}
			CompletableFuture.runAsync(() -> {
				try {
					// This abort depends only on epoch and enabled state, so a reconfigure or
					// disable stops the background fetch.
					performCheck(false, capturedEpoch, () -> capturedEpoch != EPOCH.get() || !enabled.get());
					placeholder.complete(null);
				} catch (Throwable t) {
					placeholder.completeExceptionally(t);
				} finally {
					// Clears the slot only if it still holds this check.
					inFlight.compareAndSet(next, null);
				}
			});
			return placeholder;
		}
		// Reached only when the epoch changed or the service was disabled during the loop.
		return CompletableFuture.completedFuture(null);
	}

	private static void performCheck(boolean startup, long capturedEpoch, BooleanSupplier abortCheck) {
		String version = currentVersion;
		if (version.isEmpty() || isAborted(abortCheck) || capturedEpoch != EPOCH.get() || !enabled.get()) {
			return;
		}
		String userAgent = "HyperProtect/" + version + " (+https://github.com/ExampleOwner/HyperProtect)";
		FetchOutcome releaseOutcome = fetchChannelUpdate(updateUrl, userAgent, version, MODRINTH_PROJECT_URL, abortCheck);
		// Checked after each fetch so a check superseded by reconfigure, reset or abort never
		// writes results or the timer.
		if (isAborted(abortCheck) || capturedEpoch != EPOCH.get() || !enabled.get()) {
			return;
		}
		// A blank fallback URL turns the fallback off.
		if (releaseOutcome.kind == OutcomeKind.TRANSIENT_FAILURE
				&& fallbackUpdateUrl != null && !fallbackUpdateUrl.isBlank()) {
			releaseOutcome = fetchChannelUpdate(fallbackUpdateUrl, userAgent, version, GITHUB_RELEASES_URL, abortCheck);
			if (isAborted(abortCheck) || capturedEpoch != EPOCH.get() || !enabled.get()) {
				return;
			}
		}
		boolean edgeConfigured = updateEdgeUrl != null && !updateEdgeUrl.isBlank();
		FetchOutcome edgeOutcome = edgeConfigured
				? fetchChannelUpdate(updateEdgeUrl, userAgent, version, MODRINTH_PROJECT_URL, abortCheck)
				: FetchOutcome.upToDate();
		if (isAborted(abortCheck) || capturedEpoch != EPOCH.get() || !enabled.get()) {
			return;
		}
		// A transient failure leaves latestVersion and latestDownloadUrl as they were, so a known
		// update survives a failed refresh.
		if (releaseOutcome.kind == OutcomeKind.UPDATE_AVAILABLE) {
			String downloadUrl = releaseOutcome.downloadUrl != null ? releaseOutcome.downloadUrl : GITHUB_RELEASES_URL;
			latestVersion.set(releaseOutcome.version);
			latestDownloadUrl.set(downloadUrl);
			if (startup) {
				Chat.console("--------------------");
				Chat.console(Phrase.build(Phrase.VERSION_NOTICE, releaseOutcome.version));
				Chat.console(downloadSourceLabel(downloadUrl) + ": " + downloadUrl);
				Chat.console("--------------------");
			}
		} else if (releaseOutcome.kind == OutcomeKind.UP_TO_DATE) {
			latestVersion.set(null);
			// An up-to-date answer still replaces the download link when the channel supplied one.
			if (releaseOutcome.downloadUrl != null) {
				latestDownloadUrl.set(releaseOutcome.downloadUrl);
			}
		}
		if (edgeOutcome.kind == OutcomeKind.UPDATE_AVAILABLE) {
			latestEdgeVersion.set(edgeOutcome.version);
		} else if (edgeOutcome.kind == OutcomeKind.UP_TO_DATE) {
			latestEdgeVersion.set(null);
		}
		boolean releaseSucceeded = releaseOutcome.kind != OutcomeKind.TRANSIENT_FAILURE;
		// An unconfigured edge channel reports up to date but does not count as a success, so
		// failing release channels with no edge give the short retry (now + 300,000 ms) instead of
		// the hour (now + 3,600,000 ms).
		boolean edgeSucceeded = edgeConfigured && edgeOutcome.kind != OutcomeKind.TRANSIENT_FAILURE;
		long now = System.currentTimeMillis();
		if (releaseSucceeded || edgeSucceeded) {
			nextCheckEligibleAt.set(now + REFRESH_INTERVAL_MILLIS);
		} else {
			nextCheckEligibleAt.set(now + FAILURE_RETRY_INTERVAL_MILLIS);
		}
	}

	/**
	 * Result of one channel fetch: a version is set only for an update, and an up-to-date result
	 * may still carry a link.
	 */
	private static final class FetchOutcome {
		private final OutcomeKind kind;
		private final String version;
		private final String downloadUrl;

		private FetchOutcome(OutcomeKind kind, String version, String downloadUrl) {
			this.kind = kind;
			this.version = version;
			this.downloadUrl = downloadUrl;
		}

		private static FetchOutcome update(String version, String downloadUrl) {
			return new FetchOutcome(OutcomeKind.UPDATE_AVAILABLE, version, downloadUrl);
		}

		private static FetchOutcome upToDate() {
			return new FetchOutcome(OutcomeKind.UP_TO_DATE, null, null);
		}

		private static FetchOutcome upToDate(String downloadUrl) {
			return new FetchOutcome(OutcomeKind.UP_TO_DATE, null, downloadUrl);
		}

		private static FetchOutcome transientFailure() {
			return new FetchOutcome(OutcomeKind.TRANSIENT_FAILURE, null, null);
		}
	}

	private static FetchOutcome fetchChannelUpdate(String endpointUrl, String userAgent, String version,
			String defaultDownloadUrl, BooleanSupplier abortCheck) {
		try {
			HttpRequestClient.HttpResult result = HttpRequestClient.execute(endpointUrl, "GET", userAgent, null, null, true, abortCheck);
			if (result.status() == HttpURLConnection.HTTP_OK) {
				String body = result.body();
				String remoteVersion = parseRemoteVersion(body);
				if (remoteVersion != null) {
					// A GitHub release body supplies its own page URL, accepted
					// only under the project's release path; other sources use
					// the channel's default download page.
					String resolvedDownloadUrl = body != null && body.trim().startsWith("{")
							? parseSafeGitHubReleaseUrl(body)
							: defaultDownloadUrl;
					return VersionUtils.newVersion(version, remoteVersion)
							? FetchOutcome.update(remoteVersion, resolvedDownloadUrl)
							: FetchOutcome.upToDate(resolvedDownloadUrl);
				}
			}
		} catch (Exception ignored) {
			// Reported as a transient failure below.
		}
		// A non-200 status, an unparseable body and any exception all count as transient failures,
		// which permits the fallback and the short retry.
		return FetchOutcome.transientFailure();
	}

	private static String downloadSourceLabel(String downloadUrl) {
		return downloadUrl != null && downloadUrl.contains("modrinth.com") ? "Modrinth" : "GitHub";
	}

	private static void scheduleAlert(CommandSender user, String knownLatest, String knownEdge,
			boolean communityEdition, long capturedEpoch, Object identity, Runnable onAlertCleared) {
		// Superseded before scheduling: the alerted entry is removed so the identity can be
		// alerted again.
		if (capturedEpoch != EPOCH.get() || explicitlyDisabled.get()) {
			clearAlertEntry(identity, onAlertCleared);
			return;
		}
		AtomicBoolean delivered = new AtomicBoolean(false);
		ScheduledAlert alert = new ScheduledAlert(identity, capturedEpoch, delivered, onAlertCleared);
		// A newer alert for the same identity cancels the earlier one, so the map holds at most
		// one per identity.
		ScheduledAlert previous = scheduledAlertsByIdentity.put(identity, alert);
		if (previous != null) {
			previous.cancel();
		}
		Executor delayedExecutor = CompletableFuture.delayedExecutor(
				Math.max(0L, alertDelayMillis), TimeUnit.MILLISECONDS);
		CompletableFuture<Void> task = CompletableFuture.runAsync(() -> dispatchAlert(
				user, knownLatest, knownEdge, communityEdition, capturedEpoch, identity, alert), delayedExecutor);
		// The future is attached after runAsync, so a cancel that ran before this assignment could
		// not stop the task; the guard below covers that window.
		alert.future = task;
		scheduledTasks.add(task);
		task.whenComplete((ignored, error) -> {
			scheduledTasks.remove(task);
			scheduledAlertsByIdentity.remove(identity, alert);
			// A delivered alert keeps its entry; an undelivered one that was
			// cancelled or superseded clears it.
			if (!delivered.get()
					&& (capturedEpoch != EPOCH.get() || explicitlyDisabled.get() || alert.cancelled.get())) {
				alert.notifyClearedOnce();
			}
		});
		// Guard against a reset/reconfigure that ran while the task was being scheduled.
		if (capturedEpoch != EPOCH.get() || explicitlyDisabled.get() || alert.cancelled.get()) {
			scheduledTasks.remove(task);
			scheduledAlertsByIdentity.remove(identity, alert);
			alert.cancel();
			alert.notifyClearedOnce();
		}
	}

	private static void dispatchAlert(CommandSender user, String knownLatest, String knownEdge,
			boolean communityEdition, long capturedEpoch, Object identity, ScheduledAlert alert) {
		// Checked again when the delay ends; a cleared entry or a disconnected player drops the
		// alert.
		if (capturedEpoch != EPOCH.get() || explicitlyDisabled.get() || alert.cancelled.get()
				|| !isAlertActive(user, identity)) {
			alert.notifyClearedOnce();
			return;
		}
		Runnable sendTask = () -> sendAlert(user, knownLatest, knownEdge, communityEdition,
				capturedEpoch, identity, alert);
		CoreProtect plugin = CoreProtect.getInstance();
		// Without an enabled plugin and a server there is no scheduler to hand off to, so the
		// message is sent from the delay thread directly.
		if (plugin == null || !safeIsPluginEnabled(plugin) || plugin.getServer() == null) {
			sendTask.run();
			return;
		}
		// On Folia a player's message runs on that player's entity scheduler; both the retired
		// callback and a refused schedule clear the entry so the identity can be alerted again.
		if (ConfigHandler.isFolia && user instanceof Player && PaperAdapter.ADAPTER != null) {
			boolean scheduled = PaperAdapter.ADAPTER.executeEntityTask(plugin, (Player) user, sendTask,
					alert::notifyClearedOnce, 0L);
			if (!scheduled) {
				alert.notifyClearedOnce();
			}
			return;
		}
		if (ConfigHandler.isFolia || plugin.getServer().getScheduler() != null) {
			Scheduler.scheduleSyncDelayedTask(plugin, sendTask, 0);
		} else {
			sendTask.run();
		}
	}

	private static void sendAlert(CommandSender user, String knownLatest, String knownEdge,
			boolean communityEdition, long capturedEpoch, Object identity, ScheduledAlert alert) {
		// Checked again on the sending thread, since a reset or disconnect can happen after
		// dispatch.
		if (capturedEpoch != EPOCH.get() || explicitlyDisabled.get() || alert.cancelled.get()
				|| !isAlertActive(user, identity)) {
			alert.notifyClearedOnce();
			return;
		}
		if (knownLatest == null && (knownEdge == null || communityEdition)) {
			alert.notifyClearedOnce();
			return;
		}
		// Marked delivered before sending, so a cancel racing with the send does not clear the
		// alerted entry; leaving the map keeps a later bulk cancel from touching it.
		alert.delivered.set(true);
		scheduledAlertsByIdentity.remove(identity, alert);
		try {
			Chat.sendMessage(user, Color.WHITE + "----- " + Color.DARK_AQUA
					+ Phrase.build(Phrase.UPDATE_HEADER, ConfigHandler.EDITION_NAME) + Color.WHITE + " -----");
			String targetVersion = knownLatest != null ? knownLatest : knownEdge;
			Chat.sendMessage(user, Color.DARK_AQUA + Phrase.build(
					Phrase.UPDATE_NOTICE,
					Color.WHITE + ConfigHandler.EDITION_NAME + " v" + targetVersion));
			String downloadUrl = latestDownloadUrl.get();
			// A missing or blank link falls back to the release page.
			if (downloadUrl == null || downloadUrl.isBlank()) {
				downloadUrl = GITHUB_RELEASES_URL;
			}
			Chat.sendMessage(user, Color.DARK_AQUA + downloadSourceLabel(downloadUrl) + ": "
					+ Color.WHITE + downloadUrl);
		} catch (Exception e) {
			ErrorReporter.report(e);
		}
	}

	/**
	 * An isEnabled call that throws is treated as disabled.
	 */
	private static boolean safeIsPluginEnabled(CoreProtect plugin) {
		try {
			return plugin.isEnabled();
		} catch (RuntimeException e) {
			return false;
		}
	}

	private static boolean isAlertActive(CommandSender user, Object identity) {
		if (!alerted.contains(identity)) {
			return false;
		}
		return isSenderConnected(user);
	}

	/**
	 * Non-player senders are always treated as connected.
	 */
	private static boolean isSenderConnected(CommandSender user) {
		if (user instanceof Player) {
			return ((Player) user).isOnline();
		}
		return true;
	}

	private static void clearAlertEntry(Object identity, Runnable onAlertCleared) {
		alerted.remove(identity);
		if (onAlertCleared != null) {
			onAlertCleared.run();
		}
	}

	private static void resetState() {
		EPOCH.incrementAndGet();
		latestVersion.set(null);
		latestEdgeVersion.set(null);
		latestDownloadUrl.set(MODRINTH_PROJECT_URL);
		nextCheckEligibleAt.set(0L);
		cancelInFlight();
		cancelScheduledTasks();
		clearAlerts();
	}

	private static void cancelInFlight() {
		// getAndSet empties the slot before cancelling, so no caller joins the stale check.
		// CompletableFuture.cancel does not interrupt the thread running the fetch; that work
		// stops on the epoch change instead.
		InFlightCheck stale = inFlight.getAndSet(null);
		if (stale != null && !stale.future.isDone()) {
			stale.future.cancel(true);
		}
	}

	private static void cancelScheduledTasks() {
		List<ScheduledAlert> alerts = new ArrayList<>(scheduledAlertsByIdentity.values());
		scheduledAlertsByIdentity.clear();
		for (ScheduledAlert alert : alerts) {
			alert.cancel();
		}
		// Copied before cancelling because completion callbacks remove tasks from the set at the
		// same time.
		for (CompletableFuture<Void> task : new ArrayList<>(scheduledTasks)) {
			task.cancel(false);
		}
		scheduledTasks.clear();
	}

	private static Object alertIdentity(CommandSender user) {
		if (user instanceof Player) {
			return new ConnectionKey((Player) user);
		}
		String name = user.getName();
		// Non-player senders are keyed by name lower-cased in Locale.ROOT, so case variants share
		// one entry.
		return name == null ? "" : name.toLowerCase(Locale.ROOT);
	}

	/**
	 * Single-slot marker for an in-flight check. Carrying the epoch alongside
	 * the future lets callers tell apart a check for the current
	 * configuration from one left over from an older configuration.
	 */
	private static final class InFlightCheck {
		private final long epoch;
		private final CompletableFuture<Void> future;

		private InFlightCheck(long epoch, CompletableFuture<Void> future) {
			this.epoch = epoch;
			this.future = future;
		}
	}

	private static final class ScheduledAlert {
		private final Object identity;
		private final long epoch;
		private final AtomicBoolean delivered;
		private final AtomicBoolean cancelled = new AtomicBoolean(false);
		private final AtomicBoolean cleared = new AtomicBoolean(false);
		private final Runnable onAlertCleared;
		private volatile CompletableFuture<Void> future;

		private ScheduledAlert(Object identity, long epoch, AtomicBoolean delivered, Runnable onAlertCleared) {
			this.identity = identity;
			this.epoch = epoch;
			this.delivered = delivered;
			this.onAlertCleared = onAlertCleared;
		}

		/**
		 * Runs clearAlertEntry and the callback once, however many paths report the alert as gone.
		 */
		private void notifyClearedOnce() {
			if (cleared.compareAndSet(false, true)) {
				clearAlertEntry(identity, onAlertCleared);
			}
		}

		/**
		 * cancelled is set first so the dispatch and send checks see it; a delivered alert keeps
		 * its entry.
		 */
		private void cancel() {
			cancelled.set(true);
			if (!delivered.get()) {
				notifyClearedOnce();
			}
			CompletableFuture<Void> current = future;
			if (current != null) {
				current.cancel(false);
			}
		}
	}

	/**
	 * Keys compare by Player object identity, so a different Player instance with the same name is
	 * a separate entry.
	 */
	private static final class ConnectionKey {
		private final Player player;

		private ConnectionKey(Player player) {
			this.player = player;
		}

		@Override
		public boolean equals(Object obj) {
			if (this == obj) {
				return true;
			}
			if (!(obj instanceof ConnectionKey)) {
				return false;
			}
			return player == ((ConnectionKey) obj).player;
		}

		@Override
		public int hashCode() {
			return System.identityHashCode(player);
		}
	}

	/**
	 * Thread interruption also counts as an abort.
	 */
	private static boolean isAborted(BooleanSupplier abortCheck) {
		return abortCheck.getAsBoolean() || Thread.currentThread().isInterrupted();
	}

	private enum OutcomeKind {
		UPDATE_AVAILABLE,
		UP_TO_DATE,
		TRANSIENT_FAILURE
	}
}
