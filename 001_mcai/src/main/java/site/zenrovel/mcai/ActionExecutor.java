/*
 * Runs action proposals against the Bukkit server and the plugin's file service, after checking
 * them against the current ActionPolicy. execute validates a proposal and moves it to running. It
 * then hands a task to a two-thread file pool for file and log actions, or to the plugin's
 * main-thread runner for every other type. The task checks the closed flag and the policy again,
 * dispatches on the action type, marks the proposal executed or failed, writes an audit entry and
 * completes the future that execute returned. Once a proposal is running, the failure paths shown
 * here (a full queue, a refused hand-off, a shutdown or a thrown exception) mark it failed and
 * complete the future with a failure result.
 */
package site.zenrovel.mcai;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;
import org.bukkit.generator.WorldInfo;

/**
 * Holds the file-action thread pool, so close() has to run to stop its threads and to end
 * proposals still waiting in its queue.
 */
final class ActionExecutor implements AutoCloseable {
    private final MCAIPlugin plugin;
    /**
     * Volatile because setPolicy can swap it while tasks on the file threads or the main thread
     * read it.
     */
    private volatile ActionPolicy policy;
    private final AuditLog audit;
    private final ExecutorService fileExecutor;
    /**
     * Set by close() and read by each task before it does any work, so tasks drained from the
     * queue fail instead of running.
     */
    private volatile boolean closed;

    ActionExecutor(MCAIPlugin plugin, ActionPolicy policy, AuditLog audit) {
        this.plugin = plugin;
        this.policy = policy;
        this.audit = audit;
        // Two fixed threads and at most 16 queued tasks. With both threads busy and the queue
        // full, the AbortPolicy throws RejectedExecutionException, so a 19th concurrent file
        // action fails at once instead of blocking the caller.
        this.fileExecutor = new ThreadPoolExecutor(
                2,
                2,
                0L,
                TimeUnit.MILLISECONDS,
                new ArrayBlockingQueue<>(16),
                new NamedThreadFactory("mcai-file"),
                new ThreadPoolExecutor.AbortPolicy());
    }

    void setPolicy(ActionPolicy policy) {
        this.policy = policy;
    }

    /**
     * Returns a future that is already complete when validation fails, when the proposal is not
     * pending, or when the task cannot be handed off; otherwise the task completes it later on
     * another thread.
     */
    CompletableFuture<ExecutionResult> execute(ActionProposal proposal, String approver) {
        // Reads the volatile field once so that the whole check uses one policy, even if setPolicy
        // runs meanwhile.
        ActionPolicy currentPolicy = this.policy;
        ActionPolicy.Validation validation =
                currentPolicy.validate(proposal.type(), proposal.arguments());
        if (!validation.valid()) {
            String error = validation.error();
            // Pending proposals can still be made terminal. An already terminal proposal must never
            // overwrite its original result, but we still return an accurate failure to the caller.
            if (ActionProposal.PENDING.equals(proposal.status())) {
                proposal.markFailed(error);
                record(proposal, approver, "rejected", error);
            }
            return CompletableFuture.completedFuture(ExecutionResult.failure(error));
        }
        // Only a proposal that transitionToRunning accepts is scheduled; when it refuses, the
        // proposal is left untouched and the caller gets a not-pending failure.
        if (!proposal.transitionToRunning(approver)) {
            return CompletableFuture.completedFuture(
                    ExecutionResult.failure("Proposal is not pending."));
        }

        CompletableFuture<ExecutionResult> future = new CompletableFuture<>();
        Runnable task = () -> executeTask(proposal, approver, future);
        // File and log actions run on the bounded pool; every other type goes through
        // plugin.runOnMainThread, which is where its Bukkit calls in executeValidated are made.
        if (isFileAction(proposal.type())) {
            try {
                fileExecutor.execute(task);
            } catch (RejectedExecutionException exception) {
                String error = "MCAI file-action queue is full.";
                proposal.markFailed(error);
                record(proposal, approver, "failed", error);
                future.complete(ExecutionResult.failure(error));
            }
        } else if (!plugin.runOnMainThread(task)) {
            String error = "MCAI action executor is shutting down.";
            proposal.markFailed(error);
            record(proposal, approver, "failed", error);
            future.complete(ExecutionResult.failure(error));
        }
        return future;
    }

