// Stand-in for the Paper API type of this name: only the members HyperProtect calls.
package org.bukkit.inventory;

public class MerchantRecipe implements Recipe {

    private final ItemStack result;
    private boolean ignoreDiscounts;

    public MerchantRecipe(ItemStack result, int maxUses) {
        this.result = result;
    }

    @Override
    public ItemStack getResult() {
        return result;
    }

    public boolean shouldIgnoreDiscounts() {
        return ignoreDiscounts;
    }

    public void setIgnoreDiscounts(boolean ignoreDiscounts) {
        this.ignoreDiscounts = ignoreDiscounts;
    }
}
