// Stand-in for the WorldEdit API type of this name: only the members HyperProtect calls.
package com.sk89q.worldedit.extension.platform;

public interface Actor {

    String getName();
}
