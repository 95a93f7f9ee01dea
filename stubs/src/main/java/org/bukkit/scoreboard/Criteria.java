// Stand-in for the Bukkit server API, which no registry here serves: objective criteria.
package org.bukkit.scoreboard;

public enum Criteria { DUMMY }
