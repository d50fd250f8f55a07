/*
 * Tests ActionPolicy.validate against settings built from an override map through
 * ServerHarness.config and PluginSettings.fromConfiguration. The console helper reduces each
 * validation to either "valid" or its error text, so each case is a single string comparison.
 */
package site.zenrovel.mcai;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.Map;

import org.bukkit.configuration.file.FileConfiguration;
import org.junit.jupiter.api.Test;

class ActionPolicyTest {

    private static ActionPolicy policy(Map<String, ?> overrides) throws Exception {
        // The overrides are laid over the configuration that ServerHarness.config supplies, so
        // every case starts from the same settings apart from its listed keys.
        return new ActionPolicy(PluginSettings.fromConfiguration(new FileConfiguration(ServerHarness.config(overrides))));
    }

    private static String console(ActionPolicy policy, String command) {
        ActionPolicy.Validation validation = policy.validate("console_command", Map.of("command", command));
        return validation.valid() ? "valid" : validation.error();
    }

    @Test
    void denyListHoldsEvenWhenAnyConsoleCommandIsAllowed() throws Exception {
        ActionPolicy policy = policy(Map.of("actions.allow-console-commands", true,
            "actions.allow-any-console-command", true, "actions.denied-console-commands", List.of("^say secret")));
        String denied = "Console command is blocked by the deny policy.";
        assertEquals(denied, console(policy, "stop"));
        assertEquals(denied, console(policy, "/minecraft:OP Steve"));
        assertEquals(denied, console(policy, "say secret plans"));
        // "stopwatch start" passes, so the denial of "stop" must not act as a bare text prefix.
        assertEquals("valid", console(policy, "stopwatch start"));
        assertEquals("valid", console(policy, "say hello"));

        // "^(say secret" has an unclosed parenthesis and cannot compile as a regex; the policy is
        // expected to refuse the command rather than skip the pattern.
        ActionPolicy broken = policy(Map.of("actions.allow-console-commands", true,
            "actions.allow-any-console-command", true, "actions.denied-console-commands", List.of("^(say secret")));
        assertEquals("Console command is blocked: a configured deny pattern is invalid.",
            console(broken, "say secret plans"));
    }

    @Test
    void allowlistMustMatchTheWholeCommand() throws Exception {
        ActionPolicy policy = policy(Map.of("actions.allow-console-commands", true,
            "actions.allowed-console-commands", List.of("say .*", "list")));
        assertEquals("valid", console(policy, "say hello"));
        assertEquals("valid", console(policy, "list"));
        assertEquals("Console command is not in the configured allowlist.", console(policy, "list uuids"));
        assertEquals("No console command allowlist is configured.",
            console(policy(Map.of("actions.allow-console-commands", true)), "list"));
    }

    @Test
    void chainingCharactersAreRefused() throws Exception {
        ActionPolicy policy = policy(Map.of("actions.allow-console-commands", true,
            "actions.allowed-console-commands", List.of("say .*")));
        for (String command : List.of("say a; stop", "say a && stop", "say a || stop", "say a | stop")) {
            assertEquals("Console command contains an unsafe chaining character.", console(policy, command));
        }
    }

    @Test
    void disabledActionTypesAreRefused() throws Exception {
        ActionPolicy defaults = policy(Map.of());
        assertTrue(defaults.validate("broadcast", Map.of("message", "hi")).valid());
        assertEquals("Kick actions are disabled.", defaults.validate("kick", Map.of("player", "Alex")).error());
        assertEquals("Console actions are disabled.", defaults.validate("console_command", Map.of("command", "list")).error());
        assertEquals("File actions are disabled.", defaults.validate("read_file", Map.of("path", "a.txt")).error());
        assertEquals("Log reads are disabled.", defaults.validate("read_log", Map.of()).error());
        assertEquals("Unsupported action type: op_player", defaults.validate("op player", Map.of()).error());

        // Broadcast and tell are turned off, and files are enabled for reading only, so read_file
        // passes while writes and deletes keep their own error texts.
        ActionPolicy readOnly = policy(Map.of("actions.allow-broadcast", false, "actions.allow-tell", false,
            "remote.enabled", true, "remote.files.enabled", true, "remote.files.allow-read", true));
        assertFalse(readOnly.validate("broadcast", Map.of("message", "hi")).valid());
        assertFalse(readOnly.validate("tell", Map.of("player", "Alex", "message", "hi")).valid());
        assertTrue(readOnly.validate("read_file", Map.of("path", "a.txt")).valid());
        assertEquals("File writes are disabled.",
            readOnly.validate("write_file", Map.of("path", "a.txt", "content", "x")).error());
        assertEquals("File deletion is disabled.", readOnly.validate("delete_path", Map.of("path", "a.txt")).error());
    }
}
