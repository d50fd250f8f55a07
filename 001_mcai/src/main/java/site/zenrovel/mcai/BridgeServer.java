/*
 * Runs an embedded JDK HTTP server that gives remote clients JSON endpoints for health, status,
 * players, capabilities, AI requests, console commands, logs, files, proposals and audit history.
 * Each request goes through a wrapper that records a response flag and schedules a timeout. It
 * then passes rate, bearer-token and method checks before its handler does any work. Work that
 * reads game state is handed to the plugin's main thread, and the result comes back to the HTTP
 * pool, where the reply is written. The two per-exchange maps let at most one writer, or the
 * timeout, finish each exchange. The volatile settings reference lets updateSettings change
 * switches and limits while requests are in flight.
 */
package site.zenrovel.mcai;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Supplier;

import site.zenrovel.mcai.libs.gson.Gson;
import site.zenrovel.mcai.libs.gson.JsonElement;
import site.zenrovel.mcai.libs.gson.JsonObject;
import site.zenrovel.mcai.libs.gson.JsonParser;

/**
 * Owns the listener, both thread pools and the per-request bookkeeping. Closing it stops the
 * listener, finishes every exchange still pending and shuts both pools down.
 */
final class BridgeServer implements AutoCloseable {
    private final MCAIPlugin plugin;
    private final Gson gson = new Gson();
    private final String token;
    private final RateLimiter rateLimiter;
    /**
     * Serves incoming exchanges and also runs every async completion that writes a reply, so
     * replies are never written on the game's main thread.
     */
    private final ExecutorService executor;
    private final ScheduledExecutorService timeoutExecutor;
    private final HttpServer server;
    /**
     * Holds one flag per live exchange. Once the exchange is finished or timed out, the entry is
     * gone, so the send methods find null and write nothing.
     */
    private final Map<HttpExchange, AtomicBoolean> responseStates = new ConcurrentHashMap<>();
    /**
     * An exchange's entry here means it is still open. Whichever of finishResponse or
     * timeoutRequest removes the entry first is the one that ends the exchange.
     */
    private final Map<HttpExchange, ScheduledFuture<?>> requestTimeouts = new ConcurrentHashMap<>();
    /**
     * Volatile so that a swap made by updateSettings on another thread is seen by handler and
     * completion threads without locking.
     */
    private volatile PluginSettings settings;

    BridgeServer(MCAIPlugin plugin, PluginSettings settings, String token) throws IOException {
        this.plugin = plugin;
        this.settings = settings;
        this.token = token;
        // Starts the per-address limiter at the configured per-minute count; updateSettings can
        // change that count later.
        this.rateLimiter = new RateLimiter(settings.requestsPerMinute);
        // Four fixed threads with a 32-slot queue. AbortPolicy rejects any task beyond those 36
        // with a RejectedExecutionException instead of blocking the caller.
        this.executor = new ThreadPoolExecutor(
                4,
                4,
                0L,
                TimeUnit.MILLISECONDS,
                new ArrayBlockingQueue<>(32),
                new NamedThreadFactory("mcai-http"),
                new ThreadPoolExecutor.AbortPolicy()
        );
        // A single thread is enough here, because its tasks only close exchanges that have waited
        // too long.
        this.timeoutExecutor = Executors.newScheduledThreadPool(1, new NamedThreadFactory("mcai-http-timeout"));
        // A backlog of 0 tells HttpServer to use the system default. Binding here throws
        // IOException out of the constructor if the host or port is unusable.
        this.server = HttpServer.create(new InetSocketAddress(settings.bridgeHost, settings.bridgePort), 0);
        // Request handling runs on the bounded pool instead of the HttpServer's default dispatch
        // thread.
        this.server.setExecutor(executor);

        registerContext("/health", this::handleHealth);
        registerContext("/v1/status", this::handleStatus);
        registerContext("/v1/players", this::handlePlayers);
        registerContext("/v1/capabilities", this::handleCapabilities);
        registerContext("/v1/ask", this::handleAsk);
        registerContext("/v1/command", this::handleCommand);
        registerContext("/v1/logs", this::handleLogs);
        registerContext("/v1/files", this::handleFiles);
        registerContext("/v1/file", this::handleFile);
        registerContext("/v1/directory", this::handleDirectory);
        registerContext("/v1/proposals", this::handleProposals);
        registerContext("/v1/history", this::handleHistory);

        // The server starts only after every context is registered, so no request can arrive at a
        // path that has no handler yet.
        server.start();
    }

    /**
     * Swaps the whole settings object at once and pushes the new per-minute count into the
     * existing limiter, which keeps the limiter's per-address history.
     */
    void updateSettings(PluginSettings settings) {
        this.settings = settings;
        rateLimiter.updateLimit(settings.requestsPerMinute);
    }

