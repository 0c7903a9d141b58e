/*
 * Loads the plugin's YAML settings from the server data directory into an immutable-looking
 * PluginConfig snapshot that other code reads through get(). On start, init() creates config.yml
 * from the bundled default, or appends any missing top-level sections to an existing one. It then
 * copies the language files and calls reload(). reload() parses the file into nested maps and
 * pulls each setting through the deepGet-based helpers, which fall back to a default on missing or
 * ill-typed values. Per-channel webhook URLs live apart in webhooks.dat, a Properties file that is
 * read for each route during reload and rewritten by setWebhookUrl.
 */
package com.nordelor.config;

import com.nordelor.ServerContext;
import com.nordelor.shaded.snakeyaml.DumperOptions;
import com.nordelor.shaded.snakeyaml.Yaml;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

/**
 * Loads config.yml using {@link com.nordelor.shaded.snakeyaml.Yaml}.
 * <p>
 * config.yml and webhooks.dat are stored <b>outside</b> the JAR in the
 * server's data directory.
 */
public class ConfigManager {

    /**
     * Null until the first reload(); volatile so a thread calling get() sees the fully built
     * snapshot that reload() assigns at the end, not an older cached reference.
     */
    private static volatile PluginConfig config;

    // -------------------------------------------------------------------------
    // Init (call once on server start)
    // -------------------------------------------------------------------------

    public static void init() {
        // Creation failure is swallowed; if the directory really is missing, the file writes and
        // reads below fail and log their own warnings.
        Path dataDir = ServerContext.getDataDir();
        try { Files.createDirectories(dataDir); } catch (IOException ignored) {}

        Path configFile = dataDir.resolve("config.yml");

        // A fresh install gets the localized default; an existing file keeps the user's text and
        // only gains missing sections.
        if (!Files.exists(configFile)) {
            copyDefaultConfig(configFile);
        } else {
            mergeDefaultsIfNeeded(configFile);
        }
        // Language files are copied before reload() because reload() ends by loading the
        // configured language through LangManager.
        copyLangFiles(dataDir);
        // Runs after the copy or merge so the values read reflect any sections just appended.
        reload();
    }

