// Stand-in for the Paper API type of this name: only the members HyperProtect calls.
package com.destroystokyo.paper.entity.villager;

public enum ReputationType {
    MAJOR_NEGATIVE,
    MINOR_NEGATIVE,
    MINOR_POSITIVE,
    MAJOR_POSITIVE,
    TRADING
}
