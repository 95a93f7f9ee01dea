// Stand-in for the Bukkit server API, which no registry here serves: boss bar styles.
package org.bukkit.boss;

public enum BarStyle { SOLID }
