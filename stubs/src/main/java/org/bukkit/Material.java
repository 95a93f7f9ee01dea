// Stand-in for the Bukkit server API, which no registry here serves: block and item types.
package org.bukkit;

public enum Material {
    AIR(true), STONE(true), GLASS(true), BARRIER(true), CHEST(true), PLAYER_HEAD(true), DIAMOND(false);

    private final boolean block;

    Material(boolean block) {
        this.block = block;
    }

    public boolean isBlock() {
        return block;
    }

    /** The material of that exact name, or null. */
    public static Material getMaterial(String name) {
        try {
            return valueOf(name);
        } catch (IllegalArgumentException e) {
            return null;
        }
    }
}