    private void registerContext(String path, HttpHandler handler) {
        // Wraps every handler so each exchange gets its flag and timeout before any handler code
        // runs. Handlers that reply later, from a future, depend on this state still being
        // present.
        server.createContext(path, exchange -> {
            AtomicBoolean responseStarted = new AtomicBoolean();
            responseStates.put(exchange, responseStarted);
            // The timeout is read from the settings current at request start and forced to at
            // least one second. For example, a configured 0 or a negative value becomes 1 second.
            ScheduledFuture<?> timeout = timeoutExecutor.schedule(
                    () -> timeoutRequest(exchange, responseStarted),
                    Math.max(1, settings.bridgeTimeoutSeconds),
                    TimeUnit.SECONDS);
            requestTimeouts.put(exchange, timeout);
            try {
                // A handler returning does not mean the reply is sent; async handlers reply later
                // through sendJson, sendBytes or sendError.
                handler.handle(exchange);
            } catch (IOException exception) {
                // A stray IOException from a handler becomes a 400 and any RuntimeException a 500.
                // If a reply was already started, sendError writes nothing.
                sendError(exchange, 400, safeErrorMessage(exception));
            } catch (RuntimeException exception) {
                sendError(exchange, 500, safeErrorMessage(exception));
            }
        });
    }

    private void timeoutRequest(HttpExchange exchange, AtomicBoolean responseStarted) {
        // A null here means finishResponse already claimed the exchange, so the timeout must leave
        // it alone.
        if (requestTimeouts.remove(exchange) == null) {
            return;
        }
        // Marks the flag as used so that a sender still holding this flag cannot start writing on
        // a closed exchange.
        responseStarted.set(true);
        responseStates.remove(exchange);
        // Closes without sending a status. The client sees the connection end instead of receiving
        // a JSON error.
        exchange.close();
    }

    private void finishResponse(HttpExchange exchange) {
        // Cancels the pending timeout without interrupting it, so a timeout task that is already
        // running finds the entry gone and returns.
        ScheduledFuture<?> timeout = requestTimeouts.remove(exchange);
        if (timeout != null) {
            timeout.cancel(false);
        }
        // Removing both entries before closing leaves no trace of the exchange. Late sends then
        // find null and return.
        responseStates.remove(exchange);
        exchange.close();
    }

    /**
     * Skips the rate and token checks so that a probe can confirm the service and protocol number
     * without credentials.
     */
    private void handleHealth(HttpExchange exchange) throws IOException {
        if (!requireGet(exchange)) {
            return;
        }
        Map<String, Object> response = new LinkedHashMap<>();
        response.put("ok", true);
        response.put("service", "MCAI");
        response.put("protocol", 2);
        sendJson(exchange, 200, response);
    }

    private void handleStatus(HttpExchange exchange) throws IOException {
        // The rate check runs first, so requests without a valid token still count against the
        // sender's address. A flooding client gets 429 before any 401 or 403.
        if (!requireRate(exchange) || !requireAuthorized(exchange) || !requireGet(exchange)) {
            return;
        }
        // Status data is gathered on the main thread because it reads server state. The settings
        // fields are read there too, from the same volatile reference.
        onMainThread(exchange, () -> {
            Map<String, Object> response = new LinkedHashMap<>();
            response.put("ok", true);
            response.put("server", plugin.serverStatusData());
            response.put("aiEnabled", settings.aiEnabled);
            response.put("model", settings.aiModel);
            response.put("remote", remoteCapabilities());
            response.put("policy", plugin.actionPolicy().policyDescription());
            return response;
        });
    }

    private void handlePlayers(HttpExchange exchange) throws IOException {
        if (!requireRate(exchange) || !requireAuthorized(exchange) || !requireGet(exchange)) {
            return;
        }
        onMainThread(exchange, () -> {
            Map<String, Object> response = new LinkedHashMap<>();
            response.put("ok", true);
            response.putAll(plugin.playerStatusData());
            return response;
        });
    }

    private void handleCapabilities(HttpExchange exchange) throws IOException {
        if (!requireRate(exchange) || !requireAuthorized(exchange) || !requireGet(exchange)) {
            return;
        }
        // Built directly on the HTTP thread, because it reads only settings and the file service
        // root, not game state.
        Map<String, Object> response = new LinkedHashMap<>();
        response.put("ok", true);
        // A file action is reported as enabled only when remote access, remote files and the
        // specific read, write or delete switch are all on. This matches the checks in
        // requireFileAccess.
        response.put("actions", List.of(
                Map.of("type", "server_status", "mutating", false),
                Map.of("type", "list_players", "mutating", false),
                Map.of("type", "broadcast", "mutating", true, "enabled", settings.allowBroadcast),
                Map.of("type", "tell", "mutating", true, "enabled", settings.allowTell),
                Map.of("type", "kick", "mutating", true, "enabled", settings.allowKick),
                Map.of("type", "console_command", "mutating", true, "enabled", settings.allowConsoleCommands),
                Map.of("type", "read_file", "mutating", false, "enabled", fileActionsEnabled() && settings.allowFileRead),
                Map.of("type", "list_directory", "mutating", false, "enabled", fileActionsEnabled() && settings.allowFileRead),
                Map.of("type", "write_file", "mutating", true, "enabled", fileActionsEnabled() && settings.allowFileWrite),
                Map.of("type", "delete_path", "mutating", true, "enabled", fileActionsEnabled() && settings.allowFileDelete),
                Map.of("type", "read_log", "mutating", false, "enabled", fileActionsEnabled() && settings.allowFileRead)
        ));
        response.put("remote", remoteCapabilities());
        response.put("limits", Map.of(
                "maxMessageLength", settings.maxMessageLength,
                "maxConsoleCommandLength", settings.maxConsoleCommandLength,
                "maxFileBytes", settings.maxFileBytes,
                "maxLogLines", settings.maxLogLines,
                "autoApprove", settings.autoApprove
        ));
        sendJson(exchange, 200, response);
    }

