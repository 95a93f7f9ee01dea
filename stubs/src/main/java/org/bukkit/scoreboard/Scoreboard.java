// Stand-in for the Bukkit server API, which no registry here serves: a scoreboard of named objectives.
package org.bukkit.scoreboard;

import java.util.LinkedHashMap;
import java.util.Map;

public class Scoreboard {
    final Map<String, Objective> objectives = new LinkedHashMap<>();

    public Objective registerNewObjective(String name, Criteria criteria, String displayName) {
        if (objectives.containsKey(name))
            throw new IllegalArgumentException("An objective of name '" + name + "' already exists");
        Objective objective = new Objective(this, name, displayName);
        objectives.put(name, objective);
        return objective;
    }

    public Objective getObjective(String name) {
        return objectives.get(name);
    }

    /** The objective shown in the sidebar, or null. */
    public Objective getSidebar() {
        return objectives.values().stream().filter(o -> o.displaySlot == DisplaySlot.SIDEBAR).findFirst().orElse(null);
    }
}
