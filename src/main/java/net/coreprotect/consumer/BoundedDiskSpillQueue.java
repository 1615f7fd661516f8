/*
 * Buffers records between many producers and one draining consumer in three tiers: a bounded
 * lock-free ring, a byte-capped series of temporary segment files, and a heap deque used when both
 * of those refuse. offer and drainChunk run under the instance monitor, and all file state is
 * guarded by spillLock, which is always taken inside that monitor except in currentSpillBytes.
 * Each spilled record gets a running disk index, and each heap-overflow entry is stamped with the
 * next index. drainChunk can then interleave disk and overflow records in arrival order after the
 * priority records and the ring are emptied. Ring capacity is fixed at construction; only the disk
 * byte cap can change later.
 */
package net.coreprotect.consumer;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.Objects;
import java.util.UUID;
import java.util.concurrent.ConcurrentLinkedDeque;
import java.util.concurrent.atomic.AtomicLong;

import net.coreprotect.utility.ErrorReporter;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.World;

import top.privilor.hyperprotect.shaded.jctools.queues.MpscChunkedArrayQueue;

/**
 * Audit ingestion queue with a bounded in-memory MPSC ring buffer (JCTools
 * {@link MpscChunkedArrayQueue}) backed by a bounded disk spill for overflow.
 *
 * <p>Normal producer offers ({@code priorityFirst=false}) try the in-memory
 * MPSC ring buffer first, spilling to disk when the ring is full or a backlog
 * exists, and only fall back to an in-memory overflow deque when the disk
 * spill fails (non-critical machine events are dropped instead). Offers
 * marked {@code priorityFirst=true} push to the head of an in-memory
 * priority deque and bypass the spill.
 *
 * <p><b>Capacity scales from heap size</b> and is fixed at construction.
 */
public final class BoundedDiskSpillQueue {

    // Default in-memory budget, clamped to 32–512 MB.
    public static final double DEFAULT_QUEUE_MEMORY_PERCENT = 0.0015;   // 0.15% of max heap
    /**
     * Worked clamp: a 4096 MB heap gives 4096 × 0.0015 ≈ 6.1 MB, which is raised to 32 MB; the 512
     * MB ceiling is only reached at a heap of roughly 333 GB.
     */
    public static final int DEFAULT_MIN_MEMORY_MB = 32;
    public static final int DEFAULT_MAX_MEMORY_MB = 512;
    /**
     * Assumed average size used to turn a byte budget into a ring slot count; 32 MB / 512 gives
     * 65,536 slots.
     */
    private static final int ESTIMATED_BYTES_PER_RECORD = 512;
    /**
     * Both bounds are powers of two (2^12 and 2^20), so clampPow2 can round up without leaving
     * this range.
     */
    private static final int MIN_CAPACITY = 4096;
    private static final int MAX_CAPACITY = 1_048_576;

    /**
     * ENQUEUED_PRIORITY is returned both for priorityFirst offers and for records that fell back
     * to the heap overflow deque.
     */
    public enum OfferOutcome {
        ENQUEUED_MEMORY, ENQUEUED_PRIORITY, SPILLED_DISK, DROPPED_MACHINE_OVERLOAD
    }

    /**
     * One heap-overflow record, stamped with the number of disk offers at enqueue time.
     * Spilled records before this fence drain first; those at or after it drain later (FIFO).
     */
    private record LiveEntry(long diskFence, ConsumerRecord record) {}

    /**
     * Only touched under the instance monitor; its size is not tracked separately but is folded
     * into priorityCount.
     */
    private final Deque<LiveEntry> overflow = new ArrayDeque<>();

    // ---- Disk spill format ----
    private static final int SPILL_MAGIC = 0x48505351;   // "HPSQ"
    /**
     * Written after the magic at the start of every segment and checked by openReader before any
     * frame is read.
     */
    private static final byte SPILL_VERSION = 1;
    /**
     * Tag byte written before each value by writeValue and switched on by readValue; both sides
     * must use the same numbers.
     */
    private static final byte TAG_NULL = 0;
    private static final byte TAG_STRING = 1;
    private static final byte TAG_INT = 2;
    private static final byte TAG_LONG = 3;
    private static final byte TAG_BOOL = 4;
    private static final byte TAG_MATERIAL = 5;
    private static final byte TAG_LOCATION = 6;
    private static final byte TAG_PAYLOAD = 8;
    private static final byte TAG_OBJECT_ARRAY = 9;
    private static final byte TAG_UUID = 10;
    /** Max encoded payload per spill frame (oversize records skip disk → heap overflow). */
    private static final int MAX_FRAME = 4 * 1024 * 1024;
    /** Max array length per encoded / decoded record (decode-bomb guard). */
    private static final int MAX_ELEMENTS = 4096;

