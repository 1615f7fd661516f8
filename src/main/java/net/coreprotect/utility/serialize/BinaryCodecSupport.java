package net.coreprotect.utility.serialize;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * Binary form of the values stored in BYTEA/BLOB columns (block meta, block data ids, entity
 * data): null, strings, numbers, booleans, byte arrays, UUIDs, lists and maps, nested. An enum is
 * stored by name and any other object by its string form.
 */
public final class BinaryCodecSupport {

    private static final byte VERSION = 1;
    private static final byte NULL = 0;
    private static final byte STRING = 1;
    private static final byte INT = 2;
    private static final byte LONG = 3;
    private static final byte DOUBLE = 4;
    private static final byte FLOAT = 5;
    private static final byte BOOLEAN = 6;
    private static final byte BYTES = 7;
    private static final byte LIST = 8;
    private static final byte MAP = 9;
    private static final byte UUID_VALUE = 10;
    private static final byte SHORT = 11;
    private static final byte BYTE = 12;

    private BinaryCodecSupport() {
        throw new IllegalStateException("Utility class");
    }

    /**
     * PostgreSQL text cannot hold NUL characters; they are removed. Null stays null.
     */
    public static String sanitizePostgresText(String value) {
        return value == null || value.indexOf('\u0000') < 0 ? value : value.replace("\u0000", "");
    }

    /**
     * Encodes a value; null gives null so that an absent payload stays NULL in the column.
     */
    public static byte[] encode(Object value) {
        if (value == null) {
            return null;
        }
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream(64);
            DataOutputStream out = new DataOutputStream(bytes);
            out.writeByte(VERSION);
            write(out, value);
            out.flush();
            return bytes.toByteArray();
        }
        catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    public static Object decode(byte[] data) throws IOException {
        if (data == null || data.length == 0) {
            return null;
        }
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(data));
        if (in.readByte() != VERSION) {
            throw new IOException("Unknown payload version");
        }
        return read(in);
    }

    private static void write(DataOutputStream out, Object value) throws IOException {
        if (value == null) {
            out.writeByte(NULL);
        }
        else if (value instanceof Integer i) {
            out.writeByte(INT);
            out.writeInt(i);
        }
        else if (value instanceof Long l) {
            out.writeByte(LONG);
            out.writeLong(l);
        }
        else if (value instanceof Double d) {
            out.writeByte(DOUBLE);
            out.writeDouble(d);
        }
        else if (value instanceof Float f) {
            out.writeByte(FLOAT);
            out.writeFloat(f);
        }
        else if (value instanceof Short s) {
            out.writeByte(SHORT);
            out.writeShort(s);
        }
        else if (value instanceof Byte b) {
            out.writeByte(BYTE);
            out.writeByte(b);
        }
        else if (value instanceof Boolean b) {
            out.writeByte(BOOLEAN);
            out.writeBoolean(b);
        }
        else if (value instanceof byte[] b) {
            out.writeByte(BYTES);
            out.writeInt(b.length);
            out.write(b);
        }
        else if (value instanceof UUID u) {
            out.writeByte(UUID_VALUE);
            out.writeLong(u.getMostSignificantBits());
            out.writeLong(u.getLeastSignificantBits());
        }
        else if (value instanceof List<?> list) {
            out.writeByte(LIST);
            out.writeInt(list.size());
            for (Object element : list) {
                write(out, element);
            }
        }
        else if (value instanceof Map<?, ?> map) {
            out.writeByte(MAP);
            out.writeInt(map.size());
            for (Map.Entry<?, ?> entry : map.entrySet()) {
                write(out, entry.getKey());
                write(out, entry.getValue());
            }
        }
        else {
            out.writeByte(STRING);
            String text = value instanceof Enum<?> e ? e.name() : String.valueOf(value);
            byte[] utf = text.getBytes(java.nio.charset.StandardCharsets.UTF_8);
            out.writeInt(utf.length);
            out.write(utf);
        }
    }

    private static Object read(DataInputStream in) throws IOException {
        byte tag = in.readByte();
        switch (tag) {
            case NULL:
                return null;
            case STRING:
                return new String(readBytes(in), java.nio.charset.StandardCharsets.UTF_8);
            case INT:
                return in.readInt();
            case LONG:
                return in.readLong();
            case DOUBLE:
                return in.readDouble();
            case FLOAT:
                return in.readFloat();
            case SHORT:
                return in.readShort();
            case BYTE:
                return in.readByte();
            case BOOLEAN:
                return in.readBoolean();
            case BYTES:
                return readBytes(in);
            case UUID_VALUE:
                return new UUID(in.readLong(), in.readLong());
            case LIST: {
                int size = readLength(in);
                List<Object> list = new ArrayList<>(size);
                for (int i = 0; i < size; i++) {
                    list.add(read(in));
                }
                return list;
            }
            case MAP: {
                int size = readLength(in);
                Map<Object, Object> map = new LinkedHashMap<>();
                for (int i = 0; i < size; i++) {
                    map.put(read(in), read(in));
                }
                return map;
            }
            default:
                throw new IOException("Unknown payload tag: " + tag);
        }
    }

    private static byte[] readBytes(DataInputStream in) throws IOException {
        byte[] data = new byte[readLength(in)];
        in.readFully(data);
        return data;
    }

    private static int readLength(DataInputStream in) throws IOException {
        int length = in.readInt();
        if (length < 0 || length > in.available()) {
            throw new IOException("Invalid payload length: " + length);
        }
        return length;
    }
}