    private void handleAsk(HttpExchange exchange) throws IOException {
        if (!requireRate(exchange) || !requireAuthorized(exchange) || !requirePost(exchange)) {
            return;
        }
        JsonObject request;
        try {
            request = readJsonObject(exchange);
        } catch (HttpError error) {
            sendError(exchange, error.statusCode, error.getMessage());
            return;
        }
        // The actor defaults to "cli" and is cut to 64 characters. A prompt longer than 4000
        // characters is truncated instead of rejected.
        String actor = stringValue(request, "actor", "cli", 64);
        String prompt = stringValue(request, "request", "", 4000);
        if (prompt.isBlank()) {
            sendError(exchange, 400, "Field 'request' is required.");
            return;
        }
        // The service can be absent, for example during shutdown, so it is read fresh for each
        // request and checked for null.
        AiService service = plugin.aiService();
        if (service == null) {
            sendError(exchange, 503, "AI service is not available.");
            return;
        }
        // The reply is written on the HTTP pool after the AI future completes. A failed future
        // maps to 502, because the error came from the upstream call and not from this request.
        service.ask(actor, prompt).whenCompleteAsync((result, error) -> {
            if (error != null) {
                sendError(exchange, 502, safeErrorMessage(error));
                return;
            }
            Map<String, Object> response = new LinkedHashMap<>();
            response.put("ok", true);
            response.put("reply", result.reply);
            response.put("rejected", result.rejected);
            List<Map<String, Object>> proposals = new ArrayList<>();
            for (ActionProposal proposal : result.proposals) {
                proposals.add(proposal.asMap());
            }
            response.put("proposals", proposals);
            sendJson(exchange, 200, response);
        }, executor);
    }

    private void handleCommand(HttpExchange exchange) throws IOException {
        if (!requireRate(exchange) || !requireAuthorized(exchange) || !requirePost(exchange)) {
            return;
        }
        // Both switches must be on; turning off either remote access as a whole or direct commands
        // alone blocks this endpoint.
        if (!settings.remoteEnabled || !settings.directCommandsEnabled) {
            sendError(exchange, 403, "Direct console commands are disabled.");
            return;
        }
        JsonObject request;
        try {
            request = readJsonObject(exchange);
        } catch (HttpError error) {
            sendError(exchange, error.statusCode, error.getMessage());
            return;
        }
        // Reads one character past the limit. stringValue truncates, so this extra character is
        // what lets an over-long command be detected. For example, with a limit of 256, a
        // 300-character command comes back as 257 characters and fails the check below with 413.
        String command = stringValue(request, "command", "", settings.maxConsoleCommandLength + 1);
        String actor = stringValue(request, "actor", "cli", 64);
        if (command.isBlank()) {
            sendError(exchange, 400, "Field 'command' is required.");
            return;
        }
        if (command.length() > settings.maxConsoleCommandLength) {
            sendError(exchange, 413, "Command is too long.");
            return;
        }
        // Strips any number of leading slashes, trimming after each one. For example, "  //say hi"
        // becomes "say hi" and "/ /list" becomes "list".
        String normalized = command.trim();
        while (normalized.startsWith("/")) {
            normalized = normalized.substring(1).trim();
        }
        // A command made only of slashes ends up blank here and is rejected, as is any command
        // that contains a NUL character.
        if (normalized.isBlank() || normalized.indexOf('\0') >= 0) {
            sendError(exchange, 400, "Command is invalid.");
            return;
        }
        // The policy sees the normalized text, so slash variants of a command cannot get past it.
        ActionPolicy.Validation validation = plugin.actionPolicy().validate(
                ActionPolicy.CONSOLE_COMMAND,
                Map.of("command", normalized)
        );
        if (!validation.valid()) {
            sendError(exchange, 403, validation.error());
            return;
        }

        // A copy into an effectively final local so the main-thread lambda can capture it.
        String normalizedCommand = normalized;
        CompletableFuture<Boolean> dispatchedFuture = new CompletableFuture<>();
        // Runs the dispatch on the main thread and carries its boolean result, or any throwable,
        // back through the future.
        boolean scheduled = plugin.runOnMainThread(() -> {
            try {
                dispatchedFuture.complete(plugin.dispatchConsoleCommand(normalizedCommand));
            } catch (Throwable throwable) {
                dispatchedFuture.completeExceptionally(throwable);
            }
        });
        // When the main thread will not accept the task, no dispatch happened and the request
        // fails at once with 503.
        if (!scheduled) {
            sendError(exchange, 503, "MCAI server is shutting down.");
            return;
        }
        dispatchedFuture.whenCompleteAsync((dispatched, error) -> {
            if (error != null) {
                sendError(exchange, 500, safeErrorMessage(error));
                return;
            }

            // The audit entry records the actor and only the length of the command, not its text.
            if (plugin.audit() != null) {
                plugin.audit().event("command", actor + " requested a console command (" + normalizedCommand.length() + " characters)");
            }
            Map<String, Object> response = new LinkedHashMap<>();
            response.put("ok", dispatched);
            response.put("dispatched", dispatched);
            response.put("command", normalizedCommand);
            response.put("actor", actor);
            // A dispatch that returns false is reported with status 422 and ok=false; the command
            // is still echoed back.
            sendJson(exchange, dispatched ? 200 : 422, response);
        }, executor);
    }