    @SuppressWarnings("unchecked")
    public static void reload() {
        // Reads the file fresh each call, so edits on disk take effect on the next reload without
        // a restart.
        Path configFile = ServerContext.getDataDir().resolve("config.yml");
        Map<String, Object> cfg;
        try (Reader r = new InputStreamReader(new FileInputStream(configFile.toFile()), StandardCharsets.UTF_8)) {
            // SnakeYAML returns null for an empty document, which the null check below turns into
            // an empty map so every setting takes its default.
            cfg = new Yaml().load(r);
        } catch (Exception e) {
            ServerContext.getLogger().warning("[NordeLor] Failed to read config.yml: " + e.getMessage());
            // On a parse or read error the plugin still starts, with every value at its built-in
            // default.
            cfg = new HashMap<>();
        }
        if (cfg == null) cfg = new HashMap<>();

        // Filled in this local first and published below, so get() never sees a half-read config.
        PluginConfig config = new PluginConfig();
        config.language = str(cfg, "language", "en_US");
        config.botToken = str(cfg, "bot.token", "");
        config.guildId = str(cfg, "bot.guild_id", "");
        config.activityType = str(cfg, "bot.activity_type", "PLAYING");
        config.activityText = str(cfg, "bot.activity_text",
                "{ONLINE_PLAYERS}/{MAX_PLAYERS} players online");
        // num() truncates non-integer numbers, so 2.5 becomes 2; a non-numeric string such as
        // "fast" yields the default 3.
        config.activityUpdateSeconds = num(cfg, "bot.activity_update_seconds", 3);

        List<PluginConfig.RouteConfig> routeList = new ArrayList<>();
        Object routesObj = deepGet(cfg, "channels.routes");
        // Anything other than a YAML list under channels.routes, including a missing key, leaves
        // the route list empty.
        if (routesObj instanceof List<?> rawList) {
            for (Object obj : rawList) {
                if (obj instanceof Map<?, ?> rawMap) {
                    Map<String, Object> m = (Map<String, Object>) rawMap;
                    String id = String.valueOf(m.getOrDefault("id", ""));
                    // getOrDefault returns null when the key is present with no value, and
                    // String.valueOf(null) gives "null", so both a blank and an explicit null id
                    // skip the entry.
                    if (id.isEmpty() || id.equals("null")) continue;
                    PluginConfig.RouteConfig r = new PluginConfig.RouteConfig();
                    r.id = id;
                    // Only the text "true", case-insensitively, enables the webhook; a missing key
                    // or any other value gives false.
                    r.useWebhook = Boolean.parseBoolean(String.valueOf(m.getOrDefault("use_webhook", "false")));
                    Object typesObj = m.get("types");
                    // Types are lower-cased so "Chat" and "chat" match the same; a non-list types
                    // value is ignored rather than rejected.
                    if (typesObj instanceof List<?> tl) for (Object t : tl) r.types.add(String.valueOf(t).toLowerCase());
                    // A route with no usable types falls back to the single type "all".
                    if (r.types.isEmpty()) r.types.add("all");
                    // Each route re-reads webhooks.dat, so a route list of three entries parses
                    // the file three times; a channel with no stored URL gets "".
                    r.webhookUrl = loadWebhookUrl(id);
                    routeList.add(r);
                }
            }
        }
        // The list is assigned as a whole after it is complete, and the snapshot is only published
        // at the end of this method.
        config.routes = routeList;

        config.logChannelId = str(cfg, "channels.log.id", "");
        config.logEnabled = bool(cfg, "channels.log.enabled", true);
        config.logAllowCommands = bool(cfg, "channels.log.allow_commands", true);
        Object rolesObj = deepGet(cfg, "channels.log.command_roles");
        // Role ids are kept as strings, so a numeric id written unquoted in YAML becomes its
        // decimal text.
        if (rolesObj instanceof List<?> rl) for (Object o : rl) config.logCommandRoles.add(String.valueOf(o));

        List<PluginConfig.StatusChannelConfig> statusList = new ArrayList<>();
        Object statusObj = deepGet(cfg, "channels.status");
        if (statusObj instanceof List<?> sl) {
            for (Object obj : sl) {
                if (obj instanceof Map<?, ?> rawMap) {
                    Map<String, Object> m = (Map<String, Object>) rawMap;
                    String id = String.valueOf(m.getOrDefault("id", ""));
                    // The id is checked after the template is read; either way a channel
                    // with an invalid id is skipped. A missing template gives an empty
                    // string, while topics below use a built-in default.
                    String template = m.get("template") != null ? String.valueOf(m.get("template")) : "";
                    if (id.isEmpty() || id.equals("null")) continue;
                    statusList.add(new PluginConfig.StatusChannelConfig(id, template));
                }
            }
        }
        config.statusUpdateSeconds = num(cfg, "channels.status_update_seconds", 3);
        config.statusChannels = statusList;

        List<PluginConfig.TopicChannelConfig> topicList = new ArrayList<>();
        Object topicObj = deepGet(cfg, "channels.topic");
        if (topicObj instanceof List<?> tl) {
            for (Object obj : tl) {
                if (obj instanceof Map<?, ?> rawMap) {
                    Map<String, Object> m = (Map<String, Object>) rawMap;
                    String id = String.valueOf(m.getOrDefault("id", ""));
                    Object tmplObj = m.get("template");
                    // A topic channel without a template gets this built-in line with player
                    // counts and TPS placeholders, unlike status channels, which get "".
                    String template = tmplObj != null ? String.valueOf(tmplObj) : "🟢 Online │ 👥 {ONLINE_PLAYERS}/{MAX_PLAYERS} │ 📊 TPS: {TPS}";
                    if (id.isEmpty() || id.equals("null")) continue;
                    topicList.add(new PluginConfig.TopicChannelConfig(id, template));
                }
            }
        }
        config.topicChannels = topicList;

        config.linkCodeExpiry = num(cfg, "link.code_expiry_seconds", 300);
        config.linkAssignRoleId = str(cfg, "link.assign_role_id", "");
        config.linkForce = bool(cfg, "link.force_link", false);
        config.linkDiscordUrl = str(cfg, "link.discord_url", "");
        config.linkShowDiscordUrlInKick = bool(cfg, "link.show_discord_url_in_kick", true);
        config.linkUnlinkOnDiscordLeave = bool(cfg, "link.unlink_on_discord_leave", true);

        config.statusEmbedRefresh = num(cfg, "status_embed.refresh_seconds", 3);
        config.statusEmbedTitle = str(cfg, "status_embed.title", "Server Status");
        config.statusEmbedColor = numHex(cfg, "status_embed.color", 0x00FF88);
        config.statusEmbedTpsColor = bool(cfg, "status_embed.tps_color", true);
        config.statusEmbedFooter = str(cfg, "status_embed.footer", "");

        // Unlike routes and channels, fields are not filtered: a field with no name or value is
        // still added with "" in its place.
        List<PluginConfig.EmbedFieldConfig> embedFields = new ArrayList<>();
        Object fieldsObj = deepGet(cfg, "status_embed.fields");
        if (fieldsObj instanceof List<?> fl) {
            for (Object obj : fl) {
                if (obj instanceof Map<?, ?> rawMap) {
                    Map<String, Object> m = (Map<String, Object>) rawMap;
                    String fname = String.valueOf(m.getOrDefault("name", ""));
                    String fvalue = String.valueOf(m.getOrDefault("value", ""));
                    // Inline defaults to true when absent; any text other than "true" makes the
                    // field non-inline.
                    boolean finline = Boolean.parseBoolean(String.valueOf(m.getOrDefault("inline", "true")));
                    embedFields.add(new PluginConfig.EmbedFieldConfig(fname, fvalue, finline));
                }
            }
        }
        config.statusEmbedFields = embedFields;

        config.invitePermanent = bool(cfg, "discord_invite.permanent", true);
        config.inviteChannelId = str(cfg, "discord_invite.channel_id", "");
        config.databaseFile = str(cfg, "database.file", "config/nordelor/data.db");
        config.serverIconPath = str(cfg, "webhook.server_icon_path", "config/nordelor/server_icon.png");
        config.skinProvider = str(cfg, "webhook.skin_provider", "mc-heads");
        // Publishing the finished local object in one volatile write means readers see either the
        // old snapshot or this complete one.
        ConfigManager.config = config;
        // The language is loaded after publication, so code that reads get() during
        // LangManager.load already sees the new values.
        LangManager.load(config.language);
    }

