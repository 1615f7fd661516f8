// Stand-in for the Paper API type of this name: only the members HyperProtect calls.
package org.bukkit.block.data;

public interface Lightable extends BlockData {

    void setLit(boolean lit);
}
