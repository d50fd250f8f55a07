/*
 * Starts one server for the whole class with the player Alex joined, and resets it to the default
 * settings before each test so overrides do not carry over. Tests send console lines and await
 * regex matches in the server output, and reach the bridge over HTTP with the server's token. The
 * propose helper asks a question and captures the proposal id from the reply.
 */
package site.zenrovel.mcai;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** The plugin's jobs, typed at the console of the stand-in server, and the bridge's rules. */
class PluginIT {
    /**
     * Shared by all tests, so joined players and earlier proposals persist between them.
     */
    private static ServerHarness server;

    @BeforeAll
    static void start() throws Exception {
        server = new ServerHarness(Map.of());
        server.console("join Alex");
        server.await("Alex joined the game");
    }

    @AfterAll
    static void stop() throws Exception {
        server.close();
    }

    @BeforeEach
    void defaults() throws Exception {
        // Overrides from the previous test are dropped before each test.
        server.reconfigure(Map.of());
    }

    private static String propose(String request) throws Exception {
        server.console("mcai ask " + request);
        // Group 1 captures the id in "Proposal <id>: <type> (use /mcai approve".
        return server.await("Proposal (\\S+): \\w+ \\(use /mcai approve").group(1);
    }

    @Test
    void enablesFromTheBundledConfigAndDisablesOnStop() throws Exception {
        // A null override map starts a separate server whose config.yml is expected to equal the
        // bundled resource byte for byte.
        try (ServerHarness fresh = new ServerHarness(null)) {
            Path data = fresh.root.resolve("plugins/MCAI");
            assertEquals(Files.readString(ServerHarness.PROJECT.resolve("001_mcai/src/main/resources/config.yml")),
                Files.readString(data.resolve("config.yml")));
            assertTrue(Files.exists(data.resolve("audit.log")));
            assertTrue(fresh.token().length() >= 16);
            // stop() is expected to report 0.
            assertEquals(0, fresh.stop());
        }
    }

    @Test
    void helpForNoOrUnknownSubcommandAndTabCompletion() throws Exception {
        server.console("mcai");
        // Both a missing and an unknown subcommand print the help. The completion regex ends with
        // "$", so "approve" must be the only completion.
        server.await("/mcai reload - reload configuration");
        server.console("mcai frobnicate");
        server.await("/mcai approve <id> - approve an action");
        server.console("complete mcai ap");
        server.await("Completions: approve$");
    }

    @Test
    void status() throws Exception {
        server.console("mcai status");
        // The expected values come from the defaults: one player (Alex) out of 20, and four
        // allowed action types.
        server.await("MCAI AI enabled \\| bridge configured \\| model gpt-4o-mini");
        server.await("Players: 1/20 \\| Uptime: \\d+s");
        server.await("Action policy: Allowed action types: server_status, list_players, broadcast, tell\\.");
    }

    @Test
    void askRepliesAndListsProposalsAndRejections() throws Exception {
        server.console("mcai ask how many players are online?");
        server.await("There are 1 player\\(s\\) online: Alex\\. Worlds: world\\.");
        propose("broadcast Hello everyone");
        server.console("mcai ask kick Alex");
        // Under the defaults, a kick is refused when it is proposed, not when it is approved. The
        // leading pattern anchors to the start of a log line.
        server.await("^\\S+ \\S+\\]: Action 1 rejected: Kick actions are disabled\\.");
        server.console("mcai ask");
        server.await("Usage: /mcai ask <question>");
    }

    @Test
    void proposalsListsPendingOnesOrAll() throws Exception {
        String pending = propose("broadcast Still waiting");
        String done = propose("server_status");
        server.console("mcai approve " + done);
        server.await("Server status collected\\.");
        // The trailing say line marks the end of the proposals output. The output gathered up to
        // it must not contain the id of the executed proposal, which only "proposals all" shows.
        server.console("mcai proposals", "say end of list");
        server.await(pending + " pending broadcast message=Still waiting");
        server.await("\\[CONSOLE\\] end of list");
        assertFalse(String.join("\n", server.since()).contains(done));
        server.console("mcai proposals all");
        server.await(done + " executed server_status");
    }

