// Stand-in for Discord's gateway (WebSocket): HELLO, IDENTIFY → READY + GUILD_CREATE, heartbeat ACKs,
// presence updates, RESUME, and dispatches of the stand-in's events, as plain-JSON text frames.
package com.nordelor.stubs.discord;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.net.InetSocketAddress;
import java.util.UUID;
import java.util.concurrent.CountDownLatch;

import org.java_websocket.WebSocket;
import org.java_websocket.handshake.ClientHandshake;
import org.java_websocket.server.WebSocketServer;

/**
 * A second IDENTIFY on one connection gets another READY here, where Discord closes with 4005.
 */
final class Gateway extends WebSocketServer {
    /** One client session: its sequence number, and whether it has identified. */
    private static final class Session { int seq; boolean ready; }

    private final DiscordStandIn d;
    private final CountDownLatch started = new CountDownLatch(1);
    private Exception startError;

    Gateway(DiscordStandIn d, int port) {
        super(new InetSocketAddress("127.0.0.1", port));
        this.d = d;
        setReuseAddr(true);
    }

    void startAndWait() throws Exception {
        start();
        started.await();
        if (startError != null) throw startError;
    }

    @Override public void onStart() { started.countDown(); }

    @Override public void onOpen(WebSocket c, ClientHandshake h) {
        c.setAttachment(new Session());
        c.send("{\"op\":10,\"d\":{\"heartbeat_interval\":41250}}");
    }

    @Override public void onMessage(WebSocket c, String text) {
        try {
            JsonNode j = DiscordStandIn.M.readTree(text);
            JsonNode data = j.path("d");
            switch (j.path("op").asInt()) {
                case 1 -> c.send("{\"op\":11}");
                case 2 -> {
                    if (!d.token.equals(data.path("token").asText())) { c.close(4004, "Authentication failed."); return; }
                    if (data.has("presence")) d.presence(data.get("presence"));
                    send(c, "READY", d.ready(UUID.randomUUID().toString(), d.gatewayUrl()));
                    send(c, "GUILD_CREATE", d.guildCreate());
                }
                case 3 -> d.presence(data);
                // Only the token is checked: session_id and seq are ignored, no missed events are
                // replayed, and the sequence restarts at 1, unlike Discord.
                case 6 -> {
                    if (!d.token.equals(data.path("token").asText())) { c.close(4004, "Authentication failed."); return; }
                    send(c, "RESUMED", DiscordStandIn.M.createObjectNode());
                }
                // Unknown opcodes are ignored here, where Discord closes with 4001.
                default -> { }
            }
        } catch (Exception e) {
            c.close(4002, "Decode error");
        }
    }

    /** Sends a dispatch to one session, which counts as identified from then on. */
    private void send(WebSocket c, String type, JsonNode data) {
        Session s = c.getAttachment();
        synchronized (s) {
            s.ready = true;
            ObjectNode f = DiscordStandIn.M.createObjectNode().put("op", 0).put("t", type).put("s", ++s.seq);
            f.set("d", data);
            c.send(f.toString());
        }
    }

    /** Sends a dispatch to every identified session. */
    void dispatch(String type, JsonNode data) {
        for (WebSocket c : getConnections()) {
            Session s = c.getAttachment();
            if (s != null && s.ready && c.isOpen()) send(c, type, data);
        }
    }

    @Override public void onClose(WebSocket c, int code, String reason, boolean remote) { }

    @Override public void onError(WebSocket c, Exception e) {
        if (c == null) { startError = e; started.countDown(); }
    }
}