    /**
     * Returns null if called before init() has run reload().
     */
    public static PluginConfig get() { return config; }

    // -------------------------------------------------------------------------
    // Webhook storage (simple key-value file)
    // -------------------------------------------------------------------------

    private static File webhooksDatFile() {
        // Resolved from the data directory on each call, next to config.yml.
        return ServerContext.getDataDir().resolve("webhooks.dat").toFile();
    }

    /**
     * Returns a fresh Properties each call; callers both read from it and, in setWebhookUrl,
     * modify and write it back.
     */
    private static Properties loadWebhooksDat() {
        Properties p = new Properties();
        File f = webhooksDatFile();
        // A missing file simply means no webhooks are stored yet.
        if (!f.exists()) return p;
        try (Reader r = new InputStreamReader(new FileInputStream(f), StandardCharsets.UTF_8)) {
            // A read error is ignored, leaving whatever keys were loaded before it, possibly none.
            p.load(r);
        } catch (IOException ignored) {}
        return p;
    }

    public static String loadWebhookUrl(String channelId) {
        // Keys are channel ids; "" is the marker for no stored URL.
        return loadWebhooksDat().getProperty(channelId, "");
    }

    public static void setWebhookUrl(String channelId, String url) {
        // Updates the matching route in the live snapshot first, so senders see the new URL
        // without a reload; a channel not listed as a route is only persisted to the file.
        for (PluginConfig.RouteConfig r : config.routes) {
            if (r.id.equals(channelId)) { r.webhookUrl = url; break; }
        }
        // Reloads the file before changing it so entries for other channels are kept when it is
        // rewritten.
        Properties p = loadWebhooksDat();
        // An empty URL deletes the entry instead of storing "", matching the "" default in
        // loadWebhookUrl.
        if (url.isEmpty()) p.remove(channelId);
        else p.setProperty(channelId, url);
        try (Writer w = new OutputStreamWriter(new FileOutputStream(webhooksDatFile()), StandardCharsets.UTF_8)) {
            // Properties.store rewrites the whole file, adding the given header and a timestamp
            // comment line.
            p.store(w, "NordeLor webhook URLs");
        } catch (IOException e) {
            ServerContext.getLogger().warning("[NordeLor] Failed to save webhooks.dat: " + e.getMessage());
        }
    }

    // -------------------------------------------------------------------------
    // Defaults / lang copy
    // -------------------------------------------------------------------------

