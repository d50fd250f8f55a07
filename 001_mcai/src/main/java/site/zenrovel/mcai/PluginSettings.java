/*
 * Reads config.yml once into final fields, supplying a default for each missing key and clamping
 * every integer into a fixed range, so other classes can use the values without further checks.
 * MCAIPlugin builds a new instance on enable and on every reload and swaps it in, so a snapshot
 * never changes after construction. Both command lists are unmodifiable, and the denied list
 * always starts with a built-in pattern that config can extend but not remove. The object also
 * resolves the AI API key from the environment or the config at the time of each call.
 */
package site.zenrovel.mcai;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.bukkit.configuration.file.FileConfiguration;

final class PluginSettings {

    final boolean bridgeEnabled;
    final String bridgeHost;
    final int bridgePort;
    final String configuredBridgeToken;
    final String tokenFile;
    final int requestBodyLimit;
    final int requestsPerMinute;
    final int bridgeTimeoutSeconds;

    final boolean remoteEnabled;
    final boolean directCommandsEnabled;
    final boolean remoteFilesEnabled;
    final String remoteFileRoot;
    final boolean allowAnyPath;
    final boolean allowFileRead;
    final boolean allowFileWrite;
    final boolean allowFileDelete;
    final int maxFileBytes;
    final int maxLogLines;
    final String remoteLogFile;

    final boolean aiEnabled;
    final String aiBaseUrl;
    final String aiModel;
    final String apiKeyEnvironment;
    final String configuredApiKey;
    final int aiTimeoutSeconds;
    final int maxOutputTokens;
    final String systemPrompt;

    final boolean allowBroadcast;
    final boolean allowTell;
    final boolean allowKick;
    final boolean allowConsoleCommands;
    final boolean allowAnyConsoleCommand;
    final List<String> allowedConsoleCommands;
    final List<String> deniedConsoleCommands;
    final boolean autoApprove;
    final int maxMessageLength;
    final int maxConsoleCommandLength;

    private PluginSettings(FileConfiguration config) {
        bridgeEnabled = config.getBoolean("bridge.enabled", true);
        bridgeHost = cleanHost(config.getString("bridge.host", "127.0.0.1"));
        // Clamping keeps the port valid: 70000 becomes 65535 and 0 becomes 1.
        bridgePort = clamp(config.getInt("bridge.port", 8765), 1, 65535);
        // Trimmed here; a blank value sends token resolution on to the token file.
        configuredBridgeToken = config.getString("bridge.token", "").trim();
        tokenFile = config.getString("bridge.token-file", "token.txt").trim();
        // Bounded between 1 KiB and 2 MiB; a configured 512 becomes 1024.
        requestBodyLimit = clamp(config.getInt("bridge.request-body-limit", 65536), 1024, 2 * 1024 * 1024);
        requestsPerMinute = clamp(config.getInt("bridge.requests-per-minute", 30), 1, 600);
        bridgeTimeoutSeconds = clamp(config.getInt("bridge.request-timeout-seconds", 45), 5, 300);

        remoteEnabled = config.getBoolean("remote.enabled", false);
        directCommandsEnabled = config.getBoolean("remote.direct-commands", false);
        remoteFilesEnabled = config.getBoolean("remote.files.enabled", false);
        // Trimmed but not resolved against any folder here.
        remoteFileRoot = config.getString("remote.files.root", ".").trim();
        allowAnyPath = config.getBoolean("remote.files.allow-any-path", false);
        allowFileRead = config.getBoolean("remote.files.allow-read", false);
        allowFileWrite = config.getBoolean("remote.files.allow-write", false);
        allowFileDelete = config.getBoolean("remote.files.allow-delete", false);
        maxFileBytes = clamp(config.getInt("remote.files.max-bytes", 2 * 1024 * 1024), 1024, 32 * 1024 * 1024);
        maxLogLines = clamp(config.getInt("remote.files.max-log-lines", 500), 1, 5000);
        remoteLogFile = config.getString("remote.files.log-file", "logs/latest.log").trim();

        aiEnabled = config.getBoolean("ai.enabled", true);
        aiBaseUrl = normalizeBaseUrl(config.getString("ai.base-url", "https://api.openai.com/v1"));
        aiModel = config.getString("ai.model", "gpt-4o-mini").trim();
        apiKeyEnvironment = config.getString("ai.api-key-env", "OPENAI_API_KEY").trim();
        configuredApiKey = config.getString("ai.api-key", "").trim();
        aiTimeoutSeconds = clamp(config.getInt("ai.request-timeout-seconds", 30), 5, 180);
        maxOutputTokens = clamp(config.getInt("ai.max-output-tokens", 700), 64, 4000);
        // A missing or blank prompt falls back to defaultSystemPrompt.
        String configuredPrompt = config.getString("ai.system-prompt", "");
        systemPrompt = configuredPrompt == null || configuredPrompt.isBlank()
            ? defaultSystemPrompt()
            : configuredPrompt.trim();

        allowBroadcast = config.getBoolean("actions.allow-broadcast", true);
        allowTell = config.getBoolean("actions.allow-tell", true);
        allowKick = config.getBoolean("actions.allow-kick", false);
        allowConsoleCommands = config.getBoolean("actions.allow-console-commands", false);
        allowAnyConsoleCommand = config.getBoolean("actions.allow-any-console-command", false);
        // Blank entries are dropped and the rest trimmed, so an empty or absent list yields an
        // empty allowlist.
        allowedConsoleCommands = immutableCleanList(config.getStringList("actions.allowed-console-commands"));
        List<String> configuredDenied = immutableCleanList(config.getStringList("actions.denied-console-commands"));
        // The defaults come first and configured entries follow in order, skipped only when an
        // identical string is already present.
        List<String> mergedDenied = new ArrayList<>(defaultDeniedCommands());
        for (String expression : configuredDenied) {
            if (!mergedDenied.contains(expression)) {
                mergedDenied.add(expression);
            }
        }
        deniedConsoleCommands = Collections.unmodifiableList(mergedDenied);
        autoApprove = config.getBoolean("actions.auto-approve", false);
        maxMessageLength = clamp(config.getInt("actions.max-message-length", 240), 16, 2000);
        maxConsoleCommandLength = clamp(config.getInt("actions.max-console-command-length", 180), 16, 1000);
    }