    // ---- State ----
    private final MpscChunkedArrayQueue<ConsumerRecord> mpscQueue;
    /**
     * addFirst on offer plus pollFirst on drain makes this a stack: the most recently offered
     * priority record drains first.
     */
    private final ConcurrentLinkedDeque<ConsumerRecord> priorityQueue = new ConcurrentLinkedDeque<>();
    /**
     * Ring capacity, and also the limit that checkOverflowBudget applies to priorityCount.
     */
    private final int maxInMemoryCapacity;
    private final Path spillDirectory;
    /**
     * Volatile because offer reads it without spillLock while setMaxSpillBytes may change it from
     * another thread.
     */
    private volatile long maxSpillBytes;

    /**
     * Guards segments, activeWriteSegment, activeReader, currentSpillBytes and diskOffers writes.
     */
    private final Object spillLock = new Object();
    /**
     * Closed segments waiting to be read, oldest first, so their firstDiskIndex values ascend.
     */
    private final Deque<SpillSegment> segments = new ArrayDeque<>();
    private SpillSegment activeWriteSegment;
    private SpillReader activeReader;
    /**
     * Sum of frame bytes (4-byte length plus payload) in all live segments; the 5-byte segment
     * header is not counted.
     */
    private long currentSpillBytes = 0;
    /**
     * Incremented only after a successful write and reset only by clear, so it is always the index
     * the next spilled record will receive.
     */
    private long diskOffers; // number of records spilled; fence for overflow entries
    /**
     * Records written but not yet read or written off; a nonzero value keeps producers off the
     * ring's fast path.
     */
    private final AtomicLong spilledCount = new AtomicLong();
    private final AtomicLong recoveredCount = new AtomicLong();
    private final AtomicLong droppedMachineCount = new AtomicLong();
    /**
     * Counts priorityQueue and overflow entries together; offer increments it for both and
     * drainChunk decrements it for both.
     */
    private final AtomicLong priorityCount = new AtomicLong();

    /**
     * Disk cap is four times the memory budget: a 4096 MB heap gives 32 MB, hence 65,536 ring
     * slots and a 128 MB spill cap.
     */
    public BoundedDiskSpillQueue(Path spillDirectory) {
        this(computeHeapScaledCapacity(
                        Runtime.getRuntime().maxMemory(),
                        DEFAULT_QUEUE_MEMORY_PERCENT,
                        DEFAULT_MIN_MEMORY_MB,
                        DEFAULT_MAX_MEMORY_MB),
                spillDirectory,
                computeHeapScaledMemoryBytes(
                        Runtime.getRuntime().maxMemory(),
                        DEFAULT_QUEUE_MEMORY_PERCENT,
                        DEFAULT_MIN_MEMORY_MB,
                        DEFAULT_MAX_MEMORY_MB) * 4);
    }

    public BoundedDiskSpillQueue(int maxInMemoryCapacity, Path spillDirectory, long maxSpillBytes) {
        // An explicit capacity is clamped to 16..1,048,576 and rounded up to a power of two, not
        // to MIN_CAPACITY; 100 becomes 128.
        int clampedMax = clampPow2(maxInMemoryCapacity, 16, MAX_CAPACITY);
        // Initial chunk is a sixteenth of capacity, at least 8 and at most half; 65,536 gives
        // 4,096, while 16 gives 8.
        int initialChunk = Math.min(clampedMax / 2, Math.max(8, clampedMax / 16));
        initialChunk = clampPow2(initialChunk, 8, Math.max(8, clampedMax / 2));

        this.maxInMemoryCapacity = clampedMax;
        this.mpscQueue = new MpscChunkedArrayQueue<>(initialChunk, clampedMax);
        this.spillDirectory = spillDirectory;
        // A negative cap becomes 0, which offer treats as spilling disabled.
        this.maxSpillBytes = Math.max(0, maxSpillBytes);
    }

    public static long computeHeapScaledMemoryBytes(long maxHeapBytes,
                                                    double percent,
                                                    int minMb,
                                                    int maxMb) {
        // minMb and maxMb below 1 are treated as 1 MB, and maxBytes is never below minBytes, so
        // the final clamp cannot invert.
        long minBytes = Math.max(1L, minMb) * 1024L * 1024L;
        long maxBytes = Math.max(minBytes, Math.max(1L, maxMb) * 1024L * 1024L);
        // A negative heap size or percent yields 0, which the next line raises to the minimum.
        long computed = Math.round(Math.max(0L, maxHeapBytes) * Math.max(0.0, percent));
        return Math.max(minBytes, Math.min(maxBytes, computed));
    }