    @Test
    void approveRunsEachActionTypeWithinThePolicy() throws Exception {
        // Turns on every action type the loop below uses, with console commands limited to "say
        // .*".
        server.reconfigure(Map.of("remote.enabled", true, "remote.files.enabled", true, "remote.files.allow-read", true,
            "remote.files.allow-write", true, "remote.files.allow-delete", true, "actions.allow-kick", true,
            "actions.allow-console-commands", true, "actions.allowed-console-commands", List.of("say .*")));
        server.console("join Steve");
        server.await("Steve joined the game");
        // Insertion order matters: the file is written before it is read, listed and deleted, and
        // the kick comes last so that Steve is still online for the broadcast count of 2 and the
        // tell.
        Map<String, String> results = new LinkedHashMap<>();
        results.put("broadcast Hello everyone", "Broadcast sent to 2 online player\\(s\\)\\.");
        results.put("tell Steve psst", "Message sent to Steve\\.");
        results.put("console_command say from the model", "Console command dispatched\\.");
        results.put("write_file notes/a.txt Hi there", "File written\\.");
        results.put("read_file notes/a.txt", "File read\\.");
        results.put("list_directory notes", "Directory listed\\.");
        results.put("read_log 5", "Server log read\\.");
        results.put("delete_path notes recursive", "Path deleted\\.");
        results.put("server_status", "Server status collected\\.");
        results.put("list_players", "Online players collected\\.");
        results.put("kick Steve bye", "Player Steve was kicked\\.");
        for (Map.Entry<String, String> action : results.entrySet()) {
            String id = propose(action.getKey());
            if (action.getKey().startsWith("read_file")) {
                // Checking the file on disk before the read is approved confirms that the write
                // really landed.
                assertEquals("Hi there", Files.readString(server.root.resolve("notes/a.txt")));
            }
            server.console("mcai approve " + id);
            server.await(action.getValue());
        }
        // The recursive delete removed notes, and the kick left Alex as the only player online.
        assertFalse(Files.exists(server.root.resolve("notes")));
        server.console("list");
        server.await("players online: Alex$");
    }

    @Test
    void rejectEndsAPendingProposal() throws Exception {
        String id = propose("broadcast Never sent");
        server.console("mcai reject " + id + " not today");
        server.await("Proposal rejected\\.");
        // The rejection is recorded with CONSOLE as approvedBy and the reason as its result, and
        // the bridge shows it.
        assertTrue(server.http("GET", "/v1/proposals/" + id, server.token(), null).body()
            .contains("\"status\":\"rejected\",\"approvedBy\":\"CONSOLE\",\"result\":\"not today\""));
    }

    @Test
    void reloadHandsTheNewSettingsToTheServices() throws Exception {
        // Reloading changes the model and adds kick to the allowed types; the console, the bridge
        // status and the history all reflect it.
        server.reconfigure(Map.of("actions.allow-kick", true, "ai.model", "reloaded-model"));
        server.console("mcai status");
        server.await("model reloaded-model");
        server.await("Action policy: .*, kick\\.");
        assertTrue(server.http("GET", "/v1/status", server.token(), null).body().contains("\"model\":\"reloaded-model\""));
        server.console("mcai ask hello");
        server.await("There are");
        assertTrue(server.http("GET", "/v1/history?limit=1", server.token(), null).body().contains("reloaded-model"));
    }

    @Test
    void autoApproveRunsProposalsAtOnce() throws Exception {
        server.reconfigure(Map.of("actions.auto-approve", true));
        // With auto-approve, the proposal is reported as executed straight away and the broadcast
        // text reaches the log.
        server.console("mcai ask broadcast Straight away");
        server.await("Proposal \\S+: broadcast \\(executed\\)");
        server.await("^\\S+ \\S+\\]: Straight away$");
    }

    @Test
    void bridgeRefusesMissingOrWrongTokenWrongMethodAndOversizedBody() throws Exception {
        // /health needs no token. A missing token gives 401, a wrong one 403, a wrong method 405,
        // and a 70,000-character body 413.
        assertEquals(200, server.http("GET", "/health", null, null).statusCode());
        assertEquals(401, server.http("GET", "/v1/status", null, null).statusCode());
        assertEquals(403, server.http("GET", "/v1/status", "not-the-bridge-token", null).statusCode());
        assertEquals(405, server.http("POST", "/v1/status", server.token(), "{}").statusCode());
        assertEquals(413, server.http("POST", "/v1/ask", server.token(), "x".repeat(70_000)).statusCode());
    }

    @Test
    void fileEndpointsAnswer403WhileFilesOrTheOperationAreDisabled() throws Exception {
        // File endpoints answer 403 while files are off. Enabling reading alone allows listing,
        // but writes and deletes stay 403.
        assertEquals(403, server.http("GET", "/v1/files?path=.", server.token(), null).statusCode());
        server.reconfigure(Map.of("remote.enabled", true, "remote.files.enabled", true, "remote.files.allow-read", true));
        assertEquals(200, server.http("GET", "/v1/files?path=.", server.token(), null).statusCode());
        assertEquals(403, server.http("PUT", "/v1/file?path=a.txt", server.token(), "text").statusCode());
        assertEquals(403, server.http("DELETE", "/v1/file?path=logs", server.token(), null).statusCode());
    }

    @Test
    void rateLimitAnswers429AndFollowsReload() throws Exception {
        // With a limit of 3, requests one to three pass and the fourth gets 429 with Retry-After
        // 60, while /health still answers. After the defaults are restored, the same address is
        // expected to be admitted again, because updateLimit applies the new limit to the requests
        // already counted.
        server.reconfigure(Map.of("bridge.requests-per-minute", 3));
        HttpResponse<String> response = null;
        for (int request = 0; request < 4; request++) {
            response = server.http("GET", "/v1/status", server.token(), null);
        }
        assertEquals(429, response.statusCode());
        assertEquals("60", response.headers().firstValue("Retry-After").orElse(""));
        assertEquals(200, server.http("GET", "/health", null, null).statusCode());
        server.reconfigure(Map.of());
        assertEquals(200, server.http("GET", "/v1/status", server.token(), null).statusCode());
    }
}