    private void handleLogs(HttpExchange exchange) throws IOException {
        if (!requireRate(exchange) || !requireAuthorized(exchange) || !requireGet(exchange)) {
            return;
        }
        if (!requireFileAccess(exchange, "read")) {
            return;
        }
        // Defaults to 200 lines when the parameter is absent or not a number. A given value is
        // clamped into 1 to maxLogLines.
        int lines = queryInt(exchange, "lines", 200, 1, settings.maxLogLines);
        try {
            sendJson(exchange, 200, plugin.fileService().readLog(lines));
        } catch (FileService.FileAccessException exception) {
            sendError(exchange, exception.statusCode, exception.getMessage());
        }
    }

    private void handleFiles(HttpExchange exchange) throws IOException {
        if (!requireRate(exchange) || !requireAuthorized(exchange) || !requireGet(exchange)) {
            return;
        }
        if (!requireFileAccess(exchange, "read")) {
            return;
        }
        // Lists the service's base directory, ".", when no path is given. The file service decides
        // how the path is resolved.
        String requestedPath = queryValue(exchange, "path", ".");
        try {
            sendJson(exchange, 200, plugin.fileService().listDirectory(requestedPath));
        } catch (FileService.FileAccessException exception) {
            sendError(exchange, exception.statusCode, exception.getMessage());
        }
    }

    private void handleFile(HttpExchange exchange) throws IOException {
        if (!requireRate(exchange) || !requireAuthorized(exchange)) {
            return;
        }
        // The HTTP method selects both the permission to check and the action to run. Any other
        // method gets 405 before the file switches are looked at.
        String method = exchange.getRequestMethod().toUpperCase(Locale.ROOT);
        String access = switch (method) {
            case "GET" -> "read";
            case "PUT" -> "write";
            case "DELETE" -> "delete";
            default -> "";
        };
        if (access.isEmpty()) {
            sendError(exchange, 405, "GET, PUT, or DELETE is required.");
            return;
        }
        if (!requireFileAccess(exchange, access)) {
            return;
        }
        // Unlike the directory listing, this endpoint has no default path; a missing or
        // undecodable path parameter gives 400.
        String requestedPath = queryValue(exchange, "path", null);
        if (requestedPath == null) {
            sendError(exchange, 400, "Query parameter 'path' is required.");
            return;
        }
        try {
            switch (method) {
                case "GET" -> {
                    // Sent as a binary attachment, whatever the file contains.
                    byte[] bytes = plugin.fileService().readBytes(requestedPath);
                    sendBytes(exchange, 200, bytes, "application/octet-stream");
                }
                case "PUT" -> {
                    // The raw body is the file content, capped at maxFileBytes. A larger upload
                    // raises HttpError 413 before anything is written.
                    byte[] bytes = readBody(exchange, settings.maxFileBytes);
                    sendJson(exchange, 200, plugin.fileService().writeBytes(requestedPath, bytes));
                }
                case "DELETE" -> {
                    // Recursive deletion is off unless the query says true or 1.
                    boolean recursive = queryBoolean(exchange, "recursive", false);
                    sendJson(exchange, 200, plugin.fileService().delete(requestedPath, recursive));
                }
                default -> sendError(exchange, 405, "GET, PUT, or DELETE is required.");
            }
        } catch (HttpError error) {
            sendError(exchange, error.statusCode, error.getMessage());
        } catch (FileService.FileAccessException exception) {
            sendError(exchange, exception.statusCode, exception.getMessage());
        }
    }

    private void handleDirectory(HttpExchange exchange) throws IOException {
        if (!requireRate(exchange) || !requireAuthorized(exchange) || !requirePost(exchange)) {
            return;
        }
        if (!requireFileAccess(exchange, "write")) {
            return;
        }
        JsonObject body;
        try {
            body = readJsonObject(exchange);
        } catch (HttpError error) {
            sendError(exchange, error.statusCode, error.getMessage());
            return;
        }
        // The path comes from the JSON body, cut to 4096 characters after control characters are
        // replaced and the value is trimmed.
        String requestedPath = stringValue(body, "path", "", 4096);
        if (requestedPath.isBlank()) {
            sendError(exchange, 400, "Field 'path' is required.");
            return;
        }
        try {
            sendJson(exchange, 200, plugin.fileService().createDirectory(requestedPath));
        } catch (FileService.FileAccessException exception) {
            sendError(exchange, exception.statusCode, exception.getMessage());
        }
    }

