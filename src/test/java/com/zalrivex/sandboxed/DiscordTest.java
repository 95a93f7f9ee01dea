/*
 * Checks the Discord webhook posts sent on join, on leave and by /sandboxed testdiscord. It runs a
 * small HTTP server on the loopback address and reads each JSON body that server receives. Each
 * test points discord.discord-webhook-url at that server and takes the posts from a queue in the
 * order they arrived.
 */
package com.zalrivex.sandboxed;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** The webhook posts to a receiver on this machine, whose URL the config points at. */
class DiscordTest extends PluginTestBase {
    /**
     * The receiver's handler thread fills the queue and the test thread drains it, so a blocking
     * queue is used.
     */
    private final BlockingQueue<JsonObject> posts = new LinkedBlockingQueue<>();
    private HttpServer receiver;
    private String url;

    @BeforeEach
    void startReceiver() throws Exception {
        // Port 0 lets the system pick a free port, which is read back into url after start.
        receiver = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        receiver.createContext("/webhook", exchange -> {
            posts.add(JsonParser.parseString(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)).getAsJsonObject());
            // A 204 with a length of -1 answers with no body.
            exchange.sendResponseHeaders(204, -1);
            exchange.close();
        });
        receiver.start();
        url = "http://127.0.0.1:" + receiver.getAddress().getPort() + "/webhook";
    }

    @AfterEach
    void stopReceiver() {
        receiver.stop(0);
    }

    private JsonObject embed() throws InterruptedException {
        // Waits up to five seconds for a post, checks the fields that every post shares, and
        // returns its single embed.
        JsonObject post = posts.poll(5, TimeUnit.SECONDS);
        assertNotNull(post, "nothing posted");
        assertEquals("Sandboxed", post.get("username").getAsString());
        assertEquals("", post.get("avatar_url").getAsString());
        assertEquals(1, post.getAsJsonArray("embeds").size());
        return post.getAsJsonArray("embeds").get(0).getAsJsonObject();
    }

    @Test
    void joinVerifiedAndLeaveEachPostOneEmbed() throws Exception {
        start("discord.discord-notify", true, "discord.discord-webhook-url", url,
            "admins", List.of("boss"), "antibot.verification-mode", "none");
        join("boss");
        JsonObject embed = embed();
        assertEquals("🟢 boss joined the test server", embed.get("title").getAsString());
        // Joins are posted for admins and for other players alike, and the Admin line tells them
        // apart.
        assertTrue(embed.get("description").getAsString().startsWith("**IP:** 127.0.0.2\n**Admin:** true\n**Date:** "));
        assertEquals(65280, embed.get("color").getAsInt());
        join("alice");
        assertTrue(embed().get("description").getAsString().contains("**Admin:** false"));
        server.quit("alice");
        embed = embed();
        assertEquals("🔴 alice left the test server", embed.get("title").getAsString());
        assertEquals(16711680, embed.get("color").getAsInt());

        // Turning notify off in the live config stops the leave post at once; half a second with
        // nothing posted is taken to mean no post.
        Sandboxed.getInstance().getConfig().set("discord.discord-notify", false);
        server.quit("boss");
        assertNull(posts.poll(500, TimeUnit.MILLISECONDS));
    }

    @Test
    void testdiscordPostsTestEmbed() throws Exception {
        start("discord.discord-notify", true, "discord.discord-webhook-url", url, "admins", List.of("boss"));
        join("boss");
        // Takes the post from boss's own join, so the next post read is the test embed.
        embed();
        server.command("boss", "/sandboxed testdiscord");
        assertOut("[boss] A test message was sent to the Discord webhook.");
        JsonObject embed = embed();
        assertEquals("🔧 Webhook Test", embed.get("title").getAsString());
        assertTrue(embed.get("description").getAsString().contains("\n**Timestamp:** "));
        assertEquals(3447003, embed.get("color").getAsInt());
    }
}
