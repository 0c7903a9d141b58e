/*
 * Holds the plugin settings as public mutable fields with defaults; callers in these files read
 * them through ConfigManager.get(). In those callers an empty string means "not set", as the
 * isEmpty checks on inviteChannelId, logChannelId and linkAssignRoleId show. The nested classes
 * describe routing, per-channel templates and embed fields, and lists start out empty.
 */
package com.nordelor.config;

import java.util.ArrayList;
import java.util.List;

public class PluginConfig {

    public String language = "en_US";

    // Bot
    public String botToken = "";
    public String guildId = "";
    public String activityType = "PLAYING";
    public String activityText = "{ONLINE_PLAYERS}/{MAX_PLAYERS} players online";
    /**
     * Interval in seconds; NordeLor multiplies it by 20 to get scheduler ticks.
     */
    public int activityUpdateSeconds = 3;

    // Channel routing
    public List<RouteConfig> routes = new ArrayList<>();

    // Console log
    public String logChannelId = "";
    /**
     * Together with a non-empty logChannelId this decides whether NordeLor starts the log relay at
     * all.
     */
    public boolean logEnabled = true;
    public boolean logAllowCommands = true;
    public List<String> logCommandRoles = new ArrayList<>();

    // Channel status updates
    public int statusUpdateSeconds = 3;
    public List<StatusChannelConfig> statusChannels = new ArrayList<>();
    public List<TopicChannelConfig> topicChannels = new ArrayList<>();

    // Account linking
    public int linkCodeExpiry = 300;
    /**
     * Empty disables role removal in UnlinkCommand; otherwise it is looked up as a role id in each
     * guild.
     */
    public String linkAssignRoleId = "";
    public boolean linkForce = false;
    public String linkDiscordUrl = "";
    public boolean linkShowDiscordUrlInKick = true;
    public boolean linkUnlinkOnDiscordLeave = true;

    // Status embed
    public int statusEmbedRefresh = 3;
    public String statusEmbedTitle = "Server Status";
    /**
     * A packed 0xRRGGBB colour value.
     */
    public int statusEmbedColor = 0x00FF88;
    public boolean statusEmbedTpsColor = true;
    public String statusEmbedFooter = "";
    public List<EmbedFieldConfig> statusEmbedFields = new ArrayList<>();

    // Discord invite
    public boolean invitePermanent = true;
    /**
     * When empty, DiscordCommand uses the id of the first entry in routes as the invite channel.
     */
    public String inviteChannelId = "";

    // Database
    public String databaseFile = "plugins/NordeLor/data.db";

    // Paths
    public String serverIconPath = "plugins/NordeLor/server_icon.png";
    public String skinProvider = "mc-heads";

    // ── Nested classes ──

    public static class RouteConfig {
        /**
         * DiscordCommand also treats this value as a Discord channel id when it falls back for
         * invites.
         */
        public String id = "";
        public List<String> types = new ArrayList<>();
        public boolean useWebhook = false;
        public String webhookUrl = "";

        /**
         * The value "all" in types matches every type; otherwise the match is exact list
         * membership, so with types ["all"] any input returns true.
         */
        public boolean handles(String type) {
            return types.contains("all") || types.contains(type);
        }
    }

    public static class TopicChannelConfig {
        /**
         * This field has no default, unlike RouteConfig; it holds whatever the constructor was
         * given, including null.
         */
        public String id;
        public String template;
        public TopicChannelConfig(String id, String template) {
            this.id = id; this.template = template;
        }
    }

    public static class StatusChannelConfig {
        public String id;
        public String template;
        public StatusChannelConfig(String id, String template) {
            this.id = id; this.template = template;
        }
    }

    public static class EmbedFieldConfig {
        /**
         * name and value are passed in and have no defaults.
         */
        public String name, value;
        public boolean inline;
        public EmbedFieldConfig(String name, String value, boolean inline) {
            this.name = name; this.value = value; this.inline = inline;
        }
    }
}
