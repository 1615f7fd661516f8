/*
 * Holds at most one saved rollback result per sender key, with a reverse identity index from each
 * result list to its entry, and keeps a caller-supplied name-to-list map in step with both. Every
 * public method locks the store, and each write to the shared map also locks that map, so the lock
 * order is always store, then map. Most entry points first prune entries whose player connection
 * key reports cleared. A stored result is only returned or consumed while its origin says it is
 * still current for the asking sender.
 */
package net.coreprotect.model.rollback;

import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.bukkit.command.BlockCommandSender;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;

/**
 * Saved rollback state, keyed by sender identity.
 *
 * <p>Keeps the legacy player-name -> result-list mirror in sync with the stored entries.
 */
public final class SavedRollbackStore {
  /**
   * Keyed by the origin's sender key; a second remember for the same key replaces the first.
   */
  private final Map<Object, SavedRollbackEntry> entries = new HashMap<>();
  /**
   * Matched by reference, so two equal lists belonging to different senders stay distinct entries.
   */
  private final Map<List<Object>, SavedRollbackEntry> byCompatList = new IdentityHashMap<>();
  /**
   * Only clearAll increments this; the store itself is passed to each origin's isCurrent check.
   */
  private long generation;

  public synchronized long generation() {
    return generation;
  }

  public synchronized boolean rememberIfCurrent(CommandSender sender, SavedRollbackEntry entry,
      Map<String, List<Object>> legacyMirror) {
    // A stale or missing origin is rejected before any map is touched, so a failed call changes
    // nothing.
    if (sender == null || entry == null || entry.origin() == null
        || !entry.origin().isCurrent(sender, this)) {
      return false;
    }

    // Pruning runs here and in most other entry points, so cleared connections are dropped lazily,
    // not at disconnect time.
    pruneClearedConnectionsLocked(legacyMirror);

    Object key = entry.origin().senderKey();
    // When an entry is replaced, its old list is dropped from the reverse index so it can no
    // longer resolve to an entry.
    SavedRollbackEntry previous = entries.put(key, entry);
    if (previous != null) {
      byCompatList.remove(previous.compatList());
    }
    byCompatList.put(entry.compatList(), entry);

    if (legacyMirror != null && sender.getName() != null) {
      synchronized (legacyMirror) {
        legacyMirror.put(sender.getName(), entry.compatList());
      }
    }
    return true;
  }

  public synchronized List<Object> resolveForCommand(CommandSender sender,
      Map<String, List<Object>> legacyMirror) {
    if (sender == null) {
      return null;
    }

    pruneClearedConnectionsLocked(legacyMirror);

    Object key = SavedOrigin.senderKey(sender);
    SavedRollbackEntry entry = key == null ? null : entries.get(key);
    if (entry != null) {
      // A stale entry is removed at once, so the next lookup falls through to the mirror path.
      if (!entry.origin().isCurrent(sender, this)) {
        removeEntryLocked(key, entry, sender.getName(), legacyMirror);
        return null;
      }

      // If a non-block sender's mirror holds a list this store never registered, that list wins
      // while the runtime fence holds. Example: the entry holds L1 and the mirror holds an
      // unregistered L2, so the result is L2 with the fence intact, and null with it broken.
      if (!(sender instanceof BlockCommandSender) && legacyMirror != null
          && sender.getName() != null) {
        List<Object> mirrored = legacyMirror.get(sender.getName());
        if (mirrored != null && mirrored != entry.compatList()
            && !byCompatList.containsKey(mirrored) && !SavedOrigin.isRuntimeFenceBroken()) {
          return mirrored;
        }
        if (mirrored != null && mirrored != entry.compatList()
            && !byCompatList.containsKey(mirrored)) {
          return null;
        }
      }
      return entry.compatList();
    }

    // With no entry, an unregistered mirror list is served under the same fence rule. A list
    // registered to another entry yields null.
    if (legacyMirror != null && sender.getName() != null) {
      List<Object> mirrored = legacyMirror.get(sender.getName());
      if (mirrored != null && !byCompatList.containsKey(mirrored)
          && !SavedOrigin.isRuntimeFenceBroken()) {
        return mirrored;
      }
      if (mirrored != null && !byCompatList.containsKey(mirrored)) {
        return null;
      }
    }
    return null;
  }

  public synchronized SavedRollbackEntry entryFor(CommandSender sender, List<Object> savedRollback) {
    if (savedRollback == null) {
      return null;
    }
    SavedRollbackEntry entry = byCompatList.get(savedRollback);
    if (entry == null) {
      return null;
    }
    Object key = SavedOrigin.senderKey(sender);
    // The list must be the one stored under this sender's own key. A list that has since been
    // replaced is already gone from the reverse index.
    if (key == null || entries.get(key) != entry || !entry.origin().isCurrent(sender, this)) {
      return null;
    }
    return entry;
  }

  public synchronized RollbackRowSnapshot snapshotFor(CommandSender sender,
      List<Object> savedRollback) {
    SavedRollbackEntry entry = entryFor(sender, savedRollback);
    return entry != null ? entry.snapshot() : null;
  }

