/*
 * Holds settings as public mutable fields whose initializers act as the defaults, plus small
 * nested types for list entries. Nothing in this class reads, writes or validates a file, and
 * RouteConfig.handles is the only method with logic.
 */
package com.nordelor.config;

import java.util.ArrayList;
import java.util.List;

public class PluginConfig {
    public String language = "en_US";
    public String botToken = "";
    public String guildId = "";
    public String activityType = "PLAYING";
    public String activityText = "{ONLINE_PLAYERS}/{MAX_PLAYERS} players online";
    public int activityUpdateSeconds = 3;

    /**
     * Lists start empty rather than null, so code that iterates them sees no entries until some
     * are added.
     */
    public List<RouteConfig> routes = new ArrayList<>();
    public String logChannelId = "";
    public boolean logEnabled = true;
    public boolean logAllowCommands = true;
    public List<String> logCommandRoles = new ArrayList<>();
    public int statusUpdateSeconds = 3;

    public List<StatusChannelConfig> statusChannels = new ArrayList<>();
    public List<TopicChannelConfig> topicChannels = new ArrayList<>();

    public int linkCodeExpiry = 300;
    public String linkAssignRoleId = "";
    public boolean linkForce = false;
    public String linkDiscordUrl = "";
    public boolean linkShowDiscordUrlInKick = true;
    public boolean linkUnlinkOnDiscordLeave = true;

    public int statusEmbedRefresh = 3;
    public String statusEmbedTitle = "Server Status";
    public int statusEmbedColor = 0x00FF88;
    public boolean statusEmbedTpsColor = true;
    public String statusEmbedFooter = "";
    public List<EmbedFieldConfig> statusEmbedFields = new ArrayList<>();

    public boolean invitePermanent = true;
    public String inviteChannelId = "";
    public String databaseFile = "config/nordelor/data.db";
    public String serverIconPath = "config/nordelor/server_icon.png";
    public String skinProvider = "mc-heads";

    /**
     * One routing entry: an id, the type strings it accepts, and optional webhook settings, all
     * with non-null defaults.
     */
    public static class RouteConfig {
        public String id = "";
        public List<String> types = new ArrayList<>();
        public boolean useWebhook = false;
        public String webhookUrl = "";

        /**
         * The entry "all" matches any type; otherwise matching is exact and case-sensitive through
         * List.contains, so types ["join"] handles "join" but not "Join" or "leave", and an empty
         * list handles nothing.
         */
        public boolean handles(String type) {
            return types.contains("all") || types.contains(type);
        }
    }

    /**
     * Unlike RouteConfig, the fields have no defaults and are set only through the constructor, so
     * they stay null if null is passed.
     */
    public static class StatusChannelConfig {
        public String id;
        public String template;

        public StatusChannelConfig(String id, String template) {
            this.id = id;
            this.template = template;
        }
    }

    public static class TopicChannelConfig {
        public String id;
        public String template;

        public TopicChannelConfig(String id, String template) {
            this.id = id;
            this.template = template;
        }
    }

    /**
     * Like the channel entries, every field comes from the constructor; inline defaults to false
     * only in the sense of the primitive type.
     */
    public static class EmbedFieldConfig {
        public String name;
        public String value;
        public boolean inline;

        public EmbedFieldConfig(String name, String value, boolean inline) {
            this.name = name;
            this.value = value;
            this.inline = inline;
        }
    }
}
