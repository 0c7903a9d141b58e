// Stand-in for Discord's service: the REST API under /api/v10/ and the gateway that JDA 5.2.1 logs in to,
// holding one guild read from a settings file (guild.json), plus /test/ endpoints for a person testing.
package com.nordelor.stubs.discord;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.math.BigInteger;
import java.net.InetSocketAddress;
import java.nio.file.Path;
import java.security.SecureRandom;
import java.time.Instant;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public final class DiscordStandIn {
    static final ObjectMapper M = new ObjectMapper();
    private static final long EPOCH = 1420070400000L;
    private static final SecureRandom RND = new SecureRandom();

    final String guildId, botId, appId, token;
    private final ObjectNode state = M.createObjectNode();
    private final Map<String, String> interactionTokens = new HashMap<>(); // token -> interaction id
    private long counter;
    private HttpServer http;
    private ExecutorService pool;
    private Gateway gateway;

    /** An error answer: HTTP status plus Discord's JSON error code. */
    static final class Fail extends RuntimeException {
        final int status, code;
        Fail(int status, int code, String message) { super(message); this.status = status; this.code = code; }
    }

    private DiscordStandIn(JsonNode s) {
        guildId = s.at("/guild/id").asText();
        botId = s.at("/bot/id").asText();
        token = s.at("/bot/token").asText();
        appId = s.path("application_id").asText(botId);
        state.set("guild", s.get("guild").deepCopy());
        ObjectNode bot = state.putObject("bot");
        bot.put("id", botId).put("username", s.at("/bot/username").asText()).putNull("avatar");
        bot.putObject("presence").put("status", "online").putArray("activities");
        ObjectNode channels = state.putObject("channels");
        for (JsonNode c : s.get("channels")) {
            ObjectNode ch = channels.putObject(c.get("id").asText());
            ch.put("id", c.get("id").asText()).put("name", c.get("name").asText()).put("type", c.get("type").asInt());
            ch.put("topic", c.path("topic").textValue());
            ch.putArray("messages");
        }
        ObjectNode members = state.putObject("members");
        for (JsonNode m : s.get("members")) members.set(m.get("id").asText(), m.deepCopy());
        ObjectNode roles = state.putObject("roles");
        for (JsonNode r : s.get("roles")) roles.set(r.get("id").asText(), r.deepCopy());
        state.putObject("webhooks");
        state.putArray("invites");
        ObjectNode cmds = state.putObject("commands");
        cmds.putArray("global");
        cmds.putArray("guild");
        state.putObject("interactions");
    }

    /** Starts REST and gateway on 127.0.0.1; port 0 = a free port. Returns when both listen. */
    public static DiscordStandIn start(Path settingsFile, int restPort, int gatewayPort) throws Exception {
        DiscordStandIn d = new DiscordStandIn(M.readTree(settingsFile.toFile()));
        d.http = HttpServer.create(new InetSocketAddress("127.0.0.1", restPort), 0);
        d.http.createContext("/api/v10/", d::api);
        d.http.createContext("/test/", d::test);
        d.pool = Executors.newCachedThreadPool();
        d.http.setExecutor(d.pool);
        d.http.start();
        d.gateway = new Gateway(d, gatewayPort);
        try { d.gateway.startAndWait(); } catch (Exception e) { d.http.stop(0); d.pool.shutdownNow(); throw e; }
        return d;
    }

    public String apiUrl() { return "http://127.0.0.1:" + http.getAddress().getPort() + "/api/v10/"; }

    public String gatewayUrl() { return "ws://127.0.0.1:" + gateway.getPort(); }

    public void stop() {
        try { gateway.stop(1000); } catch (InterruptedException e) { Thread.currentThread().interrupt(); }
        http.stop(0);
        pool.shutdownNow();
    }

    public static void main(String[] args) throws Exception {
        DiscordStandIn d = start(Path.of(args.length > 0 ? args[0] : "stubs/discord/guild.json"),
                args.length > 1 ? Integer.parseInt(args[1]) : 8095, args.length > 2 ? Integer.parseInt(args[2]) : 8096);
        Runtime.getRuntime().addShutdownHook(new Thread(d::stop));
        System.out.println("REST    " + d.apiUrl());
        System.out.println("Gateway " + d.gatewayUrl());
    }

    // ── a person testing ──────────────────────────────────────────────────────

    public synchronized String postMessage(String channelId, String userId, String content) {
        ObjectNode m = member(userId);
        ObjectNode author = M.createObjectNode().put("id", userId).put("username", m.path("username").asText());
        return addMessage(channelId, author, content, null, null).get("id").asText();
    }

    public synchronized String runSlashCommand(String channelId, String userId, String name, Map<String, String> options) {
        channel(channelId);
        String id = snowflake(), tok = "itoken-" + randomToken();
        ObjectNode it = ((ObjectNode) state.get("interactions")).putObject(id);
        it.put("name", name).put("user_id", userId).put("channel_id", channelId);
        it.set("options", M.valueToTree(options));
        it.put("deferred", false).put("ephemeral", false).putArray("replies");
        // Interaction tokens never expire here, while Discord's stay valid for fifteen minutes.
        interactionTokens.put(tok, id);

        // A name with no registered command still runs, under a fresh id; on Discord a user can
        // only invoke a registered command.
        String cmdId = snowflake();
        for (JsonNode c : state.at("/commands/guild")) if (c.path("name").asText().equals(name)) cmdId = c.get("id").asText();
        for (JsonNode c : state.at("/commands/global")) if (c.path("name").asText().equals(name)) cmdId = c.get("id").asText();
        ObjectNode ev = M.createObjectNode();
        ev.put("id", id).put("type", 2).put("token", tok).put("version", 1).put("application_id", appId)
          .put("guild_id", guildId).put("channel_id", channelId).put("locale", "en-US").put("guild_locale", "en-US");
        ev.set("channel", channelWire(channelId));
        // The member has no permissions field, which Discord adds to the member of an interaction.
        ev.set("member", memberWire(userId));
        ObjectNode data = ev.putObject("data").put("id", cmdId).put("name", name).put("type", 1);
        ArrayNode opts = data.putArray("options");
        // Every option goes out as type 3, a string, whatever type the command declares; Discord
        // sends each option with its declared type.
        options.forEach((k, v) -> opts.addObject().put("name", k).put("type", 3).put("value", v));
        gateway.dispatch("INTERACTION_CREATE", ev);
        return id;
    }

    public synchronized void removeMember(String userId) {
        ObjectNode m = member(userId);
        ((ObjectNode) state.get("members")).remove(userId);
        ObjectNode ev = M.createObjectNode().put("guild_id", guildId);
        ev.set("user", userWire(userId, m.path("username").asText()));
        gateway.dispatch("GUILD_MEMBER_REMOVE", ev);
    }

    public synchronized JsonNode state() { return state.deepCopy(); }

    // ── HTTP ──────────────────────────────────────────────────────────────────

    private void test(HttpExchange ex) throws IOException {
        try {
            JsonNode b = body(ex);
            JsonNode out = switch (ex.getRequestURI().getPath()) {
                case "/test/state" -> state();
                case "/test/message" -> M.createObjectNode().put("id",
                        postMessage(b.path("channel").asText(), b.path("user").asText(), b.path("content").asText()));
                case "/test/command" -> {
                    Map<String, String> o = new LinkedHashMap<>();
                    b.path("options").fields().forEachRemaining(e -> o.put(e.getKey(), e.getValue().asText()));
                    yield M.createObjectNode().put("id",
                            runSlashCommand(b.path("channel").asText(), b.path("user").asText(), b.path("name").asText(), o));
                }
                case "/test/leave" -> { removeMember(b.path("user").asText()); yield null; }
                default -> throw new Fail(404, 0, "404: Not Found");
            };
            reply(ex, 200, out);
        } catch (Fail f) {
            reply(ex, f.status, M.createObjectNode().put("code", f.code).put("message", f.getMessage()));
        } catch (Exception e) {
            reply(ex, 400, M.createObjectNode().put("code", 50035).put("message", e.toString()));
        }
    }

    private void api(HttpExchange ex) throws IOException {
        try {
            String[] p = ex.getRequestURI().getPath().substring("/api/v10/".length()).split("/");
            boolean open = p[0].equals("interactions") || p[0].equals("webhooks") && p.length > 2;
            if (!open && !("Bot " + token).equals(ex.getRequestHeaders().getFirst("Authorization")))
                throw new Fail(401, 0, "401: Unauthorized");
            String query = ex.getRequestURI().getQuery();
            reply(ex, 200, route(ex.getRequestMethod(), p, body(ex), query != null && query.contains("wait=true")));
        } catch (Fail f) {
            reply(ex, f.status, M.createObjectNode().put("code", f.code).put("message", f.getMessage()));
        } catch (Exception e) {
            // Any other failure, a malformed body or a fault in this code alike, comes back as 400
            // with code 50035, which Discord uses only for an invalid form body.
            reply(ex, 400, M.createObjectNode().put("code", 50035).put("message", e.toString()));
        }
    }

    private static JsonNode body(HttpExchange ex) throws IOException {
        return M.readTree(ex.getRequestBody().readAllBytes());
    }

    /** Writes the JSON answer; null means 204 No Content. */
    private static void reply(HttpExchange ex, int status, JsonNode out) throws IOException {
        // Sends no X-RateLimit headers and never answers 429, though Discord's REST API limits
        // requests and reports its buckets in those headers.
        if (out == null) {
            ex.sendResponseHeaders(204, -1);
        } else {
            byte[] bytes = M.writeValueAsBytes(out);
            ex.getResponseHeaders().set("Content-Type", "application/json");
            ex.sendResponseHeaders(status, bytes.length);
            ex.getResponseBody().write(bytes);
        }
        ex.close();
    }

    /** The REST routes JDA and the plug-in's webhook sender use. Returns the answer, or null for 204. */
    private synchronized JsonNode route(String method, String[] p, JsonNode b, boolean wait) {
        StringBuilder key = new StringBuilder(method);
        for (int i = 0; i < p.length; i++) {
            boolean id = p[i].matches("\\d+") || i == 2 && (p[0].equals("webhooks") || p[0].equals("interactions"));
            key.append(i == 0 ? " " : "/").append(id ? "*" : p[i]);
        }
        switch (key.toString()) {
            case "GET users/@me":
                return botUser();
            case "PATCH users/@me": {
                ObjectNode bot = (ObjectNode) state.get("bot");
                if (b.has("avatar")) bot.put("avatar", hash(b.get("avatar").textValue()));
                if (b.has("username")) bot.put("username", b.get("username").asText());
                return botUser();
            }
            case "POST channels/*/messages": {
                ObjectNode author = M.createObjectNode().put("id", botId).put("username", state.at("/bot/username").asText());
                return addMessage(p[1], author, b.path("content").textValue(), b.get("embeds"), null);
            }
            // An edit dispatches no MESSAGE_UPDATE and works on any author's message, whereas
            // Discord sends that event and refuses to edit another user's message with error
            // 50005.
            case "PATCH channels/*/messages/*": {
                ObjectNode msg = message(p[1], p[3]);
                if (b.has("content")) msg.put("content", b.get("content").textValue());
                if (b.has("embeds")) msg.set("embeds", embeds(b.get("embeds")));
                msg.put("edited", true);
                return messageWire(p[1], msg);
            }
            case "PATCH channels/*": {
                ObjectNode ch = channel(p[1]);
                if (b.has("name")) ch.put("name", b.get("name").asText());
                if (b.has("topic")) ch.put("topic", b.get("topic").textValue());
                gateway.dispatch("CHANNEL_UPDATE", channelWire(p[1]));
                return channelWire(p[1]);
            }
            case "POST channels/*/invites": {
                ObjectNode ch = channel(p[1]);
                String code = randomToken().substring(0, 8);
                ObjectNode inv = ((ArrayNode) state.get("invites")).addObject().put("code", code).put("channel_id", p[1])
                        .put("max_age", b.path("max_age").asInt(86400)).put("max_uses", b.path("max_uses").asInt(0))
                        .put("created_at", Instant.now().toString());
                ObjectNode out = inv.deepCopy().put("type", 0).put("uses", 0).put("temporary", b.path("temporary").asBoolean());
                out.remove("channel_id");
                out.putObject("channel").put("id", p[1]).put("name", ch.get("name").asText()).put("type", ch.get("type").asInt());
                out.set("guild", state.get("guild").deepCopy());
                out.set("inviter", botUser());
                return out;
            }
            case "POST channels/*/webhooks": {
                channel(p[1]);
                String id = snowflake(), tok = randomToken();
                ObjectNode wh = ((ObjectNode) state.get("webhooks")).putObject(id);
                wh.put("id", id).put("channel_id", p[1]).put("name", b.path("name").asText("Webhook")).put("token", tok)
                  .put("avatar", hash(b.path("avatar").textValue()))
                  .put("url", "http://127.0.0.1:" + http.getAddress().getPort() + "/api/v10/webhooks/" + id + "/" + tok);
                return webhookWire(wh);
            }
            case "PATCH webhooks/*": {
                ObjectNode wh = webhook(p[1]);
                if (b.has("name")) wh.put("name", b.get("name").asText());
                if (b.has("avatar")) wh.put("avatar", hash(b.get("avatar").textValue()));
                return webhookWire(wh);
            }
            case "POST webhooks/*/*": {
                String iid = interactionTokens.get(p[2]);
                if (iid != null && p[1].equals(appId)) return followUp(iid, b);
                ObjectNode wh = webhook(p[1]);
                if (!wh.get("token").asText().equals(p[2])) throw new Fail(401, 50027, "Invalid Webhook Token");
                ObjectNode author = M.createObjectNode().put("id", p[1]).put("username", b.path("username").asText(wh.get("name").asText()));
                if (b.hasNonNull("avatar_url")) author.put("avatar_url", b.get("avatar_url").asText());
                JsonNode msg = addMessage(wh.get("channel_id").asText(), author, b.path("content").textValue(), b.get("embeds"), p[1]);
                return wait ? msg : null;
            }
            case "GET guilds/*/members/*":
                guild(p[1]);
                return memberWire(p[3]);
            case "PUT guilds/*/members/*/roles/*":
            case "DELETE guilds/*/members/*/roles/*": {
                guild(p[1]);
                ArrayNode roles = (ArrayNode) member(p[3]).get("roles");
                // Any role can be given or taken; Discord answers error 50013 when the role is at
                // or above the bot's highest role or the bot lacks Manage Roles.
                if (!state.get("roles").has(p[5])) throw new Fail(404, 10011, "Unknown Role");
                for (int i = roles.size() - 1; i >= 0; i--) if (roles.get(i).asText().equals(p[5])) roles.remove(i);
                if (method.equals("PUT")) roles.add(p[5]);
                ObjectNode ev = memberWire(p[3]).put("guild_id", guildId);
                gateway.dispatch("GUILD_MEMBER_UPDATE", ev);
                return null;
            }
            case "PUT applications/*/commands":
                return commands("global", b, null);
            case "PUT applications/*/guilds/*/commands":
                return commands("guild", b, guild(p[3]));
            case "POST interactions/*/*/callback": {
                ObjectNode it = (ObjectNode) state.at("/interactions/" + p[1]);
                // Neither a late callback nor a second one for the same interaction is refused
                // here; Discord rejects a callback after three seconds and answers a second with
                // error 40060.
                if (it.isMissingNode() || !p[1].equals(interactionTokens.get(p[2]))) throw new Fail(404, 10062, "Unknown interaction");
                int type = b.path("type").asInt();
                it.put("ephemeral", (b.at("/data/flags").asInt() & 64) != 0);
                if (type == 5) it.put("deferred", true);
                // A type-4 answer is only stored; Discord would also post a non-ephemeral one into
                // the channel and dispatch MESSAGE_CREATE.
                if (type == 4) ((ArrayNode) it.get("replies")).add(b.at("/data/content").asText(""));
                return null;
            }
            default:
                throw new Fail(404, 0, "404: Not Found");
        }
    }

    // ── state helpers ─────────────────────────────────────────────────────────

    private String snowflake() {
        // All 22 low bits hold a running counter, where Discord splits them into worker, process
        // and a 12-bit increment; the millisecond part above them decodes as on Discord, which
        // time relies on.
        return Long.toString(((System.currentTimeMillis() - EPOCH) << 22) | (counter++ & 0x3FFFFF));
    }

    private static String randomToken() { return new BigInteger(340, RND).toString(36); }

    /**
     * An avatar hash here is the hex of String.hashCode, at most 8 digits, not Discord's 32-digit
     * image hash.
     */
    private static String hash(String data) { return data == null ? null : Integer.toHexString(data.hashCode()); }

    private static String time(String snowflake) {
        return Instant.ofEpochMilli((Long.parseLong(snowflake) >> 22) + EPOCH).toString();
    }

    private String guild(String id) {
        if (!id.equals(guildId)) throw new Fail(404, 10004, "Unknown Guild");
        return id;
    }

    private ObjectNode channel(String id) {
        JsonNode ch = state.get("channels").get(id);
        if (ch == null) throw new Fail(404, 10003, "Unknown Channel");
        return (ObjectNode) ch;
    }

    private ObjectNode member(String id) {
        JsonNode m = state.get("members").get(id);
        if (m == null) throw new Fail(404, 10007, "Unknown Member");
        return (ObjectNode) m;
    }

    private ObjectNode webhook(String id) {
        JsonNode w = state.get("webhooks").get(id);
        if (w == null) throw new Fail(404, 10015, "Unknown Webhook");
        return (ObjectNode) w;
    }

    private ObjectNode message(String channelId, String id) {
        for (JsonNode m : channel(channelId).get("messages")) if (m.get("id").asText().equals(id)) return (ObjectNode) m;
        throw new Fail(404, 10008, "Unknown Message");
    }

    private static ArrayNode embeds(JsonNode in) {
        ArrayNode out = M.createArrayNode();
        if (in != null) for (JsonNode e : in) out.add(((ObjectNode) e.deepCopy()).put("type", e.path("type").asText("rich")));
        return out;
    }

    /** Stores a message in its channel, dispatches MESSAGE_CREATE and returns the message object. */
    private ObjectNode addMessage(String channelId, ObjectNode author, String content, JsonNode embeds, String webhookId) {
        ObjectNode msg = M.createObjectNode().put("id", snowflake());
        msg.set("author", author);
        // Neither an empty message nor content over 2000 characters is refused, though Discord
        // refuses both.
        msg.put("content", content == null ? "" : content);
        msg.set("embeds", embeds(embeds));
        msg.put("webhook_id", webhookId).put("edited", false);
        ((ArrayNode) channel(channelId).get("messages")).add(msg);
        ObjectNode ev = messageWire(channelId, msg).put("guild_id", guildId);
        if (webhookId == null) {
            JsonNode m = state.get("members").get(author.get("id").asText());
            ev.putObject("member").put("joined_at", time(author.get("id").asText())).set("roles",
                    m == null ? M.createArrayNode() : m.get("roles").deepCopy());
        }
        gateway.dispatch("MESSAGE_CREATE", ev);
        return messageWire(channelId, msg);
    }

    /**
     * A follow-up through an interaction's hook: kept as a reply; a public one also goes into the channel. The first
     * one completes the deferred response, so it keeps that response's ephemeral state.
     */
    private ObjectNode followUp(String iid, JsonNode b) {
        ObjectNode it = (ObjectNode) state.at("/interactions/" + iid);
        String content = b.path("content").asText("");
        boolean ephemeral = (b.path("flags").asInt() & 64) != 0 || it.get("replies").isEmpty() && it.get("ephemeral").asBoolean();
        ((ArrayNode) it.get("replies")).add(content);
        if (!ephemeral) {
            ObjectNode author = M.createObjectNode().put("id", botId).put("username", state.at("/bot/username").asText());
            return addMessage(it.get("channel_id").asText(), author, content, b.get("embeds"), null);
        }
        ObjectNode msg = M.createObjectNode().put("id", snowflake());
        msg.set("author", M.createObjectNode().put("id", botId).put("username", state.at("/bot/username").asText()));
        msg.put("content", content).put("edited", false).put("webhook_id", appId);
        msg.set("embeds", embeds(b.get("embeds")));
        return messageWire(it.get("channel_id").asText(), msg).put("flags", 64);
    }

    private JsonNode commands(String scope, JsonNode b, String guild) {
        ArrayNode out = M.createArrayNode();
        for (JsonNode c : b) {
            ObjectNode cmd = ((ObjectNode) c.deepCopy()).put("id", snowflake()).put("application_id", appId);
            cmd.put("version", cmd.get("id").asText()).put("type", c.path("type").asInt(1));
            if (guild != null) cmd.put("guild_id", guild);
            out.add(cmd);
        }
        ((ObjectNode) state.get("commands")).set(scope, out);
        return out.deepCopy();
    }

    synchronized void presence(JsonNode d) {
        ObjectNode p = ((ObjectNode) state.get("bot")).putObject("presence");
        p.put("status", d.path("status").asText("online"));
        p.set("activities", d.has("activities") ? d.get("activities").deepCopy() : M.createArrayNode());
    }

    // ── objects as Discord sends them ─────────────────────────────────────────

    private ObjectNode userWire(String id, String username) {
        return M.createObjectNode().put("id", id).put("username", username).put("discriminator", "0")
                .put("global_name", username).putNull("avatar").put("bot", id.equals(botId));
    }

    ObjectNode botUser() {
        return userWire(botId, state.at("/bot/username").asText()).put("avatar", state.at("/bot/avatar").textValue())
                .put("verified", true).put("mfa_enabled", false).put("flags", 0);
    }

    private ObjectNode memberWire(String id) {
        ObjectNode m = member(id);
        ObjectNode w = M.createObjectNode();
        w.set("user", userWire(id, m.path("username").asText()));
        w.set("roles", m.get("roles").deepCopy());
        // joined_at is the time inside the user's id, which on Discord marks when the account was
        // made, not when it joined the guild.
        w.put("joined_at", time(id)).putNull("nick").put("deaf", false).put("mute", false).put("flags", 0).put("pending", false);
        return w;
    }

    private ObjectNode channelWire(String id) {
        ObjectNode ch = channel(id);
        int position = 0;
        for (var it = state.get("channels").fieldNames(); it.hasNext() && !it.next().equals(id); ) position++;
        ObjectNode w = M.createObjectNode().put("id", id).put("type", ch.get("type").asInt()).put("guild_id", guildId)
                .put("name", ch.get("name").asText()).put("position", position).put("nsfw", false).putNull("parent_id");
        w.putArray("permission_overwrites");
        if (ch.get("type").asInt() == 2) w.put("user_limit", 0).put("bitrate", 64000);
        else w.put("topic", ch.path("topic").textValue()).put("rate_limit_per_user", 0);
        return w;
    }

    private ObjectNode messageWire(String channelId, ObjectNode msg) {
        ObjectNode w = M.createObjectNode();
        String id = msg.get("id").asText();
        ObjectNode author = userWire(msg.at("/author/id").asText(), msg.at("/author/username").asText());
        if (msg.hasNonNull("webhook_id")) author.put("bot", true);
        w.put("id", id).put("type", 0).put("channel_id", channelId).set("author", author);
        w.put("content", msg.get("content").asText()).set("embeds", msg.get("embeds").deepCopy());
        // The edit time is the time of each call, so it moves on every read; Discord keeps the
        // moment of the edit.
        w.put("timestamp", time(id)).put("edited_timestamp", msg.get("edited").asBoolean() ? Instant.now().toString() : null);
        w.put("tts", false).put("mention_everyone", false).put("pinned", false).put("flags", 0);
        w.putArray("mentions");
        w.putArray("mention_roles");
        w.putArray("attachments");
        if (msg.hasNonNull("webhook_id")) w.put("webhook_id", msg.get("webhook_id").asText());
        return w;
    }

    private ObjectNode webhookWire(ObjectNode wh) {
        ObjectNode w = M.createObjectNode().put("id", wh.get("id").asText()).put("type", 1).put("guild_id", guildId)
                .put("channel_id", wh.get("channel_id").asText()).put("name", wh.get("name").asText())
                .put("avatar", wh.get("avatar").textValue()).put("token", wh.get("token").asText()).putNull("application_id");
        w.set("user", botUser());
        return w;
    }

    synchronized ObjectNode guildCreate() {
        // Always names the bot as owner; on Discord the owner holds every permission in the guild,
        // whatever its roles.
        ObjectNode g = M.createObjectNode().put("id", guildId).put("name", state.at("/guild/name").asText())
                .put("owner_id", botId).put("member_count", state.get("members").size()).put("afk_timeout", 300)
                .put("unavailable", false).put("large", false).put("verification_level", 0)
                .put("default_message_notifications", 0).put("explicit_content_filter", 0).put("mfa_level", 0)
                .put("nsfw_level", 0).put("premium_tier", 0).put("preferred_locale", "en-US")
                .put("joined_at", time(botId));
        ArrayNode members = g.putArray("members");
        state.get("members").fieldNames().forEachRemaining(id -> members.add(memberWire(id)));
        ArrayNode roles = g.putArray("roles");
        for (JsonNode r : state.get("roles")) {
            roles.add(((ObjectNode) r.deepCopy()).put("permissions", r.path("permissions").asText("0"))
                    .put("hoist", false).put("managed", false).put("mentionable", false));
        }
        ArrayNode channels = g.putArray("channels");
        state.get("channels").fieldNames().forEachRemaining(id -> channels.add(channelWire(id)));
        for (String a : new String[]{"threads", "emojis", "stickers", "voice_states", "presences",
                "guild_scheduled_events", "stage_instances", "features"}) g.putArray(a);
        return g;
    }

    synchronized ObjectNode ready(String sessionId, String gatewayUrl) {
        ObjectNode r = M.createObjectNode().put("v", 10).put("session_id", sessionId).put("resume_gateway_url", gatewayUrl);
        r.set("user", botUser());
        r.putArray("guilds").addObject().put("id", guildId).put("unavailable", true);
        r.putArray("private_channels");
        r.putObject("application").put("id", appId).put("flags", 0);
        return r;
    }
}
