/*
 * Stand-in for the AI provider, an OpenAI-compatible chat completions API, that MCAI's AiService
 * calls; no provider can be reached here. `java -jar ai-provider.jar [port]` serves
 * POST http://127.0.0.1:<port>/v1/chat/completions (port 8090 by default). It answers from what
 * it is sent: a request whose first word is an action type proposes that action with the
 * following words as its arguments; any other request is answered from the server context.
 */
package standin;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

public final class AiProvider {
    /** The action types that MCAI's ActionPolicy knows, with their arguments in order. */
    private static final Map<String, List<String>> ACTIONS = Map.ofEntries(
        Map.entry("server_status", List.of()),
        Map.entry("list_players", List.of()),
        Map.entry("broadcast", List.of("message")),
        Map.entry("tell", List.of("player", "message")),
        Map.entry("kick", List.of("player", "reason")),
        Map.entry("console_command", List.of("command")),
        Map.entry("read_file", List.of("path")),
        Map.entry("list_directory", List.of("path")),
        Map.entry("write_file", List.of("path", "content")),
        Map.entry("delete_path", List.of("path", "recursive")),
        Map.entry("read_log", List.of("lines")));
    private static final Pattern PLAYER = Pattern.compile("([A-Za-z0-9_]+)\\(");
    private static final Gson GSON = new Gson();

    private AiProvider() {
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8090;
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/v1/chat/completions", AiProvider::handle);
        server.start();
        System.out.println("AI provider stand-in listening on http://127.0.0.1:" + port + "/v1");
    }

    private static void handle(HttpExchange exchange) throws IOException {
        try (exchange) {
            if (!"POST".equals(exchange.getRequestMethod())) {
                send(exchange, 405, error("POST is required."));
                return;
            }
            JsonObject completion;
            try {
                JsonObject request = JsonParser.parseString(
                    new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)).getAsJsonObject();
                completion = completion(request.get("model").getAsString(), answer(userMessage(request)));
            } catch (RuntimeException exception) {
                send(exchange, 400, error("The body is not a chat completion request: " + exception));
                return;
            }
            send(exchange, 200, completion);
        }
    }

    /** The content of the last user message; anything else is not a chat completion request. */
    private static String userMessage(JsonObject request) {
        String content = null;
        for (JsonElement message : request.getAsJsonArray("messages")) {
            if ("user".equals(message.getAsJsonObject().get("role").getAsString())) {
                content = message.getAsJsonObject().get("content").getAsString();
            }
        }
        if (content == null) {
            throw new IllegalArgumentException("no user message");
        }
        return content;
    }

    /**
     * The user message holds "Request:\n<request>\n\nCurrent server context (...):\n" and then
     * key=value lines; the answer is the JSON object MCAI asks for, with reply and actions.
     */
    private static JsonObject answer(String message) {
        int contextStart = message.indexOf("\n\nCurrent server context");
        String request = (contextStart < 0 ? message : message.substring(0, contextStart)).replaceFirst("^Request:\n", "").trim();
        Map<String, String> context = new LinkedHashMap<>();
        if (contextStart >= 0) {
            for (String line : message.substring(contextStart).split("\n")) {
                int equals = line.indexOf('=');
                if (equals > 0) {
                    context.put(line.substring(0, equals), line.substring(equals + 1));
                }
            }
        }
        String[] words = request.split("\\s+");
        String type = words[0].toLowerCase(Locale.ROOT);
        List<String> names = ACTIONS.get(type);
        JsonObject result = new JsonObject();
        JsonArray actions = new JsonArray();
        if (names == null) {
            result.addProperty("reply", describe(context));
        } else {
            // Each argument takes one word; the last one takes the rest.
            JsonObject arguments = new JsonObject();
            for (int index = 0; index < names.size() && index + 1 < words.length; index++) {
                String value = index == names.size() - 1
                    ? String.join(" ", Arrays.copyOfRange(words, index + 1, words.length))
                    : words[index + 1];
                String name = names.get(index);
                arguments.addProperty(name, name.equals("recursive") ? String.valueOf(value.equalsIgnoreCase("recursive")) : value);
            }
            JsonObject action = new JsonObject();
            action.addProperty("type", type);
            action.add("arguments", arguments);
            action.addProperty("explanation", "The operator asked for it.");
            actions.add(action);
            result.addProperty("reply", "I propose " + type + " " + arguments + " for your approval.");
        }
        result.add("actions", actions);
        return result;
    }

    private static String describe(Map<String, String> context) {
        List<String> players = new ArrayList<>();
        Matcher matcher = PLAYER.matcher(context.getOrDefault("players", ""));
        while (matcher.find()) {
            players.add(matcher.group(1));
        }
        return "There are " + context.getOrDefault("onlinePlayers", "0") + " player(s) online"
            + (players.isEmpty() ? "" : ": " + String.join(", ", players)) + "."
            + " Worlds: " + context.getOrDefault("worlds", "").replaceAll(",$", "") + "."
            + " Server version: " + context.getOrDefault("serverVersion", "unknown") + ".";
    }

    private static JsonObject completion(String model, JsonObject answer) {
        JsonObject message = new JsonObject();
        message.addProperty("role", "assistant");
        message.addProperty("content", GSON.toJson(answer));
        JsonObject choice = new JsonObject();
        choice.addProperty("index", 0);
        choice.add("message", message);
        choice.addProperty("finish_reason", "stop");
        JsonArray choices = new JsonArray();
        choices.add(choice);
        JsonObject completion = new JsonObject();
        completion.addProperty("object", "chat.completion");
        completion.addProperty("created", System.currentTimeMillis() / 1000);
        completion.addProperty("model", model);
        completion.add("choices", choices);
        return completion;
    }

    private static JsonObject error(String message) {
        JsonObject detail = new JsonObject();
        detail.addProperty("message", message);
        JsonObject error = new JsonObject();
        error.add("error", detail);
        return error;
    }

    private static void send(HttpExchange exchange, int status, JsonObject body) throws IOException {
        byte[] bytes = GSON.toJson(body).getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, bytes.length);
        exchange.getResponseBody().write(bytes);
    }
}
