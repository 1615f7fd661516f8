// Stand-in for the Paper API type of this name: only the members HyperProtect calls.
package org.bukkit.inventory.meta;

public interface ItemMeta extends Cloneable {

    ItemMeta clone();
}
