// Stand-in for the Bukkit server API, which no registry here serves: the score of one entry.
package org.bukkit.scoreboard;

public class Score {
    int score;

    public void setScore(int score) {
        this.score = score;
    }
}
