/*
 * Posts messages to Discord webhooks over HTTP with a shaded OkHttp client, outside JDA. Each send
 * builds a small JSON payload and enqueues the call, so callers never wait for the network;
 * results arrive on OkHttp's threads. A 404 or 410 answer clears the matching route's stored URL
 * on the tick thread, and an interceptor waits out a 429 answer and tries the request once more.
 * send() and sendAsBotMessage() use the first route in config, while sendToUrl() takes any URL.
 */
package com.nordelor.discord.webhook;

import com.nordelor.NordeLorFabric;
import com.nordelor.ServerContext;
import com.nordelor.config.ConfigManager;
import com.nordelor.config.PluginConfig;
import com.nordelor.scheduler.TickScheduler;
import com.nordelor.shaded.jackson.databind.ObjectMapper;
import com.nordelor.shaded.okhttp3.Call;
import com.nordelor.shaded.okhttp3.Callback;
import com.nordelor.shaded.okhttp3.Interceptor;
import com.nordelor.shaded.okhttp3.MediaType;
import com.nordelor.shaded.okhttp3.OkHttpClient;
import com.nordelor.shaded.okhttp3.Request;
import com.nordelor.shaded.okhttp3.RequestBody;
import com.nordelor.shaded.okhttp3.Response;

import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import net.dv8tion.jda.api.entities.channel.concrete.TextChannel;

/**
 * Sends messages to Discord via the webhook URL of the first configured route.
 * Falls back to sending a bot message if the webhook URL is not set.
 */
public class WebhookManager {

    private static final MediaType JSON = MediaType.get("application/json; charset=utf-8");
    private static final ObjectMapper MAPPER = new ObjectMapper();

    private final OkHttpClient http;

    public WebhookManager() {
        // Ten-second connect and read timeouts bound each attempt, and the interceptor wraps every
        // call made with this client.
        http = new OkHttpClient.Builder()
                .connectTimeout(10, TimeUnit.SECONDS)
                .readTimeout(10, TimeUnit.SECONDS)
                .addInterceptor(new RateLimitInterceptor())
                .build();
    }

    /**
     * Sends a message through a specific webhook URL (used for per-route webhooks).
     */
    public void sendToUrl(String url, String username, String avatarUrl, String content) {
        sendWebhook(url, username, avatarUrl, content);
    }

    /** Sends a message through the first route's webhook, or as a bot message if none is set. */
    public void send(String username, String avatarUrl, String content) {
        List<PluginConfig.RouteConfig> routes = ConfigManager.get().routes;
        // With no routes, or a first route without a URL, the message goes through the bot to that
        // first route's channel instead.
        String url = routes.isEmpty() ? "" : routes.get(0).webhookUrl;
        if (url == null || url.isEmpty()) {
            sendAsBotMessage(content);
            return;
        }
        sendWebhook(url, username, avatarUrl, content);
    }

    public void sendWebhook(String url, String username, String avatarUrl, String content) {
        try {
            Map<String, Object> payload = new HashMap<>();
            // Keys follow Discord's webhook body: username overrides the webhook's name, and
            // avatar_url is only sent when given, so the webhook's own avatar shows otherwise.
            payload.put("username", username);
            if (avatarUrl != null && !avatarUrl.isEmpty()) {
                payload.put("avatar_url", avatarUrl);
            }
            payload.put("content", content);

            String json = MAPPER.writeValueAsString(payload);
            Request req = new Request.Builder()
                    .url(url)
                    .post(RequestBody.create(json, JSON))
                    .build();

            // enqueue returns at once; the callbacks below run later on OkHttp's threads, so this
            // method reports no result to its caller.
            http.newCall(req).enqueue(new Callback() {
                @Override
                public void onFailure(Call call, IOException e) {
                    ServerContext.getLogger()
                            .warning("[NordeLor] Webhook send failed: " + e.getMessage());
                }
                @Override
                public void onResponse(Call call, Response response) {
                    int code = response.code();
                    // The body is not needed, and closing it lets the connection be reused.
                    response.close();
                    // 404 or 410 means the webhook no longer answers at this URL; other status
                    // codes are neither logged nor retried here.
                    if (code == 404 || code == 410) {
                        ServerContext.getLogger()
                                .warning("[NordeLor] Webhook returned " + code
                                        + " (deleted?). Clearing URL. Restart the server to recreate it.");
                        TickScheduler.scheduleOnce(0L, () -> {
                            // Clear the webhook URL of the matching route
                            for (PluginConfig.RouteConfig r : ConfigManager.get().routes) {
                                // Compares by exact URL and clears only the first route holding
                                // it; routes are changed on the tick thread, not on OkHttp's.
                                if (url.equals(r.webhookUrl)) {
                                    ConfigManager.setWebhookUrl(r.id, "");
                                    break;
                                }
                            }
                        });
                    }
                }
            });
        } catch (Exception e) {
            // Catches failures before the call is enqueued, such as a malformed URL or a JSON
            // serialisation error.
            ServerContext.getLogger()
                    .warning("[NordeLor] Webhook error: " + e.getMessage());
        }
    }

    /** Fallback: sends the message via the bot to the first route's channel. */
    public void sendAsBotMessage(String content) {
        NordeLorFabric plugin = NordeLorFabric.getInstance();
        if (plugin.getJda() == null) return;
        List<PluginConfig.RouteConfig> routes = ConfigManager.get().routes;
        if (routes.isEmpty()) return;
        String channelId = routes.get(0).id;
        // A bot send needs a running bot, at least one route and a non-empty first route id;
        // otherwise the message is dropped.
        if (channelId.isEmpty()) return;
        TextChannel ch = plugin.getJda().getTextChannelById(channelId);
        if (ch != null) ch.sendMessage(content).queue();
    }

    public OkHttpClient getHttpClient() { return http; }

    // ── Rate-limit interceptor ────────────────────────────────────────────────

    private static class RateLimitInterceptor implements Interceptor {
        @Override
        public Response intercept(Chain chain) throws IOException {
            Response response = chain.proceed(chain.request());
            if (response.code() == 429) {
                // Retry-After is read as seconds, fractions allowed, defaulting to 1 when the
                // header is absent; 2.5 gives a wait of 2500 ms.
                String retryAfter = response.header("Retry-After", "1");
                try {
                    long waitMs = (long)(Double.parseDouble(retryAfter) * 1000);
                    // The sleep blocks the OkHttp thread running this call; a value that does not
                    // parse skips the wait, but the retry still happens.
                    Thread.sleep(waitMs);
                } catch (Exception ignored) {}
                // The first response is closed before the single retry, whose response is returned
                // whatever its code.
                response.close();
                return chain.proceed(chain.request());
            }
            return response;
        }
    }
}
