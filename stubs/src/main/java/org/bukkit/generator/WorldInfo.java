// Stand-in for the Bukkit server API, which no registry here serves: what a generator knows of its world.
package org.bukkit.generator;

public interface WorldInfo {
    String getName();
}
