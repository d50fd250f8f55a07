package site.zenrovel.mcai;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

final class ActionPolicy {
    static final String SERVER_STATUS = "server_status";
    static final String LIST_PLAYERS = "list_players";
    static final String BROADCAST = "broadcast";
    static final String TELL = "tell";
    static final String KICK = "kick";
    static final String CONSOLE_COMMAND = "console_command";
    static final String READ_FILE = "read_file";
    static final String LIST_DIRECTORY = "list_directory";
    static final String WRITE_FILE = "write_file";
    static final String DELETE_PATH = "delete_path";
    static final String READ_LOG = "read_log";

    private final PluginSettings settings;
    private final List<Pattern> allowedPatterns;
    private final List<Pattern> deniedPatterns;
    private final boolean deniedPatternsValid;

    ActionPolicy(PluginSettings settings) {
        this.settings = settings;
        this.allowedPatterns = compileAll(settings.allowedConsoleCommands);
        this.deniedPatterns = compileAll(settings.deniedConsoleCommands);
        this.deniedPatternsValid = deniedPatterns.size() == settings.deniedConsoleCommands.size();
    }

    Validation validate(String requestedType, Map<String, String> rawArguments) {
        String type = normalizeType(requestedType);
        Map<String, String> args = rawArguments == null ? Map.of() : new LinkedHashMap<>(rawArguments);
        if (type.isEmpty()) {
            return Validation.invalid("Action type is missing.");
        }

        return switch (type) {
            case SERVER_STATUS -> Validation.valid(type, Map.of());
            case LIST_PLAYERS -> Validation.valid(type, Map.of());
            case BROADCAST -> broadcastValidation(type, args);
            case TELL -> tellValidation(type, args);
            case KICK -> kickValidation(type, args);
            case CONSOLE_COMMAND -> consoleValidation(args);
            case READ_FILE -> filePathValidation(type, args, Access.READ);
            case LIST_DIRECTORY -> filePathValidation(type, args, Access.READ);
            case WRITE_FILE -> writeFileValidation(args);
            case DELETE_PATH -> deleteValidation(args);
            case READ_LOG -> readLogValidation(args);
            default -> Validation.invalid("Unsupported action type: " + type);
        };
    }

    boolean isReadOnly(String type) {
        String normalized = normalizeType(type);
        return SERVER_STATUS.equals(normalized)
                || LIST_PLAYERS.equals(normalized)
                || READ_FILE.equals(normalized)
                || LIST_DIRECTORY.equals(normalized)
                || READ_LOG.equals(normalized);
    }

    boolean autoApproveEnabled() {
        return settings.autoApprove;
    }

    String policyDescription() {
        StringBuilder description = new StringBuilder("Allowed action types: "
                + "server_status, list_players");
        if (settings.allowBroadcast) {
            description.append(", broadcast");
        }
        if (settings.allowTell) {
            description.append(", tell");
        }
        if (settings.allowKick) {
            description.append(", kick");
        }
        if (settings.allowConsoleCommands) {
            description.append(settings.allowAnyConsoleCommand
                    ? ", console_command (any except hard deny list)"
                    : ", console_command (allowlist)");
        }
        if (settings.remoteEnabled && settings.remoteFilesEnabled) {
            if (settings.allowFileRead) {
                description.append(", read_file, list_directory, read_log");
            }
            if (settings.allowFileWrite) {
                description.append(", write_file");
            }
            if (settings.allowFileDelete) {
                description.append(", delete_path");
            }
        }
        return description
                .append(". All actions are proposals unless auto-approve is explicitly enabled.")
                .toString();
    }

    private Validation broadcastValidation(String type, Map<String, String> args) {
        if (!settings.allowBroadcast) {
            return Validation.invalid("Broadcast actions are disabled.");
        }
        return messageValidation(type, args, "message", settings.maxMessageLength);
    }

    private Validation tellValidation(String type, Map<String, String> args) {
        if (!settings.allowTell) {
            return Validation.invalid("Tell actions are disabled.");
        }
        Validation player = playerValidation(args, "player");
        if (!player.valid()) {
            return player;
        }
        String message = optionalString(args, "message", null);
        if (message == null || message.isBlank() || message.length() > settings.maxMessageLength) {
            return Validation.invalid("Action argument 'message' is required and must be within the configured limit.");
        }
        return Validation.valid(type, Map.of(
                "player", requiredString(args, "player"),
                "message", message));
    }

