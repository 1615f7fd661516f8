// Stand-in for the Paper API type of this name: only the members HyperProtect calls.
package org.bukkit.block;

import java.util.List;

import org.bukkit.DyeColor;
import org.bukkit.block.banner.Pattern;

public interface Banner extends TileState {

    DyeColor getBaseColor();

    List<Pattern> getPatterns();

    void setPatterns(List<Pattern> patterns);
}