    /**
     * Runs on a file thread, through runOnMainThread, or from close() for tasks drained from the
     * queue; each exit path completes the future.
     */
    private void executeTask(ActionProposal proposal, String approver,
                             CompletableFuture<ExecutionResult> future) {
        try {
            // Throwing here sends the task into the catch block, which fails the proposal with the
            // shutdown message.
            if (closed) {
                throw new IllegalStateException("MCAI action executor is shutting down.");
            }
            // Re-validate at the last possible moment because the active policy can change
            // while a proposal waits in the queue.
            ActionPolicy.Validation executionValidation =
                    policy.validate(proposal.type(), proposal.arguments());
            if (!executionValidation.valid()) {
                String error = executionValidation.error();
                proposal.markFailed(error);
                record(proposal, approver, "rejected", error);
                future.complete(ExecutionResult.failure(error));
                return;
            }
            ExecutionResult result = executeValidated(proposal);
            // A failure result from a handler, such as an offline player, is audited as failed;
            // only policy refusals are recorded as rejected.
            if (result.success) {
                proposal.markExecuted(result.message, result.data);
            } else {
                proposal.markFailed(result.message);
            }
            record(proposal, approver, result.success ? "executed" : "failed", result.message);
            future.complete(result);
        } catch (Throwable throwable) {
            // An uncaught executor exception would otherwise leave the future pending forever. Do
            // not rethrow into the scheduler because that would discard our terminal result.
            String error = safeError(throwable);
            proposal.markFailed(error);
            record(proposal, approver, "failed", error);
            future.complete(ExecutionResult.failure(error));
        }
    }

    /**
     * Dispatches on the proposal's own type string and arguments, not on the copies returned by
     * validation; a type with no matching case gets an unsupported failure.
     */
    private ExecutionResult executeValidated(ActionProposal proposal) {
        String type = proposal.type();
        Map<String, String> args = proposal.arguments();
        return switch (type) {
            case ActionPolicy.SERVER_STATUS ->
                    ExecutionResult.success("Server status collected.", statusData());
            case ActionPolicy.LIST_PLAYERS ->
                    ExecutionResult.success("Online players collected.", playerData());
            case ActionPolicy.BROADCAST -> {
                // The count is taken after broadcasting, so it is the number of players online at
                // that moment, not a count of confirmed recipients.
                String message = safeText(args.get("message"));
                Bukkit.broadcastMessage(message);
                int count = Bukkit.getOnlinePlayers().size();
                yield ExecutionResult.success("Broadcast sent to " + count + " online player(s).",
                        Map.of("players", count));
            }
            case ActionPolicy.TELL -> {
                // getPlayerExact gives null when no online player has that name, and that case
                // becomes a failure result instead of an exception.
                Player targetByName = Bukkit.getPlayerExact(args.get("player"));
                if (targetByName == null || !targetByName.isOnline()) {
                    yield ExecutionResult.failure("Player is not online.");
                }
                targetByName.sendMessage(safeText(args.get("message")));
                yield ExecutionResult.success("Message sent to " + targetByName.getName() + ".",
                        Map.of("player", targetByName.getName()));
            }
            case ActionPolicy.KICK -> {
                Player targetByName = Bukkit.getPlayerExact(args.get("player"));
                if (targetByName == null || !targetByName.isOnline()) {
                    yield ExecutionResult.failure("Player is not online.");
                }
                // A missing reason falls back to the default text; in both cases the section sign
                // is replaced before the kick.
                String reason = safeText(args.getOrDefault("reason", "Kicked by server operator"));
                targetByName.kickPlayer(reason);
                yield ExecutionResult.success("Player " + targetByName.getName() + " was kicked.",
                        Map.of("player", targetByName.getName()));
            }
            case ActionPolicy.CONSOLE_COMMAND -> {
                String command = args.get("command");
                // dispatchConsoleCommand reports whether the server accepted the command, and
                // false becomes a failure result.
                boolean dispatched = plugin.dispatchConsoleCommand(command);
                yield !dispatched ? ExecutionResult.failure("The server rejected the console command.")
                        : ExecutionResult.success("Console command dispatched.", Map.of("command", command));
            }
            case ActionPolicy.READ_FILE -> {
                String requestedPath = args.getOrDefault("path", ".");
                String content = plugin.fileService().readText(requestedPath);
                // characters is the UTF-16 length of the content, for example 5 for "hello".
                yield ExecutionResult.success("File read.", Map.of(
                        "path", requestedPath,
                        "content", content,
                        "characters", content.length()));
            }
            case ActionPolicy.LIST_DIRECTORY ->
                    ExecutionResult.success("Directory listed.",
                            plugin.fileService().listDirectory(args.getOrDefault("path", ".")));
            case ActionPolicy.WRITE_FILE -> {
                // Missing content becomes an empty byte array, so the write still goes through.
                // The text is encoded as UTF-8, so "é" becomes two bytes.
                String content = args.getOrDefault("content", "");
                Map<String, Object> writeData = plugin.fileService().writeBytes(
                        args.get("path"), content.getBytes(StandardCharsets.UTF_8));
                yield ExecutionResult.success("File written.", writeData);
            }
            case ActionPolicy.DELETE_PATH -> {
                Map<String, Object> deleteData = plugin.fileService().delete(
                        args.get("path"), Boolean.parseBoolean(args.getOrDefault("recursive", "false")));
                yield ExecutionResult.success("Path deleted.", deleteData);
            }
            case ActionPolicy.READ_LOG -> {
                int lines;
                try {
                    // Defaults to 200 lines; a value that is not an integer yields a failure
                    // result and readLog is never called.
                    lines = Integer.parseInt(args.getOrDefault("lines", "200"));
                } catch (NumberFormatException exception) {
                    yield ExecutionResult.failure("Log line count is invalid.");
                }
                yield ExecutionResult.success("Server log read.",
                        plugin.fileService().readLog(lines));
            }
            default -> ExecutionResult.failure("Unsupported action type.");
        };
    }

