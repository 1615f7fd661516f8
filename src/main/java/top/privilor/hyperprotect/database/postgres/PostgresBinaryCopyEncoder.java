/*
 * Builds a PostgreSQL binary COPY payload in memory. The constructor writes the file header, each
 * row is a 16-bit field count followed by length-prefixed fields, and finish appends the trailer
 * and returns the bytes. After finish, every field write throws, and all integers are written
 * big-endian.
 */
package top.privilor.hyperprotect.database.postgres;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.UUID;

import net.coreprotect.utility.serialize.BinaryCodecSupport;

/// Encodes CoreProtect rows as PostgreSQL binary COPY data.
///
/// Text values are sanitized by `BinaryCodecSupport`; this class keeps only
/// the PostgreSQL COPY envelope.
public final class PostgresBinaryCopyEncoder {

	public static final byte[] HEADER_SIGNATURE = { 'P', 'G', 'C', 'O', 'P', 'Y', '\n', (byte) 0xFF, '\r', '\n', 0x00 };

	private final ByteArrayOutputStream out;
	private boolean finished;

	public PostgresBinaryCopyEncoder(int initialCapacity) {
		this.out = new ByteArrayOutputStream(Math.max(256, initialCapacity));
		writeHeader();
	}

	private void writeHeader() {
		out.write(HEADER_SIGNATURE, 0, HEADER_SIGNATURE.length);
		// A flags word and a header extension length, both zero, follow the fixed signature.
		writeRawInt(0);
		writeRawInt(0);
	}

	/**
	 * Callers must follow this with exactly columnCount field writes; nothing here counts them.
	 */
	public void startRow(int columnCount) {
		ensureNotFinished();
		writeRawShort((short) columnCount);
	}

	public void writeNull() {
		ensureNotFinished();
		// A length of -1 marks NULL, with no data bytes after it.
		writeRawInt(-1);
	}

	public void writeSmallInt(short value) {
		ensureNotFinished();
		writeRawInt(2);
		writeRawShort(value);
	}

	/**
	 * Only the low 16 bits are kept, so 70000 is sent as 4464.
	 */
	public void writeSmallInt(int value) {
		writeSmallInt((short) value);
	}

	public void writeInt(int value) {
		ensureNotFinished();
		writeRawInt(4);
		writeRawInt(value);
	}

	public void writeLong(long value) {
		ensureNotFinished();
		writeRawInt(8);
		writeRawLong(value);
	}

	public void writeNullableLong(Long value) {
		if (value == null) writeNull();
		else writeLong(value);
	}

	public void writeBytea(byte[] value) {
		ensureNotFinished();
		if (value == null) {
			writeRawInt(-1);
			return;
		}
		writeRawInt(value.length);
		out.write(value, 0, value.length);
	}

	public void writeText(String value) {
		ensureNotFinished();
		if (value == null) {
			writeRawInt(-1);
			return;
		}
		var sanitized = BinaryCodecSupport.sanitizePostgresText(value);
		var utf8 = sanitized.getBytes(StandardCharsets.UTF_8);
		// The length is the UTF-8 byte count of the sanitized text, so "é" writes a length of 2.
		writeRawInt(utf8.length);
		out.write(utf8, 0, utf8.length);
	}

	public void writeUuid(UUID value) {
		ensureNotFinished();
		if (value == null) {
			writeRawInt(-1);
			return;
		}
		// Writes 16 bytes: the most significant half first, then the least significant half.
		writeRawInt(16);
		writeRawLong(value.getMostSignificantBits());
		writeRawLong(value.getLeastSignificantBits());
	}

	/**
	 * Repeat calls add no second trailer, and each call returns a fresh copy of the buffer.
	 */
	public byte[] finish() {
		if (!finished) {
			// A field count of -1 is the COPY end-of-data trailer.
			writeRawShort((short) -1);
			finished = true;
		}
		return out.toByteArray();
	}

	private void ensureNotFinished() {
		if (finished) throw new IllegalStateException("PostgreSQL binary COPY encoder is already finished");
	}

	private void writeRawShort(short value) {
		out.write((value >>> 8) & 0xff);
		out.write(value & 0xff);
	}

	private void writeRawInt(int value) {
		out.write((value >>> 24) & 0xff);
		out.write((value >>> 16) & 0xff);
		out.write((value >>> 8) & 0xff);
		out.write(value & 0xff);
	}

	private void writeRawLong(long value) {
		out.write((int) ((value >>> 56) & 0xff));
		out.write((int) ((value >>> 48) & 0xff));
		out.write((int) ((value >>> 40) & 0xff));
		out.write((int) ((value >>> 32) & 0xff));
		out.write((int) ((value >>> 24) & 0xff));
		out.write((int) ((value >>> 16) & 0xff));
		out.write((int) ((value >>> 8) & 0xff));
		out.write((int) (value & 0xff));
	}
}