  public synchronized boolean isOriginCurrent(CommandSender sender, List<Object> savedRollback) {
    if (sender == null) {
      return false;
    }
    if (savedRollback == null) {
      // With no list to check, the answer depends only on the runtime fence.
      return !SavedOrigin.isRuntimeFenceBroken();
    }
    SavedRollbackEntry entry = byCompatList.get(savedRollback);
    if (entry != null) {
      return entries.get(entry.origin().senderKey()) == entry && entry.origin().isCurrent(sender, this);
    }
    // Lists this store never registered are judged by the fence alone.
    return !SavedOrigin.isRuntimeFenceBroken();
  }

  public synchronized boolean consumeIfCurrent(CommandSender sender, List<Object> savedRollback,
      Map<String, List<Object>> legacyMirror) {
    if (sender == null || savedRollback == null) {
      return false;
    }

    pruneClearedConnectionsLocked(legacyMirror);

    SavedRollbackEntry registered = byCompatList.get(savedRollback);
    if (registered != null) {
      Object key = SavedOrigin.senderKey(sender);
      if (key == null || entries.get(key) != registered
          || !registered.origin().isCurrent(sender, this)) {
        return false;
      }

      // For non-block senders, consume fails and leaves the entry in place if the mirror no longer
      // points at this exact list. Block senders clear the mirror only when it matches.
      if (!(sender instanceof BlockCommandSender) && legacyMirror != null
          && sender.getName() != null) {
        synchronized (legacyMirror) {
          if (legacyMirror.get(sender.getName()) != savedRollback) {
            return false;
          }
          legacyMirror.remove(sender.getName());
        }
      }
      else if (legacyMirror != null && sender.getName() != null) {
        synchronized (legacyMirror) {
          if (legacyMirror.get(sender.getName()) == savedRollback) {
            legacyMirror.remove(sender.getName());
          }
        }
      }

      // Store maps are cleared only after the mirror check passes, so a rejected consume leaves
      // every map unchanged.
      entries.remove(key);
      byCompatList.remove(savedRollback);
      return true;
    }

    // An unregistered list can still be consumed through the mirror, but only while the fence
    // holds.
    if (!SavedOrigin.isRuntimeFenceBroken() && legacyMirror != null && sender.getName() != null) {
      synchronized (legacyMirror) {
        if (legacyMirror.get(sender.getName()) != savedRollback) {
          return false;
        }
        legacyMirror.remove(sender.getName());
        return true;
      }
    }
    return false;
  }

  public synchronized void clearConnection(Player player, Map<String, List<Object>> legacyMirror) {
    if (player == null) {
      return;
    }
    pruneClearedConnectionsLocked(legacyMirror);

    // A fresh key is built from the player and must equal the stored key for the removal to find
    // it.
    SavedOrigin.PlayerConnectionKey key = new SavedOrigin.PlayerConnectionKey(player);
    SavedRollbackEntry removed = entries.remove(key);
    if (removed != null) {
      byCompatList.remove(removed.compatList());

      if (legacyMirror != null && player.getName() != null) {
        synchronized (legacyMirror) {
          // The mirror is cleared only if it still holds this entry's list, so a list placed there
          // later by other code survives.
          if (legacyMirror.get(player.getName()) == removed.compatList()) {
            legacyMirror.remove(player.getName());
          }
        }
      }
    }
  }

  public synchronized void clearAll(Map<String, List<Object>> legacyMirror) {
    // Bumping the generation comes before clearing, and wipes the whole mirror, including lists
    // this store never registered.
    generation++;
    entries.clear();
    byCompatList.clear();
    if (legacyMirror != null) {
      synchronized (legacyMirror) {
        legacyMirror.clear();
      }
    }
  }

  private void removeEntryLocked(Object key, SavedRollbackEntry entry, String senderName,
      Map<String, List<Object>> legacyMirror) {
    entries.remove(key);
    byCompatList.remove(entry.compatList());
    if (legacyMirror != null && senderName != null) {
      synchronized (legacyMirror) {
        // The identity check keeps a newer mirror value for the same name.
        if (legacyMirror.get(senderName) == entry.compatList()) {
          legacyMirror.remove(senderName);
        }
      }
    }
  }

  /**
   * Callers must hold the store lock. Entries whose key is not a player connection key are never
   * pruned here.
   */
  private void pruneClearedConnectionsLocked(Map<String, List<Object>> legacyMirror) {
    Iterator<Map.Entry<Object, SavedRollbackEntry>> iterator = entries.entrySet().iterator();
    while (iterator.hasNext()) {
      Map.Entry<Object, SavedRollbackEntry> mapEntry = iterator.next();
      Object key = mapEntry.getKey();
      if (!(key instanceof SavedOrigin.PlayerConnectionKey)) {
        continue;
      }
      if (!((SavedOrigin.PlayerConnectionKey) key).isCleared()) {
        continue;
      }
      SavedRollbackEntry pruned = mapEntry.getValue();
      byCompatList.remove(pruned.compatList());
      iterator.remove();
      if (legacyMirror != null) {
        String senderName = pruned.origin() != null ? pruned.origin().senderName() : null;
        synchronized (legacyMirror) {
          if (senderName != null) {
            if (legacyMirror.get(senderName) == pruned.compatList()) {
              legacyMirror.remove(senderName);
            }
          }
          else {
            // With no sender name, the whole mirror is scanned and every value identical to the
            // pruned list is removed.
            legacyMirror.values().removeIf(value -> value == pruned.compatList());
          }
        }
      }
    }
  }
}
