// Stand-in for the CraftEngine API type of this name: only the members HyperProtect calls.
package net.momirealms.craftengine.core.item;

public abstract class Item {

    private static final Item EMPTY = new Item() {
        @Override
        public boolean isEmpty() {
            return true;
        }

        @Override
        public byte[] toBytes() {
            return new byte[0];
        }
    };

    public static Item empty() {
        return EMPTY;
    }

    public abstract boolean isEmpty();

    public abstract byte[] toBytes();
}
