// Stand-in for the Bukkit server API, which no registry here serves: a human entity; here only players.
package org.bukkit.entity;

public interface HumanEntity {
}