    public static int computeCapacityFromBytes(long memBytes) {
        long safeBytes = Math.max(1L, memBytes);
        // Example: 40 MB / 512 = 81,920 records, which clampPow2 rounds up to 131,072, so the slot
        // count can exceed the byte budget.
        long records = safeBytes / ESTIMATED_BYTES_PER_RECORD;
        return clampPow2((int) Math.min((long) MAX_CAPACITY, Math.max((long) MIN_CAPACITY, records)),
                MIN_CAPACITY, MAX_CAPACITY);
    }

    public static int computeHeapScaledCapacity(long maxHeapBytes,
                                                double percent,
                                                int minMb,
                                                int maxMb) {
        long memBytes = computeHeapScaledMemoryBytes(maxHeapBytes, percent, minMb, maxMb);
        return computeCapacityFromBytes(memBytes);
    }

    /** True when a spill directory is configured. */
    boolean hasSpillDirectory() {
        return this.spillDirectory != null;
    }

    public long maxSpillBytes() { return maxSpillBytes; }

    /**
     * A new cap only affects later spills; segments already on disk are kept even if they exceed a
     * lowered cap, and 0 stops new spills.
     */
    public void setMaxSpillBytes(long maxSpillBytes) {
        this.maxSpillBytes = Math.max(0, maxSpillBytes);
    }

    /**
     * Enqueue an audit record.
     *
     * @param priorityFirst push to the head of the priority queue (bypass spill)
     * @param critical      if true, machine events are not dropped when memory/disk are exhausted
     */
    public synchronized OfferOutcome offer(ConsumerRecord record, boolean priorityFirst, boolean critical) {
        // Order of attempts: priority deque, ring (only with no backlog), disk, drop for
        // non-critical machine events, then heap overflow.
        Objects.requireNonNull(record, "record");
        if (priorityFirst) {
            // Priority records share the priorityCount limit with overflow; on overflow the call
            // throws and nothing is added.
            checkOverflowBudget();
            priorityQueue.addFirst(record);
            priorityCount.incrementAndGet();
            return OfferOutcome.ENQUEUED_PRIORITY;
        }

        // Hot path — only when no heap overflow backlog and no disk backlog.
        if (overflow.isEmpty() && spilledCount.get() == 0 && mpscQueue.offer(record)) {
            return OfferOutcome.ENQUEUED_MEMORY;
        }

        // trySpillToDisk returns false for records that do not encode, exceed MAX_FRAME, exceed
        // the byte cap, or hit a write error.
        if (this.spillDirectory != null && this.maxSpillBytes > 0 && trySpillToDisk(record)) {
            return OfferOutcome.SPILLED_DISK;
        }

        // Machine events are dropped only after both the ring and the disk refused them, and never
        // when critical is set.
        if (!critical && record.isMachineEvent()) {
            droppedMachineCount.incrementAndGet();
            return OfferOutcome.DROPPED_MACHINE_OVERLOAD;
        }

        checkOverflowBudget();
        // Example: with diskOffers at 10, this entry drains only after disk records 0 through 9
        // have been read.
        overflow.addLast(new LiveEntry(diskOffers, record));
        priorityCount.incrementAndGet();
        return OfferOutcome.ENQUEUED_PRIORITY;
    }

    /**
     * Drain into {@code sink} in chunks of up to 64 so the monitor is not held
     * while the sink runs.
     */
    public int drainTo(java.util.function.Consumer<ConsumerRecord> sink, int maxBatch) {
        Objects.requireNonNull(sink, "sink");
        if (maxBatch <= 0) {
            return 0;
        }
        // The list is reused across iterations; each pass holds the monitor only while drainChunk
        // fills it, then feeds the sink unlocked.
        ArrayList<ConsumerRecord> chunk = new ArrayList<>(Math.min(maxBatch, 64));
        int total = 0;

        // Example: maxBatch 150 asks for chunks of 64, 64 and 22; a chunk that comes back empty
        // ends the loop early.
        while (total < maxBatch) {
            int count;
            synchronized (this) {
                count = drainChunk(chunk::add, Math.min(64, maxBatch - total));
            }

            for (ConsumerRecord record : chunk) {
                sink.accept(record);
            }
            total += count;

            if (count == 0) {
                break;
            }
            chunk.clear();
        }

        return total;
    }