    static PluginSettings load(MCAIPlugin plugin) {
        return fromConfiguration(plugin.getConfig());
    }

    static PluginSettings fromConfiguration(FileConfiguration config) {
        return new PluginSettings(config);
    }

    /**
     * A non-blank value from the environment variable named by apiKeyEnvironment wins and is
     * trimmed. Otherwise the configured key is used, which may be the empty string.
     */
    String resolveApiKey() {
        if (apiKeyEnvironment != null && !apiKeyEnvironment.isBlank()) {
            String fromEnvironment = System.getenv(apiKeyEnvironment);
            if (fromEnvironment != null && !fromEnvironment.isBlank()) {
                return fromEnvironment.trim();
            }
        }
        return configuredApiKey == null ? "" : configuredApiKey;
    }

    String describeForStatus() {
        return "bridge=" + (bridgeEnabled ? "enabled" : "disabled")
            + ", remote=" + (remoteEnabled ? "enabled" : "disabled")
            + ", directCommands=" + (directCommandsEnabled ? "enabled" : "disabled")
            + ", files=" + (remoteFilesEnabled ? "enabled" : "disabled")
            + ", ai=" + (aiEnabled ? "enabled" : "disabled")
            + ", model=" + aiModel;
    }

    private static String cleanHost(String value) {
        if (value == null || value.isBlank()) {
            return "127.0.0.1";
        }
        String host = value.trim();
        if (host.startsWith("http://")) {
            host = host.substring("http://".length());
        } else if (host.startsWith("https://")) {
            host = host.substring("https://".length());
        }
        int slash = host.indexOf('/');
        if (slash >= 0) {
            host = host.substring(0, slash);
        }
        return host.isBlank() ? "127.0.0.1" : host;
    }

    /**
     * Removes every trailing slash and then one "/chat/completions" suffix, so a URL ending in
     * "/v1/chat/completions/" ends in "/v1". Missing or blank input gives the built-in default.
     */
    private static String normalizeBaseUrl(String value) {
        if (value == null || value.isBlank()) {
            return "https://api.openai.com/v1";
        }
        String result = value.trim();
        while (result.endsWith("/")) {
            result = result.substring(0, result.length() - 1);
        }
        String suffix = "/chat/completions";
        if (result.endsWith(suffix)) {
            result = result.substring(0, result.length() - suffix.length());
        }
        return result;
    }

    /**
     * Returns the minimum for values below it and the maximum for values above it.
     */
    private static int clamp(int value, int minimum, int maximum) {
        return Math.max(minimum, Math.min(maximum, value));
    }

    /**
     * Null or empty input returns a shared empty list.
     */
    private static List<String> immutableCleanList(List<String> values) {
        if (values == null || values.isEmpty()) {
            return List.of();
        }
        List<String> result = new ArrayList<>();
        for (String value : values) {
            if (value != null && !value.isBlank()) {
                result.add(value.trim());
            }
        }
        return Collections.unmodifiableList(result);
    }

    /**
     * One case-insensitive regular expression for the listed command names, optionally after a
     * namespace prefix such as "minecraft:". The name must be followed by whitespace or the end of
     * the text, so "minecraft:op Player" matches and "opinion" does not.
     */
    private static List<String> defaultDeniedCommands() {
        return List.of(
            "^(?i)(?:[a-z0-9_.-]+:)?(stop|restart|op|deop|reload|save-all|save-off|save-on|"
                + "whitelist|execute|function|kill|summon|clear|fill|setblock|clone|forceload|"
                + "tick|ban|ban-ip|pardon|pardon-ip|kick|tp|teleport|give|effect|gamemode|"
                + "difficulty|time|weather|worldborder|seed|spawnpoint|setworldspawn|data|item|"
                + "replaceitem|advancement|recipe|scoreboard|bossbar|team|title|tag|schedule|"
                + "attribute|publish|gameevent|random|return|ride|damage)(\\s|$)"
        );
    }

    /**
     * Used only when ai.system-prompt is missing or blank.
     */
    private static String defaultSystemPrompt() {
        return "You are MCAI, a careful Minecraft server assistant. Return JSON only with reply and actions fields."
            + " Never claim an action was executed; propose it for approval. Prefer no action for informational questions.";
    }
}
