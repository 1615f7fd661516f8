/*
 * Declares queue entries that each expose a UUID storage token.
 */
package net.coreprotect.consumer;

import java.util.UUID;

public interface BatchEntry {
    UUID storageToken();
}