    /**
     * Runs only under the instance monitor from drainTo, which also gives the ring the single
     * consumer it requires.
     */
    private int drainChunk(java.util.function.Consumer<ConsumerRecord> sink, int maxBatch) {
        int drained = 0;

        // 1. Priority (prepended) records first
        while (drained < maxBatch) {
            ConsumerRecord rec = priorityQueue.pollFirst();
            if (rec == null) {
                break;
            }
            priorityCount.decrementAndGet();
            sink.accept(rec);
            ++drained;
        }

        // 2. MPSC in-memory records — one bulk drain
        if (drained < maxBatch) {
            int remaining = maxBatch - drained;
            // Bulk drain hands up to remaining ring elements directly to the sink.
            int fromMpsc = mpscQueue.drain(sink::accept, remaining);
            drained += fromMpsc;
        }

        // 3. Spill — drain disk records before releasing overflow entries stamped after them.
        while (drained < maxBatch) {
            // Example: overflow head fenced at 10 with disk records 7 through 12 pending reads 7,
            // 8, 9, emits the overflow entry, then reads 10 onward on the next pass.
            LiveEntry next = overflow.peekFirst();
            // Without an overflow entry the fence is Long.MAX_VALUE, so disk reading is limited
            // only by the batch size.
            if (spilledCount.get() > 0) {
                drained += drainSpilledFromDisk(sink, maxBatch - drained,
                        next == null ? Long.MAX_VALUE : next.diskFence());
            }
            // Stops when the batch is full, or when the disk part is done and no overflow entry
            // remains.
            if (drained == maxBatch || next == null) {
                break;
            }
            overflow.removeFirst();
            priorityCount.decrementAndGet();
            sink.accept(next.record());
            ++drained;
        }

        return drained;
    }

    private void checkOverflowBudget() {
        // Both priority offers and overflow fallback call this before adding; reaching ring
        // capacity reports the failure and throws to the producer.
        if (priorityCount.get() >= maxInMemoryCapacity) {
            IllegalStateException failure = new IllegalStateException(
                    "Audit ingestion overloaded: memory and disk budgets exhausted; record not accepted");
            ErrorReporter.report(failure, false);
            throw failure;
        }
    }

    public int inMemorySize() {
        // Overflow entries are included through priorityCount, not counted separately.
        return mpscQueue.size() + (int) Math.max(0, priorityCount.get());
    }

    public long spilledSize() {
        return Math.max(0, spilledCount.get());
    }

    public long totalPendingCount() {
        // Combines values read at different moments, so it is approximate while producers or the
        // drainer are active.
        return inMemorySize() + spilledSize();
    }

    public long droppedMachineCount() {
        return droppedMachineCount.get();
    }

    public long recoveredCount() {
        return recoveredCount.get();
    }

    public int maxInMemoryCapacity() {
        return maxInMemoryCapacity;
    }

    public long currentSpillBytes() {
        // Taken so the value matches a write or read step running under the same lock.
        synchronized (spillLock) {
            return currentSpillBytes;
        }
    }

    public boolean isEmpty() {
        // The three counters are read without a lock, so the result can be stale under concurrent
        // offers.
        return priorityCount.get() == 0 && mpscQueue.isEmpty() && spilledCount.get() <= 0;
    }

    public synchronized void clear() {
        overflow.clear();
        priorityQueue.clear();
        priorityCount.set(0);
        mpscQueue.clear();
        synchronized (spillLock) {
            // The reader is closed before its file is deleted; the writer's segment is discarded
            // outright because all counters are reset below.
            finishActiveReaderLocked();
            closeWriterLocked();
            for (SpillSegment seg : segments) {
                deleteQuietly(seg.path);
            }
            segments.clear();
            currentSpillBytes = 0;
            spilledCount.set(0);
            // Resetting the fence counter is consistent only because overflow, whose stamps refer
            // to it, was cleared above.
            diskOffers = 0;
        }
    }

    private boolean trySpillToDisk(ConsumerRecord record) {
        // Encoding runs before spillLock is taken, so serialization cost does not block disk
        // reads.
        byte[] encoded = encodeRecord(record);
        if (encoded == null || encoded.length > MAX_FRAME) {
            return false;
        }
        // Example: a 200-byte payload counts as 204 bytes against the cap and the segment.
        int frameBytes = 4 + encoded.length;
        synchronized (spillLock) {
            if (currentSpillBytes + frameBytes > this.maxSpillBytes) {
                return false;
            }
            try {
                ensureWriterLocked(frameBytes);
                activeWriteSegment.out.writeInt(encoded.length);
                activeWriteSegment.out.write(encoded);
                activeWriteSegment.bytesWritten += frameBytes;
                ++activeWriteSegment.recordCount;
                currentSpillBytes += frameBytes;
                ++diskOffers;
                spilledCount.incrementAndGet();
                return true;
            } catch (IOException e) {
                ErrorReporter.report(e);
                rotateWriterLocked();
                return false;
            }
        }
    }

