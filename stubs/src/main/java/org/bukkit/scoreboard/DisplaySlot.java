// Stand-in for the Bukkit server API, which no registry here serves: where an objective is shown.
package org.bukkit.scoreboard;

public enum DisplaySlot { SIDEBAR }
