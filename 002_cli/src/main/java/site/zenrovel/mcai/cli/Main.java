/*
 * A command-line client for an HTTP bridge server. Options.parse builds the settings from
 * arguments, environment variables and token files. execute then maps the command word to one HTTP
 * call made through Api. The reply is printed either as pretty JSON when --json is set, or through
 * a per-command printer. Api.bytes builds every request and attaches a bearer token when one was
 * resolved; any non-2xx reply becomes a CliException, and Api.json also requires the body to be a
 * JSON object. A CliException ends the run with exit status 2, and any other exception ends it
 * with status 1.
 */
package site.zenrovel.mcai.cli;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public final class Main {
    /**
     * Shared pretty-printing instance. It is used both to print replies and to serialise request
     * payloads in Api.bytes, so outgoing JSON bodies are indented too.
     */
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();
    /**
     * Base URL used when neither --url nor MCAI_URL is set. cleanUrl strips trailing slashes so
     * that request paths starting with "/" join without a double slash.
     */
    private static final String DEFAULT_URL = "http://127.0.0.1:8765";

    private Main() {
    }

    public static void main(String[] args) {
        try {
            Options options = Options.parse(args);
            // Help wins even when a command is present, because parseCommandArguments also sets
            // the help flag. For example, "status --help" prints usage and never contacts the
            // server.
            if (options.help || options.command == null) {
                printHelp();
                return;
            }
            new Main().execute(options);
        } catch (CliException exception) {
            System.err.println("Error: " + exception.getMessage());
            System.exit(2);
        } catch (Exception exception) {
            // safeMessage substitutes the exception's class name when the message is null or
            // blank.
            System.err.println("Unexpected error: " + safeMessage(exception));
            System.exit(1);
        }
    }

    /**
     * Builds one client per run with a 10 second connect timeout. The per-request timeout is set
     * separately in Api.bytes. Redirects are never followed, so a 3xx reply falls through to the
     * error path and is reported as "HTTP 3xx".
     */
    private void execute(Options options) throws Exception {
        HttpClient client = HttpClient.newBuilder()
            .connectTimeout(Duration.ofSeconds(10))
            .followRedirects(HttpClient.Redirect.NEVER)
            .build();
        Api api = new Api(client, options);
        String command = options.command;
        List<String> args = options.commandArgs;

        // Commands that pass a Printer use the three-argument printResult. The others use the
        // two-argument overload, which looks at the "message", "ok" and "error" fields.
        switch (command) {
            case "health" -> printResult(api.json("GET", "/health", null, null, null), options.json);
            case "capabilities" -> printResult(api.json("GET", "/v1/capabilities", null, null, null), options.json, Main::printCapabilities);
            case "status" -> printResult(api.json("GET", "/v1/status", null, null, null), options.json, Main::printStatus);
            case "players" -> printResult(api.json("GET", "/v1/players", null, null, null), options.json, Main::printPlayers);
            case "ask" -> {
                requireArgs(args, "ask <question>");
                JsonObject body = new JsonObject();
                body.addProperty("actor", options.actor);
                // The remaining arguments are joined with single spaces, so shell quoting and
                // repeated spaces are not kept. For example, the arguments "what" and "time"
                // become "what time".
                body.addProperty("request", String.join(" ", args));
                printResult(api.json("POST", "/v1/ask", body, null, null), options.json, Main::printAsk);
            }
            case "command" -> {
                requireArgs(args, "command <command>");
                JsonObject body = new JsonObject();
                body.addProperty("actor", options.actor);
                body.addProperty("command", String.join(" ", args));
                printResult(api.json("POST", "/v1/command", body, null, null), options.json, Main::printCommand);
            }
            case "logs" -> {
                // Defaults to 200 when no count is given. Zero, negative or non-numeric values
                // stop with the usage text.
                int lines = parsePositive(args, 0, 200, "logs [lines]");
                printResult(api.json("GET", "/v1/logs?" + query("lines", Integer.toString(lines)), null, null, null),
                    options.json, Main::printLogs);
            }
            case "ls" -> {
                // With no argument, "." is sent as-is, and the server decides what it means.
                String path = args.isEmpty() ? "." : args.get(0);
                printResult(api.json("GET", "/v1/files?" + query("path", path), null, null, null),
                    options.json, Main::printFiles);
            }
            case "get" -> {
                requireArgs(args, "get <remote-path> [local-path|-]");
                String remote = args.get(0);
                // "-" or a missing second argument sends the raw bytes to standard output
                // unchanged. Any other value is treated as a local file path.
                String local = args.size() > 1 ? args.get(1) : "-";
                // Uses bytes instead of json so that the file body is never parsed. Passing a
                // content type without a payload sets a Content-Type header even though this GET
                // has no body.
                byte[] content = api.bytes("GET", "/v1/file?" + query("path", remote), null, null, "application/octet-stream");
                if ("-".equals(local)) {
                    System.out.write(content);
                } else {
                    // The path is made absolute with "~" expanded, and missing parent directories
                    // are created first. Files.write with default options replaces an existing
                    // file.
                    Path destination = expandPath(local);
                    Path parent = destination.getParent();
                    if (parent != null) {
                        Files.createDirectories(parent);
                    }
                    Files.write(destination, content);
                    if (options.json) {
                        JsonObject downloaded = new JsonObject();
                        downloaded.addProperty("path", destination.toString());
                        downloaded.addProperty("bytes", content.length);
                        printJson(downloaded);
                    } else {
                        System.out.println("Downloaded " + content.length + " byte(s) to " + destination);
                    }
                }
            }
            case "put" -> {
                // Exactly two arguments are required; one or three both stop with the usage text.
                requireArgCount(args, 2, "put <local-path> <remote-path>");
                Path source = expandPath(args.get(0));
                byte[] content;
                try {
                    // The size is checked before reading so that a huge file is never loaded into
                    // memory. The limit is 33,554,432 bytes, and a file of exactly that size is
                    // still accepted. The CliException thrown here is not an IOException, so it
                    // passes through the catch below unchanged.
                    if (Files.size(source) > 32L * 1024L * 1024L) {
                        throw new CliException("Local upload exceeds the 32 MiB safety limit.");
                    }
                    content = Files.readAllBytes(source);
                } catch (IOException exception) {
                    throw new CliException("Could not read " + source + ": " + exception.getMessage());
                }
                // The upload is sent as raw bytes, not JSON. The text output reports the local
                // byte count, not a figure returned by the server.
                JsonObject result = api.json("PUT", "/v1/file?" + query("path", args.get(1)),
                    null, content, "application/octet-stream");
                if (options.json) {
                    printJson(result);
                } else {
                    System.out.println("Uploaded " + content.length + " byte(s) to " + args.get(1));
                }
            }
            case "rm" -> {
                requireArgs(args, "rm <remote-path> [--recursive]");
                // "--recursive" reaches this point because parseCommandArguments keeps any dashed
                // word it does not recognise. The first argument not starting with "--" is the
                // path. Given only ["--recursive"], requireArgs passes but the orElseThrow fires.
                boolean recursive = args.contains("--recursive");
                String path = args.stream().filter(value -> !value.startsWith("--")).findFirst()
                    .orElseThrow(() -> new CliException("A remote path is required."));
                // The flag is appended without encoding because Boolean's string form is only
                // "true" or "false".
                printResult(api.json("DELETE", "/v1/file?" + query("path", path) + "&recursive=" + recursive,
                    null, null, null), options.json);
            }
            case "mkdir" -> {
                requireArgs(args, "mkdir <remote-path>");
                JsonObject body = new JsonObject();
                body.addProperty("path", args.get(0));
                printResult(api.json("POST", "/v1/directory", body, null, null), options.json);
            }
            case "proposals" -> {
                // Without --all only pending proposals are requested. The limit comes from
                // "--limit N" and defaults to 50.
                boolean all = args.contains("--all");
                int limit = parseNamedInt(args, "--limit", 50);
                printResult(api.json("GET", "/v1/proposals?" + query("pending", Boolean.toString(!all)) + "&limit=" + limit, null, null, null),
                    options.json, Main::printProposals);
            }
            case "approve" -> {
                requireArgs(args, "approve <proposal-id>");
                JsonObject body = new JsonObject();
                body.addProperty("actor", options.actor);
                // The id becomes a path segment rather than a query value, so it is encoded to
                // keep characters such as "/" from splitting the path.
                String id = URLEncoder.encode(args.get(0), StandardCharsets.UTF_8);
                printResult(api.json("POST", "/v1/proposals/" + id + "/approve", body, null, null), options.json);
            }
            case "reject" -> {
                requireArgs(args, "reject <proposal-id> [reason]");
                JsonObject body = new JsonObject();
                body.addProperty("actor", options.actor);
                // Every argument after the id forms the reason. With no extra arguments the fixed
                // default text is sent.
                body.addProperty("reason", args.size() > 1 ? String.join(" ", args.subList(1, args.size())) : "Rejected by CLI operator");
                String id = URLEncoder.encode(args.get(0), StandardCharsets.UTF_8);
                printResult(api.json("POST", "/v1/proposals/" + id + "/reject", body, null, null), options.json);
            }
            case "history" -> {
                // Defaults to 50 entries; values below 1 are rejected.
                int limit = parsePositive(args, 0, 50, "history [limit]");
                printResult(api.json("GET", "/v1/history?" + query("limit", Integer.toString(limit)), null, null, null), options.json);
            }
            case "help", "--help", "-h" -> printHelp();
            // An unrecognised word ends the run through main with exit status 2.
            default -> throw new CliException("Unknown command: " + command + ". Use help.");
        }
    }

    /**
     * The checks run in a fixed order. With --json the raw object is printed. Otherwise a
     * "message" field is printed first if present; if not, "ok": false prints "error", or "Request
     * failed.", to standard error; anything else is dumped as JSON. The ok:false branch throws
     * nothing, so the exit status stays 0.
     */
    private static void printResult(JsonObject value, boolean json) {
        if (json) {
            printJson(value);
        } else if (value.has("message")) {
            System.out.println(value.get("message").getAsString());
        } else if (value.has("ok") && !value.get("ok").getAsBoolean()) {
            System.err.println(value.has("error") ? value.get("error").getAsString() : "Request failed.");
        } else {
            printJson(value);
        }
    }

    /**
     * Used by commands with a dedicated text layout; --json bypasses the printer entirely.
     */
    private static void printResult(JsonObject value, boolean json, Printer printer) {
        if (json) {
            printJson(value);
        } else {
            printer.print(value);
        }
    }

    private static void printStatus(JsonObject value) {
        // Server details may be nested under "server" or sit flat in the reply. "aiEnabled" and
        // "model" are always read from the top level.
        JsonObject server = value.has("server") && value.get("server").isJsonObject() ? value.getAsJsonObject("server") : value;
        System.out.println("MCAI server status");
        System.out.println("  version:       " + text(server, "version", "?"));
        System.out.println("  players:       " + text(server, "onlinePlayers", "?") + "/" + text(server, "maxPlayers", "?"));
        // A missing uptime prints as "0s" through formatDuration.
        System.out.println("  uptime:        " + formatDuration(server.has("uptimeSeconds") ? server.get("uptimeSeconds").getAsLong() : 0L));
        System.out.println("  online mode:   " + text(server, "onlineMode", "?"));
        System.out.println("  AI enabled:    " + text(value, "aiEnabled", "?"));
        System.out.println("  model:         " + text(value, "model", "?"));
    }

    private static void printPlayers(JsonObject value) {
        JsonElement element = value.get("players");
        // A missing, non-array or empty "players" value gives one message. The count printed below
        // includes array items that are skipped because they are not objects.
        if (element == null || !element.isJsonArray() || element.getAsJsonArray().isEmpty()) {
            System.out.println("No players are online.");
            return;
        }
        System.out.println(element.getAsJsonArray().size() + " player(s) online:");
        for (JsonElement item : element.getAsJsonArray()) {
            if (!item.isJsonObject()) {
                continue;
            }
            JsonObject player = item.getAsJsonObject();
            System.out.println("  " + text(player, "name", "?") + "  ping=" + text(player, "ping", "?") + "  world=" + text(player, "world", "?"));
        }
    }

    private static void printCapabilities(JsonObject value) {
        System.out.println("MCAI capabilities");
        // When "remote" is missing, an empty object stands in so each line prints "?" instead of
        // failing.
        JsonObject remote = value.has("remote") && value.get("remote").isJsonObject() ? value.getAsJsonObject("remote") : new JsonObject();
        System.out.println("  remote enabled: " + text(remote, "enabled", "?"));
        System.out.println("  direct commands: " + text(remote, "directCommands", "?"));
        if (remote.has("files") && remote.get("files").isJsonObject()) {
            JsonObject files = remote.getAsJsonObject("files");
            System.out.println("  file root:      " + text(files, "root", "?"));
            System.out.println("  any path:       " + text(files, "allowAnyPath", "?"));
            System.out.println("  max file bytes: " + text(files, "maxBytes", "?"));
        }
    }

    private static void printAsk(JsonObject value) {
        System.out.println(text(value, "reply", "(no reply)"));
        // Without a non-empty proposal array, only the reply text is shown.
        if (!value.has("proposals") || !value.get("proposals").isJsonArray() || value.getAsJsonArray("proposals").isEmpty()) {
            return;
        }
        boolean hasPending = false;
        for (JsonElement item : value.getAsJsonArray("proposals")) {
            // A proposal with no status counts as pending, because the fallback passed to text is
            // "pending".
            if (item.isJsonObject() && ("pending".equals(text(item.getAsJsonObject(), "status", "pending")))) {
                hasPending = true;
                break;
            }
        }
        System.out.println(hasPending ? "\nPending proposals (review with proposals):" : "\nAction proposals:");
        for (JsonElement item : value.getAsJsonArray("proposals")) {
            if (item.isJsonObject()) {
                JsonObject proposal = item.getAsJsonObject();
                System.out.println("  " + text(proposal, "id", "?") + "  " + text(proposal, "type", "?") + "  [" + text(proposal, "status", "pending") + "]");
            }
        }
    }

    private static void printCommand(JsonObject value) {
        // Only a true "dispatched" flag echoes the command. Otherwise the server's "error" text is
        // shown, or a generic rejection.
        System.out.println(value.has("dispatched") && value.get("dispatched").getAsBoolean()
            ? "Command dispatched: " + text(value, "command", "")
            : text(value, "error", "Command was rejected."));
    }

    private static void printLogs(JsonObject value) {
        // A reply without a "lines" array is dumped as JSON instead of being lost. Each array
        // element is printed as its string form.
        if (!value.has("lines") || !value.get("lines").isJsonArray()) {
            printJson(value);
            return;
        }
        for (JsonElement line : value.getAsJsonArray("lines")) {
            System.out.println(line.getAsString());
        }
    }

    private static void printFiles(JsonObject value) {
        System.out.println("Directory: " + text(value, "path", "?"));
        if (!value.has("entries") || !value.get("entries").isJsonArray()) {
            return;
        }
        for (JsonElement element : value.getAsJsonArray("entries")) {
            if (!element.isJsonObject()) {
                continue;
            }
            JsonObject entry = element.getAsJsonObject();
            // "directory" takes priority over "symlink", so an entry flagged as both shows "d".
            // The printf line right-aligns the size in a 10-character column.
            String kind = entry.has("directory") && entry.get("directory").getAsBoolean()
                ? "d"
                : entry.has("symlink") && entry.get("symlink").getAsBoolean() ? "l" : "f";
            System.out.printf("  %s %10s  %s%n", kind, text(entry, "size", "?"), text(entry, "name", "?"));
        }
    }

    private static void printProposals(JsonObject value) {
        // A missing, non-array or empty list all print the same "No proposals found." line.
        if (!value.has("proposals") || !value.get("proposals").isJsonArray() || value.getAsJsonArray("proposals").isEmpty()) {
            System.out.println("No proposals found.");
            return;
        }
        for (JsonElement element : value.getAsJsonArray("proposals")) {
            if (!element.isJsonObject()) {
                continue;
            }
            JsonObject proposal = element.getAsJsonObject();
            System.out.println(text(proposal, "id", "?") + "  " + text(proposal, "status", "?") + "  " + text(proposal, "type", "?"));
        }
    }

    private static void printHelp() {
        System.out.println("MCAI CLI - authenticated Paper server bridge client");
        System.out.println("Usage: java -jar mcai-cli.jar [connection options] <command> [arguments]");
        System.out.println("Options: --url URL  --token TOKEN  --token-file FILE  --actor NAME  --timeout SECONDS  --json");
        System.out.println("Commands: health | capabilities | status | players | logs [lines] | command <command>");
        System.out.println("          ls [path] | get <remote> [local|-] | put <local> <remote> | rm <remote> [--recursive]");
        System.out.println("          mkdir <remote> | ask <question> | proposals [--all] | approve <id> | reject <id> [reason]");
        System.out.println("          history [limit] | help");
    }

    /**
     * Only checks for at least one argument; callers read args.get(0) right after, which this
     * guarantees.
     */
    private static void requireArgs(List<String> args, String usage) {
        if (args.isEmpty()) {
            throw new CliException("Usage: " + usage);
        }
    }

    /**
     * Unlike requireArgs, this demands an exact count.
     */
    private static void requireArgCount(List<String> args, int expected, String usage) {
        if (args.size() != expected) {
            throw new CliException("Usage: " + usage);
        }
    }

    /**
     * Returns the fallback only when the position is absent. A value below 1 is pushed into the
     * same catch as a parse failure, so [] gives the fallback while ["0"] and ["abc"] both give
     * the usage error.
     */
    private static int parsePositive(List<String> args, int index, int fallback, String usage) {
        if (args.size() <= index) {
            return fallback;
        }
        try {
            int value = Integer.parseInt(args.get(index));
            if (value < 1) {
                throw new NumberFormatException();
            }
            return value;
        } catch (NumberFormatException exception) {
            throw new CliException("Usage: " + usage);
        }
    }

    /**
     * Finds the first occurrence of the option name. If the name is absent, or is the last word
     * with nothing after it, the fallback is returned silently. "--limit 0" or "--limit x" raises
     * an error naming the option.
     */
    private static int parseNamedInt(List<String> args, String name, int fallback) {
        int index = args.indexOf(name);
        if (index < 0 || index + 1 >= args.size()) {
            return fallback;
        }
        try {
            int value = Integer.parseInt(args.get(index + 1));
            if (value < 1) {
                throw new NumberFormatException();
            }
            return value;
        } catch (NumberFormatException exception) {
            throw new CliException("Invalid value for " + name);
        }
    }

    /**
     * Only the value is URL-encoded; keys passed here are fixed literals.
     */
    private static String query(String key, String value) {
        return key + "=" + URLEncoder.encode(value, StandardCharsets.UTF_8);
    }

    /**
     * Returns the fallback for a missing key, a JSON null, or a value that cannot be read as a
     * string. Objects throw from getAsString, so any nested structure degrades to the fallback
     * instead of aborting the printer.
     */
    private static String text(JsonObject object, String key, String fallback) {
        if (object == null || !object.has(key) || object.get(key).isJsonNull()) {
            return fallback;
        }
        try {
            return object.get(key).getAsString();
        } catch (RuntimeException exception) {
            return fallback;
        }
    }

    /**
     * Shows at most three units, dropping the smaller ones. For example, 90061 seconds gives 1
     * day, 1 hour and 1 minute, so "1d 1h 1m"; 3725 gives "1h 2m"; 59 gives "59s".
     */
    private static String formatDuration(long seconds) {
        long days = seconds / 86_400;
        long hours = (seconds % 86_400) / 3_600;
        long minutes = (seconds % 3_600) / 60;
        long remaining = seconds % 60;
        if (days > 0) {
            return days + "d " + hours + "h " + minutes + "m";
        }
        if (hours > 0) {
            return hours + "h " + minutes + "m";
        }
        if (minutes > 0) {
            return minutes + "m " + remaining + "s";
        }
        return remaining + "s";
    }

    private static Path expandPath(String value) {
        // Only the leading "~" is replaced by the user.home property, so "~/a.txt" becomes home +
        // "/a.txt". The result is made absolute against the working directory and normalised.
        String expanded = value.startsWith("~") ? System.getProperty("user.home") + value.substring(1) : value;
        return Path.of(expanded).toAbsolutePath().normalize();
    }

    private static void printJson(JsonObject value) {
        System.out.println(GSON.toJson(value));
    }

    /**
     * Keeps the error line informative when an exception carries no message.
     */
    private static String safeMessage(Exception exception) {
        String message = exception.getMessage();
        return message == null || message.isBlank() ? exception.getClass().getSimpleName() : message;
    }

    /**
     * Per-command text renderer, passed as a method reference to printResult.
     */
    @FunctionalInterface
    private interface Printer {
        void print(JsonObject value);
    }

    /**
     * Holds the shared client and the parsed options; json and bytes are the only request paths.
     */
    private static final class Api {
        private final HttpClient client;
        private final Options options;

        private Api(HttpClient client, Options options) {
            this.client = client;
            this.options = options;
        }

        /**
         * Decodes the reply as UTF-8 and requires a top-level object, so an array or bare value
         * gives the "unexpected JSON value" error. CliException is itself a RuntimeException,
         * which is why it is rethrown first; otherwise the second catch would relabel it as
         * invalid JSON.
         */
        private JsonObject json(String method, String path, JsonObject payload, byte[] body, String contentType) throws Exception {
            byte[] raw = bytes(method, path, payload, body, contentType);
            try {
                JsonElement parsed = JsonParser.parseString(new String(raw, StandardCharsets.UTF_8));
                if (!parsed.isJsonObject()) {
                    throw new CliException("The server returned an unexpected JSON value.");
                }
                return parsed.getAsJsonObject();
            } catch (CliException exception) {
                throw exception;
            } catch (RuntimeException exception) {
                throw new CliException("The server returned invalid JSON.");
            }
        }

        private byte[] bytes(String method, String path, JsonObject payload, byte[] body, String contentType) throws Exception {
            // The path argument already holds any encoded query string and is appended directly to
            // the cleaned base URL. The timeout is the option's seconds times 1000, with a floor
            // of one second: 0.2 gives 1000 ms and 45 gives 45000 ms.
            HttpRequest.Builder builder = HttpRequest.newBuilder(URI.create(options.url + path))
                .timeout(Duration.ofMillis(Math.max(1_000L, (long) (options.timeout * 1_000.0))))
                .header("Accept", "application/json, application/octet-stream")
                .header("User-Agent", "mcai-java-cli/2.0");
            // An empty token, meaning nothing was resolved, sends no Authorization header.
            if (!options.token.isBlank()) {
                builder.header("Authorization", "Bearer " + options.token);
            }
            // A JSON payload takes precedence: it replaces any raw body argument and forces a JSON
            // content type.
            if (payload != null) {
                builder.header("Content-Type", "application/json");
                body = Main.GSON.toJson(payload).getBytes(StandardCharsets.UTF_8);
            } else if (contentType != null) {
                builder.header("Content-Type", contentType);
            }
            HttpRequest request = builder.method(method, body == null
                ? HttpRequest.BodyPublishers.noBody()
                : HttpRequest.BodyPublishers.ofByteArray(body)).build();
            HttpResponse<byte[]> response;
            try {
                // The whole body is buffered in memory as a byte array before being returned.
                response = client.send(request, HttpResponse.BodyHandlers.ofByteArray());
            } catch (IOException exception) {
                throw new CliException("Could not connect to " + options.url + ": " + exception.getMessage());
            } catch (InterruptedException exception) {
                // Restores the interrupt flag that send cleared before converting to a
                // CliException.
                Thread.currentThread().interrupt();
                throw new CliException("Request interrupted.");
            }
            // Only 2xx statuses return the body; every other status, including redirects, throws.
            if (response.statusCode() >= 200 && response.statusCode() < 300) {
                return response.body();
            }
            // If the error body is a JSON object with an "error" field, that field is shown;
            // otherwise the raw text is kept. For example, a 403 with {"error":"forbidden"}
            // reports "HTTP 403: forbidden".
            String error = new String(response.body(), StandardCharsets.UTF_8);
            try {
                JsonElement parsed = JsonParser.parseString(error);
                if (parsed.isJsonObject() && parsed.getAsJsonObject().has("error")) {
                    error = parsed.getAsJsonObject().get("error").getAsString();
                }
            } catch (RuntimeException ignored) {
                // Plain text error bodies are intentionally displayed as-is.
            }
            throw new CliException("HTTP " + response.statusCode() + ": " + error);
        }
    }

    /**
     * Defaults here come from environment variables when the fields are created. Arguments then
     * override them, and token resolution runs last in parse.
     */
    private static final class Options {
        private String url = envOrDefault("MCAI_URL", DEFAULT_URL);
        private String token = "";
        private String tokenFile = "";
        /**
         * MCAI_ACTOR is tried first, then USER, then "developer"; a blank variable counts as
         * unset.
         */
        private String actor = envOrDefault("MCAI_ACTOR", envOrDefault("USER", "developer"));
        /**
         * Request timeout in seconds, converted to milliseconds in Api.bytes.
         */
        private double timeout = 45.0;
        private boolean json;
        private boolean help;
        private String command;
        private List<String> commandArgs = List.of();

        /**
         * Options before the command word are handled here. The first word not starting with "-"
         * becomes the command, and everything after it goes to parseCommandArguments. Both exit
         * paths clean the URL and resolve the token, so a --url or --token written after the
         * command still takes effect. An unknown dashed word before the command is an error.
         */
        private static Options parse(String[] args) {
            Options options = new Options();
            int index = 0;
            while (index < args.length) {
                String value = args[index++];
                switch (value) {
                    // The post-increment hands over the value's position and also skips it on the
                    // next loop pass.
                    case "--url" -> options.url = requireValue(args, index++, value);
                    case "--token" -> options.token = requireValue(args, index++, value).trim();
                    case "--token-file" -> options.tokenFile = requireValue(args, index++, value);
                    case "--actor" -> options.actor = requireValue(args, index++, value);
                    case "--timeout" -> options.timeout = parseTimeout(requireValue(args, index++, value));
                    case "--json" -> options.json = true;
                    case "--help", "-h" -> options.help = true;
                    default -> {
                        if (value.startsWith("-")) {
                            throw new CliException("Unknown option: " + value);
                        }
                        options.command = value;
                        // index already points past the command word, so the sublist holds only
                        // the words after it.
                        options.commandArgs = parseCommandArguments(options, Arrays.asList(args).subList(index, args.length));
                        options.url = cleanUrl(options.url);
                        options.token = resolveToken(options);
                        return options;
                    }
                }
            }
            options.url = cleanUrl(options.url);
            options.token = resolveToken(options);
            return options;
        }

        /**
         * Connection options are recognised anywhere after the command and removed from the
         * argument list. For example, "ask hi --json there" yields [hi, there] with json set.
         * Unknown dashed words such as --all are kept as arguments.
         */
        private static List<String> parseCommandArguments(Options options, List<String> values) {
            List<String> result = new ArrayList<>();
            for (int index = 0; index < values.size(); index++) {
                String value = values.get(index);
                switch (value) {
                    // The pre-increment reads the next element as the value, and the loop's own
                    // increment then steps past it.
                    case "--url" -> options.url = requireValue(values, ++index, value);
                    case "--token" -> options.token = requireValue(values, ++index, value).trim();
                    case "--token-file" -> options.tokenFile = requireValue(values, ++index, value);
                    case "--actor" -> options.actor = requireValue(values, ++index, value);
                    case "--timeout" -> options.timeout = parseTimeout(requireValue(values, ++index, value));
                    case "--json" -> options.json = true;
                    case "--help", "-h" -> options.help = true;
                    default -> result.add(value);
                }
            }
            return result;
        }

        private static String requireValue(String[] args, int index, String option) {
            if (index >= args.length) {
                throw new CliException(option + " requires a value.");
            }
            return args[index];
        }

        private static String requireValue(List<String> args, int index, String option) {
            if (index >= args.size()) {
                throw new CliException(option + " requires a value.");
            }
            return args.get(index);
        }

        private static String cleanUrl(String value) {
            String result = value == null ? "" : value.trim();
            while (result.endsWith("/")) {
                result = result.substring(0, result.length() - 1);
            }
            if (result.isEmpty()) {
                throw new CliException("--url must not be empty.");
            }
            return result;
        }

        /**
         * Rejects NaN, infinities, zero and negatives through the shared catch.
         */
        private static double parseTimeout(String value) {
            try {
                double result = Double.parseDouble(value);
                if (!Double.isFinite(result) || result <= 0) {
                    throw new NumberFormatException();
                }
                return result;
            } catch (NumberFormatException exception) {
                throw new CliException("--timeout must be a positive number.");
            }
        }

        /**
         * The first non-blank source wins: --token, then MCAI_TOKEN, then files in a fixed order.
         * The files are --token-file, MCAI_TOKEN_FILE, then token.txt under the working directory,
         * plugins/MCAI and server/plugins/MCAI. Unreadable or blank files are skipped. An empty
         * result means requests go without authentication.
         */
        private static String resolveToken(Options options) {
            if (!options.token.isBlank()) {
                return options.token;
            }
            String environment = System.getenv("MCAI_TOKEN");
            if (environment != null && !environment.isBlank()) {
                return environment.trim();
            }
            List<Path> candidates = new ArrayList<>();
            if (!options.tokenFile.isBlank()) {
                candidates.add(expandPath(options.tokenFile));
            }
            String environmentFile = System.getenv("MCAI_TOKEN_FILE");
            if (environmentFile != null && !environmentFile.isBlank()) {
                candidates.add(expandPath(environmentFile));
            }
            candidates.add(Path.of("token.txt").toAbsolutePath().normalize());
            candidates.add(Path.of("plugins", "MCAI", "token.txt").toAbsolutePath().normalize());
            candidates.add(Path.of("server", "plugins", "MCAI", "token.txt").toAbsolutePath().normalize());
            for (Path candidate : candidates) {
                try {
                    String value = Files.readString(candidate, StandardCharsets.UTF_8).trim();
                    if (!value.isBlank()) {
                        return value;
                    }
                } catch (IOException ignored) {
                    // Continue with the next standard location.
                }
            }
            return "";
        }

        /**
         * A blank variable falls back just like an unset one.
         */
        private static String envOrDefault(String name, String fallback) {
            String value = System.getenv(name);
            return value == null || value.isBlank() ? fallback : value;
        }
    }

    /**
     * Unchecked, so it can be thrown from static parsers and from lambdas such as the orElseThrow
     * supplier without declarations.
     */
    private static final class CliException extends RuntimeException {
        private CliException(String message) {
            super(message);
        }
    }
}