    /**
     * Stops at limit, when no segment remains, or when the next disk index reaches diskFence.
     */
    private int drainSpilledFromDisk(java.util.function.Consumer<ConsumerRecord> sink, int limit, long diskFence) {
        int count = 0;
        synchronized (spillLock) {
            // The writer's buffered data must be flushed and closed before a reader can open that
            // file, so an unread write segment is rotated into the queue first.
            if (activeWriteSegment != null && activeWriteSegment.bytesWritten > 0
                    && activeReader == null && segments.isEmpty()) {
                rotateWriterLocked();
            }
            while (count < limit) {
                if (activeReader == null) {
                    SpillSegment next = segments.pollFirst();
                    if (next == null) {
                        if (activeWriteSegment != null && activeWriteSegment.recordCount > 0) {
                            rotateWriterLocked();
                            next = segments.pollFirst();
                        }
                        if (next == null) {
                            break;
                        }
                    }
                    try {
                        activeReader = openReader(next);
                    } catch (IOException e) {
                        ErrorReporter.report(e);
                        // An unreadable segment's bytes and records are written off, its file is
                        // deleted, and the loop tries the next segment.
                        currentSpillBytes = Math.max(0, currentSpillBytes - next.bytesWritten);
                        spilledCount.addAndGet(-next.recordCount);
                        deleteQuietly(next.path);
                        continue;
                    }
                }

                // Example: firstDiskIndex 100 with 5 records read puts the next record at index
                // 105, which a fence of 105 holds back.
                if (activeReader.segment.firstDiskIndex + activeReader.recordsRead >= diskFence) {
                    break;
                }

                try {
                    int len;
                    try {
                        len = activeReader.in.readInt();
                    } catch (EOFException eof) {
                        throw new EOFException("Missing audit spill frame");
                    }
                    // A frame length must be 1..MAX_FRAME; anything else means the segment is
                    // unreadable from here on.
                    if (len <= 0 || len > MAX_FRAME) {
                        throw new IOException("Invalid audit spill frame size");
                    }
                    byte[] payload = activeReader.in.readNBytes(len);
                    if (payload.length < len) {
                        throw new EOFException("Truncated audit spill frame");
                    }
                    ConsumerRecord decoded = decodeRecord(payload);
                    // Counters advance before the null check, so a bad payload is still accounted
                    // for; the segment is finished and deleted once all its records are consumed.
                    ++activeReader.recordsRead;
                    spilledCount.decrementAndGet();
                    if (activeReader.recordsRead >= activeReader.segment.recordCount) {
                        finishActiveReaderLocked();
                    }
                    if (decoded == null) {
                        throw new IOException("Invalid audit spill payload");
                    }
                    recoveredCount.incrementAndGet();
                    sink.accept(decoded);
                    ++count;
                } catch (IOException e) {
                    // Any read or decode error discards the rest of the segment, releasing its
                    // remaining count, and the loop moves to the next one.
                    ErrorReporter.report(e);
                    finishActiveReaderLocked();
                }
            }
        }
        return count;
    }

    private void ensureWriterLocked(int nextFrameBytes) throws IOException {
        // Rotates when the frame would push the segment past 8 MB; a new segment always fits a
        // single frame of at most MAX_FRAME plus 4 bytes.
        if (activeWriteSegment != null
                && activeWriteSegment.bytesWritten + nextFrameBytes > MAX_SEGMENT_BYTES) {
            rotateWriterLocked();
        }
        if (activeWriteSegment == null) {
            Files.createDirectories(this.spillDirectory);
            Path file = Files.createTempFile(this.spillDirectory, "spill-", ".bin");
            DataOutputStream out = new DataOutputStream(
                    new BufferedOutputStream(Files.newOutputStream(file), 32768));
            out.writeInt(SPILL_MAGIC);
            out.writeByte(SPILL_VERSION);
            // The segment starts at the current diskOffers, which gives later readers their fence
            // arithmetic.
            activeWriteSegment = new SpillSegment(file, out, diskOffers);
        }
    }