    private Validation kickValidation(String type, Map<String, String> args) {
        if (!settings.allowKick) {
            return Validation.invalid("Kick actions are disabled.");
        }
        Validation player = playerValidation(args, "player");
        if (!player.valid()) {
            return player;
        }
        String reason = optionalString(args, "reason", "Kicked by server operator");
        if (reason == null || reason.length() > settings.maxMessageLength) {
            return Validation.invalid("Kick reason is invalid or too long.");
        }
        return Validation.valid(type, canonicalArgs(
                "player", requiredString(args, "player"),
                "reason", reason));
    }

    private Validation filePathValidation(String type, Map<String, String> args, Access access) {
        if (!settings.remoteEnabled || !settings.remoteFilesEnabled) {
            return Validation.invalid("File actions are disabled.");
        }
        if (access == Access.READ && !settings.allowFileRead) {
            return Validation.invalid("File reads are disabled.");
        }
        String path = optionalString(args, "path", ".");
        if (path == null || path.isBlank() || path.length() > 4_096) {
            return Validation.invalid("Action argument 'path' is invalid.");
        }
        return Validation.valid(type, Map.of("path", path));
    }

    private Validation writeFileValidation(Map<String, String> args) {
        if (!settings.remoteEnabled || !settings.remoteFilesEnabled || !settings.allowFileWrite) {
            return Validation.invalid("File writes are disabled.");
        }
        String path = requiredString(args, "path");
        if (path == null || path.length() > 4_096) {
            return Validation.invalid("Action argument 'path' is required and must be valid.");
        }
        String content = args.get("content");
        if (content == null || content.indexOf('\u0000') >= 0) {
            return Validation.invalid("Action argument 'content' is required and cannot contain NUL.");
        }
        if (content.getBytes(StandardCharsets.UTF_8).length > settings.maxFileBytes) {
            return Validation.invalid("File content exceeds the configured size limit.");
        }
        return Validation.valid(WRITE_FILE, canonicalArgs("path", path, "content", content));
    }

    private Validation deleteValidation(Map<String, String> args) {
        if (!settings.remoteEnabled || !settings.remoteFilesEnabled || !settings.allowFileDelete) {
            return Validation.invalid("File deletion is disabled.");
        }
        String path = requiredString(args, "path");
        if (path == null || path.length() > 4_096) {
            return Validation.invalid("Action argument 'path' is required and must be valid.");
        }
        String recursiveValue = optionalString(args, "recursive", "false");
        if (recursiveValue == null || (!recursiveValue.equalsIgnoreCase("true")
                && !recursiveValue.equalsIgnoreCase("false"))) {
            return Validation.invalid("Action argument 'recursive' must be true or false.");
        }
        boolean recursive = Boolean.parseBoolean(recursiveValue);
        return recursive
                ? Validation.valid(DELETE_PATH, canonicalArgs("path", path, "recursive", "true"))
                : Validation.valid(DELETE_PATH, Map.of("path", path));
    }

    private Validation readLogValidation(Map<String, String> args) {
        if (!settings.remoteEnabled || !settings.remoteFilesEnabled || !settings.allowFileRead) {
            return Validation.invalid("Log reads are disabled.");
        }
        String value = optionalString(args, "lines", "200");
        if (value == null) {
            return Validation.invalid("Action argument 'lines' is invalid.");
        }
        try {
            int lines = Integer.parseInt(value);
            if (lines < 1 || lines > settings.maxLogLines) {
                return Validation.invalid("Action argument 'lines' is outside the allowed range.");
            }
            return Validation.valid(READ_LOG, Map.of("lines", Integer.toString(lines)));
        } catch (NumberFormatException exception) {
            return Validation.invalid("Action argument 'lines' must be an integer.");
        }
    }

    private Validation messageValidation(
            String type,
            Map<String, String> args,
            String key,
            int maxLength) {
        String value = optionalString(args, key, null);
        if (value == null || value.isBlank()) {
            return Validation.invalid("Action argument '" + key + "' is required.");
        }
        if (value.length() > maxLength) {
            return Validation.invalid("Action argument '" + key + "' is too long (max "
                    + maxLength + ").");
        }
        return Validation.valid(type, Map.of(key, value));
    }

    private Validation playerValidation(Map<String, String> args, String key) {
        String value = requiredString(args, key);
        if (value == null) {
            return Validation.invalid("Action argument '" + key + "' is required.");
        }
        // Only plain player names are accepted, which also rejects selectors such as @p.
        if (!value.matches("[A-Za-z0-9_]{1,16}")) {
            return Validation.invalid("Player name is invalid.");
        }
        return Validation.valid(key, Map.of(key, value));
    }