    private void handleProposals(HttpExchange exchange) throws IOException {
        if (!requireRate(exchange) || !requireAuthorized(exchange)) {
            return;
        }
        // HttpServer routes by prefix, so this handler gets every path that starts with
        // /v1/proposals and has to parse the rest itself.
        String path = exchange.getRequestURI().getPath();
        // The bare collection path lists proposals. pending=true filters the list, and limit
        // defaults to 50 and is clamped to 1 to 200.
        if (path.equals("/v1/proposals")) {
            if (!requireGet(exchange)) {
                return;
            }
            boolean pending = queryBoolean(exchange, "pending", false);
            int limit = queryInt(exchange, "limit", 50, 1, 200);
            sendJson(exchange, 200, plugin.proposals().asListResponse(pending, limit));
            return;
        }
        // Catches prefix matches such as /v1/proposalsX, which reach this handler but are not
        // proposal paths.
        if (!path.startsWith("/v1/proposals/")) {
            sendError(exchange, 404, "Unknown endpoint.");
            return;
        }
        // Splits an optional trailing operation from the id. For example,
        // "/v1/proposals/p1/approve" gives the operation "approve" and the id "p1", and
        // "/v1/proposals/p1" gives no operation and the id "p1".
        String remainder = path.substring("/v1/proposals/".length());
        String operation = "";
        String encodedId = remainder;
        if (remainder.endsWith("/approve")) {
            operation = "approve";
            encodedId = remainder.substring(0, remainder.length() - "/approve".length());
        } else if (remainder.endsWith("/reject")) {
            operation = "reject";
            encodedId = remainder.substring(0, remainder.length() - "/reject".length());
        }
        // Any extra segment leaves a slash in the id. For example, "p1/x" is not a known
        // operation, so it is treated as an unknown endpoint.
        if (encodedId.isBlank() || encodedId.contains("/")) {
            sendError(exchange, 404, "Unknown endpoint.");
            return;
        }
        String id;
        try {
            // URLDecoder also turns "+" into a space and throws IllegalArgumentException on bad
            // percent escapes, which is mapped to 400 here.
            id = URLDecoder.decode(encodedId, StandardCharsets.UTF_8);
        } catch (IllegalArgumentException exception) {
            sendError(exchange, 400, "Invalid proposal id.");
            return;
        }
        ActionProposal proposal = plugin.proposals().get(id);
        if (proposal == null) {
            sendError(exchange, 404, "Proposal not found.");
            return;
        }
        // A proposal path with no operation is a read and needs GET. Approve and reject need POST
        // with a JSON body.
        if (operation.isEmpty()) {
            if (!requireGet(exchange)) {
                return;
            }
            sendJson(exchange, 200, Map.of("ok", true, "proposal", proposal.asMap()));
            return;
        }
        if (!requirePost(exchange)) {
            return;
        }
        JsonObject body;
        try {
            body = readJsonObject(exchange);
        } catch (HttpError error) {
            sendError(exchange, error.statusCode, error.getMessage());
            return;
        }
        String actor = stringValue(body, "actor", "cli", 64);
        // Approval checks that the executor is present, because it can be gone during shutdown.
        // The result arrives asynchronously and is reported with 200 on success or 422 on failure.
        if ("approve".equals(operation)) {
            ActionExecutor actionExecutor = plugin.actionExecutor();
            if (actionExecutor == null) {
                sendError(exchange, 503, "MCAI action executor is shutting down.");
                return;
            }
            actionExecutor.execute(proposal, actor).whenCompleteAsync((result, error) -> {
                if (error != null) {
                    sendError(exchange, 500, safeErrorMessage(error));
                    return;
                }
                Map<String, Object> response = new LinkedHashMap<>();
                response.put("ok", result.success);
                response.put("execution", result.asMap());
                response.put("proposal", proposal.asMap());
                sendJson(exchange, result.success ? 200 : 422, response);
            }, executor);
            return;
        }
        // Rejection runs synchronously on the HTTP thread. The reason defaults to a fixed text and
        // is capped at 400 characters.
        String reason = stringValue(body, "reason", "Rejected by operator", 400);
        // Returns false when the proposal has already left the pending state. That case is
        // reported as 409 and is not audited.
        boolean rejected = proposal.reject(actor, reason);
        if (rejected && plugin.audit() != null) {
            plugin.audit().action(proposal, actor, "rejected", reason);
        }
        Map<String, Object> response = new LinkedHashMap<>();
        response.put("ok", rejected);
        response.put("proposal", proposal.asMap());
        response.put("message", rejected ? "Proposal rejected." : "Proposal is no longer pending.");
        sendJson(exchange, rejected ? 200 : 409, response);
    }

