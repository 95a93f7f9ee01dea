// Stand-in for the Bukkit server API, which no registry here serves: one block of a world.
package org.bukkit.block;

import org.bukkit.Material;
import org.bukkit.World;

public class Block {
    private final World world;
    private final int x, y, z;

    public Block(World world, int x, int y, int z) {
        this.world = world;
        this.x = x;
        this.y = y;
        this.z = z;
    }

    public Material getType() {
        return world.getType(x, y, z);
    }

    /** Only air can be walked through here. */
    public boolean isPassable() {
        return getType() == Material.AIR;
    }
}