    private static void mergeDefaultsIfNeeded(Path configFile) {
        // --- Config merge ---
        try {
            // Only runs for an existing config.yml; the bundled default is the reference for which
            // sections should exist.
            try (InputStream  defStream = ServerContext.getResource("config.yml")) {
                if (defStream == null) return;
                Yaml yaml = new Yaml();
                @SuppressWarnings("unchecked")
                Map<String, Object> defCfg; try (Reader r = new InputStreamReader(defStream, StandardCharsets.UTF_8)) { defCfg = yaml.load(r); }
                @SuppressWarnings("unchecked")
                Map<String, Object> userCfg; try (Reader r = new InputStreamReader(new FileInputStream(configFile.toFile()), StandardCharsets.UTF_8)) { userCfg = yaml.load(r); }
                // If either document is empty or unparsable as a map, nothing is merged.
                if (defCfg == null || userCfg == null) return;

                List<String> missing = new ArrayList<>();
                // Only top-level keys are compared, so a new key inside an existing section such
                // as bot is not added; its value comes from the default in reload() instead.
                for (String key : defCfg.keySet()) {
                    if (!userCfg.containsKey(key)) missing.add(key);
                }
                // Leaves the file untouched, timestamps included, when nothing is missing.
                if (missing.isEmpty()) return;

                ServerContext.getLogger().info("[NordeLor] Adding missing config keys: " + missing);
                // Missing sections are appended as text rather than re-dumping the whole map,
                // which keeps the user's comments and layout; the appended sections carry no
                // default comments.
                StringBuilder toAppend = new StringBuilder("\n# --- Added by NordeLor (config update) ---\n");
                // Block style: the default dumps a section of plain values in flow style, e.g.
                // "{language: en_US}", which breaks the file it is appended to.
                DumperOptions block = new DumperOptions();
                block.setDefaultFlowStyle(DumperOptions.FlowStyle.BLOCK);
                for (String key : missing) {
                    Map<String, Object> section = new LinkedHashMap<>();
                    // Each missing key is dumped on its own, so it appears with its whole default
                    // subtree, for example bot with token, guild_id and the rest.
                    section.put(key, defCfg.get(key));
                    toAppend.append(new Yaml(block).dump(section));
                }
                String existing = new String(Files.readAllBytes(configFile), StandardCharsets.UTF_8);
                // The file is rewritten in full with the old text followed by the new block; a
                // failure here is logged by the catch below.
                Files.write(configFile, (existing + toAppend).getBytes(StandardCharsets.UTF_8));
            }
        } catch (Exception e) {
            ServerContext.getLogger().warning("[NordeLor] Config merge error: " + e.getMessage());
        }
    }

    private static void copyDefaultConfig(Path dest) {
        try (InputStream in = ServerContext.getResource("config.yml")) {
            // Without a bundled default no config.yml is written, and reload() then runs with all
            // defaults.
            if (in == null) return;
            String content = new String(in.readAllBytes(), StandardCharsets.UTF_8);
            String lang = detectLanguage();
            // Only the exact text "language: en_US" is replaced; if the bundled file spells it
            // differently the language stays as written.
            content = content.replace("language: en_US", "language: " + lang);
            // Translate comments for non-English languages
            content = localizeConfigComments(content, lang);
            // A failure here is logged as severe since the server then has no config file to edit.
            Files.writeString(dest, content, StandardCharsets.UTF_8);
        } catch (IOException e) {
            ServerContext.getLogger().severe("[NordeLor] Failed to write default config: " + e.getMessage());
        }
    }

    /** Translates English comments in config.yml for the detected language. */
    private static String localizeConfigComments(String content, String lang) {
        // lang is one of the values detectLanguage() returns, so unsupported ones come back as
        // null and the text is left in English.
        String[][] replacements = getCommentReplacements(lang);
        if (replacements == null) return content;
        // Replacements run in array order over the whole text, and match values as well as
        // comments; "players online" also changes the default activity_text, and the title pair
        // changes the embed title value.
        for (String[] pair : replacements) {
            content = content.replace(pair[0], pair[1]);
        }
        return content;
    }