    /**
     * Closes the writer, queues it for reading if it holds records, otherwise deletes it; on close
     * failure its records and bytes are written off.
     */
    private void rotateWriterLocked() {
        if (activeWriteSegment == null) {
            return;
        }
        SpillSegment finished = activeWriteSegment;
        activeWriteSegment = null;
        try {
            finished.out.flush();
            finished.out.close();
            finished.out = null;
            if (finished.recordCount > 0) {
                segments.addLast(finished);
            } else {
                deleteQuietly(finished.path);
            }
        } catch (IOException e) {
            ErrorReporter.report(e);
            spilledCount.addAndGet(-finished.recordCount);
            currentSpillBytes -= finished.bytesWritten;
            try {
                finished.out.close();
            } catch (IOException ignored) {
                // best-effort close; file deleted below
            }
            deleteQuietly(finished.path);
        }
    }

    /**
     * Used by clear; it discards the segment file and leaves the counters for the caller to reset.
     */
    private void closeWriterLocked() {
        if (activeWriteSegment != null) {
            Path p = activeWriteSegment.path;
            try {
                if (activeWriteSegment.out != null) {
                    activeWriteSegment.out.close();
                }
            } catch (IOException ignored) {
            }
            activeWriteSegment = null;
            deleteQuietly(p);
        }
    }

    /**
     * Verifies the segment header before returning a reader and closes the stream when the check
     * or read fails.
     */
    private SpillReader openReader(SpillSegment segment) throws IOException {
        DataInputStream in = new DataInputStream(
                new BufferedInputStream(Files.newInputStream(segment.path), 32768));
        try {
            int magic = in.readInt();
            if (magic != SPILL_MAGIC || in.readByte() != SPILL_VERSION) {
                throw new IOException("Corrupt spill header");
            }
            return new SpillReader(segment, in);
        } catch (IOException e) {
            in.close();
            throw e;
        }
    }

    /**
     * Bytes are released for the whole segment at once, only when it is finished, not per record
     * read.
     */
    private void finishActiveReaderLocked() {
        if (activeReader == null) {
            return;
        }
        SpillSegment seg = activeReader.segment;
        long unread = Math.max(0, seg.recordCount - activeReader.recordsRead);
        if (unread > 0) {
            spilledCount.addAndGet(-unread);
        }
        currentSpillBytes = Math.max(0, currentSpillBytes - seg.bytesWritten);
        closeReaderLocked();
        deleteQuietly(seg.path);
    }

    private void closeReaderLocked() {
        if (activeReader != null) {
            try {
                activeReader.in.close();
            } catch (IOException ignored) {
            }
            activeReader = null;
        }
    }

    private static void deleteQuietly(Path path) {
        if (path != null) {
            try {
                Files.deleteIfExists(path);
            } catch (IOException ignored) {
            }
        }
    }

    // ---- Binary spill codec ----

    /**
     * Serialize one record to a spill payload, or {@code null} if it exceeds spill budgets
     * or holds an unsupported value (nothing is written to disk in that case).
     */
    static byte[] encodeRecord(ConsumerRecord record) {
        // Layout: 16-byte token, int id, user array length or -1 with nullable strings, data array
        // length or -1 with tagged values, then one tagged object.
        try {
            ByteArrayOutputStream baos = new ByteArrayOutputStream(256);
            // Wraps the buffer so any write past MAX_FRAME throws; the catch below turns that into
            // null, so oversized records never reach disk.
            DataOutputStream out = new DataOutputStream(new OutputStream() {
                @Override
                public void write(int b) throws IOException {
                    if (baos.size() >= MAX_FRAME) {
                        throw new IOException("Spill frame too large");
                    }
                    baos.write(b);
                }

                @Override
                public void write(byte[] b, int off, int len) throws IOException {
                    if (len > MAX_FRAME - baos.size()) {
                        throw new IOException("Spill frame too large");
                    }
                    baos.write(b, off, len);
                }
            });
            out.writeLong(record.storageToken().getMostSignificantBits());
            out.writeLong(record.storageToken().getLeastSignificantBits());
            out.writeInt(record.id());

            String[] user = record.user();
            if (user == null) {
                out.writeInt(-1);
            } else {
                // Arrays longer than MAX_ELEMENTS are not encodable; offer then falls back to
                // dropping or heap overflow.
                if (user.length > MAX_ELEMENTS) {
                    return null;
                }
                out.writeInt(user.length);
                for (String u : user) {
                    writeNullableString(out, u);
                }
            }

            Object[] data = record.data();
            if (data != null) {
                if (data.length > MAX_ELEMENTS) {
                    return null;
                }
                out.writeInt(data.length);
                for (Object elem : data) {
                    if (!writeValue(out, elem, 0)) {
                        return null;
                    }
                }
            } else {
                out.writeInt(-1);
            }

            if (!writeValue(out, record.object(), 0)) {
                return null;
            }
            out.flush();
            return baos.toByteArray();
        } catch (IOException e) {
            return null;
        }
    }

