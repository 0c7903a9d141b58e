/*
 * Relays each player death to Discord by filling the msg_player_death template with the player's
 * name and the death message.
 */
package com.nordelor.listener;

import com.nordelor.config.LangManager;
import com.nordelor.discord.channel.MainChannelRelay;
import com.nordelor.placeholder.PlaceholderRegistry;

import java.util.HashMap;
import java.util.Map;

import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.entity.PlayerDeathEvent;

/**
 * Listens for {@link PlayerDeathEvent} and sends a death notification to Discord.
 */
public class PlayerDeathListener implements Listener {

    private final MainChannelRelay relay;

    public PlayerDeathListener(MainChannelRelay relay) {
        this.relay = relay;
    }

    /**
     * MONITOR runs after the other priorities, so the death message read here includes changes
     * made by earlier handlers.
     */
    @EventHandler(priority = EventPriority.MONITOR)
    public void onDeath(PlayerDeathEvent event) {
        Player p = event.getEntity();
        // When the event's death message is null, the fallback is "<name> died". For example, a
        // player named Alex gives "Alex died".
        String deathMsg = event.getDeathMessage() != null
                ? event.getDeathMessage() : p.getName() + " died";

        Map<String, String> extra = new HashMap<>();
        extra.put("MCID", p.getName());
        extra.put("DEATH_MESSAGE", deathMsg);

        String resolved = PlaceholderRegistry.resolve(LangManager.get("msg_player_death"), p, extra);
        relay.sendAsServer(resolved);
    }
}
