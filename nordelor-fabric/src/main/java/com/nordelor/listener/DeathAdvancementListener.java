/*
 * Turns player deaths and advancement completions into Discord messages. Each path puts MCID and
 * the event text into an extra map, resolves a LangManager template through PlaceholderRegistry
 * with the player in scope, and sends the result with MainChannelRelay.sendAsServer. register
 * hooks the death event; calling it again adds another listener, so each death would be sent
 * twice.
 */
package com.nordelor.listener;

import com.nordelor.config.LangManager;
import com.nordelor.discord.channel.MainChannelRelay;
import com.nordelor.placeholder.PlaceholderRegistry;

import java.util.HashMap;
import java.util.Map;

import net.fabricmc.fabric.api.entity.event.v1.ServerLivingEntityEvents;
import net.minecraft.class_3222;

public class DeathAdvancementListener {

    public static void register(MainChannelRelay relay) {
        // Death
        ServerLivingEntityEvents.AFTER_DEATH.register((entity, damageSource) -> {
            // Only class_3222 entities produce a message; other living entities that die are
            // ignored.
            if (entity instanceof class_3222 p) {
                String deathMsg;
                // If building the text from method_6066().method_5548() throws, the fallback is
                // the method_7334() name followed by " died", so the death is still reported.
                try {
                    deathMsg = p.method_6066().method_5548().getString();
                } catch (Exception e) {
                    deathMsg = p.method_7334().getName() + " died";
                }
                // PlaceholderRegistry applies extra entries last, so MCID and DEATH_MESSAGE here
                // override any values of the same name from its other sources.
                Map<String, String> extra = new HashMap<>();
                extra.put("MCID", p.method_7334().getName());
                extra.put("DEATH_MESSAGE", deathMsg);
                String resolved = PlaceholderRegistry.resolve(
                        LangManager.get("msg_player_death"), p, extra);
                relay.sendAsServer(resolved);
            }
        });

    }

    /**
     * Advancements are wired through {@link com.nordelor.mixin.AdvancementMixin},
     * which calls this method when a player completes an advancement.
     */
    public static void onAdvancement(class_3222 player,
                                      String title,
                                      String description,
                                      MainChannelRelay relay) {
        // ADVANCEMENT and ADVANCEMENT_DESC hold the title and description strings exactly as the
        // caller passed them.
        Map<String, String> extra = new HashMap<>();
        extra.put("MCID", player.method_7334().getName());
        extra.put("ADVANCEMENT", title);
        extra.put("ADVANCEMENT_DESC", description);
        String resolved = PlaceholderRegistry.resolve(
                LangManager.get("msg_advancement"), player, extra);
        relay.sendAsServer(resolved);
    }
}
