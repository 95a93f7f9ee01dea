// Stand-in for the Bukkit server API, which no registry here serves: a boss bar and the players who see it.
package org.bukkit.boss;

import java.util.ArrayList;
import java.util.List;

import org.bukkit.entity.Player;

public class BossBar {
    private final List<Player> players = new ArrayList<>();
    private String title;
    private double progress = 1.0;
    private boolean visible = true;

    public BossBar(String title, BarColor color, BarStyle style) {
        // Colour and style are dropped here; Bukkit's boss bar keeps them for getColor and
        // getStyle.
        this.title = title;
    }

    public void addPlayer(Player player) {
        players.add(player);
    }

    public void removeAll() {
        players.clear();
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void setProgress(double progress) {
        if (progress < 0 || progress > 1)
            throw new IllegalArgumentException("Progress must be between 0.0 and 1.0 (" + progress + ")");
        this.progress = progress;
    }

    public void setVisible(boolean visible) {
        this.visible = visible;
    }

    public boolean isShownTo(Player player) {
        return visible && players.contains(player);
    }

    @Override
    public String toString() {
        return title + " (" + Math.round(progress * 100) + "%)";
    }
}
