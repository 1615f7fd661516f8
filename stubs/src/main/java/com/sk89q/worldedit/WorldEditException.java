// Stand-in for the WorldEdit API type of this name: only the members HyperProtect calls.
package com.sk89q.worldedit;

public abstract class WorldEditException extends Exception {
}