    private void handleHistory(HttpExchange exchange) throws IOException {
        if (!requireRate(exchange) || !requireAuthorized(exchange) || !requireGet(exchange)) {
            return;
        }
        // Parsed before the audit log is checked. The default is 50, and a given value is clamped
        // to 1 to 500.
        int limit = queryInt(exchange, "limit", 50, 1, 500);
        AuditLog currentAudit = plugin.audit();
        // The audit log can be absent during shutdown, so it is read once into a local and checked
        // for null.
        if (currentAudit == null) {
            sendError(exchange, 503, "MCAI audit service is shutting down.");
            return;
        }
        sendJson(exchange, 200, Map.of("ok", true, "entries", currentAudit.recent(limit)));
    }

    private Map<String, Object> remoteCapabilities() {
        boolean filesEnabled = fileActionsEnabled();
        Map<String, Object> files = new LinkedHashMap<>();
        files.put("enabled", filesEnabled);
        // An empty string stands for the root when no file service exists, so the JSON field is
        // always present.
        files.put("root", plugin.fileService() == null ? "" : plugin.fileService().root().toString());
        files.put("allowAnyPath", settings.allowAnyPath);
        files.put("read", filesEnabled && settings.allowFileRead);
        files.put("write", filesEnabled && settings.allowFileWrite);
        files.put("delete", filesEnabled && settings.allowFileDelete);
        files.put("maxBytes", settings.maxFileBytes);

        Map<String, Object> remote = new LinkedHashMap<>();
        remote.put("enabled", settings.remoteEnabled);
        remote.put("directCommands", settings.remoteEnabled && settings.directCommandsEnabled);
        remote.put("files", files);
        remote.put("logFile", settings.remoteLogFile);
        return remote;
    }

    /**
     * The combined remote and files switch. The per-operation switches are applied on top of it
     * where needed.
     */
    private boolean fileActionsEnabled() {
        return settings.remoteEnabled && settings.remoteFilesEnabled;
    }

    private boolean requireFileAccess(HttpExchange exchange, String operation) throws IOException {
        // The global switches are checked first, so a disabled feature gives a different 403
        // message than a single operation that is turned off.
        if (!settings.remoteEnabled || !settings.remoteFilesEnabled) {
            sendError(exchange, 403, "Remote file access is disabled.");
            return false;
        }
        // An unknown operation name counts as not allowed.
        boolean allowed = switch (operation) {
            case "read" -> settings.allowFileRead;
            case "write" -> settings.allowFileWrite;
            case "delete" -> settings.allowFileDelete;
            default -> false;
        };
        if (!allowed) {
            sendError(exchange, 403, "The requested file operation is disabled.");
            return false;
        }
        return true;
    }

    /**
     * Runs a supplier on the main thread and sends its map as a 200. Any failure, including a
     * refused schedule, becomes a 503 with the cleaned error message.
     */
    private void onMainThread(HttpExchange exchange, Supplier<Map<String, Object>> supplier) {
        CompletableFuture<Map<String, Object>> future = new CompletableFuture<>();
        boolean scheduled = plugin.runOnMainThread(() -> {
            try {
                future.complete(supplier.get());
            } catch (Throwable throwable) {
                future.completeExceptionally(throwable);
            }
        });
        // Fails the future directly when scheduling is refused, so the reply still goes out
        // through the same completion path.
        if (!scheduled) {
            future.completeExceptionally(new IllegalStateException("MCAI server is shutting down."));
        }
        // Completes on the HTTP pool so that writing the response never blocks the main thread.
        future.whenCompleteAsync((result, error) -> {
            if (error != null) {
                sendError(exchange, 503, safeErrorMessage(error));
                return;
            }
            sendJson(exchange, 200, result);
        }, executor);
    }

    /**
     * Compares the method without regard to case and sends 405 itself; callers just return when it
     * gives false.
     */
    private boolean requireGet(HttpExchange exchange) throws IOException {
        if (!"GET".equalsIgnoreCase(exchange.getRequestMethod())) {
            sendError(exchange, 405, "GET is required.");
            return false;
        }
        return true;
    }

    private boolean requirePost(HttpExchange exchange) throws IOException {
        if (!"POST".equalsIgnoreCase(exchange.getRequestMethod())) {
            sendError(exchange, 405, "POST is required.");
            return false;
        }
        return true;
    }

    /**
     * A missing header or one without the "Bearer " prefix gets 401; a header with the prefix but
     * the wrong token gets 403. Both responses carry a WWW-Authenticate: Bearer header.
     */
    private boolean requireAuthorized(HttpExchange exchange) throws IOException {
        String header = exchange.getRequestHeaders().getFirst("Authorization");
        // The prefix check ignores case, so "bearer abc" is accepted the same as "Bearer abc".
        if (header == null || !header.regionMatches(true, 0, "Bearer ", 0, 7)) {
            exchange.getResponseHeaders().set("WWW-Authenticate", "Bearer");
            sendError(exchange, 401, "Authorization required.");
            return false;
        }
        byte[] expected = token.getBytes(StandardCharsets.UTF_8);
        // Surrounding whitespace after the prefix is trimmed. For example, "Bearer  abc " yields
        // the token "abc".
        byte[] actual = header.substring(7).trim().getBytes(StandardCharsets.UTF_8);
        // MessageDigest.isEqual compares the byte arrays in a way whose running time does not
        // depend on where they first differ.
        if (!MessageDigest.isEqual(expected, actual)) {
            exchange.getResponseHeaders().set("WWW-Authenticate", "Bearer");
            sendError(exchange, 403, "Invalid bridge token.");
            return false;
        }
        return true;
    }

