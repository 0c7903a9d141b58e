/*
 * Turns each completed player advancement that has a display, other than recipe unlocks, into a
 * Discord announcement. It fills the msg_advancement template with the player's name and the
 * advancement's title and description, then relays the result as a server message.
 */
package com.nordelor.listener;

import com.nordelor.config.LangManager;
import com.nordelor.discord.channel.MainChannelRelay;
import com.nordelor.placeholder.PlaceholderRegistry;

import java.util.HashMap;
import java.util.Map;

import org.bukkit.advancement.Advancement;
import org.bukkit.advancement.AdvancementDisplay;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerAdvancementDoneEvent;

/**
 * Listens for {@link PlayerAdvancementDoneEvent} and sends a formatted advancement
 * notification to Discord.
 */
public class AdvancementListener implements Listener {

    private final MainChannelRelay relay;

    public AdvancementListener(MainChannelRelay relay) {
        this.relay = relay;
    }

    @EventHandler
    public void onAdvancement(PlayerAdvancementDoneEvent event) {
        Advancement adv = event.getAdvancement();
        AdvancementDisplay display = adv.getDisplay();
        if (display == null) return; // skip advancements without a display

        // Skip if the key-based id is a recipe
        if (adv.getKey().getKey().startsWith("recipes/")) return;

        Player p = event.getPlayer();

        // These event-specific values are passed to the resolver together with the player.
        Map<String, String> extra = new HashMap<>();
        extra.put("MCID", p.getName());
        extra.put("ADVANCEMENT", display.getTitle());
        extra.put("ADVANCEMENT_DESC", display.getDescription());

        String resolved = PlaceholderRegistry.resolve(LangManager.get("msg_advancement"), p, extra);
        // Sent on the event thread as soon as the template is resolved.
        relay.sendAsServer(resolved);
    }
}
