/*
 * Holds one AI-suggested action with its lifecycle state, so it can be listed, approved or
 * rejected, and later marked with an outcome. The identity and request fields are fixed at
 * construction. Status, approver, result text and result data change only through synchronized
 * methods. Only transitionToRunning and reject check that the status is still pending, so those
 * two decide between concurrent callers. The mark methods overwrite whatever status is current.
 */
package site.zenrovel.mcai;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

public final class ActionProposal {
    public static final String PENDING = "pending";
    public static final String RUNNING = "running";
    public static final String APPROVED = "approved";
    public static final String REJECTED = "rejected";
    public static final String EXECUTED = "executed";
    public static final String FAILED = "failed";

    /**
     * A fresh random UUID per instance is the identifier operators type in the approve and reject
     * commands.
     */
    private final String id = UUID.randomUUID().toString();
    private final String actor;
    private final String request;
    private final String type;
    private final Map<String, String> arguments;
    private final String explanation;
    private final long createdAt;
    /**
     * The changing fields are volatile so the unsynchronized getters and asMap see writes made
     * under the object's lock on another thread.
     */
    private volatile long updatedAt;
    private volatile String status;
    private volatile String approvedBy;
    private volatile String result;
    private volatile Map<String, Object> resultData;

    public ActionProposal(String actor, String request, String type, Map<String, String> arguments, String explanation) {
        this.actor = actor == null ? "unknown" : actor;
        this.request = request == null ? "" : request;
        this.type = type == null ? "" : type;
        // Map.copyOf takes an unmodifiable snapshot, so later changes to the caller's map do not
        // leak in; it throws NullPointerException if any key or value is null.
        this.arguments = arguments == null ? Map.of() : Map.copyOf(arguments);
        this.explanation = explanation == null ? "" : explanation;
        this.createdAt = System.currentTimeMillis();
        this.updatedAt = this.createdAt;
        this.status = PENDING;
        this.result = "";
        this.resultData = Map.of();
    }

    public String id() { return id; }
    public String actor() { return actor; }
    public String request() { return request; }
    public String type() { return type; }
    public Map<String, String> arguments() { return arguments; }
    public String explanation() { return explanation; }
    public long createdAt() { return createdAt; }
    public long updatedAt() { return updatedAt; }
    public String status() { return status; }
    public String approvedBy() { return approvedBy; }
    public String result() { return result; }
    public Map<String, Object> resultData() { return resultData; }

    /**
     * Returns true only for the caller that moves a pending proposal forward; a second caller, or
     * one after a rejection, gets false and must not run the action.
     */
    public synchronized boolean transitionToRunning(String approver) {
        if (!PENDING.equals(status)) {
            return false;
        }
        status = RUNNING;
        approvedBy = approver == null ? "" : approver;
        updatedAt = System.currentTimeMillis();
        return true;
    }

    public synchronized void markExecuted(String message, Map<String, Object> data) {
        status = EXECUTED;
        result = message == null ? "" : message;
        resultData = data == null ? Map.of() : Map.copyOf(data);
        updatedAt = System.currentTimeMillis();
    }

    public synchronized void markFailed(String message) {
        status = FAILED;
        result = message == null ? "Unknown failure" : message;
        updatedAt = System.currentTimeMillis();
    }

    /**
     * Uses the same pending-only guard as transitionToRunning, so a proposal already running or
     * finished cannot be rejected afterwards.
     */
    public synchronized boolean reject(String operator, String reason) {
        if (!PENDING.equals(status)) {
            return false;
        }
        status = REJECTED;
        approvedBy = operator == null ? "" : operator;
        result = reason == null ? "Rejected by operator" : reason;
        updatedAt = System.currentTimeMillis();
        return true;
    }

    public synchronized void markApproved(String operator) {
        status = APPROVED;
        approvedBy = operator == null ? "" : operator;
        updatedAt = System.currentTimeMillis();
    }

    /**
     * Builds an insertion-ordered map for display or serialization. approvedBy stays null until an
     * approval or rejection sets it. The result entry reads this.result because the local map
     * shadows that name.
     */
    public Map<String, Object> asMap() {
        Map<String, Object> result = new LinkedHashMap<>();
        result.put("id", id);
        result.put("actor", actor);
        result.put("request", request);
        result.put("type", type);
        result.put("arguments", arguments);
        result.put("explanation", explanation);
        result.put("status", status);
        result.put("approvedBy", approvedBy);
        result.put("result", this.result);
        result.put("resultData", resultData);
        result.put("createdAt", createdAt);
        result.put("updatedAt", updatedAt);
        return result;
    }
}