    private Validation consoleValidation(Map<String, String> args) {
        if (!settings.allowConsoleCommands) {
            return Validation.invalid("Console actions are disabled.");
        }
        String command = requiredString(args, "command");
        if (command == null) {
            return Validation.invalid("Action argument 'command' is required.");
        }
        command = command.trim();
        while (command.startsWith("/")) {
            command = command.substring(1).trim();
        }
        if (command.isEmpty()) {
            return Validation.invalid("Console command is empty.");
        }
        if (command.length() > settings.maxConsoleCommandLength) {
            return Validation.invalid("Console command is too long.");
        }
        if (containsControlCharacter(command)) {
            return Validation.invalid("Console command contains an unsafe control character.");
        }
        if (command.contains(";") || command.contains("&&") || command.contains("||")
                || command.contains("|")) {
            return Validation.invalid("Console command contains an unsafe chaining character.");
        }

        // Deny patterns are checked even when every-command mode is enabled. A deny pattern that
        // does not compile blocks every console command rather than being skipped.
        if (!deniedPatternsValid) {
            return Validation.invalid("Console command is blocked: a configured deny pattern is invalid.");
        }
        for (Pattern denied : deniedPatterns) {
            if (denied.matcher(command).find()) {
                return Validation.invalid("Console command is blocked by the deny policy.");
            }
        }

        if (settings.allowAnyConsoleCommand) {
            return Validation.valid(CONSOLE_COMMAND, Map.of("command", command));
        }

        if (allowedPatterns.isEmpty()) {
            return Validation.invalid("No console command allowlist is configured.");
        }
        for (Pattern allowed : allowedPatterns) {
            if (allowed.matcher(command).matches()) {
                return Validation.valid(CONSOLE_COMMAND, Map.of("command", command));
            }
        }
        return Validation.invalid("Console command is not in the configured allowlist.");
    }

    private static String normalizeType(String value) {
        if (value == null) {
            return "";
        }
        return value.trim().toLowerCase(Locale.ROOT).replace(' ', '-').replace('-', '_');
    }

    private static String requiredString(Map<String, String> args, String key) {
        String value = args.get(key);
        if (value == null || value.isBlank()) {
            return null;
        }
        value = value.trim();
        return containsControlCharacter(value) ? null : value;
    }

    private static String optionalString(Map<String, String> args, String key, String fallback) {
        String value = args.get(key);
        if (value == null || value.isBlank()) {
            return fallback;
        }
        value = value.trim();
        return containsControlCharacter(value) ? null : value;
    }

    private static Map<String, String> canonicalArgs(String... pairs) {
        Map<String, String> result = new LinkedHashMap<>();
        for (int i = 0; i + 1 < pairs.length; i += 2) {
            result.put(pairs[i], pairs[i + 1]);
        }
        return result;
    }

    private static boolean containsControlCharacter(String value) {
        for (int i = 0; i < value.length(); i++) {
            if (Character.isISOControl(value.charAt(i))) {
                return true;
            }
        }
        return false;
    }

    private static List<Pattern> compileAll(List<String> expressions) {
        if (expressions == null || expressions.isEmpty()) {
            return List.of();
        }
        List<Pattern> result = new ArrayList<>();
        for (String expression : expressions) {
            try {
                result.add(Pattern.compile(expression));
            } catch (PatternSyntaxException ignored) {
                // Skip invalid entries so the remaining valid expressions still apply; the
                // constructor refuses all console commands when a deny entry was skipped.
            }
        }
        return List.copyOf(result);
    }

    private enum Access { READ }

    static final class Validation {
        final boolean valid;
        final String type;
        final Map<String, String> arguments;
        final String error;

        private Validation(boolean valid, String type, Map<String, String> arguments, String error) {
            this.valid = valid;
            this.type = type;
            this.arguments = arguments;
            this.error = error;
        }

        boolean valid() { return valid; }
        String type() { return type; }
        Map<String, String> arguments() { return arguments; }
        String error() { return error; }

        static Validation valid(String type, Map<String, String> arguments) {
            return new Validation(true, type, arguments == null ? Map.of() : arguments, "");
        }

        static Validation invalid(String error) {
            return new Validation(false, "", Map.of(), error);
        }
    }
}
