// Stand-in for the Paper API type of this name: only the members HyperProtect calls.
package org.bukkit.block.sign;

import net.kyori.adventure.text.Component;

import org.bukkit.DyeColor;

public interface SignSide {

    Component line(int index);

    void line(int index, Component line);

    @Deprecated
    String getLine(int index);

    @Deprecated
    void setLine(int index, String line);

    DyeColor getColor();

    void setColor(DyeColor color);

    boolean isGlowingText();

    void setGlowingText(boolean glowing);
}