    /**
     * A LinkedHashMap keeps the keys in insertion order, so onlinePlayers comes first and worlds
     * last.
     */
    private Map<String, Object> statusData() {
        Map<String, Object> data = new LinkedHashMap<>();
        data.put("onlinePlayers", Bukkit.getOnlinePlayers().size());
        data.put("maxPlayers", Bukkit.getMaxPlayers());
        data.put("version", Bukkit.getVersion());
        data.put("bukkitVersion", Bukkit.getBukkitVersion());
        data.put("motd", Bukkit.getServer().getMotd());
        data.put("onlineMode", Bukkit.getOnlineMode());
        data.put("worlds", Bukkit.getWorlds().stream().map(WorldInfo::getName).toList());
        return data;
    }

    /**
     * Builds one ordered map per online player; with nobody online the result is a players entry
     * holding an empty list.
     */
    private Map<String, Object> playerData() {
        List<Map<String, Object>> players = new ArrayList<>();
        for (Player player : Bukkit.getOnlinePlayers()) {
            Map<String, Object> item = new LinkedHashMap<>();
            item.put("name", player.getName());
            item.put("uuid", player.getUniqueId().toString());
            item.put("ping", player.getPing());
            item.put("world", player.getWorld().getName());
            players.add(item);
        }
        return Map.of("players", players);
    }

    /**
     * Auditing is skipped when no AuditLog was given, so the executor still works without one.
     */
    private void record(ActionProposal proposal, String approver, String outcome, String result) {
        AuditLog currentAudit = audit;
        if (currentAudit != null) {
            currentAudit.action(proposal, approver, outcome, result);
        }
    }

    /**
     * These five types go to the file pool, and the type string must match exactly, as in
     * executeValidated.
     */
    private static boolean isFileAction(String type) {
        return ActionPolicy.READ_FILE.equals(type)
                || ActionPolicy.LIST_DIRECTORY.equals(type)
                || ActionPolicy.WRITE_FILE.equals(type)
                || ActionPolicy.DELETE_PATH.equals(type)
                || ActionPolicy.READ_LOG.equals(type);
    }

    private static String safeText(String value) {
        if (value == null) {
            return "";
        }
        // Neutralize the section sign so user text cannot produce Bukkit color codes.
        return value.replace('§', '&');
    }

    /**
     * Keeps failure text to one line of at most 300 characters; an exception with no message gives
     * its simple class name, such as IllegalStateException.
     */
    private static String safeError(Throwable throwable) {
        String message = throwable.getMessage();
        if (message == null || message.isBlank()) {
            message = throwable.getClass().getSimpleName();
        }
        // Replacing CR and LF keeps the error on one line in proposal results and audit records; a
        // 450-character message is then cut to its first 300.
        message = message.replace('\r', ' ').replace('\n', ' ');
        return message.length() > 300 ? message.substring(0, 300) : message;
    }

    @Override
    public void close() {
        // Interrupts the running file tasks. Tasks still waiting in the queue are run here only
        // to fail, so their proposals and futures still end.
        closed = true;
        // closed is already set, so each drained task fails in executeTask. A task already past
        // its closed check keeps running until it ends or reacts to the interrupt.
        for (Runnable dropped : fileExecutor.shutdownNow()) {
            dropped.run();
        }
    }

    /**
     * Names threads with the prefix and a rising number, for example mcai-file-1 and mcai-file-2;
     * daemon threads do not keep the JVM alive at shutdown.
     */
    private static final class NamedThreadFactory implements ThreadFactory {
        private final String prefix;
        private final AtomicInteger counter = new AtomicInteger();

        private NamedThreadFactory(String prefix) {
            this.prefix = prefix;
        }

        @Override
        public Thread newThread(Runnable task) {
            Thread thread = new Thread(task, prefix + "-" + counter.incrementAndGet());
            thread.setDaemon(true);
            return thread;
        }
    }

    /**
     * Fields are final and never null: a null message becomes "" and null data becomes an empty
     * map.
     */
    static final class ExecutionResult {
        final boolean success;
        final String message;
        final Map<String, Object> data;

        private ExecutionResult(boolean success, String message, Map<String, Object> data) {
            this.success = success;
            this.message = message == null ? "" : message;
            this.data = data == null ? Map.of() : data;
        }

        static ExecutionResult success(String message, Map<String, Object> data) {
            return new ExecutionResult(true, message, data);
        }

        static ExecutionResult failure(String message) {
            return new ExecutionResult(false, message, Map.of());
        }

        /**
         * Builds a new ordered map with the keys ok, message and data, in that order.
         */
        Map<String, Object> asMap() {
            Map<String, Object> result = new LinkedHashMap<>();
            result.put("ok", success);
            result.put("message", message);
            result.put("data", data);
            return result;
        }
    }
}
