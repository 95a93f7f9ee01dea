// Stand-in for the Bukkit server API, which no registry here serves: a player is teleported. Unlike Bukkit's, it is no PlayerMoveEvent, since handlers here get
// every event whose type fits, and a Bukkit move handler never sees teleports.
package org.bukkit.event.player;

import org.bukkit.Location;
import org.bukkit.entity.Player;

public class PlayerTeleportEvent extends PlayerEvent {
    private final Location to;

    public enum TeleportCause { PLUGIN }

    public PlayerTeleportEvent(Player player, Location to) {
        super(player);
        this.to = to;
    }

    public Location getTo() {
        return to;
    }
}