    /** Returns English→target comment pairs for the given language, or null if there are none. */
    private static String[][] getCommentReplacements(String lang) {
        // Matched by prefix, so "ja_JP" selects this table; Japanese covers every comment, while
        // the other languages below only replace the header lines, the activity text and the embed
        // title.
        if (lang.startsWith("ja")) return new String[][]{
            {"# NordeLor - Minecraft <-> Discord Bridge", "# NordeLor - Minecraft ↔ Discord 連携プラグイン"},
            {"# Generated on first startup. Language is auto-detected from your OS.", "# 初回起動時に自動生成されました。言語はOSから自動検出されます。"},
            {"# Plugin message language. Auto-detected from OS. See lang/ folder for options.", "# プラグインのメッセージ言語。OSから自動検出。lang/フォルダで変更可。"},
            {"players online", "人がオンライン"},
            {"title: \"Server Status\"", "title: \"サーバーステータス\""},
            {"# Get your token from: discord.com/developers/applications", "# トークンはこちらから取得: discord.com/developers/applications"},
            {"# Your Discord server (guild) ID. Set this for instant slash command registration.", "# DiscordサーバーID。設定するとスラッシュコマンドが即時反映されます。"},
            {"# Bot status type: PLAYING / WATCHING / LISTENING / COMPETING", "# Botのステータスタイプ: PLAYING / WATCHING / LISTENING / COMPETING"},
            {"# Supports placeholders", "# プレースホルダーが使えます"},
            {"# Text channel ID for chat relay and events", "# チャット中継・イベントを送信するテキストチャンネルID"},
            {"# Show player skin as avatar via webhook", "# WebhookでプレイヤーのスキンをアイコンとしてDiscordに表示"},
            {"# Leave blank to let plugin create it automatically", "# 空欄にするとプラグインが自動作成します"},
            {"# Channel ID for server console log stream", "# サーバーコンソールログを送信するチャンネルID"},
            {"# Enable or disable log channel output", "# ログチャンネルへの出力を有効/無効"},
            {"# Allow server commands from this channel", "# このチャンネルからサーバーコマンドを実行可能にする"},
            {"# Role IDs that can run commands (empty = no restriction)", "# コマンド実行を許可するロールID（空=制限なし）"},
            {"# Status channels: update a Discord Voice Channel's NAME with live server info.", "# ステータスチャンネル：Discordのボイスチャンネル名をリアルタイムのサーバー情報に更新します。"},
            {"# Create voice channels in Discord, right-click -> Copy ID, paste below.", "# Discordでボイスチャンネルを作成し、右クリック→IDをコピーして以下に貼り付けてください。"},
            {"# Channel names are rate-limited to 1 update per 10 minutes per channel.", "# チャンネル名の更新はチャンネルごとに10分に1回のレート制限があります。"},
            {"# Seconds before the /link code expires", "# /linkコードの有効期限（秒）"},
            {"# Discord Role ID to assign when a player links their account", "# プレイヤーがリンクしたときに付与するDiscordロールID"},
            {"# If true, unlinked players must link Discord before playing", "# trueにすると、未連携プレイヤーはDiscord連携が必須になります"},
            {"# Discord invite URL shown on the force_link kick screen (e.g. discord.gg/xxxx)", "# force_linkのキック画面に表示するDiscordサーバーURL（例: discord.gg/xxxx）"},
            {"# Show the discord_url on the kick screen", "# キック画面にDiscord URLを表示するか"},
            {"# Automatically unlink when a player leaves the Discord server", "# Discordサーバーを退室したら自動的に連携解除"},
            {"# How often the status embed refreshes (seconds)", "# ステータス埋め込みの更新間隔（秒）"},
            {"# Title shown at the top of the status embed", "# ステータス埋め込みのタイトル"},
            {"# Hex color for embed sidebar (used when tps_color is false)", "# サイドバー色（16進数、tps_color無効時に使用）"},
            {"# Dynamically change sidebar color based on TPS (green/yellow/red)", "# TPSに応じてサイドバー色を動的に変更（緑/黄/赤）"},
            {"# Footer text (blank = use lang file default)", "# フッターテキスト（空=lang設定のデフォルト）。プレースホルダー対応。"},
            {"# To fully customize embed fields, uncomment and edit the 'fields' list below.", "# 埋め込みフィールドをカスタマイズするには、以下の'fields'リストのコメントを外して編集してください。"},
            {"# Field names and values support {PLACEHOLDERS}. See README for available ones.", "# フィールド名と値には{PLACEHOLDER}が使えます。"},
            {"# true = never expires / false = expires after 24 hours", "# true=期限なし / false=24時間で期限切れ"},
            {"# Channel to generate invite in (uses main if blank)", "# 招待URLを生成するチャンネルID（空=メインチャンネルを使用）"},
            {"# Path to the SQLite database file", "# SQLiteデータベースファイルのパス"},
            {"# Server icon used as bot avatar", "# Botのアバターに使用するサーバーアイコン画像"},
            {"# Skin API: crafatar / minotar / mc-heads / mc-heads-head", "# スキン取得API: crafatar / minotar / mc-heads（顔）/ mc-heads-head（3D頭）"},
            {"# Text channel ID", "# テキストチャンネルID"},
            {"# Voice channel ID", "# ボイスチャンネルID"},
            {"# Topic channels: update a text channel's TOPIC with live server info.", "# トピックチャンネル：テキストチャンネルのトピックをリアルタイムのサーバー情報に更新します。"},
            {"# Rate-limited to 2 updates per 10 minutes per channel by Discord.", "# チャンネルごとに10分に2回のDiscordレート制限があります。"},
        };
        if (lang.startsWith("zh")) return new String[][]{
            {"# NordeLor - Minecraft <-> Discord Bridge", "# NordeLor - Minecraft ↔ Discord 桥接插件"},
            {"# Generated on first startup. Language is auto-detected from your OS.", "# 首次启动时自动生成。语言从操作系统自动检测。"},
            {"players online", "名玩家在线"},
            {"title: \"Server Status\"", "title: \"服务器状态\""},
        };
        if (lang.startsWith("ko")) return new String[][]{
            {"# NordeLor - Minecraft <-> Discord Bridge", "# NordeLor - Minecraft ↔ Discord 브릿지"},
            {"# Generated on first startup. Language is auto-detected from your OS.", "# 첫 실행 시 자동 생성됩니다. 언어는 OS에서 자동 감지됩니다."},
            {"players online", "명 온라인"},
            {"title: \"Server Status\"", "title: \"서버 상태\""},
        };
        if (lang.startsWith("ru")) return new String[][]{
            {"# NordeLor - Minecraft <-> Discord Bridge", "# NordeLor - Minecraft ↔ Discord Мост"},
            {"# Generated on first startup. Language is auto-detected from your OS.", "# Создан при первом запуске. Язык определяется автоматически из ОС."},
            {"players online", "игроков онлайн"},
            {"title: \"Server Status\"", "title: \"Статус сервера\""},
        };
        if (lang.startsWith("de")) return new String[][]{
            {"# NordeLor - Minecraft <-> Discord Bridge", "# NordeLor - Minecraft ↔ Discord Brücke"},
            {"# Generated on first startup. Language is auto-detected from your OS.", "# Beim ersten Start generiert. Sprache wird automatisch vom Betriebssystem erkannt."},
            {"players online", "Spieler online"},
            {"title: \"Server Status\"", "title: \"Server-Status\""},
        };
        if (lang.startsWith("fr")) return new String[][]{
            {"# NordeLor - Minecraft <-> Discord Bridge", "# NordeLor - Pont Minecraft ↔ Discord"},
            {"# Generated on first startup. Language is auto-detected from your OS.", "# Généré au premier démarrage. Langue détectée automatiquement depuis l'OS."},
            {"players online", "joueurs en ligne"},
            {"title: \"Server Status\"", "title: \"Statut du serveur\""},
        };
        if (lang.startsWith("es")) return new String[][]{
            {"# NordeLor - Minecraft <-> Discord Bridge", "# NordeLor - Puente Minecraft ↔ Discord"},
            {"# Generated on first startup. Language is auto-detected from your OS.", "# Generado en el primer inicio. Idioma detectado automáticamente del SO."},
            {"players online", "jugadores en línea"},
            {"title: \"Server Status\"", "title: \"Estado del servidor\""},
        };
        if (lang.startsWith("pt")) return new String[][]{
            {"# NordeLor - Minecraft <-> Discord Bridge", "# NordeLor - Ponte Minecraft ↔ Discord"},
            {"# Generated on first startup. Language is auto-detected from your OS.", "# Gerado na primeira inicialização. Idioma detectado automaticamente do SO."},
            {"players online", "jogadores online"},
            {"title: \"Server Status\"", "title: \"Status do servidor\""},
        };
        // English and every language without a table get the bundled text unchanged.
        return null;
    }

