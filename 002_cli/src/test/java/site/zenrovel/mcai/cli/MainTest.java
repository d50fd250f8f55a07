package site.zenrovel.mcai.cli;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import site.zenrovel.mcai.ServerHarness;

/**
 * Runs the CLI as `java ... Main` in the folder that holds server/, so it finds the token in
 * server/plugins/MCAI/token.txt, against the plugin in the stand-in server.
 */
class MainTest {
    private static ServerHarness server;

    @BeforeAll
    static void start() throws Exception {
        server = new ServerHarness(Map.of("remote.enabled", true, "remote.direct-commands", true,
            "remote.files.enabled", true, "remote.files.allow-read", true, "remote.files.allow-write", true,
            "remote.files.allow-delete", true, "actions.allow-console-commands", true,
            "actions.allowed-console-commands", List.of("say .*")));
        server.console("join Alex");
        server.await("Alex joined the game");
    }

    @AfterAll
    static void stop() throws Exception {
        server.close();
    }

    private record Result(int code, String out, String err) {
    }

    private static Result cli(String... args) throws Exception {
        return cliIn(server.folder, Map.of(), args);
    }

    private static Result cliIn(Path directory, Map<String, String> environment, String... args) throws Exception {
        List<String> command = new ArrayList<>(List.of(ServerHarness.JAVA, "-cp", System.getProperty("java.class.path"),
            Main.class.getName(), "--url", "http://127.0.0.1:" + server.port));
        command.addAll(List.of(args));
        ProcessBuilder builder = new ProcessBuilder(command).directory(directory.toFile());
        builder.environment().keySet().removeIf(name -> name.startsWith("MCAI_"));
        builder.environment().putAll(environment);
        Process process = builder.start();
        String out = new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        String err = new String(process.getErrorStream().readAllBytes(), StandardCharsets.UTF_8);
        return new Result(process.waitFor(), out, err);
    }

    private static String propose(String request) throws Exception {
        Matcher id = Pattern.compile("(?m)^  (\\S+)  \\w+  \\[pending\\]$").matcher(cli("ask", request).out());
        assertTrue(id.find());
        return id.group(1);
    }

    @Test
    void health() throws Exception {
        assertTrue(cli("health").out().contains("\"service\": \"MCAI\""));
    }

    @Test
    void capabilities() throws Exception {
        String out = cli("capabilities").out();
        assertTrue(out.contains("remote enabled: true"), out);
        assertTrue(out.contains("direct commands: true"), out);
        assertTrue(out.matches("(?s).*file root: +/.*server\\n.*"), out);
    }

    @Test
    void status() throws Exception {
        String out = cli("status").out();
        assertTrue(out.contains("version:       StandIn-1.0.0 (MC: 1.21)"), out);
        assertTrue(out.contains("players:       1/20"), out);
        assertTrue(out.contains("model:         gpt-4o-mini"), out);
    }

    @Test
    void players() throws Exception {
        assertEquals("1 player(s) online:\n  Alex  ping=0  world=world\n", cli("players").out());
    }

    @Test
    void ask() throws Exception {
        assertTrue(cli("ask", "who", "is", "online?").out().startsWith("There are 1 player(s) online: Alex."));
        assertTrue(cli("ask", "broadcast", "Hi").out().contains("Pending proposals (review with proposals):"));
    }

    @Test
    void commandWithinTheConsolePolicy() throws Exception {
        server.mark();
        assertEquals("Command dispatched: say from the CLI\n", cli("command", "say", "from", "the", "CLI").out());
        server.await("\\[CONSOLE\\] from the CLI");
        Result denied = cli("command", "stop");
        assertEquals(2, denied.code());
        assertEquals("Error: HTTP 403: Console command is blocked by the deny policy.\n", denied.err());
    }

    @Test
    void logs() throws Exception {
        cli("command", "say", "for the log");
        String out = cli("logs", "3").out();
        assertTrue(out.contains("[CONSOLE] for the log"), out);
        assertEquals(3, out.lines().count());
    }

    @Test
    void ls() throws Exception {
        Files.writeString(server.root.resolve("listed.txt"), "12345");
        String out = cli("ls").out();
        assertTrue(out.startsWith("Directory: .\n"), out);
        assertTrue(out.contains("  f          5  listed.txt\n"), out);
        assertTrue(out.contains("  d          0  plugins\n"), out);
    }

    @Test
    void get() throws Exception {
        Files.writeString(server.root.resolve("remote.txt"), "remote text");
        assertEquals("remote text", cli("get", "remote.txt").out());
        assertEquals("Downloaded 11 byte(s) to " + server.folder.resolve("copy.txt") + "\n",
            cli("get", "remote.txt", "copy.txt").out());
        assertEquals("remote text", Files.readString(server.folder.resolve("copy.txt")));
    }