    /**
     * Sends 429 with a Retry-After of 60 seconds, which matches the limiter's per-minute window.
     */
    private boolean requireRate(HttpExchange exchange) throws IOException {
        if (allowRate(exchange)) {
            return true;
        }
        exchange.getResponseHeaders().set("Retry-After", "60");
        sendError(exchange, 429, "Rate limit exceeded.");
        return false;
    }

    private boolean allowRate(HttpExchange exchange) {
        // Requests are limited per source IP string. When no address is available, they all share
        // the single "unknown" bucket.
        String address = exchange.getRemoteAddress() == null || exchange.getRemoteAddress().getAddress() == null
                ? "unknown"
                : exchange.getRemoteAddress().getAddress().getHostAddress();
        return rateLimiter.allow(address, System.currentTimeMillis());
    }

    /**
     * Reads at most requestBodyLimit bytes and requires a non-empty JSON object at the top level.
     * Empty, non-object and unparseable bodies each give their own 400 message.
     */
    private JsonObject readJsonObject(HttpExchange exchange) throws IOException, HttpError {
        byte[] bytes = readBody(exchange, settings.requestBodyLimit);
        if (bytes.length == 0) {
            throw new HttpError(400, "JSON body is required.");
        }
        try {
            JsonElement parsed = JsonParser.parseString(new String(bytes, StandardCharsets.UTF_8));
            // HttpError is a checked exception, so this error passes through the RuntimeException
            // catch below and keeps its message.
            if (!parsed.isJsonObject()) {
                throw new HttpError(400, "JSON body must be an object.");
            }
            return parsed.getAsJsonObject();
        } catch (RuntimeException exception) {
            throw new HttpError(400, "Malformed JSON body.");
        }
    }

    /**
     * A limit of zero or less is treated as 1. The stream is closed afterwards whether or not the
     * limit is exceeded.
     */
    private byte[] readBody(HttpExchange exchange, int limit) throws IOException, HttpError {
        int safeLimit = Math.max(1, limit);
        try (InputStream input = exchange.getRequestBody()) {
            // Reading one byte past the limit is enough to detect an oversized body without
            // reading all of it. For example, with a limit of 1024, a 5000-byte body returns 1025
            // bytes and gives 413.
            byte[] bytes = input.readNBytes(safeLimit + 1);
            if (bytes.length > safeLimit) {
                throw new HttpError(413, "Request body is too large.");
            }
            return bytes;
        }
    }

    private void sendJson(HttpExchange exchange, int status, Object value) {
        AtomicBoolean responseStarted = responseStates.get(exchange);
        // Only the first caller that flips this flag from false to true writes a response; a later
        // sendJson or sendError for the same exchange, for example from a timed-out request whose
        // async work finishes late and finds no flag left, returns without writing.
        if (responseStarted == null || !responseStarted.compareAndSet(false, true)) {
            return;
        }
        try {
            // The body is serialized before the headers are sent so that the exact Content-Length
            // can be given.
            byte[] bytes = gson.toJson(value).getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
            exchange.getResponseHeaders().set("Cache-Control", "no-store");
            exchange.sendResponseHeaders(status, bytes.length);
            try (OutputStream output = exchange.getResponseBody()) {
                output.write(bytes);
            }
        } catch (IOException ignored) {
            // Nothing more can be sent once the connection has failed.
        } finally {
            // Runs even if the write fails, so the timeout is cancelled, the maps are cleared and
            // the exchange is closed in every case.
            finishResponse(exchange);
        }
    }

    /**
     * Follows the same claim-once rule as sendJson, but sends raw bytes marked as a download so
     * that clients save the content instead of displaying it.
     */
    private void sendBytes(HttpExchange exchange, int status, byte[] bytes, String contentType) {
        AtomicBoolean responseStarted = responseStates.get(exchange);
        if (responseStarted == null || !responseStarted.compareAndSet(false, true)) {
            return;
        }
        try {
            exchange.getResponseHeaders().set("Content-Type", contentType);
            exchange.getResponseHeaders().set("Content-Disposition", "attachment");
            exchange.getResponseHeaders().set("Cache-Control", "no-store");
            exchange.sendResponseHeaders(status, bytes.length);
            try (OutputStream output = exchange.getResponseBody()) {
                output.write(bytes);
            }
        } catch (IOException ignored) {
            // Nothing more can be sent once the connection has failed.
        } finally {
            finishResponse(exchange);
        }
    }

    /**
     * Wraps the message as {"ok": false, "error": ...}. A null or blank message becomes "Request
     * failed.", and the text is cleaned before sending.
     */
    private void sendError(HttpExchange exchange, int status, String message) {
        sendJson(exchange, status, Map.of("ok", false, "error", safeErrorMessage(message)));
    }