    private static String detectLanguage() {
        // Only the language part is used for the mapping; user.country is read but does not affect
        // the result.
        String prop = System.getProperty("user.language", "en");
        String country = System.getProperty("user.country", "");
        Map<String, String> localeMap = Map.of(
                "ja", "ja_JP", "zh", "zh_CN", "ko", "ko_KR", "ru", "ru_RU",
                "de", "de_DE", "fr", "fr_FR", "es", "es_ES", "pt", "pt_BR"
        );
        // Lower-casing lets "JA" match too; for example "ja" gives "ja_JP", while "it" is not
        // among the eight mapped codes and gives "en_US".
        return localeMap.getOrDefault(prop.toLowerCase(), "en_US");
    }

    private static void copyLangFiles(Path dataDir) {
        // Must match the file names bundled under lang/; this list covers more languages than
        // detectLanguage() can pick, and the others are for users to select by hand.
        String[] langs = {
                "en_US","ja_JP","zh_CN","ru_RU","de_DE","pt_BR","fr_FR","es_ES","ko_KR",
                "tr_TR","pl_PL","it_IT","th_TH","vi_VN","id_ID","uk_UA","ar_TN",
                "nl_NL","sv_SE","no_NO"
        };
        Path langDir = dataDir.resolve("lang");
        try { Files.createDirectories(langDir); } catch (IOException ignored) {}
        for (String code : langs) {
            Path dest = langDir.resolve(code + ".yml");
            // Existing files are never overwritten, so a user's edits to a language file survive
            // restarts and plugin updates.
            if (!Files.exists(dest)) {
                try (InputStream in = ServerContext.getResource("lang/" + code + ".yml")) {
                    // A language not bundled is skipped silently rather than stopping the loop.
                    if (in == null) continue;
                    // REPLACE_EXISTING only matters if the file appears between the existence
                    // check and the copy.
                    Files.copy(in, dest, StandardCopyOption.REPLACE_EXISTING);
                } catch (IOException e) {
                    // Failure for one language is logged and the loop continues with the rest.
                    ServerContext.getLogger().warning("[NordeLor] Could not copy lang/" + code + ".yml");
                }
            }
        }
    }