    @Test
    void put() throws Exception {
        Files.writeString(server.folder.resolve("local.txt"), "local");
        assertEquals("Uploaded 5 byte(s) to uploads/put.txt\n", cli("put", "local.txt", "uploads/put.txt").out());
        assertEquals("local", Files.readString(server.root.resolve("uploads/put.txt")));
    }

    @Test
    void rm() throws Exception {
        Files.createDirectories(server.root.resolve("trash"));
        Files.writeString(server.root.resolve("trash/a.txt"), "a");
        Result refused = cli("rm", "trash");
        assertEquals(2, refused.code());
        assertTrue(refused.err().startsWith("Error: HTTP 409: "), refused.err());
        assertEquals("Deleted trash.\n", cli("rm", "--recursive", "trash").out());
        assertFalse(Files.exists(server.root.resolve("trash")));
    }

    @Test
    void mkdir() throws Exception {
        assertEquals("Created directory made/here.\n", cli("mkdir", "made/here").out());
        assertTrue(Files.isDirectory(server.root.resolve("made/here")));
    }

    @Test
    void proposals() throws Exception {
        String id = propose("broadcast Listed");
        assertTrue(cli("proposals").out().contains(id + "  pending  broadcast\n"));
        assertEquals(1, cli("proposals", "--all", "--limit", "1").out().lines().count());
    }

    @Test
    void approve() throws Exception {
        String id = propose("broadcast Approved from the CLI");
        server.mark();
        String out = cli("approve", id).out();
        assertTrue(out.contains("\"message\": \"Broadcast sent to 1 online player(s).\""), out);
        server.await("\\[-> Alex\\] Approved from the CLI");
        assertTrue(cli("approve", id).err().startsWith("Error: HTTP 422: "));
    }

    @Test
    void reject() throws Exception {
        String id = propose("broadcast Never sent");
        assertEquals("Proposal rejected.\n", cli("reject", id, "not", "now").out());
        assertTrue(cli("reject", id).err().startsWith("Error: HTTP 409: "));
    }

    @Test
    void history() throws Exception {
        cli("--actor", "historian", "ask", "anyone", "there?");
        String out = cli("history", "1").out();
        assertTrue(out.contains("\\\"event\\\":\\\"ask\\\",\\\"actor\\\":\\\"historian\\\""), out);
    }

    @Test
    void helpAndOptionParsing() throws Exception {
        assertTrue(cli("help").out().startsWith("MCAI CLI - authenticated Paper server bridge client\n"));
        assertTrue(cli().out().contains("Usage: java -jar mcai-cli.jar"));
        assertTrue(cli("status", "--help").out().contains("Usage: java -jar mcai-cli.jar"));
        assertTrue(cli("--json", "players").out().startsWith("{\n  \"ok\": true,"));
        assertTrue(cli("players", "--json").out().startsWith("{\n  \"ok\": true,"));
        assertEquals(new Result(2, "", "Error: Unknown option: --verbose\n"), cli("--verbose", "status"));
        assertEquals(new Result(2, "", "Error: --timeout must be a positive number.\n"), cli("--timeout", "0", "status"));
        assertEquals(new Result(2, "", "Error: --actor requires a value.\n"), cli("status", "--actor"));
        assertEquals(new Result(2, "", "Error: Usage: logs [lines]\n"), cli("logs", "0"));
        assertEquals(new Result(2, "", "Error: Unknown command: fly. Use help.\n"), cli("fly"));
    }

    @Test
    void tokenLookupOrder() throws Exception {
        Path elsewhere = Files.createDirectories(server.folder.resolve("elsewhere"));
        Path wrongFile = Files.writeString(server.folder.resolve("wrong-token.txt"), "wrong-token-0123456789\n");
        Path rightFile = Files.writeString(server.folder.resolve("right-token.txt"), server.token());
        Map<String, String> none = Map.of();
        assertEquals(0, cliIn(server.folder, none, "status").code());
        assertTrue(cliIn(elsewhere, none, "status").err().startsWith("Error: HTTP 401: "));
        assertEquals(0, cliIn(elsewhere, none, "--token-file", rightFile.toString(), "status").code());
        assertEquals(0, cliIn(elsewhere, Map.of("MCAI_TOKEN_FILE", rightFile.toString()), "status").code());
        assertEquals(0, cliIn(elsewhere, Map.of("MCAI_TOKEN", server.token()), "status").code());
        assertTrue(cliIn(server.folder, none, "--token-file", wrongFile.toString(), "status").err().startsWith("Error: HTTP 403: "));
        assertTrue(cliIn(elsewhere, Map.of("MCAI_TOKEN", "wrong-token-0123456789", "MCAI_TOKEN_FILE", rightFile.toString()),
            "status").err().startsWith("Error: HTTP 403: "));
        assertEquals(0, cliIn(elsewhere, Map.of("MCAI_TOKEN", "wrong-token-0123456789"), "--token", server.token(), "status").code());
    }
}
