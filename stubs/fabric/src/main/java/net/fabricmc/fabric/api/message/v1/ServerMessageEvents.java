// Stand-in for Fabric API's ServerMessageEvents.
package net.fabricmc.fabric.api.message.v1;

import net.fabricmc.fabric.api.event.Event;
import net.minecraft.class_2556;
import net.minecraft.class_3222;
import net.minecraft.class_7471;

/**
 * Only CHAT_MESSAGE here; Fabric API also has GAME_MESSAGE and COMMAND_MESSAGE.
 */
public final class ServerMessageEvents {
    public static final Event<ChatMessage> CHAT_MESSAGE =
            new Event<>(ls -> (m, p, t) -> ls.forEach(l -> l.onChatMessage(m, p, t)));

    public interface ChatMessage {
        /** (SignedMessage, ServerPlayerEntity, MessageType.Parameters) */
        void onChatMessage(class_7471 message, class_3222 sender, class_2556.class_7602 params);
    }
}
