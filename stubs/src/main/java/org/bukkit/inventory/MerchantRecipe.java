// Stand-in for the Paper API type of this name: only the members HyperProtect calls.
package org.bukkit.inventory;

public class MerchantRecipe {

    private boolean ignoreDiscounts;

    public boolean shouldIgnoreDiscounts() {
        return ignoreDiscounts;
    }

    public void setIgnoreDiscounts(boolean ignoreDiscounts) {
        this.ignoreDiscounts = ignoreDiscounts;
    }
}
