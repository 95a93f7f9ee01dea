// Stand-in for the Bukkit server API, which no registry here serves: biomes.
package org.bukkit.block;

public enum Biome { THE_VOID }
