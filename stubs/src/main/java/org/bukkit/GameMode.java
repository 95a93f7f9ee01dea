// Stand-in for the Bukkit server API, which no registry here serves: game modes.
package org.bukkit;

public enum GameMode { SURVIVAL }
