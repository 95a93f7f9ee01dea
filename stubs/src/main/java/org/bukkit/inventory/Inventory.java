// Stand-in for the Bukkit server API, which no registry here serves: an inventory of slots.
package org.bukkit.inventory;

import java.util.Arrays;

public class Inventory {
    protected final ItemStack[] items;
    private final String title;

    public Inventory(int size, String title) {
        this.items = new ItemStack[size];
        this.title = title;
    }

    public ItemStack getItem(int slot) {
        return items[slot];
    }

    public void setItem(int slot, ItemStack item) {
        items[slot] = item;
    }

    public void clear() {
        Arrays.fill(items, null);
    }

    /** The title and the items by slot. */
    @Override
    public String toString() {
        StringBuilder text = new StringBuilder(title == null ? "inventory" : title);
        for (int i = 0; i < items.length; i++)
            if (items[i] != null)
                text.append(' ').append(i).append('=').append(items[i].getType());
        return text.toString();
    }
}
