// Stand-in for the CraftEngine API type of this name: only the members HyperProtect calls.
package net.momirealms.sparrow.nbt;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

/** A compound of named values: byte arrays and nested compounds. */
public final class CompoundTag {

    private static final int BYTES = 1;
    private static final int COMPOUND = 2;

    private final Map<String, Object> values = new LinkedHashMap<>();

    public Object get(String key) {
        return values.get(key);
    }

    public void put(String key, Object value) {
        // This stub's put accepts only byte arrays and nested compounds and throws
        // IllegalArgumentException for any other value, unlike the library's compound tag, which
        // stores values of many tag types.
        if (!(value instanceof byte[]) && !(value instanceof CompoundTag)) {
            throw new IllegalArgumentException("Unsupported tag value: " + value);
        }
        values.put(key, value);
    }

    public Object remove(String key) {
        return values.remove(key);
    }

    public boolean isEmpty() {
        return values.isEmpty();
    }

    public Set<String> keySet() {
        return values.keySet();
    }

    public void write(DataOutput out) throws IOException {
        out.writeInt(values.size());
        for (Map.Entry<String, Object> entry : values.entrySet()) {
            out.writeUTF(entry.getKey());
            if (entry.getValue() instanceof byte[] bytes) {
                out.writeByte(BYTES);
                out.writeInt(bytes.length);
                out.write(bytes);
            }
            else {
                out.writeByte(COMPOUND);
                ((CompoundTag) entry.getValue()).write(out);
            }
        }
    }

    public static CompoundTag read(DataInput in) throws IOException {
        CompoundTag tag = new CompoundTag();
        int size = in.readInt();
        for (int index = 0; index < size; index++) {
            String key = in.readUTF();
            int type = in.readByte();
            if (type == BYTES) {
                byte[] bytes = new byte[in.readInt()];
                in.readFully(bytes);
                tag.values.put(key, bytes);
            }
            else if (type == COMPOUND) {
                tag.values.put(key, read(in));
            }
            else {
                throw new IOException("Unknown tag type " + type);
            }
        }
        return tag;
    }
}
