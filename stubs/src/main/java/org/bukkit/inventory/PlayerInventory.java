// Stand-in for the Bukkit server API, which no registry here serves: a player's inventory: 36 slots, then 4 of armour.
package org.bukkit.inventory;

public class PlayerInventory extends Inventory {
    public PlayerInventory() {
        super(40, null);
    }

    public void setArmorContents(ItemStack[] armor) {
        System.arraycopy(armor, 0, items, 36, 4);
    }
}
