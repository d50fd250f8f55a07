/*
 * Appends audit events to a single file as one JSON object per line, and reads back the newest
 * lines. Each write method builds a base event with a timestamp and name, adds fields cut to fixed
 * lengths, then appends it. Every non-private method is synchronized on the instance, so writes
 * and the tail read never interleave. Ask events record only the request's length and a short
 * hash, never its text.
 */
package site.zenrovel.mcai;

import java.io.BufferedReader;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.HexFormat;
import java.util.List;

import site.zenrovel.mcai.libs.gson.Gson;
import site.zenrovel.mcai.libs.gson.JsonArray;
import site.zenrovel.mcai.libs.gson.JsonObject;

final class AuditLog implements AutoCloseable {
    private final Path file;
    private final Gson gson = new Gson();

    /**
     * Creates the parent directories and an empty file up front, so recent can read before any
     * event exists. toAbsolutePath ensures a bare file name still has a parent directory.
     */
    AuditLog(Path file) throws IOException {
        this.file = file;
        Files.createDirectories(file.toAbsolutePath().getParent());
        if (!Files.exists(file)) {
            Files.createFile(file);
        }
    }

    synchronized void ask(String actor, String provider, String request) {
        JsonObject event = baseEvent("ask");
        event.addProperty("actor", safe(actor, 64));
        event.addProperty("provider", safe(provider, 80));
        event.addProperty("requestLength", request == null ? 0 : request.length());
        event.addProperty("requestHash", hash(request == null ? "" : request));
        append(event);
    }

    /**
     * Only the argument keys are recorded, sorted so the same set always yields the same array.
     * Argument values are left out.
     */
    synchronized void action(ActionProposal proposal, String approver, String outcome, String result) {
        JsonObject event = baseEvent("action");
        event.addProperty("proposalId", proposal.id());
        event.addProperty("actor", safe(proposal.actor(), 64));
        event.addProperty("approver", safe(approver, 64));
        event.addProperty("type", safe(proposal.type(), 40));
        event.addProperty("status", safe(outcome, 32));
        event.addProperty("result", safe(result, 400));
        JsonArray keys = new JsonArray();
        proposal.arguments().keySet().stream().sorted().forEach(keys::add);
        event.add("argumentKeys", keys);
        append(event);
    }

    synchronized void event(String name, String detail) {
        JsonObject event = baseEvent(name);
        event.addProperty("detail", safe(detail, 400));
        append(event);
    }

    /**
     * The limit is clamped to 1..500, so 0 gives 1 and 1000 gives 500. The whole file is read
     * through a rolling window: once the deque holds safeLimit lines, the oldest is dropped before
     * each add. The result is the last safeLimit lines in file order, or an empty list if the read
     * fails.
     */
    synchronized List<String> recent(int limit) {
        int safeLimit = Math.max(1, Math.min(limit, 500));
        try (BufferedReader reader = Files.newBufferedReader(file, StandardCharsets.UTF_8)) {
            ArrayDeque<String> tail = new ArrayDeque<>(safeLimit);
            String line;
            while ((line = reader.readLine()) != null) {
                if (tail.size() == safeLimit) {
                    tail.removeFirst();
                }
                tail.addLast(line);
            }
            return new ArrayList<>(tail);
        } catch (IOException ignored) {
            return List.of();
        }
    }

    private void append(JsonObject event) {
        try {
            // CREATE remakes the file if it was deleted after construction. Each call opens,
            // appends and closes the file.
            Files.writeString(file, gson.toJson(event) + System.lineSeparator(), StandardCharsets.UTF_8,
                StandardOpenOption.CREATE, StandardOpenOption.WRITE, StandardOpenOption.APPEND);
        } catch (IOException ignored) {
            // Audit write failures are ignored.
        }
    }

    private JsonObject baseEvent(String name) {
        JsonObject event = new JsonObject();
        event.addProperty("time", System.currentTimeMillis());
        event.addProperty("event", safe(name, 40));
        return event;
    }

    /**
     * Tabs and line breaks become spaces before trimming and cutting. For example, "a\nb " with
     * max 2 becomes "a b", then "a ".
     */
    private static String safe(String value, int maxLength) {
        if (value == null) {
            return "";
        }
        String clean = value.replaceAll("[\\r\\n\\t]", " ").trim();
        return clean.length() > maxLength ? clean.substring(0, maxLength) : clean;
    }

    /**
     * Keeps only the first 8 bytes of the SHA-256 digest, which gives 16 hex characters. Identical
     * requests get the same value without their text being stored.
     */
    private static String hash(String value) {
        try {
            byte[] digest = MessageDigest.getInstance("SHA-256")
                .digest(value.getBytes(StandardCharsets.UTF_8));
            return HexFormat.of().formatHex(digest, 0, 8);
        } catch (NoSuchAlgorithmException impossible) {
            return "unavailable";
        }
    }

    @Override
    public void close() {
        // Each append opens and closes the file; nothing to flush here.
    }
}