    // -------------------------------------------------------------------------
    // Map accessor helpers (for nested YAML paths like "channels.routes")
    // -------------------------------------------------------------------------

    @SuppressWarnings("unchecked")
    private static Object deepGet(Map<String, Object> map, String path) {
        // The dot is escaped because split takes a regex; "channels.log.id" yields the keys
        // channels, log, id.
        String[] keys = path.split("\\.");
        Object current = map;
        for (String key : keys) {
            // Stops with null when a step is not a map, so with channels: "x" the lookup of
            // channels.log.id returns null instead of throwing.
            if (!(current instanceof Map)) return null;
            current = ((Map<String, Object>) current).get(key);
        }
        // Can be any parsed YAML type (map, list, string, number, boolean) or null; callers check
        // the type they need.
        return current;
    }

    private static String str(Map<String, Object> map, String path, String def) {
        Object v = deepGet(map, path);
        // Non-string values are converted to text, so port: 25565 read through str() gives
        // "25565"; only an absent or null value uses def.
        return v != null ? String.valueOf(v) : def;
    }

    private static int num(Map<String, Object> map, String path, int def) {
        Object v = deepGet(map, path);
        if (v instanceof Number n) return n.intValue();
        // A string such as "10" is parsed; "10s" or a non-integer string like "2.5" falls back to
        // def.
        if (v != null) try { return Integer.parseInt(String.valueOf(v)); } catch (NumberFormatException e) { return def; }
        return def;
    }

    private static int numHex(Map<String, Object> map, String path, int def) {
        Object v = deepGet(map, path);
        // A value YAML already parsed as a number is used as is.
        if (v instanceof Number n) return n.intValue();
        if (v instanceof String s) {
            // A quoted string "0x00FF88" is parsed in base 16 after the prefix; "65416" without a
            // prefix is parsed as decimal.
            try { return s.startsWith("0x") || s.startsWith("0X") ? Integer.parseInt(s.substring(2), 16) : Integer.parseInt(s); }
            catch (NumberFormatException e) { return def; }
        }
        // Booleans, lists and maps give def.
        return def;
    }

    private static boolean bool(Map<String, Object> map, String path, boolean def) {
        Object v = deepGet(map, path);
        if (v instanceof Boolean b) return b;
        // A string is true only if it equals "true" ignoring case; any other text such as "on"
        // gives false, not def.
        if (v != null) return Boolean.parseBoolean(String.valueOf(v));
        return def;
    }
}