    /** Returns {@code null} on corrupt / truncated payload. */
    static ConsumerRecord decodeRecord(byte[] bytes) {
        // Fields are read in the same order encodeRecord writes them; any failure yields null.
        if (bytes == null || bytes.length > MAX_FRAME) {
            return null;
        }
        try {
            DataInputStream in = new DataInputStream(new ByteArrayInputStream(bytes));
            long msb = in.readLong();
            long lsb = in.readLong();
            UUID token = new UUID(msb, lsb);
            int id = in.readInt();

            int userLen = readArrayLength(in, true);
            String[] user = null;
            if (userLen >= 0) {
                user = new String[userLen];
                for (int i = 0; i < userLen; i++) {
                    user[i] = readNullableString(in);
                }
            }

            int dataLen = readArrayLength(in, true);
            Object[] data = null;
            if (dataLen >= 0) {
                data = new Object[dataLen];
                for (int i = 0; i < dataLen; i++) {
                    data[i] = readValue(in, 0);
                }
            }

            Object obj = readValue(in, 0);
            // Trailing bytes after the last value mean the frame does not match this layout, so it
            // is rejected.
            if (in.available() != 0) {
                return null;
            }
            // The constructor takes data before user, the reverse of the wire order.
            return new ConsumerRecord(token, id, data, user, obj);
        } catch (IOException e) {
            return null;
        }
    }

    private static boolean writeValue(DataOutputStream out, Object val, int depth) throws IOException {
        // Nesting beyond six levels or an unsupported type returns false, and encodeRecord then
        // refuses the whole record.
        if (depth > 6) {
            return false;
        }
        if (val == null) {
            out.writeByte(TAG_NULL);
            return true;
        }
        if (val instanceof String s) {
            out.writeByte(TAG_STRING);
            writeLengthPrefixedString(out, s);
            return true;
        }
        if (val instanceof Integer i) {
            out.writeByte(TAG_INT);
            out.writeInt(i);
            return true;
        }
        if (val instanceof Long l) {
            out.writeByte(TAG_LONG);
            out.writeLong(l);
            return true;
        }
        if (val instanceof Boolean b) {
            out.writeByte(TAG_BOOL);
            out.writeBoolean(b);
            return true;
        }
        if (val instanceof Material m) {
            out.writeByte(TAG_MATERIAL);
            // Read back with Material.getMaterial, which yields null for a name not known to the
            // running server.
            out.writeUTF(m.name());
            return true;
        }
        if (val instanceof UUID u) {
            out.writeByte(TAG_UUID);
            out.writeLong(u.getMostSignificantBits());
            out.writeLong(u.getLeastSignificantBits());
            return true;
        }
        if (val instanceof Location loc) {
            out.writeByte(TAG_LOCATION);
            // Only the world name and block coordinates are stored, so fractional position, yaw
            // and pitch are not kept.
            writeNullableString(out, loc.getWorld() != null ? loc.getWorld().getName() : null);
            out.writeInt(loc.getBlockX());
            out.writeInt(loc.getBlockY());
            out.writeInt(loc.getBlockZ());
            return true;
        }
        if (val instanceof QueuePayload qp) {
            out.writeByte(TAG_PAYLOAD);
            // Primary and detail are each written as a full tagged value one level deeper.
            return writeValue(out, QueuePayload.primary(qp), depth + 1)
                    && writeValue(out, QueuePayload.detail(qp), depth + 1);
        }
        if (val instanceof Object[] arr) {
            if (arr.length > MAX_ELEMENTS) {
                return false;
            }
            out.writeByte(TAG_OBJECT_ARRAY);
            out.writeInt(arr.length);
            for (Object e : arr) {
                if (!writeValue(out, e, depth + 1)) {
                    return false;
                }
            }
            return true;
        }
        return false;
    }

    private static Object readValue(DataInputStream in, int depth) throws IOException {
        // Mirrors the writer's depth limit; unknown tags also throw, which decodeRecord turns into
        // null.
        if (depth > 6) {
            throw new IOException("Excessive nesting depth in spill payload");
        }
        byte tag = in.readByte();
        return switch (tag) {
            case TAG_NULL -> null;
            case TAG_STRING -> readLengthPrefixedString(in);
            case TAG_INT -> in.readInt();
            case TAG_LONG -> in.readLong();
            case TAG_BOOL -> in.readBoolean();
            case TAG_MATERIAL -> Material.getMaterial(in.readUTF());
            case TAG_LOCATION -> {
                String worldName = readNullableString(in);
                int x = in.readInt();
                int y = in.readInt();
                int z = in.readInt();
                // The world is looked up by name and is null when it is not loaded or no server is
                // running.
                yield new Location(resolveWorld(worldName), x, y, z);
            }
            case TAG_PAYLOAD -> {
                Object primary = readValue(in, depth + 1);
                Object detail = readValue(in, depth + 1);
                yield new QueuePayload(primary, detail);
            }
            case TAG_OBJECT_ARRAY -> {
                // Nested arrays cannot be null on the wire, so -1 is rejected here.
                int len = readArrayLength(in, false);
                Object[] arr = new Object[len];
                for (int i = 0; i < len; i++) {
                    arr[i] = readValue(in, depth + 1);
                }
                yield arr;
            }
            case TAG_UUID -> new UUID(in.readLong(), in.readLong());
            default -> throw new IOException("Unknown spill value tag: " + tag);
        };
    }

