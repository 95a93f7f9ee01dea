// Stand-in for the Bukkit server API, which no registry here serves: an objective of a scoreboard.
package org.bukkit.scoreboard;

import java.util.LinkedHashMap;
import java.util.Map;

public class Objective {
    private final Scoreboard board;
    private final String name;
    private final String displayName;
    final Map<String, Score> scores = new LinkedHashMap<>();
    DisplaySlot displaySlot;

    Objective(Scoreboard board, String name, String displayName) {
        this.board = board;
        this.name = name;
        this.displayName = displayName;
    }

    public Score getScore(String entry) {
        return scores.computeIfAbsent(entry, e -> new Score());
    }

    public void setDisplaySlot(DisplaySlot slot) {
        this.displaySlot = slot;
    }

    public void unregister() {
        board.objectives.remove(name);
    }

    /** The title, then the entries from the highest score down. */
    @Override
    public String toString() {
        StringBuilder text = new StringBuilder(displayName);
        scores.entrySet().stream()
            .sorted((a, b) -> Integer.compare(b.getValue().score, a.getValue().score))
            .forEach(e -> text.append(" | ").append(e.getKey()));
        return text.toString();
    }
}