    /**
     * Returns the fallback for a missing or null key, and also for an object or array value.
     * Otherwise it gives the trimmed, length-capped string form of the primitive.
     */
    private static String stringValue(JsonObject object, String key, String fallback, int maxLength) {
        if (object == null || !object.has(key) || object.get(key).isJsonNull() || !object.get(key).isJsonPrimitive()) {
            return fallback;
        }
        try {
            // CR, LF and tab are each replaced by a space before trimming. For example, "  a\nb\t"
            // becomes "a b".
            String value = object.get(key).getAsString().replaceAll("[\\r\\n\\t]", " ").trim();
            // Truncation happens after cleaning, so the cap applies to the text the caller
            // actually receives.
            return value.length() > maxLength ? value.substring(0, maxLength) : value;
        } catch (RuntimeException ignored) {
            return fallback;
        }
    }

    /**
     * Scans the raw query and returns the first pair whose raw name equals the key. Only the value
     * is URL-decoded, and a value with bad escapes gives the fallback.
     */
    private static String queryValue(HttpExchange exchange, String key, String fallback) {
        String query = exchange.getRequestURI().getRawQuery();
        if (query == null) {
            return fallback;
        }
        // A parameter written without "=" has no value and is skipped. For example, in
        // "?pending&limit=5", "pending" is never matched.
        for (String part : query.split("&")) {
            String[] pair = part.split("=", 2);
            if (pair.length == 2 && pair[0].equals(key)) {
                try {
                    return URLDecoder.decode(pair[1], StandardCharsets.UTF_8);
                } catch (IllegalArgumentException ignored) {
                    return fallback;
                }
            }
        }
        return fallback;
    }

    /**
     * Accepts true and false in any case, along with 1 and 0. Anything else, including an empty
     * value, gives the fallback.
     */
    private static boolean queryBoolean(HttpExchange exchange, String key, boolean fallback) {
        String value = queryValue(exchange, key, null);
        if (value == null) {
            return fallback;
        }
        if (value.equalsIgnoreCase("true") || value.equals("1")) {
            return true;
        }
        if (value.equalsIgnoreCase("false") || value.equals("0")) {
            return false;
        }
        return fallback;
    }

    /**
     * A parsed value is clamped into [minimum, maximum]. For example, limit=9999 with a maximum of
     * 200 gives 200, and limit=0 gives 1. A value that is not a number, or that overflows int,
     * gives the fallback without clamping.
     */
    private static int queryInt(HttpExchange exchange, String key, int fallback, int minimum, int maximum) {
        String value = queryValue(exchange, key, null);
        if (value == null) {
            return fallback;
        }
        try {
            return Math.max(minimum, Math.min(maximum, Integer.parseInt(value)));
        } catch (NumberFormatException ignored) {
            return fallback;
        }
    }

    /**
     * Uses the exception's simple class name when it has no message. Line breaks are replaced with
     * spaces and the result is capped at 600 characters so it fits on one line of the JSON error.
     */
    private static String safeErrorMessage(Throwable error) {
        String message = error.getMessage();
        if (message == null || message.isBlank()) {
            message = error.getClass().getSimpleName();
        }
        message = message.replaceAll("[\\r\\n]", " ");
        return message.length() > 600 ? message.substring(0, 600) : message;
    }

    /**
     * The string form of the same cleaning, used by sendError on every message before it is sent.
     */
    private static String safeErrorMessage(String message) {
        if (message == null || message.isBlank()) {
            return "Request failed.";
        }
        String clean = message.replaceAll("[\\r\\n]", " ");
        return clean.length() > 600 ? clean.substring(0, 600) : clean;
    }

    /**
     * The listener stops first so no new exchanges arrive. Exchanges still waiting are then closed
     * without a reply, and both pools are stopped with interruption.
     */
    @Override
    public void close() {
        server.stop(0);
        // The keys are copied to an array first, because finishResponse removes entries from this
        // map during the loop.
        for (HttpExchange exchange : requestTimeouts.keySet().toArray(new HttpExchange[0])) {
            finishResponse(exchange);
        }
        timeoutExecutor.shutdownNow();
        executor.shutdownNow();
    }

    /**
     * Numbers threads from 1 within each prefix, for example mcai-http-1, so the two pools can be
     * told apart in thread dumps.
     */
    private static final class NamedThreadFactory implements ThreadFactory {
        private final String prefix;
        private final AtomicInteger counter = new AtomicInteger();

        private NamedThreadFactory(String prefix) {
            this.prefix = prefix;
        }

        @Override
        public Thread newThread(Runnable runnable) {
            Thread thread = new Thread(runnable, prefix + "-" + counter.incrementAndGet());
            // Daemon threads do not keep the JVM running if close is never called.
            thread.setDaemon(true);
            return thread;
        }
    }

    /**
     * A checked exception that carries the HTTP status to send, so body reading and parsing can
     * report 400 and 413 failures to their callers.
     */
    private static final class HttpError extends Exception {
        private final int statusCode;

        private HttpError(int statusCode, String message) {
            super(message);
            this.statusCode = statusCode;
        }
    }
}