    private static int readArrayLength(DataInputStream in, boolean nullable) throws IOException {
        int length = in.readInt();
        // Every element takes at least one byte, so a length above the remaining bytes is
        // impossible and rejecting it avoids a large allocation.
        if (length < (nullable ? -1 : 0) || length > MAX_ELEMENTS || length > in.available()) {
            throw new IOException("Invalid spill array length");
        }
        return length;
    }

    private static World resolveWorld(String worldName) {
        if (worldName == null || worldName.isEmpty()) {
            return null;
        }
        try {
            // Throwable is caught so decoding still produces a Location when the Bukkit server is
            // not initialised.
            return Bukkit.getServer() != null ? Bukkit.getWorld(worldName) : null;
        } catch (Throwable ignored) {
            return null;
        }
    }

    private static void writeNullableString(DataOutputStream out, String value) throws IOException {
        if (value == null) {
            // A presence byte comes first, so null and empty strings stay distinct.
            out.writeBoolean(false);
        } else {
            out.writeBoolean(true);
            writeLengthPrefixedString(out, value);
        }
    }

    private static String readNullableString(DataInputStream in) throws IOException {
        return in.readBoolean() ? readLengthPrefixedString(in) : null;
    }

    private static void writeLengthPrefixedString(DataOutputStream out, String value) throws IOException {
        // Both checks are needed because UTF-8 can take up to three bytes per char: 500,000 such
        // chars pass the first check but give 1,500,000 bytes.
        if (value.length() > 1_048_576) {
            throw new IOException("String exceeds spill budget");
        }
        byte[] utf = value.getBytes(StandardCharsets.UTF_8);
        if (utf.length > 1_048_576) {
            throw new IOException("String exceeds spill budget");
        }
        out.writeInt(utf.length);
        out.write(utf);
    }

    private static String readLengthPrefixedString(DataInputStream in) throws IOException {
        int len = in.readInt();
        // Rejects lengths beyond the bytes left in the frame before allocating the buffer.
        if (len < 0 || len > 1_048_576 || len > in.available()) {
            throw new IOException("Invalid string length: " + len);
        }
        byte[] utf = in.readNBytes(len);
        if (utf.length < len) {
            throw new EOFException("Truncated string payload");
        }
        return new String(utf, StandardCharsets.UTF_8);
    }

    private static int clampPow2(int value, int min, int max) {
        // Clamps, rounds up to a power of two, then clamps again; example: 5000 within
        // 4096..1,048,576 becomes 8192.
        int clamped = Math.max(min, Math.min(max, value));
        int pow2 = Integer.highestOneBit(clamped);
        if (pow2 < clamped) {
            pow2 <<= 1;
        }
        return Math.max(min, Math.min(max, pow2));
    }

    /**
     * Segment size limit on frame bytes that triggers rotation in ensureWriterLocked.
     */
    private static final long MAX_SEGMENT_BYTES = 8L * 1024L * 1024L;

    /**
     * out is set while the segment is being written and nulled after a successful close;
     * bytesWritten excludes the header.
     */
    private static final class SpillSegment {
        final Path path;
        /** First global disk offer index stored in this segment (for the overflow fence). */
        final long firstDiskIndex;
        DataOutputStream out;
        long bytesWritten;
        long recordCount;

        SpillSegment(Path path, DataOutputStream out, long firstDiskIndex) {
            this.firstDiskIndex = firstDiskIndex;
            this.path = path;
            this.out = out;
        }
    }

    /**
     * recordsRead is compared with the segment's recordCount to decide when the segment is
     * finished.
     */
    private static final class SpillReader {
        final SpillSegment segment;
        final DataInputStream in;
        long recordsRead;

        SpillReader(SpillSegment segment, DataInputStream in) {
            this.segment = segment;
            this.in = in;
        }
    }
}
