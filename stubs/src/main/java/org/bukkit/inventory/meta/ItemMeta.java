// Stand-in for the Bukkit server API, which no registry here serves: an item's name and data.
package org.bukkit.inventory.meta;

public class ItemMeta {
    private String displayName;

    public void setDisplayName(String displayName) {
        this.displayName = displayName;
    }
}
