// Stand-in for the CraftEngine API type of this name: only the members HyperProtect calls.
package net.momirealms.craftengine.core.entity.furniture;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import net.momirealms.sparrow.nbt.CompoundTag;

/** What a piece of furniture keeps: its variant and its tags (the behaviours' data is under "data"). */
public final class FurniturePersistentData {

    private static final int MAGIC = 0x43454644;

    private String variant;
    private final CompoundTag tags;

    private FurniturePersistentData(String variant, CompoundTag tags) {
        this.variant = variant;
        this.tags = tags;
    }

    public static FurniturePersistentData ofVariant(String variant) {
        return new FurniturePersistentData(variant == null ? "" : variant, new CompoundTag());
    }

    /** Reads bytes written by toBytes; throws IllegalArgumentException for anything else. */
    public static FurniturePersistentData fromBytes(byte[] bytes) {
        try (DataInputStream in = new DataInputStream(new ByteArrayInputStream(bytes))) {
            if (in.readInt() != MAGIC) {
                throw new IOException("not furniture data");
            }
            FurniturePersistentData data = new FurniturePersistentData(in.readUTF(), CompoundTag.read(in));
            if (in.read() != -1) {
                throw new IOException("trailing bytes");
            }
            return data;
        }
        catch (IOException e) {
            throw new IllegalArgumentException("Unreadable furniture data", e);
        }
    }

    public byte[] toBytes() {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (DataOutputStream out = new DataOutputStream(bytes)) {
            out.writeInt(MAGIC);
            out.writeUTF(variant);
            tags.write(out);
        }
        catch (IOException e) {
            throw new IllegalStateException(e);
        }
        return bytes.toByteArray();
    }

    public String variant() {
        return variant;
    }

    public void setVariant(String variant) {
        this.variant = variant;
    }

    public Object getTag(String key) {
        return tags.get(key);
    }

    public void setTag(String key, Object value) {
        tags.put(key, value);
    }

    public void removeTag(String key) {
        tags.remove(key);
    }
}
